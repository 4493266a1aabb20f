package yes.yeseft.server.evtinterface;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.log4j.Logger;

import yes.yeseft.server.evtinterface.objects.InputMessage;
import yes.yeseft.util.CommonUtil;

/**
 * Reads CheckInput's output into an InputMessage; splits messages into their id=value records.
 */
public class InterfaceUtils {

	private static Logger logger =  Logger.getLogger(CommonUtil.getYesPayhome() != null ? CommonUtil.getYesPayhome() : ".");

	/** parseInput: the request was read. */
	public static final int PARSE_OK = 0;

	/** parseInput: the request has no transaction type. */
	public static final int PARSE_NO_TXN_TYPE = 1;

	/** parseInput: a number in the request is not valid. */
	public static final int PARSE_BAD_NUMBER = 2;

	/** End of a message. */
	public static final String END_RECORD = "99=0\n";

	/**
	 * Fills the message from the records of a checked request (lines id=value).
	 *
	 * @return PARSE_OK, or PARSE_NO_TXN_TYPE or PARSE_BAD_NUMBER
	 */
	public int parseInput(String validInput, InputMessage message) {
		logger.trace("Start of parseInput");
		// The same message may be filled again for the next request of a read.
		message.setTxnReference(null);
		message.setTxnType(-1);
		message.setTxnAmount(0);
		message.setTargetRef(null);
		message.setInstanceID(null);
		message.setWaiterId(null);
		message.setWaiterIdValidationResponse(null);
		boolean txnTypeFound = false;
		if (validInput == null) {
			return PARSE_NO_TXN_TYPE;
		}
		for (String record : splitRecords(validInput)) {
			int separator = record.indexOf('=');
			if (separator < 1) {
				continue;
			}
			String id = record.substring(0, separator).trim();
			String value = record.substring(separator + 1).trim();
			try {
				switch (id) {
				case "1":
					message.setTxnReference(value);
					break;
				case "2":
					message.setTxnType(Integer.parseInt(value));
					txnTypeFound = true;
					break;
				case "3":
					message.setTxnAmount(parseAmount(value));
					break;
				case "97":
					message.setTargetRef(value);
					break;
				case "101":
					message.setInstanceID(value);
					break;
				case "104":
					message.setWaiterId(value);
					break;
				case "105":
					message.setWaiterIdValidationResponse(value);
					break;
				}
			} catch (NumberFormatException | ArithmeticException e) {
				logger.error("Invalid number in record " + id + ": " + value);
				return PARSE_BAD_NUMBER;
			}
		}
		if (!txnTypeFound) {
			logger.error("Transaction type is missing");
			return PARSE_NO_TXN_TYPE;
		}
		logger.trace("End of parseInput");
		return PARSE_OK;
	}

	/**
	 * An amount in minor units: "1500" is 1500, a value with a '.' is in major units ("15.00"
	 * is 1500). Commas are ignored.
	 */
	public static int parseAmount(String value) {
		String amount = value.replace(",", "").trim();
		if (amount.indexOf('.') >= 0) {
			return new BigDecimal(amount).movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValueExact();
		}
		return Integer.parseInt(amount);
	}

	/**
	 * Splits a message into its id=value records; a line break inside {...} or [...] stays in
	 * its record, as in CheckInput.
	 */
	public static String[] splitRecords(String message) {
		return message.split("\\h*\\n+\\h*(?=\\d{1,3}=(?![^{}]*})(?![^\\]\\[]*]))");
	}
}
