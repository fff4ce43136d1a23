package uk.co.albelio.experiment5.cmdline.mt;

import java.util.Properties;
import java.util.UUID;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import uk.co.albelio.experiment5.DeploymentScenario;
import uk.co.albelio.experiment5.Invocation;
import uk.co.albelio.experiment5.webtier.SLSB1Remote;

/**
 * Test EJB client usage where the client program has long lived InitialContext and Bean References, in particular when operating in a cluster.
 * 
 * The InitialContext and the bean reference are renewed after a proportion of the repeats, and recreated after a naming failure. Changes of the serving
 * host or instance are reported.
 * 
 */
public final class TestIIOP implements Test {

    /** Control the testing profile. */
    private enum TestProfile {
        /**
         * Only the profile held in testProfile is used; it picks both the request that is built
         * and the bean name that is looked up.
         */
        InjectionAndPersistence, LookupNotPersistence, InjectionAndNotPersistence
    }

    /** Configure the test profile. */
    private final TestProfile testProfile = TestProfile.LookupNotPersistence;

    /** If true, log the state of cycling the context required to re-lookup beans. */
    private final boolean logCycles = false;

    /**
     * If true, log reply information only when the current (responding) cluster member is different from the last used or the context cycles. This is provided
     * because logging both should only occur when the number of iterations is small.
     */
    private final boolean logOnlyChangesWhereNoContextCycled = true;

    /**
     * If true, log reply information only when the current (responding) cluster member is different from the last used or the bean reference cycles. This is
     * provided because logging both should only occur when the number of iterations is small.
     */
    private final boolean logOnlyChangesWhereNoBeanRefCycled = true;

    /** Should the loggedHostChange be treated as an error or just game information. */
    private final boolean loggedHostChangeIsError = true;

    /** Suppress stack traces. */
    private final boolean dontPrintStackTraces = true;

    /** Whether the client is being debugged. */
    private final boolean debugClient = true;

    /** The time the test process sleeps between iterations. */
    private final long waitBetweenInvocations;

    /** Should the test stop when an invocation throws. */
    private final boolean stopOnAnyError;

    /** The number of times the test must run for. */
    private int repeats;

    /** The type of logging. */
    private final LogType logType;

    /** Number of iterations completed by this test. */
    private int completed = 0;

    /** How often, in number of completed iterations, the context should be renewed. */
    private int renewInitialContextEvery;

    /** How often, in number of completed iterations, the bean reference should be cycled. */
    private int renewBeanRefEvery;

    /** The context that is used to lookup the EJB. */
    private InitialContext context = null;

    /** The EJB reference. */
    private SLSB1Remote beanRef = null;

    /**
     * The name of the local or remote host that serviced the call to the bean.
     */
    private String lastHost = null;

    /**
     * The name of the instance that serviced the call to the bean.
     */
    private String lastInstance = null;

    /**
     * Count any errors of invocation in this tests. Counter should be zero.
     */
    private long invocationErrors = 0;

    /**
     * Count any errors to do with plumbing establishing and reestablishing the context and bean reference.
     */
    private long infrastructureErrors = 0;

    /**
     * Did setting up the context or bean reference fail. Turned true when a possibly transient error occurs.
     */
    private boolean setupFailed = true;

    /**
     * Did the last iteration cycle the context.
     */
    private boolean initialContextCycled = false;

    /**
     * Did the last iteration cycle the bean reference.
     */
    private boolean beanRefCycled = false;

    /** The properties used to establish the context and bean reference. */
    private final Properties contextProps;

    /** The current test phase. */
    private TestPhase phase = TestPhase.Unset;

    /** The unique identifier for the container test. */
    private String id;

