/*
 * Each test builds a suite in code around one fixture class, runs TestNG with a single listener,
 * captures the events of one logback logger and checks their formatted text. `run` is the shared
 * path: it attaches a list appender before the run and detaches it afterwards, then hands back
 * what was captured. `line` picks the event for one test method out of that list.
 * `appliesLineRules` also sets system properties before the run and restores them afterwards.
 */
package org.welraria.qa;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.testng.ITestNGListener;
import org.testng.TestNG;
import org.testng.annotations.Test;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Runs TestNG over small fixture classes with the real listeners and checks the logged lines.
 */
public class LogListenerTest {

    /**
     * Runs the fixture as the &lt;test&gt; "rule test" of the suite "qa suite" and returns the
     * lines logged under the given logger.
     */
    private List<ILoggingEvent> run(Class<?> fixture, ITestNGListener listener, String loggerName) {
        // The cast needs logback to be the SLF4J backend, since only its `Logger` can take an
        // appender.
        Logger logger = (Logger) LoggerFactory.getLogger(loggerName);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        // The appender is started first because logback appenders drop events until started.
        appender.start();
        logger.addAppender(appender);
        try {
            XmlSuite suite = new XmlSuite();
            suite.setName("qa suite");
            XmlTest test = new XmlTest(suite);
            test.setName("rule test");
            test.setXmlClasses(List.of(new XmlClass(fixture)));
            TestNG testng = new TestNG();
            // With default listeners off, the listener passed in is the only one this run adds.
            testng.setUseDefaultListeners(false);
            testng.setXmlSuites(List.of(suite));
            testng.addListener(listener);
            testng.run();
        } finally {
            // Detaching in `finally` stops later runs from appending to this list, even when the
            // run throws.
            logger.detachAppender(appender);
        }
        return appender.list;
    }

    private String line(List<ILoggingEvent> events, String method) {
        for (ILoggingEvent event : events) {
            // The trailing space keeps a method name from matching a longer name that begins with
            // it, such as "fails" against "failsAgain". The first match wins.
            if (event.getFormattedMessage().contains("TestMethod=" + method + " ")) {
                // The level comes first so callers can test it with `startsWith`, giving for
                // example "INFO TestMethod=passes ...".
                return event.getLevel() + " " + event.getFormattedMessage();
            }
        }
        throw new AssertionError("no line for " + method + " in " + events);
    }

    @Test
    public void logsOneLinePerResult() {
        List<ILoggingEvent> events = this.run(ResultsFixture.class, new TestLogListener(),
                TestLogListener.LOG_LISTENER_NAME);
        String success = this.line(events, "passes");
        assertTrue(success.startsWith("INFO "), success);
        assertTrue(success.contains("TestStatus=SUCCESS "), success);
        String skip = this.line(events, "skipped");
        assertTrue(skip.startsWith("WARN "), skip);
        assertTrue(skip.contains("TestStatus=SKIP "), skip);
        String failure = this.line(events, "fails");
        // "ERROR" is the event level; "FATAL - " begins the message itself.
        assertTrue(failure.startsWith("ERROR FATAL - "), failure);
        assertTrue(failure.contains("TestStatus=FAILURE "), failure);
        assertTrue(failure.contains("TestStatusDetail=java.lang.AssertionError: boom\n"
                + "java.lang.AssertionError: boom"), failure);
        assertTrue(failure.contains("\tat " + ResultsFixture.class.getName() + ".fails("), failure);
    }

    @Test
    public void logsSummaryAtEndOfTest() {
        List<ILoggingEvent> events = this.run(ResultsFixture.class, new TestLogListener(),
                TestLogListener.LOG_LISTENER_NAME);
        // The summary must be the last event. Passed=2 counts `passes` and `alsoPasses`, and
        // `skipped` is skipped because it depends on `fails`.
        String summary = events.get(events.size() - 1).getFormattedMessage();
        assertTrue(summary.startsWith("StartTime="), summary);
        assertTrue(summary.contains(" Passed=2 Failed=1 Skipped=1 "), summary);
    }

    @Test
    public void logsSuiteStartAndEnd() {
        List<String> lines = new ArrayList<>();
        for (ILoggingEvent event : this.run(ResultsFixture.class, new SuiteLogListener(),
                SuiteLogListener.class.getName())) {
            lines.add(event.getFormattedMessage());
        }
        // The suite has no file behind it, so the file is logged as null.
        assertEquals(lines, List.of("***** Starting Suite. *****", "SuiteName=qa suite",
                "SuiteFile=null", "***** Ending Suite. *****", "SuiteName=qa suite",
                "Passed: 2", "Failed: 1", "Skipped: 1"));
    }

    @Test
    public void appliesLineRules() {
        // Keys with empty values must add nothing, so only the two RunId fields sit before
        // StartMillis.
        Map<String, String> values = Map.of("PROMOTED_ID", "p-1", "BUILD_ID", "",
                "JOB_NAME", "deploy", "BUILD_DISPLAY_NAME", "#42",
                "FS_BUILD_NUMBER", "", "COMMANDER_JOBID", "");
        Map<String, String> saved = new HashMap<>();
        // `setProperty` returns the prior value or null, and a `HashMap` is needed because
        // `Map.of` rejects null values.
        values.forEach((key, value) -> saved.put(key, System.setProperty(key, value)));
        List<ILoggingEvent> events;
        try {
            events = this.run(RulesFixture.class, new TestLogListener(),
                    TestLogListener.LOG_LISTENER_NAME);
        } finally {
            saved.forEach((key, value) -> {
                // Null means the property was absent before the run, so it is cleared rather than
                // set.
                if (value == null) {
                    System.clearProperty(key);
                } else {
                    System.setProperty(key, value);
                }
            });
        }
        String expected = this.line(events, "expected");
        // The name is quoted because it holds a space.
        assertTrue(expected.contains(" TestNameXml=\"rule test\" "), expected);
        assertTrue(expected.contains(" RunId=p-1 RunId=deploy#42 StartMillis="), expected);
        // The expected exception's own message ("hidden") must not appear. The line ends with
        // fixed redacted text.
        assertTrue(expected.endsWith(
                " TestStatusDetail=\"Expected exception received and redacted.\" "), expected);
        String attribute = this.line(events, "oneAttribute");
        // Only the attribute's name is logged, not its value.
        assertTrue(attribute.contains(" AttributeNames=[ticket] "), attribute);
    }
}
