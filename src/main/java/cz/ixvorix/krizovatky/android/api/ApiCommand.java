/*
 * Sends one request to the game's HTTP API and turns the reply into a typed result. The operation
 * name and parameters are wrapped as {"request", "data"}, form-encoded, POSTed, and the JSON reply
 * is routed by its "response" field. Subclasses supply parseJson, which turns the reply's "data"
 * object into a value and passes it to a ProcessResultCallback. The public execute delivers that
 * result straight to an ApiResponseProcessor on the calling thread. executeAsync runs the same
 * path inside an AsyncTask, forwards each result through publishProgress, and then signals that it
 * has finished.
 */
package cz.ixvorix.krizovatky.android.api;

import android.content.Context;
import android.os.AsyncTask;

import cz.ixvorix.krizovatky.android.util.Common;

import ma.util.android.tools.CommonTool;
import ma.util.android.tools.HttpHelper;
import ma.util.tools.Url;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiCommand<T> {
	
	/**
	 * Default endpoint, used by getHttpBase when the HTTP_BASE_PROPERTY system property is not
	 * set.
	 */
	public static final String HTTP_BASE = "https://game-api.example/receiver.php";

	/**
	 * The system property that points the game at another server than HTTP_BASE.
	 */
	public static final String HTTP_BASE_PROPERTY = "krizovatky.api.url";
	
	private static final String TAG = ApiCommand.class.getSimpleName();
	
	private String operation = null;
	private JSONObject params = null;	
	/**
	 * Opaque caller value copied into every ApiResult, so responses can be matched to the request
	 * that produced them.
	 */
	private Object tag = null;
	
	/**
	 * If this is non-null when a request fails, it replaces the caught exception in the reported
	 * error, and it is cleared afterwards.
	 */
	private Throwable downloadException;
	
	protected ApiCommand(String operation, JSONObject params) {
		this.operation = operation;
		this.params = params;
	}
	
	/**
	 * Returns this so it can be chained after construction, but as a raw ApiCommand.
	 */
	public ApiCommand setTag(Object tag) {
		this.tag = tag;
		return this;
	}
	
	/**
	 * processError gets a null errCode for errors reported by the server and "internal" for local
	 * failures.
	 */
	protected interface ProcessResultCallback<T> {
		void processOk(T data);
		void processError(String errCode, String errMessage);
	}
	
	public void execute(final Context context, final ApiResponseProcessor<T> apiResponseProcessor) {
		execute(context, new ProcessResultCallback<T>() {
			@Override
			public void processOk(T data) {
				apiResponseProcessor.processApiResponse(ApiResult.ok(operation, tag, data));
			}
			@Override
			public void processError(String errCode, String errMessage) {
				apiResponseProcessor.processApiResponse(ApiResult.error(operation, tag, errCode, errMessage));
			}
		});
	}

	public void executeAsync(final Context context, final ApiResponseAsyncProcessor<T> apiResponseProcessor) {
		executeAsync(context, apiResponseProcessor, 1);
	}
	
	/**
	 * retryIfErrorCount is the total number of POST attempts. With 3, the counter falls to 2, then
	 * 1, then 0, and the third RuntimeException is rethrown. Values of 0 or less still allow one
	 * attempt.
	 */
	public void executeAsync(final Context context, final ApiResponseAsyncProcessor<T> apiResponseProcessor, final int retryIfErrorCount) {
		AsyncTask<Void, ApiResult<T>, Void> task =  new AsyncTask<Void, ApiResult<T> , Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ApiCommand.this.execute(context, new ProcessResultCallback<T>() {
					@Override
					public void processOk(T data) {
						publishProgress(ApiResult.ok(operation, tag, data));
					}
					@Override
					public void processError(String errCode, String errMessage) {
						publishProgress(ApiResult.error(operation, tag, errCode, errMessage));
					}
				}, retryIfErrorCount);
				return null;
			}
			
			@Override
			protected void onProgressUpdate(ApiResult<T>... values) {
				// Runs on the UI thread; each publishProgress call carries exactly one result, so
				// only values[0] is read.
				apiResponseProcessor.processApiResponse(values[0]);
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Called once doInBackground has returned, whether the command succeeded or
				// failed.
				apiResponseProcessor.processApiResponseFinish(operation, tag);
			}
			
		};
		// AsyncTask requires this call to be made on the UI thread.
		task.execute();
	}

	
	
	protected void execute(Context context, ProcessResultCallback<T> processResultCallback) {
		execute(context, processResultCallback, 1);
	}
	
	protected void execute(Context context, ProcessResultCallback<T> processResultCallback, int retryIfErrorCount) {
		try {
			StringBuilder uri = getHttpBase();			
			JSONObject json = new JSONObject();
			json.put("request", operation);
			json.put("data", params);
			final String data = json.toString();
			Common.logI(TAG, "API Command: " + data);
			// The loop repeats only when the POST throws and attempts remain; any received reply
			// ends it with return.
			while (true) {
				byte[] ret;
				try {
					// Only a RuntimeException from the POST is retried. JSON or charset failures
					// below go straight to the outer catch.
					ret = HttpHelper.getInstance().doPostWithContentType(uri.toString(), "request=" + Url.encode(data), "application/x-www-form-urlencoded");					
				} catch (RuntimeException e) {
					if (--retryIfErrorCount <= 0) {
						throw e;
					}
					continue;
				}
				JSONObject descriptor = new JSONObject(new String(ret, "UTF-8"));
				// The response code is compared case-insensitively. A missing "response" field
				// throws JSONException, which is reported as an internal error.
				String responseCode = descriptor.getString("response").toUpperCase();
				if ("ERROR".equals(responseCode)) {
					processResultCallback.processError(null, descriptor.has("message") ? descriptor.getString("message") : "unknown error");
				} else if ("OK".equals(responseCode)) {
					// A reply without "data" gets an empty object, so parseJson never receives
					// null.
					parseJson(descriptor.has("data") ? descriptor.getJSONObject("data") : new JSONObject(), processResultCallback);
				} else {
					// Unknown codes are caught below and reported as "internal" errors.
					throw new IllegalStateException("wrong response code " + responseCode);
				}
				return;
			} 
			
		} catch (Throwable e) {
			// Every failure ends here: exhausted retries, malformed JSON, a bad response code, and
			// exceptions thrown from parseJson.
			if (downloadException != null) {
				e = downloadException;
			}
			processResultCallback.processError("internal", CommonTool.renderException(context, e));
			

			// Cleared so a later run of this command does not report a stale exception.
			downloadException = null;
		}
		
	}
	
	protected StringBuilder getHttpBase() {
		// The system property overrides HTTP_BASE; subclasses may override this method to change
		// the endpoint.
		return new StringBuilder(System.getProperty(HTTP_BASE_PROPERTY, HTTP_BASE));
	}
	

	protected abstract void parseJson(JSONObject data, ProcessResultCallback<T> processResultCallback) throws JSONException;
	
	public String getOperation() {
		return operation;
	}
	
	/**
	 * Compares operation names only, not parameters; nextCommand must be non-null.
	 */
	public boolean isSameCommand(ApiCommand<?> nextCommand) {
		return this.operation.equals(nextCommand.operation);
	}


}
