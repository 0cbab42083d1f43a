/*
 * Holds the outcome of one API call: OK with data, or ERROR with a code and message. Both kinds
 * carry the operation name and the caller's tag, so a listener can tell which command a result
 * answers. The two factories fix the status and null out the fields that do not apply.
 */
package cz.ixvorix.krizovatky.android.api;

public class ApiResult<T> {

	public static enum Status {
		OK,
		ERROR,
	}

	/**
	 * Starts false for every result; only setLast changes it.
	 */
	private boolean last;	
	
	private String operation;
	private Status status;
	private Object tag;


	private String errCode;
	private String errMessage;
	private T data;

	protected ApiResult(String operation, Status status, String error, String message, Object tag, T data) {
		super();
		this.operation = operation;
		this.status = status;
		// Null for OK results; for errors from ApiCommand it is null when the server reported the
		// error and "internal" for local failures.
		this.errCode = error;
		this.errMessage = message;
		this.tag = tag;
		this.data = data;
		this.last = false;
	}

	public static <T> ApiResult<T> ok(String operation, Object tag, T data) {
		return new ApiResult<T>(operation, Status.OK, null, null, tag, data);
	}

	public static <T> ApiResult<T> error(String operation, Object tag, String error, String message) {
		return new ApiResult<T>(operation, Status.ERROR, error, message, tag, null);
	}
	
	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}

	public boolean isOk() {
		return status == Status.OK;
	}

	public String getErrCode() {
		return errCode;
	}

	public String getErrMessage() {
		return errMessage;
	}

	public T getData() {
		return data;
	}


	@Override
	public String toString() {
		return "ApiResult [operation=" + operation + ", status=" + status + ", tag=" + tag + ", errCode = " + errCode + "]";
	}

	/**
	 * Matches by operation name only, so two pending commands with the same operation differ only
	 * by tag.
	 */
	public boolean isResponseTo(ApiCommand<?> command) {
		return command.getOperation().equals(operation);
	}

	public boolean isTag(Object tag) {
		// The argument must be non-null; a result whose own tag is null never matches.
		return tag.equals(this.tag);
	}

	public Status getStatus() {
		return status;
	}
	
}
