/*
 * Stand-in for an Exchange ActiveSync server, which can't be had here: a small working server on
 * 127.0.0.1 at a free port (JDK com.sun.net.httpserver) holding one login, password and folder
 * list. It answers OPTIONS with the protocol headers and FolderSync in WBXML: sync key "0" gets
 * every folder and a new key, the current key gets no changes, any other key status 9.
 */
package standin;

import com.android.exchange.adapter.FolderSyncParser;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class EasServer implements HttpHandler, Closeable {
    private static final String STATUS_INVALID_SYNC_KEY = "9";

    private final HttpServer server;
    private final String authorization;
    private final String versions;
    private final String[][] folders;
    private String syncKey;
    private int keysIssued;

    /**
     * @param folders each {serverId, parentId, displayName, type}
     */
    public EasServer(String login, String password, String versions, String[]... folders) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(
                (login + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.versions = versions;
        this.folders = folders;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Microsoft-Server-ActiveSync", this);
        server.start();
    }

    /** The host auth address of this server: 127.0.0.1:port. */
    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getQuery();
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                // A wrong or missing login gets a bare 401 with no WWW-Authenticate header, which
                // HTTP requires on a 401 and an Exchange server sends.
                exchange.sendResponseHeaders(401, -1);
            } else if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().add("MS-ASProtocolVersions", versions);
                // Lists FolderSync as the only command, where an Exchange server lists many here,
                // such as Sync and Ping.
                exchange.getResponseHeaders().add("MS-ASProtocolCommands", "FolderSync");
                exchange.sendResponseHeaders(200, -1);
            } else if ("POST".equals(exchange.getRequestMethod()) && query != null && query.startsWith("Cmd=FolderSync")) {
                byte[] body = folderSync(exchange.getRequestBody().readAllBytes());
                String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
                if (accept != null && accept.contains("gzip")) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                        gzip.write(body);
                    }
                    body = zipped.toByteArray();
                    exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                }
                exchange.getResponseHeaders().add("Content-Type", "application/vnd.ms-sync.wbxml");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(501, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized byte[] folderSync(byte[] request) throws IOException {
        Parser parser = new Parser(new ByteArrayInputStream(request));
        String clientKey = null;
        for (int tag = parser.nextTag(); tag != Parser.END_DOCUMENT; tag = parser.nextTag()) {
            if (tag == FolderSyncParser.FOLDER_SYNC_KEY) {
                clientKey = parser.getValue();
            }
        }
        Serializer response = new Serializer().start(FolderSyncParser.FOLDER_FOLDER_SYNC);
        boolean initial = "0".equals(clientKey);
        if (initial || (syncKey != null && syncKey.equals(clientKey))) {
            if (initial) {
                syncKey = Integer.toString(++keysIssued);
            }
            response.start(FolderSyncParser.FOLDER_STATUS).text("1").end()
                    .start(FolderSyncParser.FOLDER_SYNC_KEY).text(syncKey).end()
                    .start(FolderSyncParser.FOLDER_CHANGES)
                    .start(FolderSyncParser.FOLDER_COUNT).text(Integer.toString(initial ? folders.length : 0)).end();
            for (int i = 0; initial && i < folders.length; i++) {
                response.start(FolderSyncParser.FOLDER_ADD)
                        .start(FolderSyncParser.FOLDER_SERVER_ID).text(folders[i][0]).end()
                        .start(FolderSyncParser.FOLDER_PARENT_ID).text(folders[i][1]).end()
                        .start(FolderSyncParser.FOLDER_DISPLAY_NAME).text(folders[i][2]).end()
                        .start(FolderSyncParser.FOLDER_TYPE).text(folders[i][3]).end()
                        .end();
            }
            response.end();
        } else {
            response.start(FolderSyncParser.FOLDER_STATUS).text(STATUS_INVALID_SYNC_KEY).end();
        }
        response.end().done();
        return response.toByteArray();
    }
}
