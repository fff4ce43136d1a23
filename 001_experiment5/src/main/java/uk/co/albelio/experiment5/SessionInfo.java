/*
 * Holds a snapshot of one server session (server and host details, session timing, string
 * attributes and cookies) as a JAXB root element that can be written to and read back from XML.
 * Attributes are kept as strings: the Object overload stores the value's toString(). clone()
 * builds a copy through the full constructor and then copies the attribute and cookie entries into
 * the copy's own containers. printOut() renders a tab-indented text report. main runs a round trip
 * that builds a sample, prints it, marshals it to a file, unmarshals it and prints the result.
 */
package uk.co.albelio.experiment5;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Field access makes JAXB read and write the private fields directly, including the attribute map
 * and cookie list, so no setters are needed for the XML round trip.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SessionInfo {

	public static final String VERSION_TOUCH_ATTRIBUTE = "VERSION_TOUCH_ATTRIBUTE";

	private String serverName;
	private int serverPort;
	private String hostName;
	private String ipAddress;
	private String serverInstance;

	private String sessionID;
	private String sessionCreated;
	private String sessionLastAccessed;
	private long maxInactiveInterval;
	private boolean concurrentSessionAccess = false;
	/**
	 * Both containers start non-null, so clone(), printOut() and the getters work on a freshly
	 * built instance without null checks.
	 */
	private Map<String, String> sessionAttributes = new HashMap<>();
	private List<String> cookies = new ArrayList<>();


	/**
	 * JAXB needs a no-arg constructor to create instances during unmarshalling; being private, it
	 * is not open to other callers.
	 */
	private SessionInfo() {

	}

	public SessionInfo(String serverName, int serverPort, String hostName, String ipAddress, String serverInstance, String sessionID, String sessionCreated, String sessionLastAccessed, long maxInactiveInterval) {
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.hostName = hostName;
		this.ipAddress = ipAddress;
		this.serverInstance = serverInstance;
		this.sessionID = sessionID;
		this.sessionCreated = sessionCreated;
		this.sessionLastAccessed = sessionLastAccessed;
		this.maxInactiveInterval = maxInactiveInterval;
	}

	@Override
	public SessionInfo clone() {
		// The attribute map and cookie list are copied entry by entry into the clone's own
		// containers, so adding attributes or cookies to the clone leaves this instance unchanged.
		SessionInfo clone = new SessionInfo(serverName, serverPort, hostName, ipAddress, serverInstance, sessionID, sessionCreated, sessionLastAccessed, maxInactiveInterval);
		clone.sessionAttributes.putAll(sessionAttributes);
		clone.cookies.addAll(cookies);
		return clone;
	}

	public void addAttribute(final String name, final String value) {
		// A duplicate name replaces the earlier value.
		sessionAttributes.put(name, value);
	}

	public String getSessionAttribute(String name) {
		return sessionAttributes.get(name);
	}

	public Iterator<String> getSessionAttributeNames()
	{
		// The iterator runs over the map's live key set, so calling remove() on it deletes that
		// attribute from this session.
		return sessionAttributes.keySet().iterator();
	}

	public String getServerName() {
		return serverName;
	}

	public int getServerPort() {
		return serverPort;
	}

	public String getHostName() {
		return hostName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getServerInstance() {
		return serverInstance;
	}

	public String getSessionID() {
		return sessionID;
	}

	public String getSessionCreated() {
		return sessionCreated;
	}

	public String getSessionLastAccessed() {
		return sessionLastAccessed;
	}

	public long getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	public void addAttribute(final String attrName, final Object attribute) {
		// A null attribute throws NullPointerException here before anything is stored.
		addAttribute(attrName, attribute.toString());
	}

	public void setCookies(List<String> cookies) {
		// A null list is swapped for an empty one, so isEmpty() in printOut() and addAll() in
		// clone() keep working.
		if (cookies == null) {
			this.cookies = new ArrayList<>(0);
		} else {
			// The caller's list is kept as is, so later changes the caller makes to it show up
			// here.
			this.cookies = cookies;
		}
	}

	public List<String> getCookies() {
		return cookies;
	}

	public boolean isConcurrentSessionAccess() {
		return concurrentSessionAccess;
	}

	public void setConcurrentSessionAccess(boolean concurrentSessionAccess) {
		this.concurrentSessionAccess = concurrentSessionAccess;
	}

	public String printOut() {
		StringBuilder str = new StringBuilder("SessionInfo:\n");

		str.append("\t serverName: " + serverName + "\n");
		str.append("\t serverPort: " + serverPort + "\n");
		str.append("\t hostName: " + hostName + "\n");
		str.append("\t ipAddress: " + ipAddress + "\n");
		str.append("\t serverInstance: " + serverInstance + "\n");
		str.append("\t sessionID: " + sessionID + "\n");
		str.append("\t sessionCreated: " + sessionCreated + "\n");
		str.append("\t sessionLastAccessed: " + sessionLastAccessed + "\n");
		str.append("\t maxInactiveInterval: " + maxInactiveInterval + "\n");
		str.append("\t concurrentSessionAccess: " + concurrentSessionAccess + "\n");

		// Attributes are listed in HashMap iteration order, not the order they were added.
		if (!sessionAttributes.keySet().isEmpty()) {
			str.append("\tAttributes:\n");
			for (String attrName : sessionAttributes.keySet()) {
				str.append("\t\t" + attrName + " = " + sessionAttributes.get(attrName) + "\n");
			}
		} else {
			str.append("\tNo Attributes\n");
		}
		if (!cookies.isEmpty()) {
			str.append("\tCookies:\n");
			for (String cookie : cookies) {
				str.append("\t\t" + cookie + "\n");
			}
		} else {
			str.append("\tNo Cookies\n");
		}

		return str.toString();

	}

	private static String dateToString(final Date date) {
		// A new formatter on each call keeps SimpleDateFormat state from being shared; output has
		// a two-digit day, English short month, four-digit year and 24-hour time.
		DateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.UK);
		// "GB" ties the formatted time to UK civil time whatever the JVM default zone is.
		df.setTimeZone(TimeZone.getTimeZone("GB"));
		return df.format(date);
	}

	private static void jaxbTest() throws UnknownHostException {

		try {
			// When the "com.sun.aas.instanceName" property is unset, serverInstance is null and
			// prints as "null".
			SessionInfo sessionInfo = new SessionInfo("ServerName", 8080, InetAddress.getLocalHost().getHostName(), InetAddress.getLocalHost().getHostAddress(), System.getProperty("com.sun.aas.instanceName"), UUID.randomUUID()
					.toString(), dateToString(new Date()), dateToString(new Date()), 100);
			sessionInfo.addAttribute("One", "AttrOne");
			sessionInfo.addAttribute("Two", new Date());
			sessionInfo.setConcurrentSessionAccess(true);

			System.out.println(sessionInfo.printOut());

			JAXBContext jaxbContext = JAXBContext.newInstance(SessionInfo.class);
			// The relative path resolves against the JVM's working directory.
			File store = new File("xmlserializationtest.xml");
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			// Marshalling replaces whatever the file already held.
			marshaller.marshal(sessionInfo, store);

			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			// Reading back the file just written lets the two printouts be compared field by
			// field.
			SessionInfo clone = (SessionInfo) unmarshaller.unmarshal(store);

			System.out.println(clone.printOut());
		} catch (JAXBException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		try {
			jaxbTest();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
}
