package io.gartarel;

/**
 * The result of an asynchronous call. It holds either
 * the result, or the cause of the failure.
 * 
 * @param <T>	The type of the result.
 */
public class AsyncResult<T> {
	
	private final T result;
	private final Throwable cause;
	
	AsyncResult(T result, Throwable cause) {
		this.result = result;
		this.cause = cause;
	}
	
	/**
	 * @return	True if the call succeeded, otherwise false.
	 */
	public boolean succeeded() {
		return this.cause == null;
	}
	
	/**
	 * @return	The result of the call. Null if it failed.
	 */
	public T result() {
		return this.result;
	}
	
	/**
	 * @return	The cause of the failure. Null if the call succeeded.
	 */
	public Throwable cause() {
		return this.cause;
	}
}
