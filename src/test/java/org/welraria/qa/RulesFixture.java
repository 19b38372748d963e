package org.welraria.qa;

import org.testng.Reporter;
import org.testng.annotations.Test;

/** Handed to TestNG by LogListenerTest: the cases that the per-result line's rules rest on. */
public class RulesFixture {

    @Test(expectedExceptions = IllegalStateException.class)
    public void expected() {
        throw new IllegalStateException("hidden");
    }

    @Test
    public void oneAttribute() {
        Reporter.getCurrentTestResult().setAttribute("ticket", "QA-7");
    }
}