    /**
     * Construct the client that will exercise the session EJBs. The proportions represent the proportion of the repeats that will reuse the context or bean
     * reference. They must be greater than zero and less than one.
     * 
     * @param initialContextProps
     *            the properties to be used in deriving an initial context to cycle from.
     * @param waitBetweenInvocations
     *            the milliseconds between invocations
     * @param stopOnAnyError
     *            should the test return early upon the first Error or Fault
     * @param repeats
     *            the number of times the test should be repeated
     * @param logType
     *            the type of logging required during test
     * @param proportionIntialContextReused
     *            represents the proportion of the repeats that will reuse the context
     * @param proportionBeanReferenceReuse
     *            represents the proportion of the repeats that will reuse the bean reference
     */
    public TestIIOP(final Properties initialContextProps, final long waitBetweenInvocations, final boolean stopOnAnyError, final int repeats,
            final LogType logType, final double proportionIntialContextReused, final double proportionBeanReferenceReuse) {
        super();
        this.waitBetweenInvocations = waitBetweenInvocations;
        this.stopOnAnyError = stopOnAnyError;
        this.repeats = repeats;
        this.logType = logType;
        this.contextProps = initialContextProps;
        // These assertions run only when the JVM has assertions enabled; otherwise any proportion
        // is accepted.
        assert proportionIntialContextReused < 1.0D && proportionIntialContextReused > 0.0D;
        assert proportionBeanReferenceReuse < 1.0D && proportionBeanReferenceReuse > 0.0D;
        assert proportionBeanReferenceReuse < proportionIntialContextReused;
        // A repeats value of -1 means run until halted. Integer.MAX_VALUE is used instead so the
        // renewal intervals stay finite, e.g. 0.10 gives every 214748364 iterations.
        int intrumentedRepeats = repeats == -1 ? Integer.MAX_VALUE : repeats;
        // Example: repeats 100 with 0.10 and 0.05 renews the context every 10 and the bean
        // reference every 5 completed iterations. The cast truncates.
        renewInitialContextEvery = (int) (intrumentedRepeats * proportionIntialContextReused);
        renewBeanRefEvery = (int) (intrumentedRepeats * proportionBeanReferenceReuse);
        // Clamp to 1: with repeats 5 and 0.10 the product 0.5 truncates to 0, and the modulo in
        // cycleReferences would then throw ArithmeticException.
        if (renewInitialContextEvery == 0) {
            renewInitialContextEvery = 1;
        }
        if (renewBeanRefEvery == 0) {
            renewBeanRefEvery = 1;
        }

    }

    @Override
    public final void run() {
        // Prime sets up once and Run loops; TestRunner runs the same instance on a new thread for
        // each phase.
        switch (phase) {
        case Prime:
            setup();
            break;
        case Run:

            // Each pass cycles references, invokes if setup holds, sleeps, then counts the pass; a
            // halt ends the loop at the next count.
            do {
                /* Prepare the naming services if not already there. */
                cycleReferences();

                // A failed setup skips the invocation, but the pass still sleeps and counts
                // towards repeats.
                if (!setupFailed) {
                    doTest();
                }
                // The wait also follows the final pass. An interrupt is logged and ends the loop at
                // the next count.
                try {
                    Thread.sleep(waitBetweenInvocations);
                } catch (final InterruptedException ie) {
                    logThrowable("Thread sleep ", ie);
                    halt();
                }

            } while (!testComplete());

            System.out.println(Thread.currentThread().getId() + "\t" + "Test Complete");
            break;
        default:
            System.err.println("Unknown or unset test phase " + phase);
            // Unset, and any phase not handled above, ends up here.
            throw new IllegalStateException("Unknown  or unset test phase ");
        }

    }

    @Override
    public final boolean isAnyError() {

        if (isAnyInvocationError() || isAnyPlumbingError()) {
            return true;
        }

        return false;
    }

    @Override
    public final boolean isAnyInvocationError() {
        if (invocationErrors != 0) {
            return true;
        }

        return false;
    }

    @Override
    public final boolean isAnyPlumbingError() {
        if (infrastructureErrors != 0) {
            return true;
        }

        return false;
    }

    @Override
    public final void setPhase(final TestPhase phase) throws IllegalStateException {
        // The phase is read only when run() starts, so set it before starting the thread.
        this.phase = phase;

    }

    @Override
    public final void setID(final String id) {
        this.id = id;
    }

    /**
     * Test if this iteration is the last.
     * 
     * @return true if the test is complete.
     */
    private boolean testComplete() {
        // With -1, completed is never incremented, so the scheduled renewals in cycleReferences,
        // which need completed != 0, never happen.
        if (repeats == -1) {
            return false;
        }
        // Counts the pass just finished and must run exactly once per pass. Example: repeats 3
        // ends the loop after the third pass.
        if (++completed >= repeats) {
            return true;
        }

        return false;
    }

    /**
     * Terminate the whole test.
     */
    private void halt() {
        // Works even for repeats -1: the next testComplete sees completed >= 0 and ends the loop.
        repeats = 0;
    }

    /**
     * Prepare for running the test. Don't bother repeating in the event of failure.
     */
    private void setup() {
        // Used by the Prime phase. A failure is counted, so TestRunner skips the Run phase
        // altogether.
        try {
            context = new InitialContext(contextProps);
            beanRef = (SLSB1Remote) context.lookup(getBeanName());
            setupFailed = false;
        } catch (final NamingException ne) {
            infrastructureErrors++;
            ne.printStackTrace();
            halt();
        }
    }

