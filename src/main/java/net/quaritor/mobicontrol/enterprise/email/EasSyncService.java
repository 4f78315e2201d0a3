package net.quaritor.mobicontrol.enterprise.email;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Slog;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.service.HostAuthCompat;
import com.android.emailcommon.utility.EmailClientConnectionManager;
import com.android.emailcommon.utility.Utility;
import com.android.exchange.CommandStatusException;
import com.android.exchange.adapter.FolderSyncParser;
import com.android.exchange.adapter.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import net.quaritor.mobicontrol.commons.AndroidVersionInfo;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * EAS account access implementation.<br/>
 * </p>
 *
 */
class EasSyncService implements EmailSyncService {

	/**
	 * Log tag shared by every message from this service.
	 */
	private static final String LOG_TAG = "mdm-service";

	/**
	 * Bundle key for the numeric result code; callers read it back with getInt.
	 */
	private static final String RESULT_KEY_VALIDATE = "validate_result_code";
	/**
	 * Bundle key for the EAS protocol version the server offered and this class chose.
	 */
	private static final String RESULT_KEY_PROTOCOL = "validate_protocol_version";

	private static final String ACTION_EMAIL_EXCHANGE_SERVICE = "com.android.email.EXCHANGE_INTENT";
	private static final String PROVIDER_EXCHANGE = "com.android.exchange";

    /**
     * User agent sent with every EAS request.
     */
	private static final String USER_AGENT = "Android/" + Build.VERSION.RELEASE + "-EAS-2.0";
	
    /**
     * Set only by parseProtocolVersion and sent on every POST as MS-ASProtocolVersion. It stays
     * null until an OPTIONS response has been parsed.
     */
    private String protocolVersion;

	private final HostAuth hostAuth;
	private final String deviceId;
	private final Account account;
	private final Context context;

	/**
	 * Create instance of EAS access service. 
	 * 
	 * @param context - global Context.
	 * @param account - {@link Account} instance.
	 * @param easDeviceId - EAS device identifier.
	 */
	EasSyncService( final @NotNull Context context, final @NotNull Account account, final @NotNull String easDeviceId ) {
		this.context = context;
		this.deviceId = easDeviceId;
		this.account = account;
		// Holds the receive HostAuth that the account has at construction. All requests,
		// credentials and client certificate setup use it.
		hostAuth = this.account.mHostAuthRecv;
	}
	
	
	/**
	 * @return new {@link HttpClient} instance.
	 */
	private static HttpClient createHttpClient( final EmailClientConnectionManager connectionManager,
												final int timeout ) {
		final HttpParams params = new BasicHttpParams();
		// 20 s to connect. The caller's timeout applies to reads only.
		HttpConnectionParams.setConnectionTimeout( params, 20000 );
		HttpConnectionParams.setSoTimeout( params, timeout );
		HttpConnectionParams.setSocketBufferSize( params, 8192 );
		return new DefaultHttpClient( connectionManager, params );
	}

	/**
	 * Translate HTTP response codes into EmailServiceStatus codes.
	 *
	 * @param code HTTP response code
	 */
    private static void setValidationResult( final @NotNull Bundle bundle, final int code ) {
        // These five status codes have their own result. Any other code writes UNSPECIFIED_EXCEPTION,
        // so an earlier NO_ERROR is not kept.
        if ( code == HttpURLConnection.HTTP_OK ) { // 200
            bundle.putInt( RESULT_KEY_VALIDATE, EmailErrorCode.NO_ERROR.getNativeError() );
        } else if ( code == HttpURLConnection.HTTP_UNAUTHORIZED ) { // 401
        	bundle.putInt( RESULT_KEY_VALIDATE, EmailErrorCode.AUTHENTICATION_FAILED.getNativeError() );
        } else if ( code == HttpURLConnection.HTTP_FORBIDDEN ) { // 403
            bundle.putInt( RESULT_KEY_VALIDATE, EmailErrorCode.ACCESS_DENIED.getNativeError() );
        } else if ( code == HttpURLConnection.HTTP_NOT_FOUND ) { // 404
            bundle.putInt( RESULT_KEY_VALIDATE, EmailErrorCode.PROTOCOL_VERSION_UNSUPPORTED.getNativeError() );
        } else if ( code == HttpURLConnection.HTTP_INTERNAL_ERROR ) { // 500
            bundle.putInt( RESULT_KEY_VALIDATE, EmailErrorCode.AUTHENTICATION_FAILED_OR_SERVER_ERROR.getNativeError() );
        } else {
            bundle.putInt( RESULT_KEY_VALIDATE, EmailErrorCode.UNSPECIFIED_EXCEPTION.getNativeError() );
        }
    }
    
