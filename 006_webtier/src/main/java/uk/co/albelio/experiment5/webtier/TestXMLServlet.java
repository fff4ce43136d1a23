/*
 * Receives an Invocation posted as XML, runs the web-app part of the test and a remote bean call
 * in one user transaction, and writes the resulting Invocation back as XML. doPost depends on the
 * JAXB context that init builds: parseInvocation reads the body, performTest runs the test and
 * commits, logActivity prints the objects, and sendResponse marshals the reply. Each checked
 * failure on the POST path is printed and rethrown as a ServletException. GET requests are only
 * bracketed by timestamped log lines and passed to HttpServlet's default handling.
 */
package uk.co.albelio.experiment5.webtier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import uk.co.albelio.experiment5.Component;
import uk.co.albelio.experiment5.Invocation;

/**
 * Servlet implementation class TestXMLServlet
 */
@WebServlet(description = "Uses HTTP and XML serialization to invoke the tests - used by test HttpClient", urlPatterns = { "/TestXMLServlet" })
public class TestXMLServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	// One of the injected entity managers that is used in the tests
	@PersistenceContext(name="Experiment5jndiPU")
	EntityManager emInj;

	// For serialization
	JAXBContext jaxbContext;
	/**
	 * Default encoding
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";
	
    /**
     * Default constructor. 
     */
    public TestXMLServlet() {
    	super();
    }
    
    /*
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			System.out.println(getTimestamp() + ": GET start");
			// HttpServlet's default doGet answers with a method-not-supported error, so only POST
			// runs a test. The finally block still logs the end if that call throws.
			super.doGet(req, resp);
		} finally {
			System.out.println(getTimestamp() + ": GET end");
		}
	}

	/*
     * (non-Javadoc)
     * @see javax.servlet.GenericServlet#init()
     */
	@Override
	public void init() throws ServletException {
		super.init();
		// Create JAXB context
		try {
			// The context knows only Invocation and is used both to read the request and to write
			// the reply. It is built once per servlet, while the marshallers and unmarshallers are
			// made per request.
			jaxbContext = JAXBContext.newInstance(Invocation.class);
		} catch (JAXBException e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			System.out.println(getTimestamp() + ": POST start");
			Invocation invocation = parseInvocation(request.getInputStream());
			Invocation reply = performTest(invocation);
			logActivity(invocation, reply);
			sendResponse(reply, response);
		} catch (JAXBException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (NamingException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (NotSupportedException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (SystemException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (RollbackException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (HeuristicMixedException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (HeuristicRollbackException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			System.out.println(getTimestamp() + ": POST end");			
		}
	}

	/**
	 * @param inputStream the body of the POST
	 * @throws JAXBException if errors in unmarshalling
	 */
	private Invocation parseInvocation(InputStream inputStream) throws JAXBException {
		// A new Unmarshaller is made on every call because Unmarshaller is not thread-safe and one
		// servlet instance serves concurrent requests.
		Unmarshaller u = jaxbContext.createUnmarshaller();
		// Read without DTDs or external entities
		XMLInputFactory xif = XMLInputFactory.newInstance();
		// With both features off, a posted document that declares a DOCTYPE or entities is not
		// expanded from outside resources.
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		try {
			XMLStreamReader reader = xif.createXMLStreamReader(inputStream);
			return (Invocation)u.unmarshal(reader);
		} catch (XMLStreamException e) {
			// Wrapping the stream error as a JAXBException lets doPost's JAXB catch turn it into a
			// ServletException as well.
			throw new JAXBException(e);
		}
	}

	/**
	 * Performs the test described by the posted invocation
	 * @param invocation the invocation received from the client
	 * @return Invocation containing results
	 * @throws HeuristicRollbackException 
	 * @throws HeuristicMixedException 
	 * @throws RollbackException 
	 * @throws SystemException 
	 * @throws NotSupportedException 
	 * @throws IllegalStateException 
	 * @throws SecurityException 
	 */
	private Invocation performTest(Invocation invocation) throws NamingException, NotSupportedException, SystemException, SecurityException, IllegalStateException, RollbackException, HeuristicMixedException, HeuristicRollbackException {

		// Perform a call to the EJB within a manually managed transaction
		InitialContext context = new InitialContext();
	    // Uses the container's UserTransaction found in JNDI, so begin and commit are called
	    // explicitly here.
	    UserTransaction tx = (UserTransaction) context.lookup("java:comp/UserTransaction");

	    // Set scenario up to include WebApp
	    tx.begin();
	    // The web-app check runs twice in the same transaction with the same injected
	    // EntityManager: with true before the bean call and with false after the merge.
	    invocation.testInvocation(emInj, Component.WEB_APP, true); 
		
		// If lookupBeans() is true the bean bound as "SLSB1NoInj" is called; otherwise the one
		// bound as "SLSB1".
		SLSB1Remote bean = (SLSB1Remote) context.lookup(invocation.lookupBeans() ? "SLSB1NoInj" : "SLSB1");
		// The bean gets the value from cloneForOnwardCall, not the posted invocation. Its result
		// is merged back, so the object that is returned is the posted one.
		Invocation result = bean.doTest(invocation.cloneForOnwardCall());
		invocation.mergeState(result);
		invocation.testInvocation(emInj, Component.WEB_APP, false); 
	    // Commit is reached only when every earlier step returned normally; any exception skips it
	    // and propagates to doPost.
	    tx.commit();
	    return invocation;
	}

	/**
	 * Logs the activity information
	 */
	private void logActivity(Invocation invocation, Invocation reply) {
		System.out.println("============");
		System.out.println("Request is " + invocation.printOut());
		System.out.println("Result is " + reply.printOut());
		System.out.println("============");
	}

	/**
	 * @param reply the reply to marshall
	 * @param response the reponse to send it to
	 */
	private void sendResponse(Invocation reply, HttpServletResponse response) throws JAXBException, IOException {
		// Send XML response
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Marshaller m = jaxbContext.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		m.setProperty(Marshaller.JAXB_ENCODING, DEFAULT_ENCODING);
		m.marshal(reply, out);
		// The XML is fully marshalled into memory first, so the content length is exact and a
		// marshalling failure writes nothing to the response.
		byte[] contents = out.toByteArray();
		response.setContentLength(contents.length);
		// This matches the marshaller's encoding, so the declared charset agrees with the bytes.
		response.setCharacterEncoding(DEFAULT_ENCODING);
		response.getOutputStream().write(contents);
	}

	private String getTimestamp() {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. hh is the
		// 12-hour clock with no AM/PM marker, so 14:05:09 prints as 02:05:09.
		DateFormat df = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss", Locale.UK);
		df.setTimeZone(TimeZone.getTimeZone("GB"));
		return df.format(new Date());
	}

}
