/*
 * Turns on one instance setting per test and checks the flow it enables. The flows are EPOS
 * receipts read from a socket or a folder, a waiter id that the till validates, table closure
 * requested from the till, and shutdown when the PED's serial number changes. The till's side is
 * played by polling with message 42 until the instance's request appears, then sending an answer.
 */
package yes.yeseft.server.hospitality;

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

/** The flows that the instance's settings turn on. */
public class HospitalitySettingsTest {

	/** The till's close-table poll (42), until its answer holds the text. */
	private static String closeTablePoll(TestRig rig, String text) throws Exception {
		String answer = "";
		// Tries up to 100 times, 100 ms apart, so a request that never arrives returns the last
		// answer and fails the caller's assertion instead of hanging.
		for (int i = 0; i < 100 && !answer.contains(text); i++) {
			Thread.sleep(100);
			answer = rig.till("1=T1\n2=42\n99=0", 2000);
		}
		return answer;
	}

	@Test
	public void eposReceiptsFromTheSocketAndFromFilesArePrinted() throws Exception {
		TestRig rig = new TestRig("CheckReadReceipt=true", "ReadReceipt=true");
		rig.startInstance(1);
		rig.type("5");
		assertTrue(rig.shows("No receipt"));
		try (Socket till = TestRig.open(rig.receiptPort, "EPOS RECEIPT 42.00")) {
			Thread.sleep(500);
			rig.type("5");
			assertTrue(rig.shows("printer| EPOS RECEIPT 42.00"));
			// The receipt sent on the socket is echoed back to the sender after it is printed.
			assertEquals("EPOS RECEIPT 42.00", TestRig.read(till.getInputStream()).trim());
		}

		File receipts = Files.createTempDirectory("receipts").toFile();
		TestRig fileRig = new TestRig("CheckReadReceipt=true", "ReadReceipt=false", "ReadReceiptFile=" + receipts);
		Files.write(new File(receipts, "EPOS1.txt").toPath(), "BILL TABLE 12".getBytes());
		fileRig.startInstance(1);
		fileRig.type("5");
		assertTrue(fileRig.shows("1. EPOS1.txt"));
		fileRig.type("1");
		assertTrue(fileRig.shows("printer| BILL TABLE 12"));
		Thread.sleep(200);
		// A receipt file is removed once it is printed; the sleep gives that time to happen.
		assertFalse(new File(receipts, "EPOS1.txt").exists());
	}

	@Test
	public void waiterIdIsCheckedByTheTillBeforeTheFetch() throws Exception {
		TestRig rig = new TestRig("OptWaiterId=true", "WaiterId=true");
		rig.queue("R1", "12", 1500);
		rig.startInstance(1);
		rig.type("2", "W1", "12");
		assertTrue(closeTablePoll(rig, "104=W1").contains("104=W1"));
		// Answering W1 with 105=invalid makes the instance show Invalid, while W2 answered as
		// valid goes on to table 12.
		rig.till("1=T2\n2=42\n104=W1\n105=invalid\n99=0", 300);
		assertTrue(rig.shows("Invalid"));
		rig.type("2", "W2", "12");
		assertTrue(closeTablePoll(rig, "104=W2").contains("104=W2"));
		rig.till("1=T3\n2=42\n104=W2\n105=valid\n99=0", 300);
		assertTrue(rig.shows("TABLE NO.12"));
	}

	@Test
	public void remoteTableClosureAsksTheTillAndWaitsForItsRequest() throws Exception {
		TestRig rig = new TestRig("RemoteTableClosure=true", "waitPaymentReqTimeOut=20");
		rig.startInstance(1);
		rig.type("7", "12");
		assertTrue(rig.shows("close request"));
		assertTrue(closeTablePoll(rig, "96=12").contains("96=12"));
		// A request for table 9 does not end the wait for table 12, which is only shown once R1 is
		// queued for it.
		rig.queue("R9", "9", 500);
		rig.type("2", "12");
		assertTrue(rig.shows("for table no."));
		rig.queue("R1", "12", 1500);
		assertTrue(rig.shows("TABLE NO.12"));
		rig.type("1", "", "", TestRig.APPROVED_CARD);
		assertTrue(rig.pollUntil("12", "3=1\n").contains("98=R1"));
	}

	@Test
	public void swappedPedClosesTheInstanceAndTheServer() throws Exception {
		TestRig rig = new TestRig("P2PE=true");
		AtomicReference<Integer> exit = TestRig.trapExit();
		try {
			rig.startInstance(5);
			assertTrue(rig.shows("1. Pay now"));
			// The new serial number makes the device report a different PED, after which the
			// instance must exit with status 0.
			rig.type("serial=00000002", "c");
			for (int i = 0; i < 100 && exit.get() == null; i++) {
				Thread.sleep(100);
			}
			assertEquals(Integer.valueOf(0), exit.get());
		} finally {
			// Cleared in finally so the rest of the run goes on without a security manager, even
			// if the exit never came.
			System.setSecurityManager(null);
		}
		assertTrue(rig.shows("PED changed"));
		try {
			// After the exit the EVT port must refuse connections, so only an IOException lets the
			// test pass.
			rig.terminal("2=901\n99=0\n", false);
			assertTrue("the EVT port is still open", false);
		} catch (IOException expected) {
		}
	}
}
