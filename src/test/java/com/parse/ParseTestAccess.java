package com.parse;

/**
 * Test access to Parse's package-private reset: Parse keeps static state across the tests of one
 * JVM, so each test's application starts it anew. Server errors are retried after 100 ms, not 15 s.
 */
public final class ParseTestAccess {
    private ParseTestAccess() {
    }

    /** Whether Parse still has background work running or queued. */
    public static boolean busy() {
        return busy(bolts.Task.BACKGROUND_EXECUTOR) || busy(ParseExecutors.io());
    }

    public static boolean busy(java.util.concurrent.Executor executor) {
        if (!(executor instanceof java.util.concurrent.ThreadPoolExecutor)) {
            return false;
        }
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) executor;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    public static void reset() {
        Parse.destroy();
        ParseRequest.setDefaultInitialRetryDelay(100L);
    }
}
