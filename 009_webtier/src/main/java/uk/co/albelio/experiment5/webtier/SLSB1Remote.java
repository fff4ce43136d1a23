/*
 * Remote EJB contract: callers pass an Invocation or a DeploymentScenario and receive an
 * Invocation back.
 */
package uk.co.albelio.experiment5.webtier;

import javax.ejb.Remote;

import uk.co.albelio.experiment5.DeploymentScenario;
import uk.co.albelio.experiment5.Invocation;

@Remote
public interface SLSB1Remote {

    public Invocation doTest(Invocation invocation);

    public Invocation beginTestInEJB(DeploymentScenario experimentSpec);


}
