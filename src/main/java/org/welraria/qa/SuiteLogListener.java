/*
 * Logs when a TestNG suite starts (a banner, its name and its XML file name) and when it finishes
 * (its name again, then passed, failed and skipped counts). All output is at info level, and
 * nothing is built or written when info logging is off.
 */
package org.welraria.qa;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ISuite;
import org.testng.ISuiteListener;
import org.testng.ISuiteResult;
import org.testng.ITestContext;

/**
 * A test listener that records data for each test suite that is run. Data is
 * logged via the SLF4j logging framework.
 */
public class SuiteLogListener implements ISuiteListener{

    private static final Logger LOGGER = LoggerFactory.getLogger(SuiteLogListener.class);

    @Override
    public void onStart(ISuite suite) {
        // This guard skips the string concatenation below entirely when info logging is disabled.
        if(LOGGER.isInfoEnabled()){
            LOGGER.info("***** Starting Suite. *****");
            LOGGER.info("SuiteName=" + suite.getXmlSuite().getName());
            LOGGER.info("SuiteFile=" + suite.getXmlSuite().getFileName());
        }
    }

    @Override
    public void onFinish(ISuite suite) {
        if(LOGGER.isInfoEnabled()){
            LOGGER.info("***** Ending Suite. *****");
            LOGGER.info("SuiteName=" + suite.getXmlSuite().getName());
            //Quick Test Result Info
            for (ISuiteResult result: suite.getResults().values()) {
                // Counts come from each test context separately and are not summed, so a suite
                // with two tests logs two unlabelled Passed/Failed/Skipped triples.
                ITestContext tc = result.getTestContext();
                LOGGER.info("Passed: " + tc.getPassedTests().size());
                LOGGER.info("Failed: " + tc.getFailedTests().size());
                LOGGER.info("Skipped: " + tc.getSkippedTests().size());
            }
        }
    }

}
