package com.drarivia.app;

import com.drarivia.stubs.Servers;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

/**
 * Runs a test under Robolectric with the local replacement servers (stubs/servers) started once, on
 * loopback, and the app's server addresses pointed at them. Tests must not refer to this class: in
 * the sandbox it would load, and start the servers, again.
 */
public class AppTestRunner extends RobolectricTestRunner {
    static {
        try {
            new Servers().start(0, 0).setAppProperties();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return AppTestLifecycle.class;
    }
}
