/*
 * Integration tests that call the servlets of the WAR deployed on domain1 over HTTP and check
 * their replies. The main servlet's HTML page is checked on good and bad arguments, the XML
 * servlet with a JAXB round trip of a posted Invocation, and the session servlet across three
 * requests sharing one cookie. The last test reads domain1's server log from the Payara home to
 * check that the session customizer logged its start and ran.
 */
package uk.co.albelio.experiment5.webtier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.junit.Test;

import uk.co.albelio.experiment5.DeploymentScenario;
import uk.co.albelio.experiment5.Invocation;
import uk.co.albelio.experiment5.SessionInfo;

/**
 * The servlets of the deployed WAR, on domain1 as the build starts it.
 */
public class WebTierIT {

	private static final String APP = "http://localhost:8080/Experiment5-WebTierWeb/";

	/**
	 * The cookie is passed on only when given, so the first session request starts a new session.
	 */
	private static HttpURLConnection open(String path, String method, String cookie) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(APP + path).openConnection();
		connection.setRequestMethod(method);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		return connection;
	}

	private static String read(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// transferTo needs Java 9 or later; the body is decoded as UTF-8 whatever the response
			// header says.
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8.name());
		}
	}

	/**
	 * Checks a SINGLE_BOX page whose assumptions held and whose 42 traces run from the WEB_APP
	 * outward leg to the WEB_APP return leg.
	 */
	private static void assertSingleBoxHeld(String page) {
		assertTrue(page, page.contains("<title>Results for: SINGLE_BOX : "));
		assertTrue(page, page.contains("Assumptions held"));
		assertTrue(page, page.contains("Beans are using injected references to other beans"));
		// The regex escapes the dot; the first piece is the page text before any trace, so 43
		// pieces mean 42 traces, with trace 1 at index 1 and trace 42 at index 42.
		String[] traces = page.split("<br/>\\.\t\t");
		assertEquals(43, traces.length);
		// "server" is domain1's instance name, the same value the XML test expects as the last
		// instance.
		assertTrue(traces[1].contains(", server, "));
		assertTrue(traces[1].contains("Outward bound on WEB_APP"));
		assertTrue(traces[2].contains("Outward bound on WEB_TIER_BEAN"));
		assertTrue(traces[3].contains("Outward bound on BEAN_2"));
		assertTrue(traces[42].contains("Return leg on WEB_APP"));
	}

	@Test
	public void mainServletRunsThePersistentTestOnGetAndPost() throws IOException {
		assertSingleBoxHeld(read(open("TestMainServlet?test=PLAIN&scenario=SINGLE_BOX", "GET", null)));
		assertSingleBoxHeld(read(open("TestMainServlet?test=PLAIN&scenario=SINGLE_BOX", "POST", null)));
	}

	@Test
	public void mainServletNamesEachBadArgument() throws IOException {
		String page = read(open("TestMainServlet", "GET", null));
		// With neither argument given, the page names both missing arguments, each quote
		// HTML-escaped as &#39;.
		assertTrue(page, page.contains("<H3>The Test cannot be run:</H3>No &#39;scenario&#39; argument provided"));
		assertTrue(page, page.contains("<H3>The Test cannot be run:</H3>No &#39;test&#39; argument provided"));

		// The raw <b> must come back escaped, and with a valid test argument only the scenario is
		// named.
		page = read(open("TestMainServlet?test=PLAIN&scenario=<b>", "GET", null));
		assertTrue(page, page.contains("&lt;b&gt; is not a valid DeploymentScenario"));
		assertFalse(page, page.contains("TestType"));

		page = read(open("TestMainServlet?test=BAD&scenario=SINGLE_BOX", "GET", null));
		assertTrue(page, page.contains("BAD is not a valid TestType"));
		// With a valid scenario, only the bad test type is named.
		assertFalse(page, page.contains("DeploymentScenario"));
	}

	@Test
	public void xmlServletRunsThePostedInvocation() throws IOException, JAXBException {
		JAXBContext jaxb = JAXBContext.newInstance(Invocation.class);
		Invocation request = new Invocation("xml-1", DeploymentScenario.SINGLE_BOX, false);
		request.setLookupBeans(true);
		HttpURLConnection connection = open("TestXMLServlet", "POST", null);
		// Output must be enabled before getOutputStream, or the body cannot be sent.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml");
		try (OutputStream out = connection.getOutputStream()) {
			jaxb.createMarshaller().marshal(request, out);
		}
		Invocation reply;
		try (InputStream in = connection.getInputStream()) {
			reply = (Invocation) jaxb.createUnmarshaller().unmarshal(in);
		}
		assertNull(reply.getError(), reply.getError());
		assertEquals("xml-1", reply.getId());
		// The reply holds the 42 traces of the full chain, the same count the main servlet's page
		// shows.
		assertEquals(42, reply.getTraces().size());
		assertEquals("server", reply.getLastInstance());
		assertNotNull(reply.getLastHost());

		// getResponseCode returns a 4xx status without throwing, so the rejected GET shows as 405.
		assertEquals(405, open("TestXMLServlet", "GET", null).getResponseCode());
	}

	@Test
	public void sessionServletKeepsAttributesUntilInvalidated() throws IOException, JAXBException {
		JAXBContext jaxb = JAXBContext.newInstance(SessionInfo.class);
		HttpURLConnection first = open("SessionTestServlet?a=b&c=d", "GET", null);
		SessionInfo created = (SessionInfo) jaxb.createUnmarshaller().unmarshal(first.getInputStream());
		List<String> cookies = first.getHeaderFields().get("Set-Cookie");
		// Only the name=value part before the first semicolon is sent back; for example
		// "JSESSIONID=abc; Path=/x" gives "JSESSIONID=abc".
		String cookie = cookies.get(0).split(";", 2)[0];
		// startsWith rather than equals, so any text after the session ID in the cookie value is
		// allowed.
		assertTrue(cookie, cookie.startsWith("JSESSIONID=" + created.getSessionID()));
		assertEquals("b", created.getSessionAttribute("a"));
		// The touch attribute counts requests on the session, 1 here and 2 on the next request.
		assertEquals("1", created.getSessionAttribute(SessionInfo.VERSION_TOUCH_ATTRIBUTE));

		SessionInfo again = (SessionInfo) jaxb.createUnmarshaller().unmarshal(open("SessionTestServlet", "GET", cookie).getInputStream());
		assertEquals(created.getSessionID(), again.getSessionID());
		assertEquals("b", again.getSessionAttribute("a"));
		// The second request sends no parameters, so both values must come from the session kept
		// since the first.
		assertEquals("d", again.getSessionAttribute("c"));
		assertEquals("2", again.getSessionAttribute(SessionInfo.VERSION_TOUCH_ATTRIBUTE));

		SessionInfo ended = (SessionInfo) jaxb.createUnmarshaller().unmarshal(open("SessionTestServlet?action=invalidate", "GET", cookie).getInputStream());
		// After invalidation the reply shows a different session ID and no attributes.
		assertNotEquals(created.getSessionID(), ended.getSessionID());
		assertFalse(ended.getSessionAttributeNames().hasNext());
	}

	@Test
	public void theSessionCustomizerRuns() throws IOException {
		// Needs the payara.home system property; the log is read whole as UTF-8.
		String log = new String(Files.readAllBytes(Paths.get(System.getProperty("payara.home"), "glassfish/domains/domain1/logs/server.log")), StandardCharsets.UTF_8);
		assertTrue(log.contains("The Customizer has been started"));
		assertTrue(log.contains("Customize session called"));
	}
}
