package uk.co.albelio.experiment5.cmdline.mt;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

import uk.co.albelio.experiment5.DeploymentScenario;
import uk.co.albelio.experiment5.Invocation;

/**
 * Sends an Invocation encoded as XML to a URL (the servlet) using an HTTP connection.<br />
 * Each instance of the test will send its request to the URL supplied at creation.
 */
public final class TestXmlServletHttp implements Test
{
  //Members from the constructor
  private final URL     url;
  private final long    waitBetweenInvocations;
  private final boolean stopOnAnyError;

  //Other members
  private final JAXBContext jaxbContext;
  private       int      repeats;
  private final LogType  logType;
  private final TestProfile testProfile = TestProfile.LookupNotPersistence;
  
  private       TestPhase phase = TestPhase.Unset;
  
  //Members for internal administration during the run
  private int    completed; //how many times the test has run
  private String lastHost; //the host app server we last called
  private long   invocationErrors; //number of replies reporting an error
  private long   infrastructureErrors; //number of exchanges that failed with an exception
  
  private String id;
  
  private enum TestProfile
  {
    InjectionAndPersistence,
    LookupNotPersistence,
    InjectionAndNotPersistence
  }
  public TestXmlServletHttp(final URL     url,
                            final long    waitBetweenInvocations, 
                            final boolean stopOnAnyError, 
                            final int     repeats, 
                            final LogType logType) throws JAXBException
  {
    this.url=url;
    this.waitBetweenInvocations=waitBetweenInvocations;
    this.stopOnAnyError=stopOnAnyError;
    this.repeats=repeats;
    this.logType=logType;
    jaxbContext=JAXBContext.newInstance(Invocation.class);

    completed=0;
    lastHost=null;
    invocationErrors=0;
    infrastructureErrors=0;
  }

  public void run()
  {
    switch (phase)
    {
    // Priming does no work, so a run only happens once the phase is set to Run.
    case Prime:
      break;

    case Run:
      // The body runs before the first check, so at least one invocation is always sent. The sleep
      // also follows the final invocation.
      do
      {
        doTest();
        try
        {
          Thread.sleep(waitBetweenInvocations);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
          // An interrupt ends the run, a forever run too, at the next completion check.
          halt();
        }
      }
      while (!testComplete());
      
      //Thread complete
      System.out.println(Thread.currentThread().getId()+"\tTest Complete");
      
      break;

    default:
      System.err.println("Unknown or unset test phase "+phase);//TODO handle this
      throw new IllegalStateException("Unknown  or unset test phase ");
      

    }
  }

  public boolean isAnyError()
  {
    return isAnyInvocationError() || isAnyPlumbingError();
  }

  public boolean isAnyInvocationError()
  {
    // The error counters are never reset, so this reports an error from any invocation since
    // construction.
    if (invocationErrors!=0)
    {
      return true;
    }
    return false;
  }

  public boolean isAnyPlumbingError()
  {
    if (infrastructureErrors!=0)
    {
      return true;
    }
    return false;
  }

  public void setPhase(TestPhase phase) throws IllegalStateException
  {
    this.phase=phase;
  }

  public void setID(final String id)
  {
    this.id=id;
  }
  
  /**
   * Test if the test is finished
   * @return true once the requested number of repeats has been reached
   */
  private boolean testComplete()
  {
    // The counter is not advanced in forever mode.
    if (repeats==-1) //repeat forever. 
    {
      return false;
    }
    // Any repeats value other than -1 ends the loop once completed reaches it, so 0 or a negative
    // count stops after the single pass the do-while always makes. With repeats 3, the checks
    // return false, false, true.
    if (++completed>=repeats)
    {
      return true;
    }
    return false;
  }
  
  private void halt()
  {
    // Setting repeats to 0 makes the next completion check return true, which also ends a forever
    // run (-1).
    repeats=0;
    
  }
  
