/*
 * Stand-in for the platform Email and Exchange apps' shared library, which no registry serves: a
 * small working replacement with only the members this project calls, written from its callers.
 */
package com.android.exchange.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads an EAS WBXML document tag by tag, as Serializer writes it.
 */
public class Parser {
    public static final int END = 1;
    public static final int END_DOCUMENT = -1;

    private final InputStream mIn;
    private int mPage;
    private boolean mHasContent;

    public Parser(InputStream in) throws IOException {
        mIn = in;
        read();                 // version
        readInt();              // public id
        readInt();              // charset
        mIn.skip(readInt());    // string table
    }

    private int read() throws IOException {
        int b = mIn.read();
        if (b < 0) {
            throw new IOException("Truncated WBXML");
        }
        return b;
    }

    private int readInt() throws IOException {
        int value = 0;
        int b;
        do {
            b = read();
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    private String readString() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = read(); b != 0; b = read()) {
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Returns the next start tag (page &lt;&lt; 6 | token), END for an end tag, or END_DOCUMENT.
     */
    public int nextTag() throws IOException {
        while (true) {
            int b = mIn.read();
            if (b < 0) {
                return END_DOCUMENT;
            } else if (b == 0x00) {
                mPage = read();
            } else if (b == 0x01) {
                return END;
            } else if (b == 0x03) {
                readString();
            } else {
                mHasContent = (b & 0x40) != 0;
                return (mPage << 6) | (b & 0x3F);
            }
        }
    }

    /**
     * The text of the tag nextTag just returned, with its end read; "" for an empty tag.
     */
    public String getValue() throws IOException {
        if (!mHasContent) {
            return "";
        }
        mHasContent = false;
        int b = read();
        if (b == 0x01) {
            return "";
        }
        if (b != 0x03) {
            throw new IOException("Expected text, got 0x" + Integer.toHexString(b));
        }
        String value = readString();
        if (read() != 0x01) {
            throw new IOException("Expected end of text tag");
        }
        return value;
    }
}
