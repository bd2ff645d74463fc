/*
 * wrap returns a new handler that first logs the thread name and stack trace and then forwards the
 * same Throwable to the given handler; with a null handler it only logs.
 */
package util;

/**
 * Logs an uncaught exception, then hands it on to the wrapped handler, if any.
 */
public class UncaughtExceptionWrapper {
    public static Thread.UncaughtExceptionHandler wrap(final Thread.UncaughtExceptionHandler handler) {
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Logger.exception("Uncaught exception in " + thread.getName(), e);
                if (handler != null) {
                    handler.uncaughtException(thread, e);
                }
            }
        };
    }
}
