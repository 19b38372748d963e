package org.welraria.qa;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.TestListenerAdapter;

/**
 * A test listener that records data for each test that is run. Data is logged
 * via the SLF4j logging framework.
 */
public class TestLogListener extends TestListenerAdapter {
    
    public static final String LOG_LISTENER_NAME = "org.welraria.qa.LogListener";
    
    /**
     * Named by this constant rather than by the class, so logging configuration must target this
     * name to route or filter these entries.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LOG_LISTENER_NAME);

    @Override
    public void onTestFailure(ITestResult tr) {
        if (LOGGER.isErrorEnabled()) {
            LOGGER.error("FATAL - " + this.resultToString(tr));
        }
    }

    @Override
    public void onTestSkipped(ITestResult tr) {
        if (LOGGER.isWarnEnabled()) {
            LOGGER.warn(this.resultToString(tr));
        }
    }

    @Override
    public void onTestSuccess(ITestResult tr) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(this.resultToString(tr));
        }
    }

    /**
     * End of test. Logs start and end times, pass/fail/skip counts and the
     * current XML test.
     *
     * @param testContext the given test's test context
     */
    public void onFinish(ITestContext testContext) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("StartTime={} EndTime={} "
                    + "Passed={} Failed={} Skipped={} SuiteInfo={}",
                    testContext.getStartDate(), testContext.getEndDate(),
                    testContext.getPassedTests().size(),
                    testContext.getFailedTests().size(),
                    testContext.getSkippedTests().size(),
                    testContext.getCurrentXmlTest());

        }
    }

    /**
     * Extracts as much useful information from the given test information as
     * possible.
     *
     * @param tr the given TestResult
     * @return a formatted String of key=value pairs representing the TestResult
     */
    protected String resultToString(ITestResult tr) {
        // The output is one line of space-separated key=value pairs. A pair is left out when its
        // value is null or empty, so the set of keys varies between results.
        StringBuilder sb = new StringBuilder();
        this.buildString(sb, "FullyQualifiedName", tr.getTestClass().getName()
                + "." + tr.getMethod().getMethodName());
        this.buildString(sb, "TestName", tr.getName());
        this.buildString(sb, "TestNameXml", tr.getTestContext().getCurrentXmlTest().getName());
        this.buildString(sb, "TestSuite", tr.getTestContext().getSuite().getName());
        this.buildArray(sb, "TestGroups", tr.getMethod().getGroups());
        this.buildArray(sb, "TestGroupsIncluded", tr.getTestContext().getIncludedGroups());
        this.buildArray(sb, "TestGroupsExcluded", tr.getTestContext().getExcludedGroups());
        this.buildString(sb, "TestClass", tr.getTestClass().getName());
        this.buildString(sb, "TestMethod", tr.getMethod().getMethodName());
        this.buildString(sb, "TestStatus", this.statusToString(tr.getStatus()));
        this.buildString(sb, "ObjectUnderTest", this.getSystemValue("AWS_APP_NAME"));
        this.buildString(sb, "System", this.getSystemValue("FS_SYSTEM_NAME"));
        // Each non-empty source below adds its own RunId pair, so one line may carry several RunId
        // keys or none.
        this.buildString(sb, "RunId", this.getSystemValue("PROMOTED_ID"));
        this.buildString(sb, "RunId", this.getSystemValue("BUILD_ID"));
        this.buildString(sb, "RunId", this.getJenkinsRunId("JOB_NAME", "BUILD_DISPLAY_NAME"));
        this.buildString(sb, "RunId", this.getSystemValue("FS_BUILD_NUMBER"));
        this.buildString(sb, "RunId", this.getSystemValue("COMMANDER_JOBID"));
        long startMillis = tr.getStartMillis();
        this.buildString(sb, "StartMillis", startMillis);
        long endMillis = tr.getEndMillis();
        this.buildString(sb, "EndMillis", endMillis);
        // For example, a start of 1000 and an end of 1250 give DurationMillis=250.
        this.buildString(sb, "DurationMillis", (endMillis - startMillis));
        this.buildString(sb, "AwsBeanstalkEnvironmentName", this.getSystemValue("AWS_BEANSTALK_ENVIRONMENT_NAME"));
        this.buildString(sb, "ThreadName", this.getSystemValue("ACCEPTANCE_THREAD_NAME"));
        this.buildString(sb, "AwsVpcName", this.getSystemValue("AWS_VPC_NAME"));
        // user.name is a standard JVM property, so this normally resolves without an environment
        // variable.
        this.buildString(sb, "RunnerUsername", this.getSystemValue("user.name"));
        this.buildString(sb, "RunnerHostName", this.getHostName());
        this.buildString(sb, "RunnerHostAddress", this.getHostAddr());
        this.buildObject(sb, "Instance", tr.getInstance());
        this.buildString(sb, "Host", tr.getHost());
        this.buildSet(sb, "AttributeNames", tr.getAttributeNames());
        this.buildArray(sb, "Parameters", tr.getParameters());
        this.buildThrowable(sb, "TestStatusDetail", tr);
        return sb.toString();
    }

    /**
     * Joins the two values with no separator: job "deploy" and display name "#42" give
     * "deploy#42". When both are unset it returns "", which buildString then omits.
     */
    private String getJenkinsRunId(String jobNameKey, String displayNameKey) {
        String jenkinsRunId = "";
        String jobName = this.getSystemValue(jobNameKey);
        if (null != jobName && !jobName.equals("")) {
            jenkinsRunId = jobName;
        }
        String displayName = this.getSystemValue(displayNameKey);
        if (null != displayName && !displayName.equals("")) {
            jenkinsRunId = jenkinsRunId + displayName;
        }
        return jenkinsRunId;
    }

    /**
     * Skips null and the empty string, but keeps other objects. A value containing a space is
     * wrapped in double quotes, so key "TestName" with value "a b" gives TestName="a b" followed
     * by a trailing space.
     */
    protected StringBuilder buildString(StringBuilder sb, String key, Object val) {
        if (val != null && !val.equals("")) {
            sb.append(key);
            sb.append("=");
            if (val.toString().contains(" ")) {
                sb.append("\"");
            }
            sb.append(val);
            if (val.toString().contains(" ")) {
                sb.append("\"");
            }
            sb.append(" ");
        }
        return sb;
    }

    private StringBuilder buildArray(StringBuilder sb, String key, Object[] array) {
        if (array != null && array.length > 0) {
            sb.append(key);
            sb.append("=");
            sb.append(this.arrayToString(array, ", "));
            sb.append(" ");
        }
        return sb;
    }

    private StringBuilder buildSet(StringBuilder sb, String key, Set<String> val) {
        if (val.size() > 0) {
            sb.append(key);
            sb.append("=");
            sb.append(val);
            sb.append(" ");
        }
        return sb;
    }

    private StringBuilder buildObject(StringBuilder sb, String key, Object o) {
        if (o != null) {
            sb.append(key);
            sb.append("=");
            sb.append(o.toString());
            sb.append(" ");
        }
        return sb;
    }

    /**
     * This appends to the given StringBuilder the Throwable that the test
     * threw. For a successful test the Throwable was expected, so only a
     * redacted note is written; otherwise the Throwable and its stack trace
     * are written.
     * @param sb the StringBuilder of the log
     * @param key the key of the Throwable
     * @param tr the ITestResult
     * @return the amended StringBuilder
     */
    protected StringBuilder buildThrowable(StringBuilder sb, String key, ITestResult tr) {
        // A throwable on a passing test is taken as an expected exception, so only a fixed quoted
        // note is logged instead of its details.
        Throwable throwable = tr.getThrowable();
        if (tr.getStatus() == ITestResult.SUCCESS && throwable != null && !"".equals(throwable.toString())) {
            sb.append(key);
            sb.append("=");
            sb.append("\"");
            sb.append("Expected exception received and redacted.");
            sb.append("\"");
            sb.append(" ");
        } else if (throwable != null && !"".equals(throwable.toString())) {
            // This form spans several lines: the throwable text, a newline, then the full stack
            // trace.
            sb.append(key);
            sb.append("=");
            sb.append(throwable.toString());
            sb.append("\n");
            sb.append(printStreamToString(throwable));
            sb.append(" ");
        }
        return sb;
    }
    
    /**
     * Take a TestNG Status index and return a String
     * representation.
     *
     * @param status test finished with status
     * @return String representation of the status
     */
    private String statusToString(int status) {
        // Any status not listed here throws, which aborts building the whole log line.
        switch (status) {
            case ITestResult.SUCCESS:
                return "SUCCESS";
            case ITestResult.FAILURE:
                return "FAILURE";
            case ITestResult.SKIP:
                return "SKIP";
            case ITestResult.SUCCESS_PERCENTAGE_FAILURE:
                return "SUCCESS WITHIN PERCENTAGE";
            case ITestResult.STARTED:
                return "STARTED";
            default:
                throw new RuntimeException("Could not interpret Result Status.");
        }
    }

    /**
     * Used to print an array of objects.
     *
     * @param a    the array to print
     * @param separator the separator of each item in the array
     * @return a formatted string of the given array
     */
    private static String arrayToString(Object[] a, String separator) {
        // For example, {"a", "b"} with ", " gives "[a, b]", and an empty array gives "[]".
        StringBuilder result = new StringBuilder();
        result.append("[");
        if (a.length > 0) {
            result.append(a[0]);
            for (int i = 1; i < a.length; i++) {
                result.append(separator);
                result.append(a[i]);
            }
        }
        result.append("]");
        return result.toString();
    }

    /**
     * Returns the stack trace of the given throwable as a String.
     *
     * @param throwable the throwable that was thrown with the test error
     * @return the printed stack trace
     */
    public static String printStreamToString(Throwable throwable) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        throwable.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Gets the system property with the given key, falling back to the
     * environment variable of the same name.
     *
     * @param key the name of the system property or environment variable.
     * @return the value found, or <tt>null</tt> if neither is set.
     */
    protected String getSystemValue(String key) {
        // A system property takes precedence over an environment variable of the same name.
        String val = System.getProperty(key);
        if (val != null) {
            return val;
        }
        return System.getenv(key);
    }

    private String hostname = "";
    private String hostaddr = "";

    /**
     * If the lookup fails, the fields keep their previous values, so an empty one triggers another
     * lookup on the next getHostName or getHostAddr call.
     */
    protected void setInet() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            this.hostname = addr.getHostName();
            this.hostaddr = addr.getHostAddress();
        } catch (UnknownHostException exc) {
        }
    }

    /**
     * The name is cached after the first successful lookup; only an empty name causes another
     * lookup.
     */
    protected String getHostName() {
        if (this.hostname.equals("")) {
            this.setInet();
        }
        return this.hostname;
    }

    protected String getHostAddr() {
        if (this.hostaddr.equals("")) {
            this.setInet();
        }
        return this.hostaddr;
    }

}
