/*
 * Runs a test invocation through the web tier and on to SLSB2, finding SLSB2 only by an
 * InitialContext lookup and passing no entity manager. beginTestInEJB builds a fresh model with a
 * random id, forces lookup mode, records entry, hands a clone to doTest, merges the returned state
 * and records exit.
 */
package uk.co.albelio.experiment5.webtier;

import java.util.UUID;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import uk.co.albelio.experiment5.Component;
import uk.co.albelio.experiment5.DeploymentScenario;
import uk.co.albelio.experiment5.Invocation;
import uk.co.albelio.experiment5.domA.SLSB2Remote;
import uk.co.albelio.experiment5.runtime.TestException;

/**
 * NO DEPENDENCY INJECTION
 * SLSB2 is always found through an InitialContext lookup.
 * 
 *
 */
@Stateless(mappedName = "SLSB1NoInj")
@LocalBean
public class SLSB1NoInj implements SLSB1Remote {

	
	public SLSB1NoInj() {}

	
	
	public Invocation doTest(Invocation model) {
		// The validation result is only printed; the test carries on either way.
		if (!model.validate()) {
			System.err.println("Invocation does not validate");
		} else {
			System.err.println("Invocation validates");
		}

		int repeats = model.getDomACalls();
		// Post-decrement runs the body exactly getDomACalls times, so 3 gives three calls and zero
		// or less gives none.
		while(repeats-- > 0) {
			model.testInvocation(null, Component.WEB_TIER_BEAN, true);

			Invocation result = null;

			if(model.lookupBeans()) {
				try {
					// Look up bean 2
					SLSB2Remote bean2lc = (SLSB2Remote) new InitialContext().
							lookup("SLSB2");
					result = bean2lc.doTest(model.cloneForOnwardCall());
				} catch (NamingException e) {
					throw new TestException("Cannot find SLSB2 from SLSB1 using InitialContext", e);
				}
			}
			else {
				// A model with lookup off from an outside caller fails here.
				throw new TestException("SLSB1NoInj does not use Injection for bean lookup");
			}

			// The onward call got a clone, so its state must be merged back into this model.
			model.mergeState(result);
			model.testInvocation(null, Component.WEB_TIER_BEAN, false);
		}
		return model;
	}

	@Override
	public Invocation beginTestInEJB(DeploymentScenario scenario) {
		Invocation model = new Invocation(UUID.randomUUID().toString(), scenario, false);
		// Set so that doTest takes the lookup branch instead of throwing.
		model.setLookupBeans(true);
		model.testInvocation(null, Component.WEB_APP, true);

		// Clone the model to start next call
		Invocation result = doTest(model.cloneForOnwardCall());
		
		// We have a new model and need to update the old one
		// cf doTest()
		model.mergeState(result);

		model.testInvocation(null, Component.WEB_APP, false);
		return model;
	}
}
