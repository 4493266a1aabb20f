/*
 * Builds receipt text from a ReceiptDetails, taking every label from the resource bundle. Each
 * line passes through line(), which appends the end-of-line mark. Minor-unit amounts are printed
 * with two decimals. Width (default 40) and end-of-line mark ("\n") can be changed through the
 * setters before format is called.
 */
package yes.yeseft.server;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import yes.util.TextUtil;

/** Lays out a receipt, one line of the width each, every line ended by the end-of-line mark. */
public class SimpleReceiptFormatter {
	private final ResourceBundle rb;
	private int width = 40;
	private String endOfLineChar = "\n";

	public SimpleReceiptFormatter(ResourceBundle rb) {
		this.rb = rb;
	}

	public void setWidth(int width) { this.width = width; }
	public void setEndOfLineChar(String endOfLineChar) { this.endOfLineChar = endOfLineChar; }

	public String format(ReceiptDetails receipt, String copy) {
		StringBuilder text = new StringBuilder();
		line(text, TextUtil.centerAlign(txnTypeName(receipt.getTxnType()), width));
		if (receipt.getTargetReference() != null) {
			line(text, TextUtil.fitToWidth(rb.getString("R_table"), receipt.getTargetReference(), width));
		}
		if (receipt.getTxnReference() != null) {
			line(text, TextUtil.fitToWidth(rb.getString("R_reference"), receipt.getTxnReference(), width));
		}
		line(text, TextUtil.fitToWidth(rb.getString("R_card"),
				receipt.getCardNumber() == null ? rb.getString("R_cash") : TextUtil.getMaskedToken(receipt.getCardNumber()), width));
		line(text, amountLine("R_amount", receipt.getAmount()));
		// Gratuity and total lines appear only when there is a gratuity; for example, 1000 plus
		// 150 prints a total of 11.50.
		if (receipt.getGratuity() != 0) {
			line(text, amountLine("R_gratuity", receipt.getGratuity()));
			line(text, amountLine("R_total", receipt.getAmount() + receipt.getGratuity()));
		}
		if (receipt.getCashTender() != 0) {
			line(text, amountLine("R_tendered", receipt.getCashTender()));
			// Change is the tender less the amount; for example, tender 2000 and amount 1250 print
			// 7.50.
			line(text, amountLine("R_change", receipt.getCashTender() - receipt.getAmount()));
		}
		line(text, TextUtil.centerAlign(resultName(receipt.getTxnResult()), width));
		line(text, TextUtil.centerAlign(copy, width));
		line(text, TextUtil.centerAlign(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(receipt.getDate()), width));
		return text.toString();
	}

	private String amountLine(String key, int amount) {
		// Converts minor units to major; "#0.00" keeps the leading zero, so 1250 gives "12.50" and
		// 5 gives "0.05".
		return TextUtil.fitToWidth(rb.getString(key), new DecimalFormat("#0.00").format(amount / 100.0), width);
	}

	private void line(StringBuilder text, String line) {
		text.append(line).append(endOfLineChar);
	}

	private String txnTypeName(int txnType) {
		switch (txnType) {
		case 1: return rb.getString("R_preauth");
		case 2: return rb.getString("R_completion");
		case 3: return rb.getString("R_cancel");
		// Types 13 and 20 both print as refund; any type not listed, 0 included, prints as sale.
		case 13:
		case 20: return rb.getString("R_refund");
		default: return rb.getString("R_sale");
		}
	}

	private String resultName(int txnResult) {
		switch (txnResult) {
		case 1:
		case 2:
		case 3:
		// Results 1, 2, 3 and 20 print as approved, 9 as cancelled, and every other result as
		// declined.
		case TransactionResponse.REASON_CASH_TXN_COMPLETE: return rb.getString("R_approved");
		case 9: return rb.getString("cancelled_T");
		default: return rb.getString("declined_T");
		}
	}
}
