/*
 * Detects a swapped PED by serial number. The first check for an instance records its serial in a
 * static map shared by all objects, and later checks compare against it. setInstance must come
 * first: it sets the map key and registers the terminal with CheckInstanceStatus for the offline
 * upload check.
 */
package yes.yeseft.server.verifyP2PE;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import yes.util.TextUtil;
import yes.yeseft.server.EVTManager;
import yes.yeseft.server.MessageResource;

/** Compares the PED's serial number with the one recorded for the instance when it first ran. */
public class CheckSerialNumber {
	/**
	 * One recorded serial per instance, kept for the life of the process.
	 */
	private static final Map<Integer, String> recordedSerialNumbers = new ConcurrentHashMap<Integer, String>();
	private final EVTManager evtManager;
	private final Logger logger;
	private int instance;

	public CheckSerialNumber(EVTManager evtManager, boolean isIngenico, boolean isVerifone, Logger logger) {
		this.evtManager = evtManager;
		this.logger = logger;
	}

	public void setInstance(int instance) {
		this.instance = instance;
		CheckInstanceStatus.setTerminal(instance, evtManager.getYeseft());
	}

	/** Throws an exception with the message Serial_NumberChange when the PED has been swapped. */
	public void checkSerialNumberOfPEDHospitality() throws Exception {
		String serialNumber = evtManager.getYeseft().terminal.getSerialNumber();
		// putIfAbsent records atomically and returns null on the first call, so the first check
		// never throws.
		String recorded = recordedSerialNumbers.putIfAbsent(instance, serialNumber);
		if (recorded != null && !recorded.equals(serialNumber)) {
			logger.error("PED serial number changed from " + recorded + " to " + serialNumber + " on instance " + instance);
			// Both texts fall back to their defaults when the bundle lacks the keys, and each is
			// centred on 16 characters.
			evtManager.getYeseft().displayMessageOnTerminal(TextUtil.centerAlign(MessageResource.getMessage("pedChanged", "PED changed"), 16),
					TextUtil.centerAlign(MessageResource.getMessage("closingInstance", "Closing"), 16), "", "");
			// Callers can tell this failure apart by comparing the message with
			// CheckInstanceStatus.Serial_NumberChange.
			throw new Exception(CheckInstanceStatus.Serial_NumberChange);
		}
	}
}
