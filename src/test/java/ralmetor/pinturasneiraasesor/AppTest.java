package ralmetor.pinturasneiraasesor;

import org.junit.After;

/**
 * The job tests' base: after each test the app's Parse and AsyncTask chains are let run out, so
 * none of their callbacks reaches the next test's main looper after Parse has been reset.
 */
public abstract class AppTest {
    @After
    public void letTheAppSettle() throws Exception {
        Backend.quiet();
    }
}
