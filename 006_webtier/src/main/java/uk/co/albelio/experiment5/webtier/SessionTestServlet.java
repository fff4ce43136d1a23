package uk.co.albelio.experiment5.webtier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import uk.co.albelio.experiment5.SessionInfo;

/**
 * Servlet implementation class SessionTestServlet
 */
@WebServlet(description = "Test for session persistence and failover", urlPatterns = { "/SessionTestServlet" })
public class SessionTestServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	// Value of the "action" parameter that invalidates the session instead of copying the
	// parameters into it.
	public static final String INVALIDATE_COMMAND = "invalidate";

	// For serialization
	JAXBContext jaxbContext;

	// To measure if there are concurrent accesses in the App Server.
	// We need to know that to check if this notion of version
	// consistency is useful and enforceable
	
	// Note that this can leak memory as session ids are never cleared down.
	Map<String,Long> sessionAccesses = new HashMap<String,Long>();
	
	/**
	 * Default encoding
	 */
	public static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Creates the JAXB Context
	 */	
	public void init(ServletConfig config) throws ServletException {	
		super.init();
		// Create JAXB context
		try {
			// Built once and shared by all request threads; each request makes its own marshaller
			// from it in sendResponse.
			jaxbContext = JAXBContext.newInstance( SessionInfo.class );
		} catch (JAXBException e) {
			e.printStackTrace();
			// Failing here keeps the servlet from being put into service.
			throw new ServletException(e);
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// Keep the id, the session may be invalidated and replaced during the test
		String sessionId = request.getSession().getId();
		// enterTest and exitTest must always run as a pair on the same key, and the finally block
		// below makes sure they do.
		enterTest(sessionId);
		
		try {
			alterSession(request);
			SessionInfo sessionInfo = createSessionInfo(request, response);
			setConcurrentAccesses(sessionInfo);
			logActivity(sessionInfo);
			sendResponse(sessionInfo, response);
		} catch (JAXBException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			exitTest(sessionId);
		}
	}

	// Synchronized on the servlet instance because every request thread updates the shared
	// HashMap. The count is the number of requests for this id that are between enterTest and
	// exitTest.
	private synchronized void enterTest(String sessionId) {
		Long accesses = sessionAccesses.get(sessionId);
		if (accesses == null) {
			// First time
			sessionAccesses.put(sessionId, 1L);
			System.out.println(sessionId + " has 1 access going");
		} else {
			// Increment earlier value
			sessionAccesses.put(sessionId, sessionAccesses.get(sessionId) + 1);
			System.out.println(Thread.currentThread().getId() + ": " + sessionId + " has " + sessionAccesses.get(sessionId) + " access going on entry");
		}
	}
	
	// A count above 1 means another request on the same id is still in progress. An id with no
	// entry is reported as not concurrent.
	private synchronized void setConcurrentAccesses(SessionInfo info) {
		Long accesses = sessionAccesses.get(info.getSessionID());
		if (accesses != null && accesses > 1) {
			// Concurrent
			System.out.println(Thread.currentThread().getId() + ": " + info.getSessionID() + " concurrent access");
			info.setConcurrentSessionAccess(true);
		} else {
			info.setConcurrentSessionAccess(false);
		}
	}

	// This always follows enterTest for the same id, so the entry exists here. The count goes back
	// to 0, but the entry stays in the map.
	private synchronized void exitTest(String sessionId) {
		sessionAccesses.put(sessionId, sessionAccesses.get(sessionId) - 1);
		System.out.println(Thread.currentThread().getId() + ": " + sessionId + " has " + sessionAccesses.get(sessionId) + " access going on leaving (0 is last thread)");
	}

	// Add attributes from HTTP parameters
	private void alterSession(HttpServletRequest request) {
		HttpSession session = request.getSession();
		String action = request.getParameter("action");
		// Any other action, including none, copies every parameter but the touch counter into
		// the session, and the action parameter itself is stored too.
		if (! INVALIDATE_COMMAND.equals(action)) {
			Map<String, String[]> params = request.getParameterMap();
			for (String key: params.keySet()) {
				// The touch counter is touchSession's own, so a parameter of that name is not copied.
				if (SessionInfo.VERSION_TOUCH_ATTRIBUTE.equals(key)) {
					continue;
				}
				String[] values = params.get(key);
				StringBuilder concatValue = new StringBuilder();
				// Multiple values are joined with no separator, so a=x&a=y stores "xy".
				for (String value : values) { // probably just one anyway!
					concatValue.append(value);
				}
				System.out.println("Setting " + key + " to " + concatValue.toString());
				session.setAttribute(key, concatValue.toString());
			}
			// The counter goes up on every request that does not invalidate, so the session
			// changes even when no parameters are sent.
			touchSession(session); // Force a save
		} else {
			System.out.println("!!!!!!!!!!!!");
			System.out.println("Invalidating session " + session.getId());
			System.out.println("!!!!!!!!!!!!");
			// Later calls to request.getSession() in this request create a new session, so the
			// reply describes the replacement.
			session.invalidate();
		}
	}
	
	private void touchSession(HttpSession session) {
		Long value = (Long) session.getAttribute(SessionInfo.VERSION_TOUCH_ATTRIBUTE);
		// The first touch stores 1 (0 + 1).
		if (value == null) {
			value = new Long(0);
		}
		value = value + 1;
		session.setAttribute(SessionInfo.VERSION_TOUCH_ATTRIBUTE, value);
	}

	/**
	 * Creates the Session Info from the Session
	 * @param request the request
	 * @param response the response
	 * @return the session info object from the session
	 */
	private SessionInfo createSessionInfo(HttpServletRequest request, HttpServletResponse response) throws UnknownHostException {

		// Extract context information from the request
		HttpSession session = request.getSession();

		// Create reply from request
		SessionInfo sessionInfo = new SessionInfo(request.getServerName(), request.getServerPort(),
				InetAddress.getLocalHost().getHostName(), InetAddress.getLocalHost().getHostAddress(),
				System.getProperty("com.sun.aas.instanceName"), session.getId(),
				dateToString(new Date(session.getCreationTime())), 
				dateToString(new Date(session.getLastAccessedTime())),
				session.getMaxInactiveInterval());

		// Add attributes
		Enumeration<String> attrNames = session.getAttributeNames();
		// This includes the copied parameters and the touch counter.
		while (attrNames.hasMoreElements()) {
			String attrName = attrNames.nextElement();
			sessionInfo.addAttribute(attrName, session.getAttribute(attrName));
		}
		
		return sessionInfo;
	}

	/**
	 * Logs the activity information
	 */
	private void logActivity(SessionInfo reply) {
		System.out.println("============");
		System.out.println("Reply is " + reply.printOut());
		System.out.println("============");
	}

	/**
	 * @param reply the reply to marshall
	 * @param response the reponse to send it to
	 */
	private void sendResponse(SessionInfo reply, HttpServletResponse response) throws JAXBException, IOException {
		// Send XML response
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Marshaller m = jaxbContext.createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		m.setProperty(Marshaller.JAXB_ENCODING, DEFAULT_ENCODING);
		// Marshalled into memory first so the exact byte length is known before any of the body is
		// written.
		m.marshal(reply, out);
		byte[] contents = out.toByteArray();
		response.setContentLength(contents.length);
		// Matches the encoding the marshaller declares in the XML.
		response.setCharacterEncoding(DEFAULT_ENCODING);
		response.getOutputStream().write(contents);
	}

	/**
	 * Utility date to string method
	 * @param date the date
	 * @return the string version of the date
	 */
	private String dateToString(Date date) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. HH is the
		// 24-hour clock, so 14:05:09 prints as 14:05:09.
		DateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.UK);
		// Times are shown in UK civil time whatever the server's default zone is.
		df.setTimeZone(TimeZone.getTimeZone("GB"));
		return df.format(date);
	}

}
