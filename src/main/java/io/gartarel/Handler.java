package io.gartarel;

/**
 * A handler that is called with one value, such as an event
 * or the result of an asynchronous call.
 * 
 * @param <T>	The type of the value handled.
 */
@FunctionalInterface
public interface Handler<T> {
	
	/**
	 * Handle the given value.
	 * 
	 * @param event	The value to handle.
	 */
	void handle(T event);
}
