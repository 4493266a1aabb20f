/*
 * Runs two end-to-end scenarios on a TestRig, one with the socket EPOS interface and one with the
 * file interface, checking the 3= answer codes the till gets and what the terminal port returns.
 */
package yes.yeseft.server.evtinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import yes.yeseft.server.TestRig;

/** The EVT's two EPOS interfaces, socket and files, with the EVT port of the terminals. */
public class EvtInterfaceTest {

	@Test
	public void socketInterfaceQueuesPollsDeletesAndCloses() throws Exception {
		TestRig rig = new TestRig();
		rig.queue("R1", "12", 1500);
		// The 901 list gives table;amount due, here the 1500 queued for table 12.
		assertTrue(rig.terminal("2=901\n99=0\n", false).contains("96=12;1500|"));
		// A second request for a table that already waits is answered 3=42.
		assertTrue(rig.till("1=R2\n2=0\n3=900\n97=12\n99=0", 3000).contains("3=42"));
		try (Socket till = TestRig.open(rig.eposPort, "1=R2\n2=0\n3=900\n97=12\n99=0\n1=P1\n2=40\n97=12\n99=0")) {
			String answers = TestRig.read(till.getInputStream());
			// Two messages share one connection and their answers may arrive in separate reads, so
			// a second read is made when the first lacks 3=44.
			assertTrue((answers.contains("3=44") ? answers : TestRig.read(till.getInputStream())).contains("3=44"));
		}
		// A keyed request and one for INST0 are sent; since the list after them still holds only
		// table 12, both were refused.
		rig.till("1=R3\n2=0\n3=900\n97=13\n18=1\n99=0", 300);
		rig.till("1=R4\n2=0\n3=900\n101=INST0\n99=0", 300);
		assertEquals("2=901\n96=12;1500|\n99=0\n", rig.terminal("2=901\n99=0\n", false));

		// Fetching with 900 puts R1 in progress, after which the poll answers 3=45.
		assertTrue(rig.terminal("2=900\n97=12\n99=0\n", false).contains("1=R1"));
		assertTrue(rig.pollUntil("12", "3=45").contains("3=45"));
		// Shutting the output lets TerminalInterface read to the end and take the message as a
		// result; without a continue flag it is stored for the poll.
		rig.terminal("98=R1\n2=0\n3=1\n9=1500\n10=0\n11=0.00\n97=12\n99=0\nTXN_COMPLETE", true);
		String result = rig.pollUntil("12", "3=1\n");
		// The stored result is passed on without the TXN_COMPLETE line.
		assertTrue(result.contains("98=R1") && !result.contains("TXN_COMPLETE"));
		// Closing with type 43 is answered 3=0 and the table then polls as 3=46.
		assertTrue(rig.till("1=C1\n2=43\n97=12\n99=0", 3000).contains("3=0"));
		assertTrue(rig.till("1=P2\n2=40\n97=12\n99=0", 3000).contains("3=46"));

		rig.queue("R5", "14", 800);
		// Type 41 deletes the waiting request, with the same answers as a close.
		assertTrue(rig.till("1=D1\n2=41\n97=14\n99=0", 3000).contains("3=0"));
		assertTrue(rig.till("1=P3\n2=40\n97=14\n99=0", 3000).contains("3=46"));

		rig.till("1=N1\n2=0\n3=700\n101=INST1\n99=0", 300);
		// A request without a table is keyed by its instance id: polled with 101, a second one is
		// refused with 3=42, and 900 fetches it by 101.
		assertTrue(rig.till("1=P4\n2=40\n101=INST1\n99=0", 3000).contains("3=44"));
		assertTrue(rig.till("1=N2\n2=0\n3=700\n101=INST1\n99=0", 3000).contains("3=42"));
		assertTrue(rig.terminal("2=900\n101=INST1\n99=0\n", false).contains("1=N1"));
	}

	@Test
	public void fileInterfaceAnswersInOutputFilesAndExitsOnUpgrade() throws Exception {
		File in = Files.createTempDirectory("in").toFile();
		File out = Files.createTempDirectory("out").toFile();
		// These settings switch the EPOS interface to files.
		TestRig rig = new TestRig("EPOSInterface=file", "EPOSInputDir=" + in, "EPOSOutputDir=" + out);
		put(in, "InputA1.txt", "1=R1\n2=0\n3=1500\n97=12\n99=0");
		// Waits up to 5 s for the EVT to take the input file away.
		for (int i = 0; i < 50 && new File(in, "InputA1.txt").exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(new File(in, "InputA1.txt").exists());
		put(in, "InputA2.txt", "1=R2\n2=0\n3=900\n97=12\n99=0");
		// The answer to InputA2 comes in OutputA2, the same suffix.
		assertTrue(output(out, "OutputA2.txt").contains("3=42"));
		put(in, "InputA3.txt", "1=P1\n2=40\n97=12\n99=0");
		assertTrue(output(out, "OutputA3.txt").contains("3=44"));
		assertTrue(rig.terminal("2=901\n99=0\n", false).contains("96=12;1500|"));

		// System.exit is trapped so the upgrade file records status 1 instead of ending the test
		// run; the finally removes the trap.
		AtomicReference<Integer> exit = TestRig.trapExit();
		try {
			put(in, "inputUpgradeIsAvailable.txt", "");
			for (int i = 0; i < 50 && exit.get() == null; i++) {
				Thread.sleep(100);
			}
			assertEquals(Integer.valueOf(1), exit.get());
		} finally {
			System.setSecurityManager(null);
		}
	}

	/** Writes the file under another name first, so that the EVT never reads half of it. */
	private static void put(File dir, String name, String text) throws IOException {
		File temp = new File(dir, name + ".part");
		Files.write(temp.toPath(), text.getBytes());
		// The rename fails the test if the target cannot take the file.
		assertTrue(temp.renameTo(new File(dir, name)));
	}

	private static String output(File dir, String name) throws Exception {
		File file = new File(dir, name);
		for (int i = 0; i < 50 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		// A short wait after the file appears gives the EVT time to finish writing it.
		Thread.sleep(100);
		return new String(Files.readAllBytes(file.toPath()));
	}
}
