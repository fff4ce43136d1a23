/*
 * Captures the older Invocation main's output and checks that its Java serialization round trip
 * prints the same object before and after. The output is split before each "Invocation:" heading
 * and must give exactly two equal pieces, the second still showing the set error.
 */
package uk.co.albelio.experiment5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The older Invocation's main: a Java serialization round trip, printed before and after.
 */
public class OlderInvocationTest {

	@Test
	public void survivesJavaSerialization() {
		PrintStream console = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			Invocation.main(new String[0]);
		} finally {
			// The console is restored even if the main throws, since System.out is global to the
			// JVM.
			System.setOut(console);
		}
		String[] printouts = captured.toString().split("(?=Invocation:\n)");
		assertEquals(captured.toString(), 2, printouts.length);
		assertEquals(printouts[0], printouts[1]);
		assertTrue(printouts[1].contains("\terror: Im in error\n"));
	}
}
