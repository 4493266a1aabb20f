/*
 * Drives a hospitality instance end to end through TestRig. Requests are queued or sent by a till,
 * the instance is started, and inputs are typed. Each test then asserts on the display, the
 * printer lines or the answer the till polls for. Results arrive asynchronously, so the tests wait
 * through pollUntil or short sleep loops, and every test starts the instance before typing
 * anything.
 */
package yes.yeseft.server.hospitality;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import yes.yeseft.server.TestRig;

/** The hospitality instance's menu, fetching requests from the EVT and sending the results back. */
public class HospitalityInstanceTest {

	@Test
	public void enterTableNumberPaysApprovedAndDeclinedCards() throws Exception {
		TestRig rig = new TestRig();
		rig.queue("R1", "12", 1500);
		rig.queue("R2", "13", 900);
		rig.startInstance(1);
		// Table 55 has no queued request, and once both queued ones are paid table 99 has none
		// either, so both lookups show the empty message.
		rig.type("2", "55");
		assertTrue(rig.shows("No transaction"));
		rig.type("2", "12", "1", "", "", TestRig.APPROVED_CARD);
		assertTrue(rig.pollUntil("12", "3=1\n").contains("9=1500"));
		rig.type("2", "13", "1", "", "", TestRig.DECLINED_CARD, "2");
		assertTrue(rig.pollUntil("13", "3=4\n").contains("98=R2"));
		rig.type("2", "99");
		assertTrue(rig.shows("No transaction"));
	}

	@Test
	public void payNowPaysTheInstancesRequest() throws Exception {
		TestRig rig = new TestRig();
		rig.till("1=N1\n2=0\n3=700\n101=INST1\n99=0", 300);
		rig.startInstance(1);
		rig.type("1", "", TestRig.APPROVED_CARD);
		String answer = "";
		// Polls the till up to 100 times, 200 ms apart (about 20 seconds), until the answer holds
		// 3=1, then checks that it belongs to request N1 for 700.
		for (int i = 0; i < 100 && !answer.contains("3=1\n"); i++) {
			Thread.sleep(200);
			answer = rig.till("1=P1\n2=40\n101=INST1\n99=0", 2000);
		}
		assertTrue(answer.contains("98=N1") && answer.contains("9=700"));
	}

	@Test
	public void transactionAndPresetListsPayThePickedRequest() throws Exception {
		TestRig rig = new TestRig("preceedenumber=1");
		rig.queue("R1", "12", 1500);
		rig.queue("R2", "21", 800);
		rig.queue("R3", "15", 600);
		rig.startInstance(1);
		rig.type("3");
		// The request's amount of 800 is listed as GBP8.00.
		assertTrue(rig.shows("2. 21   - GBP8.00"));
		rig.type("2", "1", "", "", TestRig.APPROVED_CARD);
		assertTrue(rig.pollUntil("21", "3=1\n").contains("9=800"));
		rig.type("4");
		assertTrue(rig.shows("2. 5"));
		rig.type("2", "1", "", "", TestRig.APPROVED_CARD);
		assertTrue(rig.pollUntil("15", "3=1\n").contains("9=600"));
		// Table 12 was never picked, so its poll still gets 3=44.
		assertTrue(rig.till("1=P9\n2=40\n97=12\n99=0", 2000).contains("3=44"));
	}

	@Test
	public void tableMenuPrintsBillCancelsAndPaysInParts() throws Exception {
		TestRig rig = new TestRig();
		rig.till("1=R1\n2=0\n3=1500\n97=12\n98={Soup 4.00\nWine 11.00}\n99=0", 300);
		rig.pollUntil("12", "3=44");
		rig.startInstance(1);
		rig.type("2", "12", "2", "c");
		assertTrue(rig.shows("printer| Wine 11.00"));
		assertTrue(rig.shows("Continue with"));
		assertTrue(rig.pollUntil("12", "3=44").contains("3=44"));
		rig.type("2", "12", "3");
		assertTrue(rig.pollUntil("12", "3=9\n").contains("98=R1"));
		rig.till("1=C1\n2=43\n97=12\n99=0", 2000);

		rig.queue("R2", "12", 1500);
		// Paying 5 of the 1500 leaves 1000, which is the entry the loop waits to see for table 12
		// in the 901 list.
		rig.type("2", "12", "1", "", "5", TestRig.APPROVED_CARD, "3");
		String list = "";
		for (int i = 0; i < 100 && !list.contains("12;1000|"); i++) {
			Thread.sleep(200);
			list = rig.terminal("2=901\n99=0\n", false);
		}
		assertTrue(list.contains("12;1000|"));
		// The remaining 1000 is paid as 400 and then the rest, 600, so the final poll holds both
		// parts.
		rig.type("2", "12", "", "4", TestRig.APPROVED_CARD, "1", "", TestRig.APPROVED_CARD);
		String result = rig.pollUntil("12", "9=600");
		assertTrue(result.contains("9=400") && result.contains("3=1\n"));
	}
}
