package yes.yeseft.server;

/**
 * One payment request as the terminal reads it from the EVT. Amounts are in minor units.
 */
public class TransactionRequest {
	private String txnReference;
	private int txnType;
	private int amount;
	private int originalAmount;
	private String targetReference;
	private String invoice;
	private String instanceID;
	private String status;
	private String txnList;
	private String waiterId;
	private int cashTxnTenderAmount;

	public String getTxnReference() { return txnReference; }
	public void setTxnReference(String txnReference) { this.txnReference = txnReference; }
	public int getTxnType() { return txnType; }
	public void setTxnType(int txnType) { this.txnType = txnType; }
	public int getAmount() { return amount; }
	public void setAmount(int amount) { this.amount = amount; }
	public void setOriginalAmount(int originalAmount) { this.originalAmount = originalAmount; }
	public String getTargetReference() { return targetReference; }
	public void setTargetReference(String targetReference) { this.targetReference = targetReference; }
	public String getInvoice() { return invoice; }
	public void setInvoice(String invoice) { this.invoice = invoice; }
	public String getInstanceID() { return instanceID; }
	public void setInstanceID(String instanceID) { this.instanceID = instanceID; }
	/** Set when the request was partly paid before and waits for the rest. */
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	/** The EVT's list of waiting requests, or its table and waiter status. */
	public String getTxnList() { return txnList; }
	public void setTxnList(String txnList) { this.txnList = txnList; }
	public String getWaiterId() { return waiterId; }
	public void setWaiterId(String waiterId) { this.waiterId = waiterId; }
	public int getCashTxnTenderAmount() { return cashTxnTenderAmount; }
	public void setCashTxnTenderAmount(int cashTxnTenderAmount) { this.cashTxnTenderAmount = cashTxnTenderAmount; }
}
