/*
 * Tests TestIIOP's handling of failed renewals with a naming provider built inside the test. The
 * factory makes one context whose lookups return a proxy bean, then throws on every later request.
 * Prime takes that single context, and Run then meets only failing context renewals. The run must
 * report plumbing errors but no invocation errors, because calls still go through the first bean
 * reference.
 */
package uk.co.albelio.experiment5.cmdline.mt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.junit.Test;

import uk.co.albelio.experiment5.DeploymentScenario;
import uk.co.albelio.experiment5.Invocation;
import uk.co.albelio.experiment5.webtier.SLSB1Remote;

/**
 * TestIIOP's renewals, through a naming provider of the test's own whose every context after the
 * first fails to be made.
 */
public class TestIIOPTest {

	/**
	 * Static and never reset, so only the first context asked of this factory within the JVM is
	 * made.
	 */
	private static final AtomicInteger contextsMade = new AtomicInteger();

	/**
	 * Named by class in the environment and built by JNDI, hence public, static and with the
	 * default no-argument constructor.
	 */
	public static class FirstContextOnlyFactory implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
			// Every call after the first throws, so any context renewal by TestIIOP fails.
			if (contextsMade.incrementAndGet() > 1) {
				throw new NamingException("naming is down");
			}
			// The bean answers every method with a new non-persistent SINGLE_BOX invocation with
			// no traces, which needs no server.
			SLSB1Remote bean = (SLSB1Remote) Proxy.newProxyInstance(SLSB1Remote.class.getClassLoader(), new Class<?>[] { SLSB1Remote.class },
					(proxy, method, args) -> new Invocation("iiop-1", DeploymentScenario.SINGLE_BOX, false));
			// Lookup of any name returns the one bean, and every other context method returns
			// null.
			return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
					(proxy, method, args) -> "lookup".equals(method.getName()) ? bean : null);
		}
	}

	@Test
	public void aFailedContextRenewalLetsTheOldBeanReferenceGoOn() {
		Properties props = new Properties();
		props.put(Context.INITIAL_CONTEXT_FACTORY, FirstContextOnlyFactory.class.getName());
		// 20 repeats: the context is renewed every 4 passes, the bean reference every 3.
		TestIIOP test = new TestIIOP(props, 0, false, 20, LogType.Nothing, 0.2, 0.15);
		// Prime makes the single context the factory allows, so it must end with no error of any
		// kind.
		test.setPhase(TestPhase.Prime);
		test.run();
		assertFalse(test.isAnyError());

		test.setPhase(TestPhase.Run);
		test.run();
		// Renewals during Run fail and count as plumbing errors, while calls through the bean
		// reference from Prime still succeed.
		assertTrue(test.isAnyPlumbingError());
		assertFalse(test.isAnyInvocationError());
	}
}
