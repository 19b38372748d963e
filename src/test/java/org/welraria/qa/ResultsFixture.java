package org.welraria.qa;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Handed to TestNG by LogListenerTest: two passing, one failing and one skipped test, so that the
 * counts tell passed from failed.
 */
public class ResultsFixture {

    @Test
    public void passes() {
    }

    @Test
    public void alsoPasses() {
    }

    @Test
    public void fails() {
        Assert.fail("boom");
    }

    @Test(dependsOnMethods = "fails")
    public void skipped() {
    }
}
