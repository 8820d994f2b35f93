package com.parse;

/**
 * Test access to Parse's package-private reset: Parse keeps static state across the tests of one
 * JVM, so each test's application starts it anew. Server errors are retried after 100 ms, not 15 s.
 */
public final class ParseTestAccess {
    private ParseTestAccess() {
    }

    public static void reset() {
        Parse.destroy();
        ParseRequest.setDefaultInitialRetryDelay(100L);
    }
}