    /**
     * Renew the initial context and bean reference when due, or recreate them after a failure.
     */
    private void cycleReferences() {

        // Reset every pass so that logResults sees only this pass's renewals.
        beanRefCycled = false;
        initialContextCycled = false;

        /*
         * If there is no initial context then try and construct one. If the context cannot be constructed then there can be no bean references.
         */
        if (context == null) {
            // A null context is left behind only by a failed creation, which also sets
            // setupFailed, unless an existing bean reference cleared it for that pass.
            assert setupFailed || beanRef != null;
            try {
                initialContextCycled = true;
                context = new InitialContext(contextProps);
                setupFailed = false;

            } catch (final NamingException ne) {
                infrastructureErrors++;
                logThrowable("Cycle InitialContext", ne);
                context = null;
                setupFailed = true;
            }
        } else {

            try {
                // completed != 0 stops a renewal on the first pass, since 0 % n is 0. With every
                // 10, renewal comes before the passes after 10, 20, ... completions.
                if (completed != 0 && completed % renewInitialContextEvery == 0) {
                    if (logType == LogType.Changes) {
                        System.out.print("IC");
                    }
                    initialContextCycled = true;
                    context = new InitialContext(contextProps);
                    setupFailed = false;
                }
            } catch (final NamingException ne) {
                infrastructureErrors++;
                logThrowable("Cycle InitialContext", ne);
                // Nulling the context makes the next pass retry creation through the first branch.
                context = null;
                setupFailed = true;
            }
        }

        // An existing bean reference stays usable even when the context renewal just failed, so
        // the invocation still goes ahead unless a bean renewal is also due.
        if (beanRef != null) {
            setupFailed = false;
            if (completed != 0 && completed % renewBeanRefEvery == 0) {
                if (context != null) {
                    try {
                        if (logType == LogType.Changes) {
                            System.out.print("BR");
                        }
                        beanRefCycled = true;
                        beanRef = (SLSB1Remote) context.lookup(getBeanName());
                    } catch (final NamingException ne) {
                        infrastructureErrors++;
                        logThrowable("Cycle BeanRef", ne);
                        beanRef = null;
                        setupFailed = true;
                    }
                } else {
                    // A bean renewal is due but there is no context: skip this pass and keep the
                    // old reference until a context is rebuilt.
                    setupFailed = true;
                }
            }
        } else {
            // setupFailed false here means a context exists, since every path that leaves the
            // context null also sets setupFailed.
            if (!setupFailed) {
                try {
                    beanRefCycled = true;
                    beanRef = (SLSB1Remote) context.lookup(getBeanName());
                } catch (final NamingException ne) {
                    infrastructureErrors++;
                    logThrowable("Cycle BeanRef", ne);
                    beanRef = null;
                    setupFailed = true;
                }
            }
        }
    }

    /**
     * Create a new test request, invoke the bean reference and log the result.
     */
    private void doTest() {
        try {

            final Invocation request = createInvocation();

            // The reply, not the request, carries the serving host, the instance and the error
            // state.
            final Invocation reply = beanRef.beginTestInEJB(DeploymentScenario.SINGLE_BOX);

            // An error reply is counted but is still logged and its host recorded.
            if (reply.inError()) {
                invocationErrors++;
            }
            logResults(request, reply);
            // Updated only after logResults, which compares the reply against the previous host
            // and instance.
            lastHost = reply.getLastHost();
            lastInstance = reply.getLastInstance();
        } catch (final Throwable t) {
            infrastructureErrors++;
            logThrowable("Test Exception", t);
            if (stopOnAnyError) {
                halt();
            }
        }
    }

