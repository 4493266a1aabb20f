package yes.yeseft.server.evtinterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import yes.yeseft.server.evtinterface.objects.InputMessage;

/**
 * The requests of the EPOS and their results, shared by the EPOS interface and the terminal
 * port. One entry a key: the table (97), or the instance id (101) for a request without table.
 * Also keeps what the EPOS is asked on its close-table poll and the verdicts on waiter ids.
 */
public class StorageHandler {

	/** No entry for the key. */
	public static final int NONE = 0;

	/** The request waits for a terminal. */
	public static final int WAITING = 1;

	/** A terminal runs the request. */
	public static final int IN_PROGRESS = 2;

	/** The result is there for the EPOS's poll. */
	public static final int FINISHED = 3;

	public static final String WAITER_ID_PENDING = "pending";
	public static final String WAITER_ID_VALID = "valid";
	public static final String WAITER_ID_INVALID = "invalid";

	/** Pending closure: the EPOS is asked to close a table. */
	public static final String CLOSE_TABLE = "96";

	/** Pending closure: the EPOS is asked to check a waiter id. */
	public static final String CHECK_WAITER_ID = "104";

	/**
	 * A copy of an entry, as the store hands it out.
	 */
	public static class Entry {
		private String key;
		private String request;
		private InputMessage message;
		private String messageId;
		private int amountDue;
		private boolean partial;
		private int state;
		private String result;

		private Entry copy() {
			Entry entry = new Entry();
			entry.key = key;
			entry.request = request;
			entry.message = message;
			entry.messageId = messageId;
			entry.amountDue = amountDue;
			entry.partial = partial;
			entry.state = state;
			entry.result = result;
			return entry;
		}

		public String getKey() {
			return key;
		}

		/** The request as CheckInput returned it. */
		public String getRequest() {
			return request;
		}

		public InputMessage getMessage() {
			return message;
		}

		/** The EPOS's message id, for answers with files. */
		public String getMessageId() {
			return messageId;
		}

		public int getAmountDue() {
			return amountDue;
		}

		/** True once a part was paid. */
		public boolean isPartial() {
			return partial;
		}

		public int getState() {
			return state;
		}

		/** The terminal's result, when FINISHED. */
		public String getResult() {
			return result;
		}
	}

	private Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

	/** Pairs {CLOSE_TABLE or CHECK_WAITER_ID, table or waiter id}, in order. */
	private List<String[]> pendingClosures = new ArrayList<String[]>();

	/** Waiter id -> pending, valid or invalid. */
	private Map<String, String> waiterIds = new HashMap<String, String>();

	public synchronized int getState(String key) {
		Entry entry = entries.get(key);
		return entry == null ? NONE : entry.state;
	}

	/** A copy of the entry, or null. */
	public synchronized Entry getEntry(String key) {
		Entry entry = entries.get(key);
		return entry == null ? null : entry.copy();
	}

	/**
	 * Stores a waiting request in place of a finished one or none.
	 *
	 * @return false when a request for the key is waiting or in progress
	 */
	public synchronized boolean store(String key, String request, InputMessage message, String messageId) {
		int state = getState(key);
		if (state == WAITING || state == IN_PROGRESS) {
			return false;
		}
		Entry entry = new Entry();
		entry.key = key;
		entry.request = request;
		entry.message = message;
		entry.messageId = messageId;
		entry.amountDue = message.getTxnAmount();
		entry.state = WAITING;
		entries.put(key, entry);
		return true;
	}

	/**
	 * Removes the entry when it is in the given state.
	 *
	 * @return the state the entry had, NONE when there was none
	 */
	public synchronized int remove(String key, int removableState) {
		int state = getState(key);
		if (state != NONE && state == removableState) {
			entries.remove(key);
		}
		return state;
	}

	/**
	 * Hands a waiting request to a terminal: it goes in progress.
	 *
	 * @return a copy of the entry, or null when none is waiting
	 */
	public synchronized Entry startWaiting(String key) {
		Entry entry = entries.get(key);
		if (entry == null || entry.state != WAITING) {
			return null;
		}
		entry.state = IN_PROGRESS;
		return entry.copy();
	}

	/** Copies of the waiting requests with a table, in the order they came. */
	public synchronized List<Entry> getWaitingTables() {
		List<Entry> waiting = new ArrayList<Entry>();
		for (Entry entry : entries.values()) {
			if (entry.state == WAITING && !entry.message.isNotableTxn()) {
				waiting.add(entry.copy());
			}
		}
		return waiting;
	}

	/**
	 * Puts a request in progress back to wait for the rest (continue later), less what was paid.
	 *
	 * @return a copy of the entry, or null when none is in progress
	 */
	public synchronized Entry requeue(String key, int paid) {
		Entry entry = entries.get(key);
		if (entry == null || entry.state != IN_PROGRESS) {
			return null;
		}
		if (paid > 0) {
			entry.amountDue = Math.max(0, entry.amountDue - paid);
			entry.partial = true;
		}
		entry.state = WAITING;
		return entry.copy();
	}

	/**
	 * Ends a request in progress with the terminal's result.
	 *
	 * @return a copy of the entry, or null when none is in progress
	 */
	public synchronized Entry finish(String key, String result) {
		Entry entry = entries.get(key);
		if (entry == null || entry.state != IN_PROGRESS) {
			return null;
		}
		entry.state = FINISHED;
		entry.result = result;
		return entry.copy();
	}

	/**
	 * Asks the EPOS, on its next close-table poll, to close a table (CLOSE_TABLE) or to check a
	 * waiter id (CHECK_WAITER_ID). A request already pending is not added again.
	 */
	public synchronized void addPendingClosure(String kind, String value) {
		for (String[] closure : pendingClosures) {
			if (closure[0].equals(kind) && closure[1].equals(value)) {
				return;
			}
		}
		pendingClosures.add(new String[] {kind, value});
	}

	/** The next pending closure {kind, value}, removed from the queue; null when none. */
	public synchronized String[] nextPendingClosure() {
		if (pendingClosures.isEmpty()) {
			return null;
		}
		return pendingClosures.remove(0);
	}

	/**
	 * The status of a waiter id for the terminal: a verdict of the EPOS (valid or invalid) is
	 * returned once and forgotten; otherwise the id is pending, and is asked of the EPOS the
	 * first time.
	 */
	public synchronized String getWaiterIdStatus(String waiterId) {
		String status = waiterIds.get(waiterId);
		if (WAITER_ID_VALID.equals(status) || WAITER_ID_INVALID.equals(status)) {
			waiterIds.remove(waiterId);
			return status;
		}
		if (status == null) {
			waiterIds.put(waiterId, WAITER_ID_PENDING);
			addPendingClosure(CHECK_WAITER_ID, waiterId);
		}
		return WAITER_ID_PENDING;
	}

	/** Records the EPOS's verdict (valid or invalid) on a waiter id. */
	public synchronized void setWaiterIdVerdict(String waiterId, String verdict) {
		waiterIds.put(waiterId, verdict);
	}
}
