package uk.co.albelio.experiment5.cmdline.mt;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;

import uk.co.albelio.experiment5.SessionInfo;

/**
 * A test that repeatedly requests one URL while carrying the session cookies, and counts replies
 * whose session attributes differ from the previous reply. The runner sets the Prime phase first,
 * then Run. In Run, the top-level instance starts child instances that share a copy of the primed
 * session.
 */
public final class TestSessionFailover implements Test{

    private final String baseUrl;
    private final long waitBetweenInvocations;
    private final boolean stopOnAnyError;
    private final JAXBContext jaxbContext;
    private int repeats;
    private final LogType logType;
    private int completed = 0;
    private SessionInfo lastSession = null;
    private long invocationErrors = 0;
    private long infrastructureErrors = 0;
    private URL url = null;
    private TestPhase phase = TestPhase.Unset;

    // If set by the runner, we use this to decide where to put a flag file when we run into problems
    private String id;
    
    // Has this test, or a thread of it, flagged any error?
    private boolean  flaggedError = false;

    // Configuration settings
    private final boolean logResultsWhenSessionChanges = true;
    private final boolean dontPrintStackTraces = false;
    private final boolean testingFailover = true;

    // Used by concurrent access tests
    private final boolean isChild;
    private final String parentContext;

    /*
     * Are we to test concurrent access to a session?
     */
    private static final boolean CONCURRENT_ACCESS_TEST = true;

    /* Whether to log concurrent access to the session. */
    private final boolean logConcurrentAccessToSession = false;

    /*
     * Have we logged concurrent session access already?
     */
    private boolean loggedConcurrentAccess = false;

    /*
     * Are we to test concurrent access to the same session by multiple independent clients?
     */
    private final boolean testConcurrentAccessToSession;

    /*
     * If testing concurrent access to the same session, how many child threads/clients/instances of the test to create?
     */
    private final int numChildThreads = 5;

    /*
     * Storage for the child threads and tests we will create if we have concurrent access testing enabled.
     */
    private final List<Thread> childThreads = new ArrayList<>();
    private final List<TestSessionFailover> childTests = new ArrayList<TestSessionFailover>();

    public TestSessionFailover(String baseUrl, long waitBetweenInvocations, boolean stopOnAnyError, int repeats, LogType logType) throws JAXBException, MalformedURLException {
        this.baseUrl = baseUrl;
        this.waitBetweenInvocations = waitBetweenInvocations;
        this.stopOnAnyError = stopOnAnyError;
        this.repeats = repeats;
        this.logType = logType;
        this.jaxbContext = JAXBContext.newInstance(SessionInfo.class);
        
        // This is the top level test
        this.testConcurrentAccessToSession = CONCURRENT_ACCESS_TEST;
        this.isChild = false;
        this.parentContext = "";

        // Construct the URL now so a malformed URL is reported at construction
        // TODO Whilst declaring the checked exception makes this clear, runtime exception propagating upward would do
        this.createURL(true);
    }

    // Used as a constructor for child threads such as testing the impact of concurrent access
    private TestSessionFailover(String baseUrl, long waitBetweenInvocations, boolean stopOnAnyError, int repeats, LogType logType, SessionInfo session, String parentContext) throws JAXBException {
        
        this.baseUrl = baseUrl;
        this.waitBetweenInvocations = waitBetweenInvocations;
        this.stopOnAnyError = stopOnAnyError;
        this.repeats = repeats;
        this.logType = logType;
        this.jaxbContext = JAXBContext.newInstance(SessionInfo.class);
        
        // This is a child thread not the top level
        this.testConcurrentAccessToSession = false;
        this.isChild = true;
        this.parentContext = parentContext;
        
        // Set by the creating parent, used as a base
        this.lastSession = session;

        // Children start in Run because they are seeded with the parent's session, and the Prime
        // phase throws for them.
        this.phase = TestPhase.Run;
    }

    @Override
    public void run() {
        switch (phase) {
        case Prime:
            if (isChild) {
                throw new IllegalStateException("Child tests do not do priming");
            }
            primeSession();
            break;
        case Run:
            // Only the top-level instance fans out. Children have this flag false, so they run the
            // plain loop and never create further children.
            if(testConcurrentAccessToSession)
            {
                try {
                    runConcurrentTests();
                } catch (JAXBException e) {
                    logThrowable("Failed setting up child childThreads for concurrent access", e);
                    this.infrastructureErrors++;
                }
                // The parent makes no requests itself, so it is marked as having finished all its
                // repeats.
                this.completed = repeats;
            } else {
                runSingleThreadTest();
            }

            System.out.println((isChild ? (parentContext+": ") : "")+Thread.currentThread().getId()+"\t"+"Test Complete");
            break;
        default:
            System.err.println("Unknown or unset test phase "+phase);
            throw new IllegalStateException("Unknown  or unset test phase ");
        }
    }

