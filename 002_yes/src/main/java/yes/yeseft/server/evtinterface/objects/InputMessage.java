package yes.yeseft.server.evtinterface.objects;

/**
 * One request from the EPOS, as InterfaceUtils.parseInput reads it. Only the records the EVT
 * interfaces read are kept.
 */
public class InputMessage {

	/** Record 1. */
	private String txnReference;

	/** Record 2, -1 when not set. */
	private int txnType = -1;

	/** Record 3, in minor units. */
	private int txnAmount;

	/** Record 97, the table. */
	private String targetRef;

	/** Record 101, INSTn. */
	private String instanceID;

	/** Record 104. */
	private String waiterId;

	/** Record 105, the EPOS's verdict on the waiter id: "valid" or "invalid". */
	private String waiterIdValidationResponse;

	public String getTxnReference() {
		return txnReference;
	}

	public void setTxnReference(String txnReference) {
		this.txnReference = txnReference;
	}

	public int getTxnType() {
		return txnType;
	}

	public void setTxnType(int txnType) {
		this.txnType = txnType;
	}

	public int getTxnAmount() {
		return txnAmount;
	}

	public void setTxnAmount(int txnAmount) {
		this.txnAmount = txnAmount;
	}

	public String getTargetRef() {
		return targetRef;
	}

	public void setTargetRef(String targetRef) {
		this.targetRef = targetRef;
	}

	public String getInstanceID() {
		return instanceID;
	}

	public void setInstanceID(String instanceID) {
		this.instanceID = instanceID;
	}

	public String getWaiterId() {
		return waiterId;
	}

	public void setWaiterId(String waiterId) {
		this.waiterId = waiterId;
	}

	public String getWaiterIdValidationResponse() {
		return waiterIdValidationResponse;
	}

	public void setWaiterIdValidationResponse(String waiterIdValidationResponse) {
		this.waiterIdValidationResponse = waiterIdValidationResponse;
	}

	/**
	 * A request without a table: an instance id is set and no target reference.
	 */
	public boolean isNotableTxn() {
		return instanceID != null && !instanceID.equals("")
				&& (targetRef == null || targetRef.equals(""));
	}
}
