// Stand-in for the portal's servers: a JUnit listener (registered in surefire) that starts the
// stub before the first test runs.
package com.obrizo.swimin.stubs;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubRunListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        PortalStub.startOnce();
    }
}
