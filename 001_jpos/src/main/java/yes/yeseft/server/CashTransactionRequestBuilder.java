/*
 * Builds the message one record per id through RequestResponseParser.appendRecord, then closes it
 * with 99=0. YESEFT.completeCashTransactionRequest parses such text into the cash transaction that
 * EVTManager.cashPaymentReceipts prints.
 */
package yes.yeseft.server;

import jpos.YESEFT;

/** Prepares the cash transaction of a request, in request form, with the tender in id 7. */
public class CashTransactionRequestBuilder {

	public static String prepareCashTransactionRequest(TransactionRequest request, YESEFT yeseft) {
		StringBuilder message = new StringBuilder();
		RequestResponseParser.appendRecord(message, "1", request.getTxnReference());
		RequestResponseParser.appendRecord(message, "2", String.valueOf(request.getTxnType()));
		// The amount is the terminal's current amount held by YESEFT, not the request's own
		// amount.
		RequestResponseParser.appendRecord(message, "3", String.valueOf(yeseft.getAmount()));
		RequestResponseParser.appendRecord(message, "7", String.valueOf(request.getCashTxnTenderAmount()));
		RequestResponseParser.appendRecord(message, "97", request.getTargetReference());
		RequestResponseParser.appendRecord(message, "101", request.getInstanceID());
		return message.append("99=0\n").toString();
	}
}
