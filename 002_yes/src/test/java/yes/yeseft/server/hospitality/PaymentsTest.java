/*
 * Takes payments through the hospitality menu under different settings: cash tendered at the
 * table, gratuity percentages, duplicate receipts, X and Z reports, and a standalone sale and
 * refund. Each test first queues or takes a payment. It then checks printer lines, the till's
 * polled answer, or files in the rig's home folder.
 */
package yes.yeseft.server.hospitality;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import yes.yeseft.server.TestRig;

/** Payments at the terminal, as the hospitality menu reaches them. */
public class PaymentsTest {

	@Test
	public void cashAtTheTableRefusesTooLittleThenTakesTheTender() throws Exception {
		TestRig rig = new TestRig("CashAtTable=true");
		rig.queue("R1", "12", 1500);
		rig.startInstance(1);
		// A tender of 10 is below the 1500 due and is refused, while 20 is taken and 5.00 change
		// is printed.
		rig.type("2", "12", "1", "", "", "2", "10");
		assertTrue(rig.shows("Invalid amount"));
		rig.type("1", "", "2", "20");
		assertTrue(rig.shows("printer| Tendered") && rig.shows("20.00"));
		assertTrue(rig.shows("printer| Change") && rig.shows("5.00"));
		assertTrue(rig.pollUntil("12", "3=20\n").contains("9=1500"));
	}

	@Test
	public void tipOfFifteenPercentIsAddedToTheCardPayment() throws Exception {
		TestRig rig = new TestRig("GratuityOptions=10,15,20");
		rig.queue("R1", "12", 1250);
		rig.startInstance(1);
		rig.type("2", "12", "1", "", "");
		// With the options 10, 15 and 20, the second choice is 15%.
		assertTrue(rig.shows("2. 15%"));
		rig.type("2", TestRig.APPROVED_CARD);
		String result = rig.pollUntil("12", "3=1\n");
		// 15% of 1250 is 187.5, which is rounded to 188, so the total is 1250 + 188 = 1438.
		assertTrue(result.contains("9=1438") && result.contains("10=188"));
	}

	@Test
	public void duplicateReceiptPrintsAndWritesTheCopies() throws Exception {
		TestRig rig = new TestRig();
		rig.queue("R1", "12", 1500);
		rig.startInstance(1);
		rig.type("5", "1");
		// No payment has been made yet, so there is nothing to duplicate.
		assertTrue(rig.shows("No receipt"));
		rig.type("2", "12", "1", "", "", TestRig.APPROVED_CARD);
		rig.pollUntil("12", "3=1\n");
		rig.type("5", "1");
		assertTrue(rig.shows("DUPLICATE COPY"));
		assertTrue(rig.shows("MERCHANT COPY"));
		rig.type("5", "2");
		assertTrue(rig.shows("CUSTOMER COPY"));
		// Gives the receipt files time to be written before they are read.
		Thread.sleep(500);
		String merchant = new String(Files.readAllBytes(new File(rig.home, "MerchantReceipt.txt").toPath()));
		String customer = new String(Files.readAllBytes(new File(rig.home, "CustomerReceipt.txt").toPath()));
		assertTrue(merchant.contains("DUPLICATE COPY") && merchant.contains("MERCHANT COPY") && merchant.contains("15.00"));
		assertTrue(customer.contains("DUPLICATE COPY") && customer.contains("CUSTOMER COPY"));
	}

	@Test
	public void zReportSetsTheTotalsBackToZero() throws Exception {
		TestRig rig = new TestRig();
		rig.queue("R1", "12", 1500);
		rig.startInstance(1);
		rig.type("2", "12", "1", "", "", TestRig.APPROVED_CARD);
		rig.pollUntil("12", "3=1\n");
		rig.type("6", "1");
		assertTrue(rig.shows("X Report"));
		assertTrue(rig.shows("SALE x1") && rig.shows("15.00"));
		// The Z report shows the same totals as the X report and then clears them, so the next X
		// report shows SALE x0 and 0.00.
		rig.type("6", "2");
		assertTrue(rig.shows("Z Report"));
		assertTrue(rig.shows("SALE x1") && rig.shows("15.00"));
		rig.type("6", "1");
		assertTrue(rig.shows("X Report"));
		assertTrue(rig.shows("SALE x0") && rig.shows("0.00"));
	}

	@Test
	public void standaloneSaleAndRefundByCard() throws Exception {
		TestRig rig = new TestRig("Environment=6");
		rig.startInstance(1);
		// Here choice 1 takes a typed amount, 12.00, instead of a table's request, and choice 2
		// refunds 5.
		rig.type("1", "12.00", "", TestRig.APPROVED_CARD);
		assertTrue(rig.shows("printer|                   SALE"));
		assertTrue(rig.shows("Amount") && rig.shows("12.00"));
		assertTrue(rig.shows("Approved"));
		rig.type("2", "5", "", TestRig.APPROVED_CARD);
		assertTrue(rig.shows("printer|                  REFUND"));
		assertTrue(rig.shows("Approved"));
	}
}
