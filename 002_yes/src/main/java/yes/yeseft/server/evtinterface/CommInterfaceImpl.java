package yes.yeseft.server.evtinterface;

import org.apache.log4j.Logger;

import yes.yeseft.server.RequestResponseParser;
import yes.yeseft.server.evtinterface.objects.InputMessage;
import yes.yeseft.util.CommonUtil;

/**
 * The work behind the EPOS interfaces (socket or files): keeps the EPOS's requests in the
 * StorageHandler and answers its polls, deletes and closes. Each answer is built so that
 * sendResponse finds the EPOS connection that sent the request (fields 98, 97, 2, 101, 3).
 */
public abstract class CommInterfaceImpl implements Runnable {

	private static Logger logger =  Logger.getLogger(CommonUtil.getYesPayhome() != null ? CommonUtil.getYesPayhome() : ".");

	/** Response codes in the answers to the EPOS. */
	public static final String RESPONSE_OK = "0";
	public static final String RESPONSE_BUSY = "42";
	public static final String RESPONSE_WAITING = "44";
	public static final String RESPONSE_IN_PROGRESS = "45";
	public static final String RESPONSE_NOT_FOUND = "46";

	protected StorageHandler storageHandler;

	public CommInterfaceImpl(StorageHandler storageHandler) {
		this.storageHandler = storageHandler;
	}

	/**
	 * Sends an answer to the EPOS.
	 *
	 * @param messageId the EPOS's message id, for answers with files
	 */
	public abstract void sendResponse(String data, String messageId);

	/**
	 * True when a request for the same table (or instance, without table) waits or is in
	 * progress.
	 */
	public boolean isTransactionInProgress(InputMessage message) {
		int state = storageHandler.getState(getKey(message));
		return state == StorageHandler.WAITING || state == StorageHandler.IN_PROGRESS;
	}

	/**
	 * Keeps a request until a terminal fetches it; the EPOS is not answered now.
	 */
	public void storeTransaction(String validInput, InputMessage message, String messageId) {
		logger.trace("Start of storeTransaction");
		// The caller fills the same message again for its next request, so a copy is kept.
		InputMessage storedMessage = new InputMessage();
		if (new InterfaceUtils().parseInput(validInput, storedMessage) != InterfaceUtils.PARSE_OK) {
			logger.error("Request could not be stored");
			return;
		}
		if (!storageHandler.store(getKey(storedMessage), validInput, storedMessage, messageId)) {
			logger.error("Request Already Exist for " + getKey(storedMessage));
		}
		logger.trace("End of storeTransaction");
	}

	/** Poll (40) for a table. */
	public void sendOutputMessage(InputMessage message, String messageId) {
		sendPollResponse(message, messageId);
	}

	/** Poll (40) for an instance, without table. */
	public void sendOutputMessageForNoTable(InputMessage message, String messageId) {
		sendPollResponse(message, messageId);
	}

	/** Delete from queue (41) for a table. */
	public void deleteTransaction(InputMessage message, String messageId) {
		deleteFromQueue(message, messageId);
	}

	/** Delete from queue (41) for an instance, without table. */
	public void deleteTransactionByInstance(InputMessage message, String messageId) {
		deleteFromQueue(message, messageId);
	}

	/**
	 * Close txn (43): a finished request is removed.
	 */
	public void closeTransactionRequest(InputMessage message, String messageId) {
		logger.trace("Start of closeTransactionRequest");
		int state = storageHandler.remove(getKey(message), StorageHandler.FINISHED);
		String responseCode;
		if (state == StorageHandler.FINISHED) {
			responseCode = RESPONSE_OK;
		} else if (state == StorageHandler.NONE) {
			responseCode = RESPONSE_NOT_FOUND;
		} else {
			responseCode = RESPONSE_IN_PROGRESS;
		}
		sendResponse(buildResponse(message.getTxnReference(), 43, message, responseCode), messageId);
		logger.trace("End of closeTransactionRequest");
	}

	/**
	 * Answers a request while one for the same table or instance waits or is in progress.
	 */
	public void sendingBusyResponseIfRequestExist(InputMessage message, String messageId) {
		sendResponse(buildResponse(message.getTxnReference(), message.getTxnType(), message, RESPONSE_BUSY), messageId);
	}

