package exceptions;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Asynchronous exception handler, use this to handle any exception thrown across threads and not through the 
 * usual try-catch exception models.
 */
public class AsyncExceptionHandler {
	private static final AtomicReference<Throwable> exception = new AtomicReference<Throwable>(null);
	
	/**
	 * Throws the exception passed across threads, by storing it in the handler. A previously stored exception that
	 * hasn't been fetched yet is replaced.
	 * @param exceptionThrown the exception to be thrown, by putting it into the handler.
	 */
	public static void throwException(Throwable exceptionThrown) {
		// Only one exception is held; a later call replaces one that hasn't been fetched yet.
		exception.set(exceptionThrown);
	}
	
	/**
	 * Fetches the exception currently in container, if there is one, and null is returned if not. Returning an exception
	 * will cause it to be removed when returned.
	 * @return Throwable instance passed in through throwException().
	 */
	public static Throwable getException() {
		// Returns null when nothing is stored. Fetching and clearing are one atomic step, so an exception
		// stored meanwhile by another thread is kept for the next call instead of being erased.
		return exception.getAndSet(null); //remove exception from memory
	}
}
