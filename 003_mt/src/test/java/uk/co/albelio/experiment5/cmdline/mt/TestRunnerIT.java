/*
 * Integration tests that run TestRunner in each test type against the app deployed on
 * localhost:8080. Each test sets the runner's target URL as a system property, runs it, and finds
 * the one file it added to the results directory by comparing directory listings taken before and
 * after. The file name's suffix gives the outcome. A further test counts this process's open
 * sockets through /proc to show that failed XML exchanges close their connections.
 */
package uk.co.albelio.experiment5.cmdline.mt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.co.albelio.experiment5.cmdline.mt.TestRunner.TestType;

/**
 * TestRunner in each test type against the deployed app, with few repeats and no wait.
 */
public class TestRunnerIT {

	private static final String APP = "http://localhost:8080/Experiment5-WebTierWeb/";

	/**
	 * Relative to the working directory, the same place the runner writes its result files.
	 */
	private final File results = new File("results");
	private Set<String> before;

	@Before
	public void listResults() {
		// File.list returns null for a missing directory, so the directory is made before the
		// first listing.
		results.mkdirs();
		before = new HashSet<>(Arrays.asList(results.list()));
	}

	@After
	public void clearUrl() {
		// The URL property is JVM-wide, so each test sets its own and it is cleared afterwards.
		System.clearProperty(TestRunner.TEST_URL_PROPERTY);
	}

	/** Runs the runner and gives the one results file it left. */
	private String run(TestType type, String servlet) throws Exception {
		System.setProperty(TestRunner.TEST_URL_PROPERTY, servlet);
		new TestRunner(3, 0, 1, false, LogType.Changes, type).doit();
		Set<String> added = new HashSet<>(Arrays.asList(results.list()));
		added.removeAll(before);
		// Exactly one new file must appear; its name ends in -Success.txt or -Error.txt by
		// outcome.
		assertEquals(added.toString(), 1, added.size());
		return added.iterator().next();
	}

	@Test
	public void iiop() throws Exception {
		assertTrue(run(TestType.IIOP, APP).endsWith("-Success.txt"));
	}

	@Test
	public void xmlHttp() throws Exception {
		assertTrue(run(TestType.XML_HTTP, APP + "TestXMLServlet").endsWith("-Success.txt"));
	}

	@Test
	public void failedXmlExchangesLeaveNoSocketOpen() throws Exception {
		// Sockets open before the run are the baseline; the failing exchanges must not leave the
		// count above it.
		long before = openSockets();
		// NoSuchServlet makes every exchange fail, so the run records plumbing errors.
		TestXmlServletHttp test = new TestXmlServletHttp(new URL(APP + "NoSuchServlet"), 0, false, 20, LogType.Changes);
		test.setPhase(TestPhase.Run);
		test.run();
		assertTrue(test.isAnyPlumbingError());
		assertTrue(openSockets() <= before);
	}

	private static long openSockets() throws IOException {
		// Linux-only: each entry in /proc/self/fd is a link to what the descriptor holds, and a
		// socket's link text begins "socket:".
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> readLink(fd).startsWith("socket:")).count();
		}
	}

	private static String readLink(Path fd) {
		try {
			return Files.readSymbolicLink(fd).toString();
		} catch (IOException e) {
			// A descriptor can close between listing and reading, for example the directory's own;
			// it then reads as "" and is not counted.
			return "";
		}
	}

	@Test
	public void httpSession() throws Exception {
		assertTrue(run(TestType.HTTP_SESSION, APP + "SessionTestServlet").endsWith("-Success.txt"));
	}

	@Test
	public void aPrimeThatCannotReachTheServerStartsNoRun() throws Exception {
		// Nothing listens on port 1, so Prime cannot reach the server and the runner leaves an
		// Error file.
		assertTrue(run(TestType.HTTP_SESSION, "http://localhost:1/Experiment5-WebTierWeb/SessionTestServlet").endsWith("-Error.txt"));
	}
}
