package com.appdynamics.voltron.test.utils;

import com.google.common.base.Throwables;

import java.util.concurrent.Callable;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.mockito.Matchers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions to ease assertions during testing.
 */
public final class AssertUtils {
	/**
	 * Used only to note an interrupted initial delay in tryTillSuccess; that delay is not ended
	 * early.
	 */
	private static final Logger log = LoggerFactory.getLogger(AssertUtils.class);

	/**
	 * Executes <code>runnable</code>, asserting that it throws an exception of type 
	 * <code>throwableClass</code>.
	 *  
	 * @param throwableClass the expected exception.
	 * @param runnable the code to execute.
	 * @return the thrown exception.
	 */
	public static<T extends Throwable> T assertThrows(final Class<T> throwableClass, final Runnable runnable) {
		// The wrapper lets a Runnable share the Callable overload's handling; it returns null
		// because callers ignore the value.
		return assertThrows(throwableClass, new Callable<Void>() {
			@Override public Void call() throws Exception {
				runnable.run();
				return null;
			}
		});
	}

	/**
	 * Executes <code>callable</code>, asserting that it throws an exception of type 
	 * <code>throwableClass</code>.
	 *  
	 * @param throwableClass the expected exception.
	 * @param callable the code to execute.
	 * @return the thrown exception.
	 */
	public static<T extends Throwable> T assertThrows(Class<T> throwableClass, Callable<?> callable) {
		// Assert.fail throws an AssertionError inside this try, so the catch below sees it too.
		// Unless throwableClass matches AssertionError, it is rethrown as an Error.
		try {
			callable.call();
			
			// Unreachable because assertion will throw exception before returning.
			Assert.fail("Failed to throw exception of type " + throwableClass.getSimpleName());	
			return null;
		} catch (Throwable t) {
			// Any throwable of a different type is passed on, not swallowed, so the test still
			// fails with the real cause.
			if (!throwableClass.isInstance(t)) {
				if(t instanceof RuntimeException) {
					throw (RuntimeException)t;
				} else if(t instanceof Error) {
					throw (Error)t;
				} else {
					// Checked exceptions are wrapped because this method declares no checked
					// exceptions.
					throw new RuntimeException(t);
				}
			}
		
			// The exception is returned so callers can make further assertions on its message or
			// cause.
			return throwableClass.cast(t);
		}
	}
	
	/**
	 * Tries to execute <code>runnable</code> to successful completion (ie: without throwing an exception)
	 * until either it succeeds or the maximum number of retries is exceeded. If the maximum number of
	 * retries is exceeded, rethrows the last exception thrown, which is an instance of <code>exceptionClass</code>.
	 * 
	 * @param exceptionClass an exception class
	 * @param numTries the maximum number of tries to make.
	 * @param period the time in milliseconds to wait between tries. 
	 * @param runnable the code to execute.
	 */
	public static void tryTillSuccess(final Class<? extends Throwable> exceptionClass, int numTries, 
                                    long period, final Runnable runnable) {
		tryTillSuccess(exceptionClass, numTries, period, new Callable<Void>() {
			@Override public Void call() throws Exception {
				runnable.run();
				return null;
			}
		});
	}
	
	/**
	 * Tries to execute <code>callable</code> to successful completion (ie: without throwing an exception)
	 * until either it succeeds or the maximum number of retries is exceeded. If the maximum number of
	 * retries is exceeded, rethrows the last exception thrown, which is an instance of <code>exceptionClass</code>.
	 * 
	 * Similar to <code>tryTillSuccess(exceptionClass, numTries, period, 0, callable)</code> 
	 * 
	 * @param exceptionClass an exception class
	 * @param numTries the maximum number of tries to make.
	 * @param period the time in milliseconds to wait between tries. 
	 * @param callable the code to execute.
	 * @return the object returned by <code>callable</code>.
	 */
	public static<T> T tryTillSuccess(Class<? extends Throwable> exceptionClass, int numTries, long period, Callable<T> callable) {
		return tryTillSuccess(exceptionClass, numTries, period, 0, callable);
	}
	
	/**
	 * Tries to execute <code>callable</code> to successful completion (ie: without throwing an exception)
	 * until either it succeeds or the maximum number of retries is exceeded. If the maximum number of
	 * retries is exceeded, rethrows the last exception thrown, which is an instance of <code>exceptionClass</code>.
	 * Any exception that is not an instance of <code>exceptionClass</code> is rethrown immediately.
	 * 
	 * @param exceptionClass an exception class
	 * @param numTries the maximum number of tries to make.
	 * @param period the time in milliseconds to wait between tries. 
	 * @param initialDelay the time in milliseconds to wait before making the first try.
	 * @param callable the code to execute.
	 * @return the object returned by <code>callable</code>.
	 */
	public static<T> T tryTillSuccess(Class<? extends Throwable> exceptionClass, int numTries, long period,
                                    long initialDelay, Callable<T> callable) {
		// Stays null only when the loop body never runs, i.e. numTries is zero or negative.
		Throwable last = null;
		try {
			Thread.sleep(initialDelay);
		} catch (InterruptedException e) {
			log.warn("Thread interrupted from sleep");
			// Restored, so a retry wait ends the retries and the caller still sees the interrupt.
			Thread.currentThread().interrupt();
		}
		// The sleep also follows the last failed try. For example, numTries 3 and period 100 gives
		// up to 300 ms of sleeping plus initialDelay.
		for (int i = 0; i < numTries; i++) {
			try {
				return callable.call();
			} catch (Throwable t) {
				// Even unchecked throwables of another type are wrapped in a RuntimeException,
				// which ends the retries at once.
				if(!exceptionClass.isInstance(t)) {
					throw new RuntimeException(t);
				}
				last = t;
				try {
					Thread.sleep(period);
				} catch (InterruptedException e) {				
					// An interrupt during a retry wait stops the retries; the interrupt is carried
					// as the cause.
					throw new RuntimeException(e);
				}
			}
		}

		// Guava's propagate rethrows a RuntimeException or Error unchanged and wraps checked
		// exceptions in a RuntimeException.
		if (last != null) {
			throw Throwables.propagate(last);
		}
		// Reached only when numTries is zero or negative.
		throw new RuntimeException("Found last exception null. This is an unexpected code path.");
	}
	
	/**
	 * Executes <code>runnable</code> <code>numTries</code> times with a sleep of 
	 * <code>period</code> millisecs after each call. Fails as soon as a call to
	 * <code>runnable</code> throws an exception.
	 * 
	 * @param numTries the number of times to execute <code>runnable</code>.
	 * @param period the time in milliseconds to wait after each call.
	 * @param runnable the code to execute.
	 */
	public static void tryTillFailure(int numTries, long period, Runnable runnable) {
		for(int i = 0; i < numTries; i++) {
			
			try {
				runnable.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			} 
					
			try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				// With the interrupt flag restored, every later sleep throws at once, so the
				// remaining runs happen without waiting.
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * Similar to <code>CoreMatchers.instanceOf()</code> but more compact because the declared
	 * return value of the returned matcher is the object whose type is checked.
	 * 
	 * @param type the class of the instance that is expected.
	 * @return the argument matcher to pass to a stubbed or verified call.
	 */
	public static<T> T instanceOf(Class<T> type) {
		// Mockito records the matcher when argThat is called, so this must be called inside a
		// stubbed or verified call.
		return Matchers.argThat(CoreMatchers.instanceOf(type));
	}
	
	private AssertUtils() {}
}
