package yes.yeseft.server.verifyP2PE;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jpos.YESEFT;

/**
 * The state of each hospitality instance, for closing the server when the PED is swapped on a
 * P2PE terminal: once every instance is closed and none has stored offline transactions left.
 */
public class CheckInstanceStatus {
	public static final int INSTANCE_IDLE = 0;
	public static final int INSTANCE_RUNNING = 1;
	public static final int Instance_Close = 2;
	/** The message of the exception that tells that the PED's serial number has changed. */
	public static final String Serial_NumberChange = "Serial_NumberChange";

	private static final Map<Integer, Integer> instanceStatus = new ConcurrentHashMap<Integer, Integer>();
	private static final Map<Integer, YESEFT> terminals = new ConcurrentHashMap<Integer, YESEFT>();

	public static void setinstanceStatus(int instance, int status) {
		instanceStatus.put(instance, status);
	}

	static void setTerminal(int instance, YESEFT yeseft) {
		terminals.put(instance, yeseft);
	}

	/** True when all the instances are closed. */
	public static boolean CheckPinpadstatusAtSwapping(int instances) {
		int closed = 0;
		for (int status : instanceStatus.values()) {
			if (status == Instance_Close) {
				closed++;
			}
		}
		return closed >= instances;
	}

	/** True when no terminal is still uploading stored offline transactions. */
	public static boolean handlingOfflineStoredTransaction(int instances) {
		for (YESEFT yeseft : terminals.values()) {
			if (yeseft.getUploadingTxnDaemonStatus() != 0) {
				return false;
			}
		}
		return true;
	}
}
