package uk.co.albelio.experiment5.cmdline.mt;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.xml.bind.JAXBException;

/**
 * Run a series of tests in multiple threads at remote middle tier servers.
 * 
 * 
 */
public final class TestRunner {

    /** The number of times to run every thread. */
    public static final int REPEATS = 100;
    /** The number of milliseconds wait between iterations. */
    public static final int WAITS = 1000;
    /** The number of parallel threads each with their own UUIDs. */
    public static final int NUM_THREADS = 1;
    /** The URL of the test servlet. */
    public static final String TEST_URL = "http://web.example/Experiment5-WebTierWeb/SessionTestServlet";

    /** The default type of logging. */
    public static final LogType DEFAULT_LOG_TYPE = LogType.Changes;

    /** Should the test halt upon any one error. */
    public static final boolean STOP_ON_ANY_ERROR = false;

    /** The type of test session to run. */
    public static final TestType TEST_TYPE = TestType.IIOP;

    /** The proportion of repeats that are to be executed using the same, long lived InitialContext only. */
    public static final double PROPORTION_INTIAL_CONTEXT_REUSE = (double) 10 / 100;

    /** The proportion of repeats that are to be executed using the same, long lived bean reference. */
    public static final double PROPORTION_BEAN_REFERENCE_REUSE = (double) 5 / 100;

    /** The parameters to connect to the application software. */
    public static final Properties INITIAL_CONTEXT_PROPS;
    static {
        INITIAL_CONTEXT_PROPS = new Properties();
        // The same endpoint list goes into both the context properties and the JVM system
        // properties. One Properties object is shared by every TestIIOP. An endpoint list already
        // set as the system property is kept.
        final String endpoints = System.getProperty("com.sun.appserv.iiop.endpoints", "node-a.example:23700,node-a.example:23701,node-b.example:23700");
        INITIAL_CONTEXT_PROPS.put("com.sun.appserv.iiop.endpoints", endpoints);

        System.getProperties().setProperty("com.sun.appserv.iiop.endpoints", endpoints);

    }

    /** The system property that overrides TEST_URL. */
    public static final String TEST_URL_PROPERTY = "experiment5.testUrl";

    /** The system property that overrides TEST_TYPE. */
    public static final String TEST_TYPE_PROPERTY = "experiment5.testType";

    /** The kind of test to run. */
    public enum TestType {
        XML_HTTP, IIOP, HTTP_SESSION
    }

    /** The number of times to run every thread. */
    private final int repeats;
    /** The number of milliseconds wait between iterations. */
    private final long waits;
    /** The number of parallel threads each with their UUIDs. */
    private final int numThreads;
    /** Halt the test on any error. */
    private final boolean stopOnAnyError;
    /** The form of logging (if any) for completed iterations. */
    private final LogType logType;
    /** The type of test to be constructed and then run in the threads. */
    private final TestType testType;
    /** All the running threads for the test. */
    private final List<Thread> threads = new ArrayList<Thread>();
    /** The associated test objects to the now ready and waiting threads. */
    private final List<Test> tests = new ArrayList<Test>();

    /**
     * Construct the test runner.
     * 
     * @param repeats
     *            the number of times to run every thread
     * @param waits
     *            the number of milliseconds wait between iterations (assigned to each thread)
     * @param numThreads
     *            the number of parallel threads
     * @param stopOnAnyError
     *            should the tests within the run stop upon the first error
     * @param logType
     *            the form of logging for completed iterations
     * @param testType
     *            the type of test to run
     */
    public TestRunner(final int repeats, final long waits, final int numThreads, final boolean stopOnAnyError, final LogType logType, final TestType testType) {
        super();
        this.repeats = repeats;
        this.waits = waits;
        this.numThreads = numThreads;
        this.stopOnAnyError = stopOnAnyError;
        this.logType = logType;
        this.testType = testType;

    }

