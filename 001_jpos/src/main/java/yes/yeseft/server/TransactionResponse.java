package yes.yeseft.server;

/**
 * The result of one payment step. txnResult: 1 approved online, 4 declined online, 9 cancelled,
 * 20 cash payment complete. Amounts are in minor units but for donationAmt, in major units.
 */
public class TransactionResponse {
	/** The result of a completed cash payment. */
	public static final int REASON_CASH_TXN_COMPLETE = 20;

	private String txnReference;
	private int txnType;
	private int txnResult;
	private int totalAmount;
	private int gratuityAmount;
	private String donationAmt = "0.00";
	private String targetReference;
	private String instanceID;
	private String waiterId;
	private boolean continueTxnFlag;
	private boolean cancelTxnFlag;

	public String getTxnReference() { return txnReference; }
	public void setTxnReference(String txnReference) { this.txnReference = txnReference; }
	public int getTxnType() { return txnType; }
	public void setTxnType(int txnType) { this.txnType = txnType; }
	public int getTxnResult() { return txnResult; }
	public void setTxnResult(int txnResult) { this.txnResult = txnResult; }
	public int getTotalAmount() { return totalAmount; }
	public void setTotalAmount(int totalAmount) { this.totalAmount = totalAmount; }
	public int getGratuityAmount() { return gratuityAmount; }
	public void setGratuityAmount(int gratuityAmount) { this.gratuityAmount = gratuityAmount; }
	public String getDonationAmt() { return donationAmt; }
	public void setDonationAmt(String donationAmt) { this.donationAmt = donationAmt; }
	public String getTargetReference() { return targetReference; }
	public void setTargetReference(String targetReference) { this.targetReference = targetReference; }
	public String getInstanceID() { return instanceID; }
	public void setInstanceID(String instanceID) { this.instanceID = instanceID; }
	public String getWaiterId() { return waiterId; }
	public void setWaiterId(String waiterId) { this.waiterId = waiterId; }
	/** Continue later: the request goes back to wait for the rest. */
	public boolean isContinueTxnFlag() { return continueTxnFlag; }
	public void setContinueTxnFlag(boolean continueTxnFlag) { this.continueTxnFlag = continueTxnFlag; }
	public boolean isCancelTxnFlag() { return cancelTxnFlag; }
	public void setCancelTxnFlag(boolean cancelTxnFlag) { this.cancelTxnFlag = cancelTxnFlag; }

	/** True for the results that took money: approved online, offline or by hand, and cash. */
	public boolean isApproved() {
		return txnResult == 1 || txnResult == 2 || txnResult == 3 || txnResult == REASON_CASH_TXN_COMPLETE;
	}
}
