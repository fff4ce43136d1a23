/*
 * Runs the older SLSB1's beginTestInEJB without a container. A proxy entity manager keeps
 * persisted invocations in a map keyed by ID and finds them by that key. A lambda put into the
 * private SLSB2 reference returns each invocation unchanged. The result must have no error and
 * four traces, the last closing the WEB_APP leg the first opened.
 */
package uk.co.albelio.experiment5.webtier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.junit.Test;

import uk.co.albelio.experiment5.DeploymentScenario;
import uk.co.albelio.experiment5.Invocation;
import uk.co.albelio.experiment5.domA.SLSB2Remote;
import uk.co.albelio.experiment5.runtime.PeristentInvocation;

/**
 * The older SLSB1 outside a container: a map holds the rows its entity manager persists and finds,
 * and SLSB2 hands each invocation straight back.
 */
public class OlderSLSB1Test {

	@Test
	public void beginTestInEJBClosesTheWebAppLegItOpened() throws ReflectiveOperationException {
		Map<Object, Object> rows = new HashMap<>();
		SLSB1 bean = new SLSB1();
		bean.emInj = (EntityManager) Proxy.newProxyInstance(EntityManager.class.getClassLoader(), new Class<?>[] { EntityManager.class },
				(proxy, method, args) -> {
					// persist stores the entity under its ID, and find(class, key) reads the map
					// with its second argument; every other method returns null.
					if ("persist".equals(method.getName())) {
						rows.put(((PeristentInvocation) args[0]).getId(), args[0]);
					}
					return "find".equals(method.getName()) ? rows.get(args[1]) : null;
				});
		// bean2r is private, so it is set through reflection, unlike emInj, which the test sets
		// directly.
		Field bean2 = SLSB1.class.getDeclaredField("bean2r");
		bean2.setAccessible(true);
		// SLSB2Remote has one abstract method, so a lambda that returns its argument stands in for
		// the second bean.
		bean2.set(bean, (SLSB2Remote) model -> model);

		Invocation result = bean.beginTestInEJB(DeploymentScenario.SINGLE_BOX);
		assertNull(result.getError());
		List<String> traces = result.getTraces();
		assertEquals(4, traces.size());
		// The return leg's trace must match the first trace except for the leg wording, so host,
		// instance and thread are unchanged.
		assertEquals(traces.get(0).replace("Outward bound", "Return leg"), traces.get(3));
	}
}
