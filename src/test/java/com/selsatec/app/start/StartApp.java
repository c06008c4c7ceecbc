package com.selsatec.app.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** main() for a "start" command: runs LaunchMain through JUnit (Robolectric needs its runner). */
public class StartApp {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(LaunchMain.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.println("[start] " + (r.wasSuccessful() ? "OK" : "FAILED") + " in " + r.getRunTime() + " ms");
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