	/**
	 * Close-table poll (42) of the EPOS: answers the next table to close (96) or waiter id to
	 * check (104), or 3=46 when there is none.
	 */
	public void closeTableCacheRequest(InputMessage message, String messageId) {
		logger.trace("Start of closeTableCacheRequest");
		StringBuilder response = new StringBuilder();
		RequestResponseParser.appendRecord(response, "98", message.getTxnReference());
		RequestResponseParser.appendRecord(response, "2", "42");
		String[] closure = storageHandler.nextPendingClosure();
		if (closure != null) {
			logger.info("Close table / waiter id request to EPOS: " + closure[0] + "=" + closure[1]);
			RequestResponseParser.appendRecord(response, closure[0], closure[1]);
		} else {
			RequestResponseParser.appendRecord(response, "3", RESPONSE_NOT_FOUND);
		}
		response.append(InterfaceUtils.END_RECORD);
		sendResponse(response.toString(), messageId);
		logger.trace("End of closeTableCacheRequest");
	}

	/**
	 * Records the EPOS's verdict (105) on a waiter id (104); no answer.
	 */
	public void processWaiterIdResponse(InputMessage message) {
		String waiterId = message.getWaiterId();
		String verdict = message.getWaiterIdValidationResponse().trim().toLowerCase();
		if (waiterId == null || waiterId.equals("")) {
			logger.error("Waiter id validation response without waiter id");
		} else if (StorageHandler.WAITER_ID_VALID.equals(verdict) || StorageHandler.WAITER_ID_INVALID.equals(verdict)) {
			logger.info("Waiter id " + waiterId + " is " + verdict);
			storageHandler.setWaiterIdVerdict(waiterId, verdict);
		} else {
			logger.error("Unknown waiter id validation response: " + verdict);
		}
	}

	private void sendPollResponse(InputMessage message, String messageId) {
		logger.trace("Start of sendPollResponse");
		StorageHandler.Entry entry = storageHandler.getEntry(getKey(message));
		if (entry != null && entry.getState() == StorageHandler.FINISHED) {
			logger.info("Sending result for " + entry.getKey());
			sendResponse(entry.getResult(), messageId);
			return;
		}
		String txnReference = message.getTxnReference();
		String responseCode = RESPONSE_NOT_FOUND;
		if (entry != null) {
			txnReference = entry.getMessage().getTxnReference();
			responseCode = entry.getState() == StorageHandler.WAITING ? RESPONSE_WAITING : RESPONSE_IN_PROGRESS;
		}
		sendResponse(buildResponse(txnReference, 40, message, responseCode), messageId);
		logger.trace("End of sendPollResponse");
	}

	private void deleteFromQueue(InputMessage message, String messageId) {
		logger.trace("Start of deleteFromQueue");
		int state = storageHandler.remove(getKey(message), StorageHandler.WAITING);
		String responseCode;
		if (state == StorageHandler.WAITING) {
			responseCode = RESPONSE_OK;
		} else if (state == StorageHandler.IN_PROGRESS) {
			responseCode = RESPONSE_IN_PROGRESS;
		} else {
			responseCode = RESPONSE_NOT_FOUND;
		}
		sendResponse(buildResponse(message.getTxnReference(), 41, message, responseCode), messageId);
		logger.trace("End of deleteFromQueue");
	}

	/**
	 * An answer: 98=txn reference, 2=type, 97=table or 101=instance, 3=response code, 99=0.
	 */
	private String buildResponse(String txnReference, int txnType, InputMessage message, String responseCode) {
		StringBuilder response = new StringBuilder();
		RequestResponseParser.appendRecord(response, "98", txnReference);
		RequestResponseParser.appendRecord(response, "2", String.valueOf(txnType));
		if (message.isNotableTxn()) {
			RequestResponseParser.appendRecord(response, "101", message.getInstanceID());
		} else {
			RequestResponseParser.appendRecord(response, "97", message.getTargetRef());
		}
		RequestResponseParser.appendRecord(response, "3", responseCode);
		response.append(InterfaceUtils.END_RECORD);
		return response.toString();
	}

	/** The store's key of a request: its table, or its instance id when it has no table. */
	static String getKey(InputMessage message) {
		return message.isNotableTxn() ? message.getInstanceID() : message.getTargetRef();
	}
}
