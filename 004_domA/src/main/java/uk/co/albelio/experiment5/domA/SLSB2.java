/*
 * A stateless session bean that hands each caller's Invocation and a container-injected entity
 * manager to the Invocation's own test routine, then returns that same object.
 */
package uk.co.albelio.experiment5.domA;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import uk.co.albelio.experiment5.Component;
import uk.co.albelio.experiment5.Invocation;

@Stateless(mappedName = "SLSB2")
@LocalBean
public class SLSB2 implements SLSB2Remote {

	@PersistenceContext(name = "Experiment5jndiPU") 
	EntityManager emInj;

	public SLSB2() { }

	@Override
	public Invocation doTest(Invocation model) {
		// Runs the test twice for BEAN_2, first with the flag true and then false; Invocation
		// decides what the flag means.
		model.testInvocation(emInj, Component.BEAN_2, true);
		model.testInvocation(emInj, Component.BEAN_2, false);
		return model;
	}
}
