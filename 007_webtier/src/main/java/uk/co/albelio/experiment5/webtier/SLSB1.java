/*
 * Runs the web-tier step of a chained test invocation, bracketing an onward call to SLSB2 with
 * checks against its injected entity manager. doTest calls testInvocation with true, passes a
 * clone of the model to SLSB2, merges the returned state into the model, then calls testInvocation
 * with false. beginTestInEJB creates a model with a random UUID and wraps its own doTest call in
 * the same pattern, tagged as WEB_APP.
 */
package uk.co.albelio.experiment5.webtier;

import java.util.UUID;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import uk.co.albelio.experiment5.Component;
import uk.co.albelio.experiment5.DeploymentScenario;
import uk.co.albelio.experiment5.Invocation;
import uk.co.albelio.experiment5.runtime.TestException;
import uk.co.albelio.experiment5.domA.SLSB2Remote;

@Stateless(mappedName="SLSB1")
@LocalBean
public class SLSB1 implements SLSB1Remote {
		
		@PersistenceContext(name="Experiment5jndiPU")
		EntityManager emInj;
		
	
		// Injected stateless session bean, used when the invocation does not ask for JNDI lookup
		@EJB(mappedName="SLSB2")
		private SLSB2Remote bean2r;


		public Invocation doTest(Invocation model) {

			model.testInvocation(emInj, Component.WEB_TIER_BEAN, true);
			
			Invocation result = null;
			// The model chooses how SLSB2 is reached: a JNDI lookup of the name "SLSB2" on each
			// call, or the injected bean2r.
			if (model.lookupBeans()) {
				// lookup using JNDI API, InitialContext
				SLSB2Remote bean2lc = null;
				try {
					bean2lc = (SLSB2Remote)new InitialContext().lookup("SLSB2");
				} catch (NamingException e) {
					throw new TestException("Cannot find SLSB2 from SLSB1 using InitialContext", e);
				}
				result = bean2lc.doTest(model.cloneForOnwardCall());
			} else {
				result = bean2r.doTest(model.cloneForOnwardCall());
			}
			// The result is merged before the closing check, so that check sees the onward calls'
			// state.
			model.mergeState(result);
			
			model.testInvocation(emInj, Component.WEB_TIER_BEAN, false);
			
			return model;
		}
		
		public Invocation beginTestInEJB(DeploymentScenario scenario) {
			Invocation model = new Invocation(UUID.randomUUID().toString(), scenario);
			
			model.testInvocation(emInj, Component.WEB_APP, true);
			// doTest is called directly rather than through the container, and it receives a clone
			// while the WEB_APP checks run on the original model.
			Invocation result = doTest(model.cloneForOnwardCall());
			model.mergeState(result);
			model.testInvocation(emInj, Component.WEB_APP, false);
			

			return model;			
		}

}
