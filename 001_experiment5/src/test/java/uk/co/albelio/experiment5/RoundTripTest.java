/*
 * Checks that the mains of Invocation and SessionInfo leave their objects unchanged after a JAXB
 * or Java serialization round trip. Each main's standard output is captured and split on the class
 * heading into a before printout and an after printout. The two must match, and some sample field
 * values must appear in the second.
 */
package uk.co.albelio.experiment5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The mains' round trips: each prints the object before and after, and the two must match.
 */
public class RoundTripTest {

	static String[] printouts(Runnable main, String heading) {
		PrintStream console = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// System.out is swapped for the whole JVM, and the finally block restores the console even
		// when the main throws.
		System.setOut(new PrintStream(captured, true));
		try {
			main.run();
		} finally {
			System.setOut(console);
		}
		// The lookahead splits before each heading and keeps it, and a match at offset zero gives
		// no empty first piece; for example "Invocation:\nA\nInvocation:\nA\n" becomes two equal
		// pieces.
		String[] printouts = captured.toString().split("(?=" + heading + ")");
		// The whole captured output is the failure message, so a third heading or a missing one
		// shows what was printed.
		assertEquals(captured.toString(), 2, printouts.length);
		return printouts;
	}

	@Test
	public void invocationSurvivesJaxb() {
		String[] printouts = printouts(() -> Invocation.main(new String[0]), "Invocation:\n");
		// Any field that is not carried through the round trip makes the after printout differ
		// from the before printout.
		assertEquals(printouts[0], printouts[1]);
		assertTrue(printouts[1].contains("\terror: Im in error\n"));
		assertTrue(printouts[1].contains("\t\tTwo\n"));
		assertTrue(printouts[1].contains("NonPeristentContext:\n"));
	}

	@Test
	public void invocationSurvivesJavaSerialization() {
		String[] printouts = printouts(Invocation::pojsTest, "Invocation:\n");
		assertEquals(printouts[0], printouts[1]);
		assertTrue(printouts[1].contains("\t\tOne\n"));
	}

	@Test
	public void sessionInfoSurvivesJaxb() {
		String[] printouts = printouts(() -> SessionInfo.main(new String[0]), "SessionInfo:\n");
		assertEquals(printouts[0], printouts[1]);
		assertTrue(printouts[1].contains("\t\tOne = AttrOne\n"));
		assertTrue(printouts[1].contains("concurrentSessionAccess: true"));
	}
}
