/*
 * Receives each result of executeAsync, then one finish call.
 */
package cz.ixvorix.krizovatky.android.api;

public interface ApiResponseAsyncProcessor<T> {
	
	void processApiResponse(ApiResult<T> apiResult);

	void processApiResponseFinish(String operation, Object tag);
	
}
