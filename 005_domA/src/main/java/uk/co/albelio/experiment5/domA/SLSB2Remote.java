/*
 * Declares an EJB remote interface with one method taking and returning an Invocation.
 */
package uk.co.albelio.experiment5.domA;

import javax.ejb.Remote;

import uk.co.albelio.experiment5.Invocation;

/**
 * Remote (un)marshalled invocable.
 */
@Remote
public interface SLSB2Remote {

    /**
     * Remote callers get the Invocation passed by value, not by reference.
     */
    public Invocation doTest(Invocation iv);
    
}