    /**
     * Run a series of concurrent tests from this JVM against an Application Server.
     * 
     * The outcome is flagged by a file in the results directory named after the run's UUID.
     * 
     * For the run the following condition decide the success:
     * 
     * > no plumbing errors, errors resolving the context and invoking the service
     * 
     * > no invocation errors, errors within the service logic
     * 
     * @throws JAXBException
     *             if the messages cannot be serialized into XML or deserialized
     * @throws IOException
     *             if a flag file cannot be written
     */
    public void doit() throws JAXBException, IOException {

        // One UUID per run, shared by every test and used to name the results files.
        String uniqueID = UUID.randomUUID().toString();
        File fileAtTestStart = null;

        /* Construct the test data objects and the threads that run them. */
        for (int i = 0; i < numThreads; i++) {

            // The same Test instance serves both phases, so the context and bean reference set up
            // during priming carry into the run.
            final Test test = createTest();
            test.setPhase(TestPhase.Prime);
            test.setID(uniqueID);
            tests.add(test);
            // A Java thread cannot be started twice, so each phase wraps the tests in new threads.
            threads.add(new Thread(test));
        }

        for (final Thread thread : threads) {
            thread.start();
        }
        for (final Thread thread : threads) {
            try {
                // An interrupted join is only printed; that thread may still be running when the
                // errors are checked.
                thread.join();
            } catch (final InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        /* See if any of the priming threads fell over. */
        boolean anyError = false;
        Iterator<Test> iterator = tests.iterator();
        while (iterator.hasNext()) {
            Test test = iterator.next();
            if (test.isAnyError()) {
                anyError = true;
                // One failed priming is enough to skip the whole run.
                break;
            }
        }

        /* Run only if there are no priming errors. */
        if (!anyError) {

            /* Reconstruct the threads to run the tests. */

            threads.clear();

            for (final Test test : tests) {
                test.setPhase(TestPhase.Run);
                threads.add(new Thread(test));
            }

            /* Raise a file for the duration of the run. */
            fileAtTestStart = new File(new File("results"), uniqueID + "-Started.txt");
            // FileWriter throws if the results directory is missing, which aborts doit before the
            // run starts and writes no outcome file.
            FileWriter started = new FileWriter(fileAtTestStart);
            started.write("Started");
            started.close();

            for (final Thread thread : threads) {
                thread.start();
            }
            for (final Thread thread : threads) {
                try {
                    thread.join();
                } catch (final InterruptedException ie) {
                    ie.printStackTrace();
                }
            }

            /* Check whether any test failed during the run. */
            iterator = tests.iterator();
            while (iterator.hasNext()) {
                Test test = iterator.next();
                if (test.isAnyError()) {
                    anyError = true;
                }
            }

            /* The run is over, so remove the started flag. */
            fileAtTestStart.delete();
        }

        /*
         * Accept that the test was successful if there were no errors in priming and no errors in running the test.
         */
        if (!anyError) {

            /* Stamp the test UUID as success. */
            FileWriter success = new FileWriter(new File(new File("results"), uniqueID + "-Success.txt"));
            // Success and Error files are exclusive per run; the Started file exists only while
            // the run phase is going.
            success.write("Success");
            success.close();
            System.out.println("Test Complete");
        } else {
            /* Stamp the test UUID as a failure. */
            FileWriter errors = new FileWriter(new File(new File("results"), uniqueID + "-Error.txt"));
            errors.write("Errors");
            errors.close();
            // Flushing stdout first keeps its pending output ahead of the error line on a shared
            // console.
            System.out.flush();
            System.err.println("Errors");
        }

    }

    /**
     * Create the test construct according to the type.
     * 
     * @return the an uninitialised Test implementation
     * @throws JAXBException
     * @throws MalformedURLException
     */
    private Test createTest() throws JAXBException, MalformedURLException {
        Test test;
        // XML_HTTP needs a URL object, while HTTP_SESSION takes the URL string.
        switch (testType) {
        case XML_HTTP: {
            URL url = new URL(System.getProperty(TEST_URL_PROPERTY, TEST_URL));
            test = new TestXmlServletHttp(url, waits, stopOnAnyError, repeats, logType);
            break;
        }
        case IIOP: {
            test = new TestIIOP(INITIAL_CONTEXT_PROPS, waits, stopOnAnyError, repeats, logType, PROPORTION_INTIAL_CONTEXT_REUSE,
                    PROPORTION_BEAN_REFERENCE_REUSE);
            break;
        }
        case HTTP_SESSION:
            test = new TestSessionFailover(System.getProperty(TEST_URL_PROPERTY, TEST_URL), waits, stopOnAnyError, repeats, logType);
            break;
        default:
            throw new IllegalArgumentException("Unknown or Implemented Test Type " + testType);
        }
        return test;
    }

    /**
     * Create a flagging file that can be detected later upon a post test interrogation. The file name contains the UUID of the test and the reported
     * problem.
     * 
     * If specified knowledge of a sub run id can also be specified. This is for the case of there being multiple concurrent instances of tests.
     * 
     * 
     * @param id
     *            the test uuid
     * @param subId
     *            can be null of the thread id
     * @param message
     *            the problem that occurred, used in the file name and as the file content.
     * @throws IOException
     *             if there is a problem creating the file.
     */
    public static void createFlaggingFile(final String id, final String subId, final String message) throws IOException {
        // Checked only when assertions are enabled.
        assert id != null;
        assert message != null;

        // Example: id "abc", subId "3", message "Timeout" gives results/abc-3--Timeout.txt; a null
        // subId gives abc--Timeout.txt. The message must be valid in a file name.
        File flagging = new File(new File("results"), id + (subId == null ? "" : "-" + subId) + "--" + message + ".txt");
        FileWriter flag = new FileWriter(flagging);
        flag.write(message);
        flag.close();

    }

    public static void main(final String[] args) {

        // Runs with the class constants: 1 thread, 100 repeats, a 1000 ms wait and Changes logging,
        // over IIOP unless the test type property names another.
        final TestType testType = TestType.valueOf(System.getProperty(TEST_TYPE_PROPERTY, TEST_TYPE.name()));
        final TestRunner runLauncher = new TestRunner(REPEATS, WAITS, NUM_THREADS, STOP_ON_ANY_ERROR, DEFAULT_LOG_TYPE, testType);

        try {
            // Exceptions are only printed, so main still returns normally.
            runLauncher.doit();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JAXBException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