	/**
	 * Gets the response stream. Checks for gzip encoding.
	 *
	 * @param response HTTP server response
	 * @return stream from which server response could be read.
	 */
	private static InputStream getResponseStream( final @NotNull HttpResponse response ) {
		InputStream responseStream = null;
		try {
			// Returns null if the content can't be read. Otherwise it returns the raw stream, or a
			// gzip-decoding stream when the server says so.
			responseStream = response.getEntity().getContent();
			final Header encoding = response.getFirstHeader( "Content-Encoding" );
			if ( encoding != null ) {
				// The encoding name is compared case-insensitively, so "GZIP" also matches.
				if ( "gzip".equals( encoding.getValue().toLowerCase( Locale.ROOT ) ) ) {
					responseStream = new GZIPInputStream( responseStream );
				}
			}
		} catch ( final IllegalStateException | IOException e ) {
			Slog.e( LOG_TAG, "Exception: " + e );
		}
		
		return responseStream;
	}

	/**
	 * Convenience method to create EAS proxy instance. 
	 * 
	 * @return - EAS {@link EmailServiceProxy} instance.
	 */
	private EmailServiceProxy createExchangeProxy() {
		return createProxy( new Intent( ACTION_EMAIL_EXCHANGE_SERVICE ), PROVIDER_EXCHANGE );
	}

	/**
	 * Create {@link EmailServiceProxy} based on {@link Intent}
	 *
	 * @param action - Intent specifying the protocol that supports the email provider. 
	 * @param packageName - a provider, which supports specific protocol.
	 * @return service proxy for the incoming intent.
	 */
	private EmailServiceProxy createProxy( final Intent action, 
										   final String packageName ) {
		// Pins the intent to the Exchange package so only that provider can take the bind.
		action.setPackage( packageName );
		
		return new EmailServiceProxy( context, action );
	}
	
	/**
	 * Pick the EAS protocol version from the versions header of the OPTIONS response
	 * and store it in the bundle.
	 *
	 * @throws MessagingException if none of the offered versions is supported
	 */
	private void parseProtocolVersion( final @NotNull Bundle bundle,
									   final @NotNull Header versionHeader ) throws MessagingException {
		Slog.d( LOG_TAG, "[determineEasProtocolVersion] +++ " );
		
		String supportedVersions = versionHeader.getValue();
		// Entries are compared exactly, without trimming. A header such as "2.5, 12.0" therefore
		// yields " 12.0", which matches nothing.
		final String[] versions = supportedVersions.split( "," );
		supportedVersions = null;
		
		// The server may return one or many supported protocol versions.
		for ( final String version : versions ) {
			//NOTE: currently supported EAS protocol versions.
			if ( version.equals( "2.5" ) ||
				 version.equals( "12.0" ) ||
				 version.equals( "12.1" ) ||
				 version.equals( "14.0" ) ||
				 version.equals( "14.1" ) ) {

				// The last supported entry in header order wins. For "2.5,12.0,14.1" the result is
				// "14.1".
				supportedVersions = version;
			}
			
		}

		// If we don't find a supported version, we'll throw the error.
		if ( supportedVersions == null ) {
			Slog.w( LOG_TAG, "No supported EAS versions: " + versionHeader.getValue() );
			throw new MessagingException( EmailErrorCode.PROTOCOL_VERSION_UNSUPPORTED.getNativeError() );
		}

		//NOTE: save the supported protocol version. it's needed for future messages.
		if ( !supportedVersions.equals( protocolVersion ) ) {
			protocolVersion = supportedVersions;
		}
		// The bundle always gets the chosen version, even when it matches the stored one.
		bundle.putString( RESULT_KEY_PROTOCOL, protocolVersion );
		
		Slog.i( LOG_TAG, "[determineEasProtocolVersion] protocolVersion=" + protocolVersion );
	}

