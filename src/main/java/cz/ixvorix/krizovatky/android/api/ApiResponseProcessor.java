/*
 * Receives the single result of the synchronous ApiCommand.execute.
 */
package cz.ixvorix.krizovatky.android.api;

public interface ApiResponseProcessor<T> {
	
	void processApiResponse(ApiResult<T> apiResult);
	
}