  private void doTest()
  {
      HttpURLConnection connection = null;
      //The marshal/unmarshal context
      try
      {
        // The JAXBContext is shared across calls, but a new marshaller and unmarshaller are
        // created for every exchange.
        Marshaller m = jaxbContext.createMarshaller();
        Unmarshaller u = jaxbContext.createUnmarshaller();
        
        final Invocation invocation=createInvocation();//TODO parametrise upon test

        connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        // Output must be enabled before getOutputStream is called, or the POST body cannot be
        // written.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml"); 
        OutputStream output = connection.getOutputStream();
        m.marshal(invocation, output);    
        output.close();
        
        // The request body is complete before the reply is read; reading the input stream is what
        // sends the request and waits for the response.
        InputStream input = connection.getInputStream();
        //parse the reply with DOCTYPE declarations refused, so no external entities are resolved
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // JAXB needs namespace-aware SAX events to match elements.
        parserFactory.setNamespaceAware(true);
        parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(), new InputSource(input));
        Invocation reply = (Invocation) u.unmarshal(source);
        if (reply.inError())
        {
          invocationErrors++;
        }
        logResults(invocation,reply);

        // This must come after logResults, because Changes mode compares the previous host with
        // the reply's host. It is updated for error replies too, but not when an exception occurs.
        lastHost=reply.getLastHost();
      }
      catch (Throwable e)
      {
        infrastructureErrors++;
        e.printStackTrace();
        if (stopOnAnyError)
        {
          halt();
        }
      }
      finally
      {
        // Closes the reply stream and the socket, after a failed exchange too.
        if (connection != null)
        {
          connection.disconnect();
        }
      }
  }
  
  private void logResults(final Invocation invocation,final Invocation reply)
  {
    switch(logType) 
    {
    case Verbose:
      if (reply.inError())
      {
        System.err.println(Thread.currentThread().getId()+"\t"+reply.printOut());
      }
      else
      {
        StringBuilder log=new StringBuilder();
        log.append(Thread.currentThread().getId()+"\t============\n");//TODO properties
        log.append(Thread.currentThread().getId()+"\tRequest is "+invocation.printOut()+"\n");
        log.append(Thread.currentThread().getId()+"\tResult is "+reply.printOut()+"\n");
        log.append(Thread.currentThread().getId()+"\t============\n");//TODO properties
        System.out.println(log.toString());
      }
      break;

    case Changes:
      
      if (reply.inError())
      {
        System.err.println(Thread.currentThread().getId()+"\t"+reply.printOut());
      }
      else
      {
        if (lastHost==null)
        {
          System.out.println(Thread.currentThread().getId()+"\tStarted on host "+reply.getLastHost());
        }
        else //not the first time
        {
          if ( !lastHost.equals(reply.getLastHost()) )
          {
            System.out.println(Thread.currentThread().getId()+"\tHost changed to "+reply.getLastHost());
          }
        }
      }
      break;

    default: //default is log errors
    {
      if (reply.inError())
      {
        System.err.println(Thread.currentThread().getId()+"\t"+reply.printOut());
      }
      else
      {
        //default to just dumping the top trace
        if (reply.getTraces()==null || reply.getTraces().isEmpty())
        {
          System.out.println(Thread.currentThread().getId()+"\tNo Trace");
        }
        else
        {
          // Only the first trace from the reply's iterator is printed.
          System.out.println(Thread.currentThread().getId()+"\t"+reply.getTraces().iterator().next());
        }
      }
    }
      
    }
    
    
  }
  
  private Invocation createInvocation()
  {
    switch(testProfile)
    {
    case InjectionAndPersistence:
    {
      // Each invocation gets a fresh random UUID as its identifier.
      final Invocation invocation=new Invocation(UUID.randomUUID().toString(),DeploymentScenario.SINGLE_BOX);//TODO params
      return invocation;
    }
    case LookupNotPersistence:
    {
      final Invocation invocation=new Invocation(UUID.randomUUID().toString(),DeploymentScenario.SINGLE_BOX,false);//TODO params
      invocation.setLookupBeans(true);
      return invocation;
    }
    case InjectionAndNotPersistence:
    {
      final Invocation invocation=new Invocation(UUID.randomUUID().toString(),DeploymentScenario.SINGLE_BOX,false);
      invocation.setLookupBeans(false);
      return invocation;
    }
    default:
      throw new IllegalArgumentException("Unknown TestProfile "+testProfile);
    }
  }
}
