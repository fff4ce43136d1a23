/*
 * A runnable test whose phase and ID are set before each run, with error flags polled afterwards.
 */
package uk.co.albelio.experiment5.cmdline.mt;

public interface Test extends Runnable {
    
    void setID (String id);
    
    public boolean isAnyError ();
    
    public boolean isAnyInvocationError ();
    
    public boolean isAnyPlumbingError ();

    /**
     * Running a TestIIOP whose phase is still Unset throws IllegalStateException.
     */
    public void setPhase (TestPhase phase) throws IllegalStateException;

}
