package uk.co.albelio.experiment5.cmdline.mt;

/**
 * The control what to do with the level of detail of results. Each test instance prints to the console.
 * 
 */
public enum LogType {
    Verbose, //The complete summary of the request and response.
    Digest, //Just completion states and the first trace.
    Changes, //A highly compressed result with ticks, error reporting node change.
    /**
     * TestIIOP logs Digest and Nothing the same way, through its default branch.
     */
    Nothing
}