    /**
     * Log the results into the logging repository varying the logging according to the current state.
     * 
     * @param request
     *            the original request
     * @param reply
     *            the response from the EJB
     */
    private void logResults(final Invocation request, final Invocation reply) {

        // Digest and Nothing both fall to the default branch.
        switch (logType) {
        case Verbose:
            if (reply.inError()) {
                System.err.println(Thread.currentThread().getId() + "\t" + reply.printOut());
            } else {
                /* This is allowed to build an arbitrarily long buffer as the data object is big. */
                final StringBuilder logOutput = new StringBuilder();
                logOutput.append(Thread.currentThread().getId() + "\t" + "============\n");
                logOutput.append(Thread.currentThread().getId() + "\t" + "Request is " + request.printOut() + "\n");
                logOutput.append(Thread.currentThread().getId() + "\t" + "Result is " + reply.printOut() + "\n");
                logOutput.append(Thread.currentThread().getId() + "\t" + "============\n");
                System.out.println(logOutput.toString());
            }

            break;
        case Changes:
            // One tick per reply comes before any message, giving a compact trail of the serving
            // instances.
            System.out.print(getTick(reply));
            if (reply.inError()) {
                System.err.println(Thread.currentThread().getId() + "\t" + reply.printOut());
            } else {

                // lastHost is null until the first successful reply, which is reported rather than
                // compared.
                if (lastHost == null) {
                    System.out.println(Thread.currentThread().getId() + "\t" + "Started on host " + reply.getLastHost() + " and instance "
                            + reply.getLastInstance());
                } else {

                    /* Skip only when both the context and the bean reference were cycled. */
                    if (logOnlyChangesWhereNoContextCycled && logOnlyChangesWhereNoBeanRefCycled && initialContextCycled && beanRefCycled) {
                        // This break leaves the switch, skipping both comparisons for this reply.
                        break;
                    }

                    /*
                     * The logging of changed hosts and/or instances is only to become perceived as an error when the context does not cycle. It remains
                     * interesting even in the case of a cycle.
                     */
                    if (!lastHost.equals(reply.getLastHost())) {
                        if (loggedHostChangeIsError) {
                            invocationErrors++;
                        }
                        System.err.println(Thread.currentThread().getId() + "\t" + "Host changed to " + reply.getLastHost());
                    }

                    if (!lastInstance.equals(reply.getLastInstance())) {
                        if (loggedHostChangeIsError) {
                            invocationErrors++;
                        }
                        System.err.println(Thread.currentThread().getId() + "\t" + "Instance changed to " + reply.getLastInstance());
                    }

                }
            }
            break;

        default:
            if (reply.inError()) {
                System.err.println(Thread.currentThread().getId() + "\t" + reply.printOut());
            } else {

                // Only the first trace is printed.
                if (reply.getTraces() == null || reply.getTraces().isEmpty()) {
                    System.out.println(Thread.currentThread().getId() + "\t" + "No Trace");
                } else {
                    System.out.println(Thread.currentThread().getId() + "\t" + reply.getTraces().iterator().next());
                }
            }
            break;
        }

    }

    /**
     * Log the throwable to the error console.
     * 
     * @param t
     *            the throwable to describe
     */
    private void logThrowable(final String contextMsg, final Throwable t) {

        // Only the throwable's string form is printed, never its stack trace.
        if (contextMsg != null) {
            System.err.println(contextMsg + ": " + t);
        } else {
            System.err.println(t);
        }
    }

    /**
     * Construct a request according to the test profile.
     */
    private Invocation createInvocation() {

        switch (testProfile) {
        case InjectionAndPersistence: {
            // Each request gets a fresh random UUID.
            final Invocation ref = new Invocation(UUID.randomUUID().toString(), DeploymentScenario.SINGLE_BOX);
            return ref;
        }
        case InjectionAndNotPersistence: {
            final Invocation ref = new Invocation(UUID.randomUUID().toString(), DeploymentScenario.SINGLE_BOX, false);
            ref.setLookupBeans(false);
            return ref;
        }
        case LookupNotPersistence: {
            final Invocation ref = new Invocation(UUID.randomUUID().toString(), DeploymentScenario.SINGLE_BOX, false);
            ref.setLookupBeans(true);
            return ref;
        }
        default:
            throw new IllegalArgumentException("Unknown TestProfile " + testProfile);

        }

    }

    /**
     * Return a quite small but informative machine prefix string from the reply.
     * 
     * @param reply
     *            the reply
     * @return the machine instance signature portion only
     */
    private String getTick(final Invocation reply) {

        String tick = reply.getLastInstance();
        if (tick == null) {
            tick = "?";
        } else {
            // Keeps only the last character, e.g. "instance2" gives "2". An empty name makes
            // substring throw, which doTest counts as a plumbing error.
            tick = tick.substring(tick.length() - 1, tick.length());
        }
        return tick;
    }

    /** Get the bean name under the environment context to lookup as a session bean remote reference. */
    private String getBeanName() {

        // Both injection profiles look up the same name.
        switch (testProfile) {
        case InjectionAndPersistence:
        case InjectionAndNotPersistence:
            return "SLSB1";
        case LookupNotPersistence:
            return "SLSB1NoInj";
        default:
            throw new IllegalArgumentException("Unknown TestProfile " + testProfile);
        }

    }

}
