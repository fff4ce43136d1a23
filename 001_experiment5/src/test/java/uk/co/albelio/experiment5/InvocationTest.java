/*
 * Unit tests that drive Invocation's SINGLE_BOX checks through outward and return legs on the
 * non-persistent path. Each test first opens a WEB_APP leg on the test thread, or builds a bare
 * invocation, then adds hops, thread or instance changes, or clones and merges, and checks the
 * error, traces and reports that result. The instance-name system property is set inside one test
 * and cleared after every test.
 */
package uk.co.albelio.experiment5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;

import uk.co.albelio.experiment5.runtime.TestException;

/**
 * The rules of Invocation's SINGLE_BOX checks on the non-persistent path, and how state passes
 * between calls.
 */
public class InvocationTest {

	/**
	 * System property that names the server instance; when it is unset, the invocation records the
	 * instance as an empty string.
	 */
	private static final String INSTANCE = "com.sun.aas.instanceName";

	@After
	public void clearInstance() {
		// System properties are JVM-wide, so a value set on the helper thread would otherwise leak
		// into later tests.
		System.clearProperty(INSTANCE);
	}

	private static Invocation started() {
		// The three-argument form with false takes the non-persistent path, so a null entity
		// manager is accepted; see the last test for the persistent form.
		Invocation invocation = new Invocation("id-1", DeploymentScenario.SINGLE_BOX, false);
		assertTrue(invocation.testInvocation(null, Component.WEB_APP, true));
		return invocation;
	}

	@Test
	public void aHopOnTheSameThreadPasses() {
		Invocation invocation = started();
		assertTrue(invocation.testInvocation(null, Component.WEB_TIER_BEAN, true));
		assertTrue(invocation.testInvocation(null, Component.WEB_APP, false));
		assertNull(invocation.getError());
		// The three traces are the opening WEB_APP outward leg, the WEB_TIER_BEAN hop and the
		// WEB_APP return leg.
		assertEquals(3, invocation.getTraces().size());
		assertTrue(invocation.getTraces().get(2).endsWith("Return leg on WEB_APP for scenario SINGLE_BOX"));
	}

	@Test
	public void aThreadChangeIsTheErrorAndLaterChangesGoToReports() throws InterruptedException {
		final Invocation invocation = started();
		final AtomicBoolean held = new AtomicBoolean(true);
		// A new thread never equals the test thread, so this outward leg fails the thread check
		// even though the invocation is the same object.
		Thread other = new Thread(() -> {
			System.setProperty(INSTANCE, "instance2");
			held.set(invocation.testInvocation(null, Component.BEAN_2, true));
		});
		other.start();
		other.join();

		assertFalse(held.get());
		assertTrue(invocation.getError(), invocation.getError().startsWith("Outward bound on BEAN_2 for scenario SINGLE_BOX thread has changed"));
		// The thread change has already taken the error, so the instance change is recorded as the
		// one report.
		assertEquals(1, invocation.getReports().size());
		assertTrue(invocation.getReports().get(0).endsWith("instance has changed from  to instance2"));
		// The reported instance change does not replace the stored last instance, which stays the
		// empty string from the opening leg.
		assertEquals("", invocation.getLastInstance());
	}

	@Test
	public void theIncomingErrorWinsAMerge() {
		Invocation caller = new Invocation("id-2", DeploymentScenario.SINGLE_BOX);
		caller.setError("mine");
		Invocation returned = caller.cloneForOnwardCall();
		returned.setError("theirs");
		returned.addReport("their report");
		// An incoming non-null error replaces the caller's own, and only the incoming report is
		// kept, so "mine" is lost.
		caller.mergeState(returned);
		assertEquals("theirs", caller.getError());
		assertEquals(1, caller.getReports().size());

		Invocation clean = new Invocation("id-2", DeploymentScenario.SINGLE_BOX);
		// A clone from a fresh invocation carries no error: the merge keeps "theirs" as the error
		// and adds a second report equal to it.
		caller.mergeState(clean.cloneForOnwardCall());
		assertEquals("theirs", caller.getError());
		assertEquals("theirs", caller.getReports().get(1));
	}

	@Test
	public void anOnwardCallCarriesTheContext() {
		Invocation caller = started();
		caller.setLookupBeans(true);
		Invocation onward = caller.cloneForOnwardCall();
		// The clone must validate, keep the lookupBeans flag and start with no traces, yet still
		// accept a hop on the same thread.
		assertTrue(onward.validate());
		assertTrue(onward.lookupBeans());
		assertTrue(onward.getTraces().isEmpty());
		assertTrue(onward.testInvocation(null, Component.BEAN_2, true));

		caller.mergeState(onward);
		// The merge adds the onward BEAN_2 trace to the caller's own WEB_APP trace, and the return
		// leg then passes.
		assertEquals(2, caller.getTraces().size());
		assertTrue(caller.testInvocation(null, Component.WEB_APP, false));
	}

	@Test(expected = TestException.class)
	public void aPersistentInvocationNeedsAnEntityManager() {
		// The two-argument constructor gives a persistent invocation, so a null entity manager
		// throws TestException before any trace.
		new Invocation("id-3", DeploymentScenario.SINGLE_BOX).testInvocation(null, Component.WEB_APP, true);
	}
}
