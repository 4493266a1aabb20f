package MelviRo.Ingenico;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jpos.YESEFT;
import yes.yeseft.server.MessageResource;

/**
 * The PED's transaction commands. Keys come back as the keypad's codes: the character's code in
 * hex ("31" for 1), "0D" for Enter, "1B" for Cancel and "FF" for time-out. Amounts are typed in
 * major units, "20" or "20.00".
 */
public class TerminalTxnCommandsiPP350 {
	/** Whether the display shows the currency signs of the EMV level 2 character set. */
	public boolean displayEMVL2CharSet = false;
	private final YESEFT yeseft;

	public TerminalTxnCommandsiPP350(YESEFT yeseft) {
		this.yeseft = yeseft;
	}

	public void displayText(String line1, String line2, String line3, String line4) {
		yeseft.displayMessageOnTerminal(line1, line2, line3, line4);
	}

	/** Offers the tip percentages of the amount; returns the key pressed. */
	public String displayTextWithNumericKey(int timeOut, String sign, double amount, Set gratuitySet) {
		DecimalFormat format = new DecimalFormat("#0.00");
		List<String> lines = new ArrayList<String>();
		lines.add(MessageResource.getMessage("addTip", "Add a tip?") + " " + sign + format.format(amount));
		int option = 1;
		for (Object percentage : gratuitySet) {
			lines.add(option++ + ". " + percentage + "%");
		}
		lines.add("0. " + MessageResource.getMessage("otherAmount", "Other amount"));
		yeseft.terminal.display(lines.toArray(new String[lines.size()]));
		String key = yeseft.terminal.readLine(timeOut);
		if (key == null) {
			return "FF";
		}
		if (key.equals("")) {
			return "0D";
		}
		if (key.equalsIgnoreCase(YESEFT.CANCEL_KEY)) {
			return "1B";
		}
		return String.format("%02X", (int) key.charAt(0));
	}

	/** The amount typed, in minor units; 0 for Enter, time-out or a wrong amount. */
	public int readAmount() {
		int amount = toMinorUnits(yeseft.terminal.readLine(60000));
		return amount < 0 ? 0 : amount;
	}

	/**
	 * Asks for the cash tendered, in minor units: 0 for Enter or time-out (which also sets the
	 * terminal's cash time-out), -11 for Cancel or a wrong amount.
	 */
	public int readAmountForCashPayment() {
		yeseft.displayMessageOnTerminal(MessageResource.getMessage("cashTendered", "Cash tendered?"), "", "", "");
		String typed = yeseft.terminal.readLine(60000);
		if (typed == null) {
			yeseft.setCashAmountTimeout(true);
			return 0;
		}
		return toMinorUnits(typed);
	}

	private int toMinorUnits(String typed) {
		if (typed == null || typed.equals("")) {
			return 0;
		}
		try {
			return new BigDecimal(typed).movePointRight(2).intValueExact();
		} catch (ArithmeticException | NumberFormatException e) {
			return -11;
		}
	}
}
