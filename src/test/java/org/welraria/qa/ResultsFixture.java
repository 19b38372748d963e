package org.welraria.qa;

import org.testng.Assert;
import org.testng.annotations.Test;

/** Handed to TestNG by LogListenerTest: one passing, one failing and one skipped test. */
public class ResultsFixture {

    @Test
    public void passes() {
    }

    @Test
    public void fails() {
        Assert.fail("boom");
    }

    @Test(dependsOnMethods = "fails")
    public void skipped() {
    }
}
