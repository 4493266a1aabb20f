/*
 * Runs the payment code against a scripted PED. Each test builds a context whose console PED reads
 * the given keys in order and whose configuration holds only the gratuity setting. It then checks
 * what the cash payment, gratuity and request handling code return.
 */
package yes.yeseft.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import jpos.CashPayment;
import jpos.PreConfiguredGratuity;
import jpos.YESEFT;

import org.junit.Test;

import stubs.ConsolePED;
import yes.yeseft.server.plugins.objects.Configuration;

/** The rules that payments rest on: cash tenders, tips, card numbers and cancels. */
public class PaymentRulesTest {

	/** The context of an instance whose PED gets the keys, with the setting given. */
	private static YeseftContext context(String setting, String... keys) {
		Properties properties = new Properties();
		properties.setProperty("GratuityOptions", setting);
		Configuration config = new Configuration(properties);
		// The keys are joined one per line with a final line break, and the PED's output goes to a
		// buffer that nothing reads.
		String typed = String.join("\n", keys) + "\n";
		ConsolePED ped = new ConsolePED(new ByteArrayInputStream(typed.getBytes()), new PrintStream(new ByteArrayOutputStream()), "1");
		return new YeseftContext(new YESEFT(1, config, ped, null), config);
	}

	private static TransactionRequest request(int type, int amount) {
		TransactionRequest request = new TransactionRequest();
		request.setTxnType(type);
		request.setAmount(amount);
		request.setTargetReference("12");
		return request;
	}

	@Test
	public void cashTenderMustCoverTheAmount() {
		YeseftContext context = context("", "2", "10", "", "c", "20");
		CashPayment cashPayment = new CashPayment(context);
		TransactionRequest request = request(0, 1500);
		assertEquals(2, cashPayment.askCashPayment(request, true));
		assertFalse(cashPayment.cashSelected());
		assertFalse(cashPayment.cashSelected());
		assertFalse(cashPayment.cashSelected());
		assertTrue(cashPayment.cashSelected());
		// For an amount of 1500, three false results come before the true one, and the tender is
		// recorded as 2000.
		assertEquals(2000, request.getCashTxnTenderAmount());
		assertEquals(3, new CashPayment(context).askCashPayment(request, false));
	}

	@Test
	public void tipOptionsAndTheirRounding() throws Exception {
		// "20,0,10" is expected to give exactly the options 10 and 20, so a 0 entry is not
		// offered; an empty setting gives null.
		assertEquals(new TreeSet<Integer>(Arrays.asList(10, 20)), new PreConfiguredGratuity(context("20,0,10").getYeseft()).getGratuityListOptions());
		assertNull(new PreConfiguredGratuity(context("").getYeseft()).getGratuityListOptions());
		PreConfiguredGratuity percentage = new PreConfiguredGratuity(context("10,15,20", "2").getYeseft());
		// 188 is 15% of 12.50 (1.875) in minor units after rounding, so key "2" picks 15, the
		// second option.
		assertEquals(188, percentage.preDefinedGratuitySelection(percentage.getGratuityListOptions(), 12.50));
		PreConfiguredGratuity unordered = new PreConfiguredGratuity(context("20,10,15", "1").getYeseft());
		// Key "1" gives 125, which is 10% of 12.50, so the options are numbered in ascending order
		// rather than in the order of the setting.
		assertEquals(125, unordered.preDefinedGratuitySelection(unordered.getGratuityListOptions(), 12.50));
		PreConfiguredGratuity typed = new PreConfiguredGratuity(context("10,15,20", "0", "2.50").getYeseft());
		// Key "0" followed by "2.50" is expected to give 250, the typed amount in minor units.
		assertEquals(250, typed.preDefinedGratuitySelection(typed.getGratuityListOptions(), 12.50));
	}

	@Test
	public void cardNumberFailingTheLuhnCheckIsDeclined() {
		// This card number differs from the one in the cancel test only in its last digit, which
		// makes the Luhn check fail; the response still echoes target reference "12".
		YeseftContext context = context("", "", "4111111111111112");
		TransactionResponse response = new TransactionRequestHandler(context).handleTransactionRequest(request(0, 1000));
		assertEquals(4, response.getTxnResult());
		assertEquals("12", response.getTargetReference());
	}

	@Test
	public void cancelReversesTheTablesLastApprovedPaymentOnlyOnce() {
		YeseftContext context = context("", "", "4111111111111111");
		// One handler serves all four requests, so the cancel acts on what the payment left
		// behind; a cancel before the payment and a second cancel after the first both get 4.
		TransactionRequestHandler handler = new TransactionRequestHandler(context);
		assertEquals(4, handler.handleTransactionRequest(request(3, 0)).getTxnResult());
		assertEquals(1, handler.handleTransactionRequest(request(0, 1000)).getTxnResult());
		TransactionResponse cancel = handler.handleTransactionRequest(request(3, 0));
		assertEquals(1, cancel.getTxnResult());
		assertEquals(1000, cancel.getTotalAmount());
		assertEquals(4, handler.handleTransactionRequest(request(3, 0)).getTxnResult());
	}
}
