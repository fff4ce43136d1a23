/*
 * Runs the same test chain as SLSB1, but it holds no injected SLSB2 reference. SLSB2 is found only
 * through a JNDI lookup of "SLSB2". A model that does not ask for lookup is rejected after the
 * opening WEB_TIER_BEAN check, before any onward call is made or any state is merged.
 */
package uk.co.albelio.experiment5.webtier;

import java.util.UUID;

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

@Stateless(mappedName="SLSB1NoInj")
@LocalBean
public class SLSB1NoInj implements SLSB1Remote {
		
		@PersistenceContext(name="Experiment5jndiPU")
		EntityManager emInj;
		

		public Invocation doTest(Invocation model) {

			model.testInvocation(emInj, Component.WEB_TIER_BEAN, true);
			
			Invocation result = null;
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
				// This throw skips the merge and the closing check, so the model keeps only the
				// opening check's effects.
				throw new TestException("SLSB1NoInj does not use Injection for bean lookup");				
			}
			model.mergeState(result);
			
			model.testInvocation(emInj, Component.WEB_TIER_BEAN, false);
			
			return model;
		}
		
		public Invocation beginTestInEJB(DeploymentScenario scenario) {
			Invocation model = new Invocation(UUID.randomUUID().toString(), scenario);
			
			model.testInvocation(emInj, Component.WEB_APP, true);
			// With a lookup-disabled scenario, this call throws and the closing WEB_APP check
			// never runs.
			Invocation result = doTest(model.cloneForOnwardCall());
			model.mergeState(result);
			model.testInvocation(emInj, Component.WEB_APP, false);
			

			return model;			
		}

}
