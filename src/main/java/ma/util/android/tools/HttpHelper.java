/*
 * Sends HTTP GET and POST requests through one Apache HttpClient with fixed timeouts, and either
 * returns the response body as a byte array or streams it into a file or a caller's OutputStream.
 * The public overloads build an HttpGet or HttpPost and attach a UTF-8 string, JSON text, byte
 * array or stream as the body. They then pass the request to one of two private doMethod variants.
 * Those variants log the request, run it under a lock on the shared static instance, and reject
 * any status other than 200. They also reject an unwanted Content-Type when one is asked for, then
 * copy the entity and release it. Checked failures reach callers wrapped in IllegalStateException.
 */
package ma.util.android.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import ma.util.android.exception.MaCommunicationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class HttpHelper {
	
	/**
	 * Log tag passed to CommonTool.logI, the simple class name "HttpHelper".
	 */
	private final static String SUB_TAG = HttpHelper.class.getSimpleName();
	
	/**
	 * Eagerly built helper returned by getInstance; both doMethod variants lock on this object, so
	 * requests made through any HttpHelper object run one at a time.
	 */
	private static final HttpHelper instance = new HttpHelper();
	
	private HttpParams httpParams = null;
	private HttpClient client = null;
	
	public HttpHelper() {
		httpParams = new BasicHttpParams();
		// Timeouts are in milliseconds: 15 s to open a connection, then up to 50 s without data on
		// the socket before a read fails.
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
		HttpConnectionParams.setSoTimeout(httpParams, 50000);
		
		client = new DefaultHttpClient(httpParams);
	}

	public static HttpHelper getInstance() {
		return HttpHelper.instance;
	}
	
	public byte[] doGet(String uri) {
		HttpUriRequest httpGet = new HttpGet(uri);
		return this.doMethod(httpGet);
	}
	
	public byte[] doPost(String uri, String body) {
		return this.doPostWithContentType(uri, body, null);
	}
	
	/**
	 * With a null contentType the request keeps the content type that the StringEntity sets; the
	 * body is always encoded as UTF-8.
	 */
	public byte[] doPostWithContentType(String uri, String body, String contentType) {
		try {
			HttpPost httpPost = new HttpPost(uri);
			
			if (contentType != null) {
				httpPost.setHeader("Content-Type", contentType);
			}
			
	        httpPost.setEntity( new StringEntity(body, HTTP.UTF_8) );
            return this.doMethod(httpPost);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
	}
	
	public byte[] doPost(String uri, JSONObject body) {
        return this.doPost(uri, body.toString());
    }
	
	public void doGet(String uri, File outputFile) {
		this.doGet(uri, outputFile, null);
	}
	
	public void doGet(String uri, File outputFile, String reqContentType) {
		try {
	        HttpUriRequest httpGet = new HttpGet(uri);
	        // Opening the stream creates or truncates the file before the request is sent, so a
	        // failed call can leave it empty or partly written; try-with-resources closes it in
	        // every case.
	        try (FileOutputStream out = new FileOutputStream(outputFile)) {
	            // The filter is "^" plus reqContentType, matched case-insensitively with find(),
	            // so it is a regex prefix: "image/" accepts "IMAGE/PNG; q=1" but rejects
	            // "text/html".
	            this.doMethod(httpGet, out, reqContentType == null ? null : Pattern.compile("^" + reqContentType, Pattern.CASE_INSENSITIVE));
	        }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
	}
	
	public void doGet(String uri, OutputStream outputStream) {
		HttpUriRequest httpGet = new HttpGet(uri);
        // No try block is needed here because doMethod already turns every failure into
        // IllegalStateException.
        this.doMethod(httpGet, outputStream, null);
	}
	
	public void doPost(String uri, String body, OutputStream outputStream) {
		try {
			HttpPost httpPost = new HttpPost(uri);
	        httpPost.setEntity( new StringEntity(body, HTTP.UTF_8) );
			
			this.doMethod(httpPost, outputStream, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	public void doPost(String uri, InputStream postData, String contentType, OutputStream outputStream) {
		try {
			HttpPost httpPost = new HttpPost(uri);
	        // A length of -1 declares the body length unknown, so the stream is sent without a
	        // fixed Content-Length.
	        httpPost.setEntity( new InputStreamEntity(postData, -1) );
	        
	        // Set the right content type!
	        httpPost.setHeader("Content-Type", contentType);
	        
			this.doMethod(httpPost, outputStream, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	public void doPost(String uri, String body, File outputFile) {
		try {
			HttpPost httpPost = new HttpPost(uri);
	        httpPost.setEntity( new StringEntity(body, HTTP.UTF_8) );
			
			try (FileOutputStream out = new FileOutputStream(outputFile)) {
				this.doMethod(httpPost, out, null);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	public void doPost(String uri, JSONObject body, File outputFile) {
        this.doPost(uri, body.toString(), outputFile);
    }
	
	public byte[] doPost(String uri, InputStream postData) {
		try {
			HttpPost httpPost = new HttpPost(uri);
			httpPost.setEntity( new InputStreamEntity(postData, -1) );
            return this.doMethod(httpPost);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
	}
	
	public byte[] doPost(String uri, byte[] postData) {
        try {
            HttpPost httpPost = new HttpPost(uri);
            httpPost.setEntity(new ByteArrayEntity(postData));
            return this.doMethod(httpPost);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
	
	/**
	 * Only status 200 counts as success; a 201 or 204 is rejected the same way as a 404.
	 */
	private byte[] doMethod(HttpUriRequest httpRequest) {
		synchronized(instance) {
			try {
				CommonTool.logI(SUB_TAG, "Executing: " + httpRequest);
				
				HttpResponse response = this.client.execute(httpRequest);
				if (response.getStatusLine().getStatusCode() != 200) {
					// The refused response is read out, so the shared client can send the next request.
					EntityUtils.consume(response.getEntity());
					throw new IllegalStateException("Communication error " + response.getStatusLine().getStatusCode());
				}
				
				HttpEntity result = response.getEntity();
				byte[] data = FileTool.getFileContent(result.getContent());
				
				// Finishing the entity on the success path releases the connection for the next
				// request.
				result.consumeContent();
				
				return data;
	        } catch (Exception e) {
	            throw new IllegalStateException(e);
	        }
		}
	}
	
	/**
	 * Streaming variant with the same lock and status rule, plus an optional Content-Type filter;
	 * when the response carries no Content-Type header, the filter is skipped.
	 */
	private void doMethod(HttpUriRequest httpRequest, OutputStream outputStream, Pattern requestedContentType) {
		synchronized(instance) {
			try {
				CommonTool.logI(SUB_TAG, "Executing: " + httpRequest);
				
				HttpResponse response = this.client.execute(httpRequest);
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() != 200) {
					EntityUtils.consume(response.getEntity());
					throw new IllegalStateException("Communication error " + statusLine.getStatusCode());
				}
				
				Header contentTypeHeader = response.getFirstHeader("Content-Type");
				if (contentTypeHeader != null && requestedContentType != null && (requestedContentType.matcher(contentTypeHeader.getValue())).find() == false) {
					EntityUtils.consume(response.getEntity());
					throw MaCommunicationException.communicationContentType(httpRequest.getURI().toString(), contentTypeHeader.getValue());
				}
				
				HttpEntity result = response.getEntity();
				FileTool.copy(result.getContent(), outputStream);
				
				result.consumeContent();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
	
	/**
	 * Requests executed directly on the returned client do not take the lock that doMethod uses.
	 */
	public HttpClient getClient() {
		return client;
	}
}