	/**
	 * Generate the appropriate URI for EAS commands.
	 *
	 * @param cmd EAS command to be processed by the server.
	 * @param data payload.
	 * @return {@link HttpUriRequest} instance.
	 */
	private HttpUriRequest buildRequest( final @Nullable CharSequence cmd, 
										 final @Nullable byte[] data ) {
		//The header "Authorization" with value as "Basic base64(username:password)"
		final String authString = "Basic " + 
								  Base64.encodeToString((hostAuth.mLogin + ":" + hostAuth.mPassword).getBytes(), Base64.NO_WRAP);

		final String easDevId = "&DeviceId=" + deviceId + "&DeviceType=Android";
		final String authUser = "&User=" + Uri.encode( hostAuth.mLogin );

		String hostUriString = EmailClientConnectionManager.makeScheme( hostAuth.shouldUseSsl(), 
																 hostAuth.shouldTrustAllServerCerts(), 
																 hostAuth.mClientCertAlias ) + "://" +  hostAuth.mAddress + "/Microsoft-Server-ActiveSync";

		final HttpRequestBase method;
		// A null or empty command builds a bare OPTIONS request with no query string. Any other
		// command builds a POST with the query
		// "?Cmd=<cmd>&User=<login>&DeviceId=<id>&DeviceType=Android".
		if ( TextUtils.isEmpty( cmd ) ) {
			method = new HttpOptions( URI.create(hostUriString) );
		} else {
			hostUriString += "?Cmd=" + cmd + authUser + easDevId;
			method = new HttpPost( URI.create(hostUriString) );
		}
		
		method.addHeader( "Authorization", authString );
		method.addHeader( "User-Agent", USER_AGENT );

		// Only POSTs get the sync headers and a body, so OPTIONS stays header-only.
		if ( !TextUtils.isEmpty( cmd ) && (method instanceof HttpPost) ) {
			addSyncHeaders(method);
			((HttpPost)method).setEntity( new ByteArrayEntity(data) );
		}

		return method;
	}

	/**
	 * Add the headers common to all POST requests
	 *
	 * @param request request in progress
	 */
	private void addSyncHeaders( final HttpUriRequest request ) {
		// setHeader replaces any existing version header, so there is at most one.
		request.setHeader( "MS-ASProtocolVersion", protocolVersion );
		request.addHeader( "Content-Type", "application/vnd.ms-sync.wbxml" );
		request.addHeader( "Accept-Encoding", "gzip" );
	}
	
	@Override
	public void validateAccount( final Bundle bundle ) throws MessagingException {
        //NOTE: for platform >= 5.0 use EmailServiceProxy to validate 
		//		email accounts instead of manually sending Exchange requests.
		if ( Build.VERSION.SDK_INT >= AndroidVersionInfo.LOLLIPOP.getApiLevel() ) {
			try {
				Slog.d( LOG_TAG, ">> Validating EAS account using email proxy ..!" );
				final EmailServiceProxy service = createExchangeProxy();
				service.validate( bundle, new HostAuthCompat( account.mHostAuthRecv ) );
			} catch ( final RemoteException e ) {
				throw new MessagingException( "Failed to validate", e ); 
			}
		}
		
		//NOTE: fall back to a plain OPTIONS request while no protocol version is known
		if ( bundle.getInt( RESULT_KEY_VALIDATE, EmailErrorCode.UNSPECIFIED_EXCEPTION.getNativeError() )
				== EmailErrorCode.UNSPECIFIED_EXCEPTION.getNativeError() && 
			 ( protocolVersion == null || Double.valueOf( protocolVersion ) <= 0 ) ) {
			Slog.d( LOG_TAG, ">> Validating EAS account using generic method ..!" );
			validateGeneric( bundle );
		}
	}

