/*
 * Holds what a receipt shows of one payment. The constructor copies the type, amount and
 * references from the request, and the caller supplies the result and card number. Gratuity and
 * cash tender are set later through setters and stay zero when not set.
 */
package yes.yeseft.server;

import java.util.Date;

/** What a receipt shows of one payment. Amounts are in minor units. */
public class ReceiptDetails {
	private final int txnType;
	private final int txnResult;
	private final int amount;
	private final String txnReference;
	private final String targetReference;
	private final String cardNumber;
	/**
	 * Stamped when the object is built, not when the receipt is printed.
	 */
	private final Date date = new Date();
	private int gratuity;
	private int cashTender;

	/** cardNumber is null for cash. */
	public ReceiptDetails(TransactionRequest request, int txnResult, String cardNumber) {
		this.txnType = request.getTxnType();
		this.txnResult = txnResult;
		this.amount = request.getAmount();
		this.txnReference = request.getTxnReference();
		// With no target reference the instance id is used instead, so the receipt can still show
		// a table line.
		this.targetReference = request.getTargetReference() != null ? request.getTargetReference() : request.getInstanceID();
		this.cardNumber = cardNumber;
	}

	public int getTxnType() { return txnType; }
	public int getTxnResult() { return txnResult; }
	public int getAmount() { return amount; }
	public String getTxnReference() { return txnReference; }
	public String getTargetReference() { return targetReference; }
	public String getCardNumber() { return cardNumber; }
	public Date getDate() { return date; }
	public int getGratuity() { return gratuity; }
	public void setGratuity(int gratuity) { this.gratuity = gratuity; }
	public int getCashTender() { return cashTender; }
	public void setCashTender(int cashTender) { this.cashTender = cashTender; }
}