    @Override
    public boolean isAnyError() {
        if(!isAnyInvocationError() && !isAnyPlumbingError())
        { return false; } else {return true;}
    }

    @Override
    public boolean isAnyInvocationError() {
        if(this.invocationErrors != 0)
        { return true; } else {return false;}
    }

    @Override
    public boolean isAnyPlumbingError() {
        if(infrastructureErrors != 0){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setPhase(TestPhase phase) throws IllegalStateException
    {
        this.phase = phase;
    }

    @Override
    public void setID(String id) {
        this.id = id;
    }

    private void runConcurrentTests() throws JAXBException {

        for(int i = 0; i < numChildThreads; i++)
        {
            // Each child gets its own clone of the primed session, so children do not share one
            // SessionInfo. This needs lastSession to be set by a successful Prime beforehand.
            TestSessionFailover test = new TestSessionFailover(baseUrl, waitBetweenInvocations, stopOnAnyError, repeats, logType,  lastSession.clone(), Thread.currentThread().getId()+"");
            test.setID(this.id);
            childTests.add(test);
            childThreads.add(new Thread(test));
        }

        for(Thread thread : childThreads)
        {
            thread.start();
        }

        for(Thread thread : childThreads)
        {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        for(TestSessionFailover test : childTests)
        {
            if(test.isAnyError())
            {
                // A child with no errors has both counters at zero, so skipping it leaves the
                // totals unchanged.
                this.infrastructureErrors += test.infrastructureErrors;
                this.invocationErrors += test.invocationErrors;
            }
        }
    }

    private void runSingleThreadTest() {

        // A do-while, so at least one request is made even when repeats is 0.
        do {
            this.doTest();
            try {
                Thread.sleep(waitBetweenInvocations);
            } catch (InterruptedException e) {
                logThrowable("Thread sleep ",e);
                // An interrupt ends the run, an endless one too, at the next completion check.
                halt();
            }
        } while (!testComplete());
    }

    // TODO Should this wrap exceptions to a RuntimeException exception so we don't need to clutter up the code with catching checked exceptions we can't do anything about?
    private URL getURL(boolean addAttrs) throws MalformedURLException {
        // The URL is built once and cached. The addAttrs value is used only on the first call.
        if(url == null){
            this.url = createURL(addAttrs);
        }
        return url;
    }

    private URL createURL(boolean addAttrs) throws MalformedURLException {
        if(addAttrs) {
            String urlWithParams = this.baseUrl+getQueryString();
            return new URL(urlWithParams);
        } else {
            return new URL(this.baseUrl);
        }
    }

    private String getQueryString() {
        return "?a=b&c=d";
    }

    private void primeSession() {
        try {
            Unmarshaller u = this.jaxbContext.createUnmarshaller();

            // Priming adds the query string, while doTest requests the bare base URL.
            URL localURL = createURL(true);
            HttpURLConnection connection = (HttpURLConnection) localURL.openConnection();
            connection.setDoInput(true);

            // The header map is looked up by exact key, so both spellings are tried.
            List<String> cookies = connection.getHeaderFields().get("Set-cookie");
            if(cookies == null || cookies.isEmpty())
            {cookies = connection.getHeaderFields().get("Set-Cookie");}

            InputStream input = connection.getInputStream();

            SessionInfo reply = (SessionInfo) u.unmarshal(input);
            reply.setCookies(cookies);

            System.out.println(Thread.currentThread().getId()+": New Session "+reply.printOut());

            this.lastSession = reply;
        } catch (Throwable e) {
            this.infrastructureErrors++;
            logThrowable("primeSession ", e);
            halt();
        }
    }

    private boolean testComplete()
    {
        if(repeats == -1) {return false;}
        // -1 means run forever. With repeats 3, completed goes 1, 2, 3 and the third check ends
        // the loop.
        if(++completed >= repeats) {return true;} else { return false;}
    }

    private void halt() {
        // Any count reached after the increment is at least 1, so the next testComplete returns
        // true. This also stops a -1 (endless) run.
        this.repeats = 0;
    }

    /**
     * @return true if HTTP 503 errors are not to be counted or logged as failures
     */
    private boolean ignore503errors(){
        return true;
    }

    /**
     * @return true if premature end of file errors while unmarshalling are not to be counted or logged as failures
     */
    private boolean ignoreEOFonUnmarshallErrors(){
        return true;
    }

    private void doTest() {
        HttpURLConnection connection = null;
        try {
            Unmarshaller u = this.jaxbContext.createUnmarshaller();

            URL localURL = getURL(false);
            connection = (HttpURLConnection) localURL.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Request headers must be added before getHeaderFields below, because that call sends
            // the request.
            for(String cookie : lastSession.getCookies())
            {
                // Only the name=value part is sent back. For example, "JSESSIONID=abc; Path=/"
                // becomes "JSESSIONID=abc".
                String nvPart = cookie.split(";",2)[0];
                connection.addRequestProperty("Cookie", nvPart);
            }

            List<String> cookies = connection.getHeaderFields().get("Set-cookie");
            if(cookies == null || cookies.isEmpty())
            {cookies = connection.getHeaderFields().get("Set-Cookie");}

            InputStream input = connection.getInputStream();

            SessionInfo reply = (SessionInfo) u.unmarshal(input);
            // With no Set-Cookie in the reply, the previous cookies are kept so the next request
            // stays in the same session.
            if(cookies == null || cookies.isEmpty()){	
            	reply.setCookies(lastSession.getCookies());
            } else {
            	List<String> mergedCookies = mergeCookies(lastSession.getCookies(), cookies);
            	reply.setCookies(mergedCookies);
            }

            if(!attributesRetained(reply)) {
                invocationErrors++;
            }

            logResults(reply);
           
            // This is reached only on success. After a failure the old session and cookies are
            // reused for the next request.
            lastSession = reply;

        } catch (Throwable e) {
            boolean ignore = false;


            // Matches the HttpURLConnection message "Server returned HTTP response code: 503",
            // which is followed by the URL.
            if(ignore503errors() && (e instanceof IOException)){
                final String message = e.getMessage();
                if (message != null && message.matches("Server returned HTTP response code: 503.*")) {
                    ignore = true;
                }
            }

            if (ignoreEOFonUnmarshallErrors() && (e instanceof UnmarshalException)) {
                if (((UnmarshalException) e).getLinkedException() != null) {
                    final String message = ((UnmarshalException) e).getLinkedException().getMessage();
                    // The whole message must match. The '.' matches any single character.
                    if (message != null && message.matches("Premature end of file.")) {
                        ignore = true;
                    }
                }
            }

            if(!ignore){
                this.infrastructureErrors++;
                logThrowable("doTest ", e);
            }

            // This runs even for ignored 503 and end-of-file errors, so they still stop the test
            // when stopOnAnyError is set.
            if(stopOnAnyError) {
                halt();
            }
        } finally {
            // Closes the reply stream and the socket, after a failed request too.
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Cookies are keyed by name, and a new cookie replaces an old one with the same name. Old
     * {A=1, B=2} with new {B=3, C=4} gives A=1, B=3, C=4. Within one list, a repeated name keeps
     * its last entry. The output order follows HashMap iteration, not input order.
     */
    private List<String> mergeCookies(List<String> existingCookies, List<String> newCookies) {

        final Map<String, String> existingNVs = new HashMap<String, String>(existingCookies.size());
        // Sizes are only initial capacity hints; the maps grow as needed.
        final Map<String, String> newNVs = new HashMap<String, String>(existingCookies.size());

        final List<String> newList =  new ArrayList<String>(existingNVs.size()+newNVs.size());

        // Start with the new cookies
        for(String newCookie : newCookies) {
            final String nvPart = newCookie.split(";",2)[0];
            final String name = nvPart.split("=",2)[0];
             newNVs.put(name, newCookie);
        }

        // And then merge with the existing ones, prefering the new state to the old
        for(String oldCookie : existingCookies)
        {
            final String nvPart = oldCookie.split(";",2)[0];
            final String name = nvPart.split("=",2)[0];
            existingNVs.put(name, oldCookie);
        }

        for(String name : existingNVs.keySet())
        {
            if(newNVs.containsKey(name))
            {
                newList.add(newNVs.get(name));
            } else {
                newList.add(existingNVs.get(name));
            }
        }

        // Cookies the server has only just set
        for(String name : newNVs.keySet())
        {
            if(!existingNVs.containsKey(name))
            {
                newList.add(newNVs.get(name));
            }
        }

        return newList;
    }
    
    /**
     * Only attributes present in the previous session are checked. Attributes that first appear in
     * the reply are not compared.
     */
    private boolean attributesRetained(SessionInfo reply) {
        Iterator<String> lastAttrs = lastSession.getSessionAttributeNames();

        while (lastAttrs.hasNext()) {
            String attrName = lastAttrs.next();
            // Excluded from the comparison, as in logResults.
            if(SessionInfo.VERSION_TOUCH_ATTRIBUTE.equals(attrName)){
                continue;
            }
            if(!stringEquals(lastSession.getSessionAttribute(attrName), reply.getSessionAttribute(attrName))) {
                
                // Once, and only once per run, leave a flag file around if run from a runner so we can have an instant indicator
                if (!this.flaggedError) {
                    try {
                        TestRunner.createFlaggingFile(id, Thread.currentThread().getId()+"", "AttributeErrors");
                        // Set only after the file is created. A failed creation is retried on the
                        // next mismatch.
                        this.flaggedError = true;
                    } catch (IOException e) {
                        logThrowable("Cannot create error flag file", e);
                    }
                }

                return false;
            }
        }

        return true;
    }

    /*
     * Null-safe string comparison
     */
    private boolean stringEquals(String sessionAttribute, String sessionAttribute2)
    {
        if(sessionAttribute == null) {
            if(sessionAttribute2 == null)
            { return true; } else  { return false; }
        } else {
            return sessionAttribute.equals(sessionAttribute2);
        }
    }

    private void logResults(SessionInfo reply)
    {
        // Assumes both sessions carry a session ID.
        if (this.logResultsWhenSessionChanges && !lastSession.getSessionID().equals(reply.getSessionID())) {
            System.err.println((isChild ? (parentContext+": ") : "")+Thread.currentThread().getId()+" Session ID has changed from "+lastSession.getSessionID()+" to "+reply.getSessionID());
        }

        switch (this.logType) {
        case Verbose:
            StringBuilder logText = new StringBuilder();
            logText.append((isChild ? (parentContext+": ") : "")+Thread.currentThread().getId()+"\t============\n");
            logText.append((isChild ? (parentContext+": ") : "")+Thread.currentThread().getId()+"\t"+"Last was "+lastSession.printOut()+"\n");
            logText.append((isChild ? (parentContext+": ") : "")+Thread.currentThread().getId()+"\t"+"Reply is "+reply.printOut()+"\n");
            logText.append((isChild ? (parentContext+": ") : "")+Thread.currentThread().getId()+"\t============\n");
            System.out.println(logText.toString());
            break;
        case Changes:
            if (!lastSession.getServerInstance().equals(
                    reply.getServerInstance())) {
                System.err.println((isChild ? (parentContext+": ") : "")+Thread.currentThread().getId()
                        + " Instance changed from "
                        + lastSession.getServerInstance() + " to "
                        + reply.getServerInstance());
            }
            Iterator<String> lastAttrs = lastSession.getSessionAttributeNames();
            while (lastAttrs.hasNext()) {
                String attrName = lastAttrs.next();
                if (SessionInfo.VERSION_TOUCH_ATTRIBUTE.equals(attrName)) {
                    // Not compared between requests
                    continue;
                }
                if(!stringEquals(lastSession.getSessionAttribute(attrName), reply.getSessionAttribute(attrName))) {
                    System.err.println((isChild ? (parentContext+": ") : "")+Thread.currentThread().getId() + " Session Attribute "
                                       + attrName + " changed from "
                                       + lastSession.getSessionAttribute(attrName)+" to "
                                       + reply.getSessionAttribute(attrName));
                }
            }
            break;
        default:
            System.out.println((isChild ? (parentContext+": ") : "")+Thread.currentThread().getId() + " Session " + reply.getSessionID()
                               + " on " + reply.getServerInstance());
            break;
        }
    }

    /*
     * Prints the stack trace if enabled or returns, logging a message but not the throwable, if disabled
     */
    // TODO Make log level settable
    private void logThrowable(String contextMsg, Throwable t) {
        if(this.dontPrintStackTraces)
        {
            if(contextMsg != null)
            {
                System.err.println((isChild ? (parentContext+": ") : "")+Thread.currentThread().getId()+": "+contextMsg+":");
            }
            return;
        }
        else
        {
            if(contextMsg != null) {
                System.err.println((isChild ? (parentContext+": ") : "")+Thread.currentThread().getId()+": "+contextMsg+":");
                t.printStackTrace();
            } else {
                if(isChild)
                {
                    System.err.println(parentContext+": "+Thread.currentThread().getId()+": "+contextMsg+":");
                }
                t.printStackTrace();
            }
        }
    }
}