	@Override
	public Bundle startFolderSync() throws MessagingException {
		Slog.i( LOG_TAG, "[startFolderSync] - begin" );
		
		final Bundle bundle = new Bundle();
		// This is the preset code. If an exception is thrown before any status is mapped, the
		// caller sees it.
		bundle.putInt( RESULT_KEY_VALIDATE, EmailErrorCode.UNSPECIFIED_EXCEPTION.getNativeError() );
		
        try {
        	final HttpClient httpClient = createManagedClient();
        	
            // OPTIONS must come first. It stores the protocol version that the FolderSync POST
            // sends in its headers.
            checkOptionsResponse( bundle, httpClient );

            processFolderSync( bundle, httpClient );
		} catch ( final Exception e ) {
			e.printStackTrace();
			// A failure after a 200 must not leave NO_ERROR in the bundle.
			if ( bundle.getInt( RESULT_KEY_VALIDATE ) == EmailErrorCode.NO_ERROR.getNativeError() ) {
				bundle.putInt( RESULT_KEY_VALIDATE, EmailErrorCode.UNSPECIFIED_EXCEPTION.getNativeError() );
			}
		}
        
        Slog.i( LOG_TAG, "[startFolderSync] - end" );
        return bundle;
	}
	
	/**
	 * Validate EAS account using custom logic (just 'Options' request)
	 *
	 * @param bundle {@link Bundle} instance to be populated.
	 * @throws MessagingException if any validation error.
	 */
	private void validateGeneric( final Bundle bundle ) throws MessagingException {
        try {
        	final HttpClient client = createManagedClient();
        	checkOptionsResponse( bundle, client );
        } catch ( final CertificateException e ) {
            Slog.e( LOG_TAG, "Failed validating email account, err: " + e );
            bundle.putInt( RESULT_KEY_VALIDATE, 
            			   EmailErrorCode.CERTIFICATE_VALIDATION_ERROR.getNativeError() );
		} catch ( final ClientProtocolException e ) {
			Slog.e( LOG_TAG, "Failed validating email account, err: " + e );
			bundle.putInt( RESULT_KEY_VALIDATE, EmailErrorCode.IOERROR.getNativeError() );
			e.printStackTrace();
		} catch ( final IOException e ) {
            Slog.e( LOG_TAG, "Failed validating email account, err: " + e );
			bundle.putInt( RESULT_KEY_VALIDATE, 
						   EmailErrorCode.IOERROR.getNativeError() );
		}
	}

	/**
	 * Send an OPTIONS request and read the protocol versions supported by the server.
	 *
	 * @throws IOException if any errors
	 * @throws MessagingException if any errors
	 */
	private void checkOptionsResponse( final Bundle bundle, final HttpClient client ) throws IOException, MessagingException {
		final HttpResponse response = client.execute( buildRequest( null, null ) );
		final int statusCode = response.getStatusLine().getStatusCode();
		// The status is recorded before the headers are checked. A response without EAS headers
		// still leaves its HTTP result in the bundle before the exception.
		setValidationResult( bundle, statusCode );
		
		final Header commands = response.getFirstHeader( "MS-ASProtocolCommands" );
		final Header versions = response.getFirstHeader( "MS-ASProtocolVersions" );
		
		// We need to have both sets of headers.
		if ( (commands != null) && (versions != null) ) {
			parseProtocolVersion( bundle, versions );
		} else {
			Slog.d( LOG_TAG, "+++++++++++++++++++++++++++++++++++++++++++++++++" );
			Slog.e( LOG_TAG, "[validateAccount] >> OPTIONS response without commands or versions" );
			Slog.d( LOG_TAG, "+++++++++++++++++++++++++++++++++++++++++++++++++" );
			throw new MessagingException( EmailErrorCode.UNSPECIFIED_EXCEPTION.getNativeError() );
		}
	}
	
