package uk.co.albelio.experiment5.cmdline.mt;

/**
 * Separate the phases of running the test.
 * 
 * The first phase primes the naming context and bean reference.
 * 
 * The run phase repeatedly invokes the service under test.
 * 
 * 
 */
public enum TestPhase {

    /**
     * TestIIOP.run() throws on Unset, so a phase must be chosen before running.
     */
    Unset, Prime, Run;

}
