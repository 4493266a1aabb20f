package yes.yeseft.server;

import jpos.YESEFT;

/** Prepares the cash transaction of a request, in request form, with the tender in id 7. */
public class CashTransactionRequestBuilder {

	public static String prepareCashTransactionRequest(TransactionRequest request, YESEFT yeseft) {
		StringBuilder message = new StringBuilder();
		if (request.getTxnReference() != null) {
			message.append("1=").append(request.getTxnReference()).append('\n');
		}
		message.append("2=").append(request.getTxnType()).append('\n');
		message.append("3=").append(yeseft.getAmount()).append('\n');
		message.append("7=").append(request.getCashTxnTenderAmount()).append('\n');
		if (request.getTargetReference() != null) {
			message.append("97=").append(request.getTargetReference()).append('\n');
		}
		if (request.getInstanceID() != null) {
			message.append("101=").append(request.getInstanceID()).append('\n');
		}
		return message.append("99=0\n").toString();
	}
}