	/**
	 * Issue the eas "FolderSync" command, sending the stored sync key, or "0" if none is known.
	 *
	 * @return HTTP status code of the "FolderSync" request.
	 * @throws IOException if any error.
	 */
	private int processFolderSync( final @NotNull Bundle bundle, final @NotNull HttpClient client ) throws IOException {
		Slog.d( LOG_TAG, "[doProcessInitialSyncKey] - begin" );
		
		final String syncKey;
		final Account sendAccount = 
				Utility.findExistingAccount( context, -1L, hostAuth.mAddress, hostAuth.mLogin );
		if ( (sendAccount != null) && (sendAccount.mSyncKey != null) ) {
			syncKey = sendAccount.mSyncKey;
		} else {
			syncKey = "0";
		}

        //NOTE: initial folder sync content (FolderSync and SyncKey WBXML tags)
	    final Serializer serializer = new Serializer();
	    serializer.start( FolderSyncParser.FOLDER_FOLDER_SYNC ).start( FolderSyncParser.FOLDER_SYNC_KEY )
	    	      .text( syncKey ).end().end().done();

	    final HttpUriRequest request = buildRequest( "FolderSync", serializer.toByteArray() );
	    final HttpResponse response = client.execute( request );
	    final int statusCode = response.getStatusLine().getStatusCode();
		Slog.i( LOG_TAG, "FolderSync result: " + statusCode );
		
        //NOTE: update validation response code
		setValidationResult( bundle, statusCode );

		//NOTE: update validation response code
		if ( statusCode == 449 ) {
			bundle.putInt( RESULT_KEY_VALIDATE,
						   EmailErrorCode.SECURITY_POLICIES_REQUIRED.getNativeError() );
		}
		
		// The body is parsed only for a 200 with an entity. Other statuses return without reading
		// it.
		if ( statusCode == HttpURLConnection.HTTP_OK && response.getEntity() != null ) {
			InputStream is = null;
			try {
				is = getResponseStream( response );				
				final FolderSyncParser naiveParser = new FolderSyncParser( this.context,
																		   this.context.getContentResolver(),
																		   is,
																		   this.account,
																		   false );
				naiveParser.parse();
				
				Slog.d( LOG_TAG, "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&" );
				Slog.i( LOG_TAG, "Folder sync DONE!!" );
				Slog.d( LOG_TAG, "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&" );
			} catch ( final CommandStatusException e ) {
				Slog.e( LOG_TAG, "Exception: " + e );
				bundle.putInt( RESULT_KEY_VALIDATE, EmailErrorCode.FOLDER_SYNC_ERROR.getNativeError() );
			} finally {
				// The stream may be null if getResponseStream failed, hence the check before
				// closing.
				if ( is != null ) {
					is.close();
				}
			}
		}
	    
	    Slog.d( LOG_TAG, "[doProcessInitialSyncKey] - end" );
        return statusCode;
	}
	
	/**
	 * @return {@link HttpClient} instance, which manages SSL specific stuff.
	 * @throws CertificateException if the connection manager or the client certificate can't be set up.
	 */
	private HttpClient createManagedClient() throws CertificateException {
    	final HttpParams httpParams = new BasicHttpParams();
    	// Caps the shared connection manager at 25 connections across routes.
    	httpParams.setIntParameter( ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 25 );
    	final EmailClientConnectionManager connectionManager = 
    				EmailClientConnectionManager.newInstance( context, httpParams, hostAuth );
    	
    	// A client certificate is registered only when an alias is configured. A failure here
    	// surfaces as CertificateException.
    	if ( !TextUtils.isEmpty( hostAuth.mClientCertAlias ) ) {
    		connectionManager.registerClientCert( context, hostAuth );
    	}

    	// Requests get 30 s read timeouts on top of the fixed 20 s connect timeout.
    	return createHttpClient( connectionManager, 30000 );
	}
}
