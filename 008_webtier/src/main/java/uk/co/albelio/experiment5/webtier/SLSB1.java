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
import uk.co.albelio.experiment5.domA.SLSB2Remote;
import uk.co.albelio.experiment5.runtime.TestException;

/**
 * SLSB1 calls SLSB2 either through the injected reference or through
 * an InitialContext lookup, as the invocation model asks.
 * 
 *
 */
@Stateless(mappedName = "SLSB1")
@LocalBean
public class SLSB1 implements SLSB1Remote {


	@PersistenceContext(name="Experiment5jndiPU")
	EntityManager emInj;

	@EJB(mappedName="SLSB2")
	private SLSB2Remote bean2r;

	public SLSB1() {}



	public Invocation doTest(Invocation model) {
		int repeats = model.getDomACalls();
		// Runs exactly getDomACalls() times; with zero or a negative count the model comes back
		// untouched and SLSB2 is never called.
		while(repeats-- > 0) {
			// The true check here and the false check after mergeState bracket each onward call,
			// so SLSB2's state is merged before the closing check.
			model.testInvocation(emInj, Component.WEB_TIER_BEAN, true);

			Invocation result = null;
			if(model.lookupBeans()) {
				try {
					// Look up bean 2
					SLSB2Remote bean2lc = (SLSB2Remote) new InitialContext().
							lookup("SLSB2");
					// SLSB2 works on a clone, so its changes reach this model only through
					// mergeState.
					result = bean2lc.doTest(model.cloneForOnwardCall());
				} catch (NamingException e) {
					throw new TestException("Cannot find SLSB2 from SLSB1 using InitialContext", e);
				}
			}
			else {
				// The caller knows whether bean lookup is necessary, not us
				result = bean2r.doTest(model.cloneForOnwardCall());
			}

			model.mergeState(result);
			model.testInvocation(emInj, Component.WEB_TIER_BEAN, false);
		}
		return model;
	}

	@Override
	public Invocation beginTestInEJB(DeploymentScenario scenario) {
		// Each test starts with a fresh random id.
		Invocation model = new Invocation(UUID.randomUUID().toString(), scenario);
		model.testInvocation(emInj, Component.WEB_APP, true);

		// Clone the model to start next call
		Invocation result = doTest(model.cloneForOnwardCall());
		
		// We have a new model and need to update the old one
		// cf doTest()
		model.mergeState(result);

		model.testInvocation(emInj, Component.WEB_APP, false);
		return model;
	}
}
