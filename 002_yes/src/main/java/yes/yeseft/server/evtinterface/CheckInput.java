package yes.yeseft.server.evtinterface;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import yes.yeseft.util.CommonUtil;

/**
 * The Class CheckInput is responsible to validate the input request coming from
 * client application over EFT.
 */
public final class CheckInput {

	/**
	 * Constant for capturing log.
	 */
	private static Logger logger = Logger.getLogger((CommonUtil
			.getYesPayhome() != null) ? CommonUtil.getYesPayhome() : ".");

	/**
	 * Separator between the records of the request.
	 */
	private static final String RECORD_SEPARATOR = "\n";

	/** The residual is used to capture the partial transaction request. */
	private static String residual = "";

	/** The state to capture Transaction Reference. */
	private static final int IN_TXN_REF = 1; // Transaction reference ISO Code

	/** The state to capture Transaction Type. */
	private static final int IN_TXN_TYPE = 2; // Transaction type ISO Code

	/** The state to capture Transaction Amount. */
	private static final int IN_TXN_AMOUNT = 3; // Transaction Amount ISO Code

	/** The state to capture CashBack Amount. */
	private static final int IN_TXN_CB_AMOUNT = 4; // CashBack amount ISO Code

	/** The state to capture PAN. */
	private static final int IN_PAN = 5; // PAN ISO Code

	/** The state to capture Card Expiry Date. */
	private static final int IN_CARD_EXP_DATE = 6; // Card Expiry Date ISO Code

	/** The state to capture the address field; it is dropped from the request. */
	private static final int IN_ADDRESS = 8;

	/** The state to capture Card ID. */
	private static final int IN_PGTR = 13; // CardId ISO Code

	/** The state to capture Wallet ID. */
	private static final int IN_WALLET_REF_NO = 19;

	/** The state to capture removal flag of tableNo/invoiceNo from the cache. */
	private static final int IN_REMOVE_FLAG = 25; // removal flag ISO Code

	/**
	 * The state to capture Receipt Data; it is dropped from the request.
	 */
	private static final int IN_EPOS_RECEIPT_DATA = 30;

	/**
	 * The state to capture Target Reference, send by the client during Polling
	 * Request.
	 */
	public static final int IN_TARGET_REF = 97; // Original Transaction
														// Reference ISO Code

	/** The state to finish the transaction. */
	private static final int IN_END = 99; // End of Transaction

	/**
	 * The state to capture CNP (Card is not present) indicator, sent by the
	 * client.
	 */
	private static final int IN_CNP = 12;// CNP indicator ISO Code

	/**
	 * The state to capture keyed transactions; keyed requests are not
	 * allowed.
	 */
	private static final int IN_KEYED = 18;

	/**
	 * valid Input flag is to indicate whether validation of Input data is
	 * failed.
	 */
	private boolean validationFailed = false;

	/**
	 * Tracks invoice records apart from validationFailed; see the invoice case in
	 * iterateInputFile.
	 */
	private boolean invoiceValidationFailed = false;

	/**
	 * txnType flag is captured on receiving a Transaction Type.
	 */
	private boolean txnType = false;

	/** The txn type val. */
	private int txnTypeVal = -1;

	/**
	 * txnEnd flag is captured on receiving ISO Code for ending the Transaction.
	 */
	private boolean txnEnd = false;

	/**
	 * txnRef flag is captured on receiving Transaction Reference from client.
	 */
	private boolean txnRef = false;

	/**
	 * targetRef flag is captured on receiving Target Reference from client.
	 */
	private boolean targetRef = false;

	/** The polling flag is captured for polling transactions. */
	private boolean polling = false;

	/**
	 * notable flag is captured on receiving a valid instance id, it is to
	 * identify the NoTable transaction.
	 */
	private boolean notable = false;

	/**
	 * it is the list of Transaction Types, which are Not for tableNo.
	 */
	private List<Integer> AllSupportedTxn_Type = new ArrayList<Integer>();

	/**
	 * Record 98 keeps its line breaks when parsed.
	 */
	private static final int IN_INVOICE = 98;

	/**
	 * it is the state to capture invoice-tableNo, client will send send 76
	 * while
	 * sending cache Filter Request.
	 */
	private static final int FILTER_TABLENUMBER = 76;

	/** The state to capture instanceId. */
	private static final int INSTANCE_ID = 101;

	/**
	 * cnpIndicator flag is captured on if receiving CNP (Card Not Present)
	 * indicator, in the request from the client.
	 */
	private boolean cnpIndicator = false;

	/** The transaction type. */

	private String transactionType;

	/**
	 * Gets the transaction type.
	 *
	 * @return the transactionType
	 */
	public String getTransactionType() {
		return transactionType;
	}

	/**
	 * Sets the transaction type.
	 *
	 * @param transactionType
	 *            the transactionType to set
	 */
	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	/**
	 * Iterate through input and validate the keys and values using Regular
	 * Expressions.
	 *
	 * @param request
	 *            the input at DRIVER side.
	 * @return Returns "" if validation failed, else the Input.
	 */
	public static String checkInput(String request) {
		logger.trace("Start of checkInput");
		String inputstring = "";
		if (request != null && !request.equals("")) {
			// A fresh instance per request means all flags start cleared.
			CheckInput checkInput = new CheckInput();
			try {
				inputstring = checkInput.iterateInputFile(request);
			} catch (Exception e) {
				// The exception leaves inputstring as "", so the caller gets "".
				return inputstring;
			}
			// residual is static and shared by all callers. It is cleared after each parsed
			// request.
			residual = "";
			// isTxnValid must run before checkValidation: it sets polling, which checkValidation
			// reads. Both use the flags left on this instance by iterateInputFile.
			if (inputstring == null || inputstring.equals("")
					|| !(checkInput.isTxnValid())
					|| !(checkInput.checkValidation())) {
				inputstring = "";
				logger.trace("End of checkInput");
				return inputstring;
			}
			logger.error("Txn is valid");
			return inputstring;
		} else {
			return inputstring;
		}

	}

	/**
	 * Checks whether the transaction type is supported for the captured
	 * table/no table flags.
	 *
	 * @return true, if the request is valid
	 */
	private boolean isTxnValid() {
		// With an instance id, a no-table type is accepted here and the table check is skipped, so
		// polling stays false.
		if (notable && isTxnTypeSupportedForNotable(getTransactionType())) {
			logger.error("notable::" + notable);
			return true;
		}

		if (isTxnTypeSupportedForTable(getTransactionType())) {
			// A table type needs a target reference or polling (type 42), and no instance id.
			if ((targetRef || polling) && !notable) {
				logger.error("targetRef::" + targetRef);
				logger.error("polling::" + polling);
				return true;
			} else {
				logger.error("targetRef 1::" + targetRef);
				logger.error("polling 1::" + polling);
				return false;
			}
		} else {
			logger.error("targetRef 2::" + targetRef);
			logger.error("polling 2::" + polling);
			return false;
		}
	}

	/**
	 * Resets the flag for failed input.
	 */
	private void resetFlag() {
		validationFailed = false;
		txnType = false;
		txnEnd = false;
	}

	/**
	 * Checks the captured flags against the supported request combinations.
	 *
	 * @return true, if successful
	 */

	private boolean checkValidation() {
		logger.trace("Start of checkValidation");
		if (!validationFailed) {
			// A CNP request passes only with an instance id and no target reference. Any other CNP
			// request fails, whatever the other flags are.
			if ((cnpIndicator) && (!targetRef) && notable) {
				logger.info("CNP transaction with no table");
				return true;
			} else if (cnpIndicator) {
				logger.info("CNP transaction with table no or without no table ");
				return false;
			} else if (txnType && txnEnd && (txnRef) && (targetRef)) {
				if (!polling && !notable) {
					return true;
				}
				logger.info("Poll Request / Notable transaction with table no");
				return false;
			} else if (txnType && txnEnd && (txnRef) && (!targetRef)) {
				if (polling || notable) {
					logger.info("Poll Request / Notable transaction ");
					return true;
				}
				return false;
			} else {
				return false;
			}
		}
		logger.trace("End of checkValidation");
		return false;
	}

	/**
	 * Iterate the input from client and validate the input against the input
	 * types.
	 *
	 * @param request
	 *            the input string coming from the client.
	 * @return Returns the DriverServerProtocol compatible input that will be
	 *         forwarded to server side.
	 */

	private String iterateInputFile(String request) {
		logger.trace("Start of iterateInputFile");
		String[] arrRequest;
		int id;
		String value = "";
		CharSequence keyValueSeparator = "=";
		StringBuffer validInputString = new StringBuffer();
		String[] arrkeyValue;
		String reqLine = "";
		// Split on line breaks that start a new "id=" record, but not inside {...} or [...]
		arrRequest = request
				.split("\\h*\\n+\\h*(?=\\d{1,3}=(?![^{}]*})(?![^\\]\\[]*]))");
		// Each element is one "id=value" record. A line break splits only when the next line
		// starts with one to three digits and "=" that are not inside braces or brackets. So
		// "98={T1\n2=x}" stays one record, and a line starting "1000=" is joined to the record
		// before it.
		for (String s : arrRequest) {
			reqLine = s;
			if (validationFailed) {
				return "";
			}
			// Limit 2 keeps any further "=" in the value, e.g. "98={a=b}" gives "{a=b}".
			arrkeyValue = reqLine.split("=", 2);
			// Single-character lines and lines without "=" are skipped without failing the
			// request.
			if (reqLine.trim().length() == 1
					|| arrkeyValue.length != 2) {
				continue;
			}
			try {
				value = arrkeyValue[1].trim();
				// The key is not trimmed, so "2 =0" throws here and the record is skipped by the
				// catch below, as is any non-numeric key.
				id = Integer.parseInt(arrkeyValue[0]);

				// The invoice record keeps its line breaks. Every other value loses CR, LF and the
				// literal two-character text "/r" and "/n".
				if (id != IN_INVOICE) {
					value = value.replaceAll("/r", "").replaceAll("/n", "")
							.replaceAll("\r", "").replaceAll("\n", "");
				}
			} catch (Exception e) {
				continue;
			}

			// A record with a blank value is dropped, not rejected.
			if ((reqLine.indexOf("=") + 1 == 0) || value == null
					|| value.trim().equals("")) {
				continue;
			}

			try {
				switch (id) {
				// The txnEnd, txnRef, targetRef, txnType and cnpIndicator flags are set even when
				// the value fails. The failure itself stops the request.
				case IN_END:
					checkInteger(value);
					if (!validationFailed) {
						validInputString.append(String.valueOf(id)).append(keyValueSeparator)
								.append(value).append(RECORD_SEPARATOR);
					}
					txnEnd = true;
					break;
				case INSTANCE_ID:
					checkInstanceIdFormat(value);
					if (!validationFailed) {
						validInputString.append(String.valueOf(id)).append(keyValueSeparator)
								.append(value).append(RECORD_SEPARATOR);
						// notable is set only for a well-formed instance id, unlike the flags of
						// the other cases.
						notable = true;

					}
					break;
				case IN_TXN_REF:
					checkAlphaNumericSpecialCharacter(value);
					if (!validationFailed) {
						validInputString.append(String.valueOf(id)).append(keyValueSeparator)
								.append(value).append(RECORD_SEPARATOR);
					}
					txnRef = true;
					break;
				case IN_TARGET_REF:
					checkAlphaNumericString(value);
					if (!validationFailed) {
						validInputString.append(String.valueOf(id)).append(keyValueSeparator)
								.append(value).append(RECORD_SEPARATOR);
					}
					targetRef = true;
					break;
				case IN_TXN_TYPE:
					checkInteger(value);
					if (!validationFailed) {
						validInputString.append(String.valueOf(id)).append(keyValueSeparator)
								.append(value).append(RECORD_SEPARATOR);
						setTransactionType(value.trim());
					}
					txnType = true;
					break;

				case IN_TXN_AMOUNT:
				case IN_TXN_CB_AMOUNT:
					checkAmount(value);
					if (!validationFailed) {
						validInputString.append(String.valueOf(id)).append(keyValueSeparator)
								.append(value).append(RECORD_SEPARATOR);

					}
					break;
				case IN_PAN:
				case IN_PGTR:
				case IN_WALLET_REF_NO:
					checkAlphaNumericString(value);
					if (!validationFailed) {
						validInputString.append(String.valueOf(id)).append(keyValueSeparator)
								.append(value).append(RECORD_SEPARATOR);
					}
					break;
				case IN_CARD_EXP_DATE:
					checkInteger(value);
					if (!validationFailed) {
						validInputString.append(String.valueOf(id)).append(keyValueSeparator)
								.append(value).append(RECORD_SEPARATOR);
					}
					break;
				// Receipt data, the address (8) and the removal flag (25) are dropped without any
				// format check.
				case IN_EPOS_RECEIPT_DATA:
					break;
				case IN_ADDRESS:
					break;

				case FILTER_TABLENUMBER:
					checkFilterContent(value);
					logger.info("In Filter Table Request ");
					if (!validationFailed) {
						validInputString.append(String.valueOf(id)).append(keyValueSeparator)
								.append(value).append(RECORD_SEPARATOR);
					}
					break;
				// Any digit string passes the format check, but the value "1" rejects the whole
				// request.
				case IN_KEYED:
					checkInteger(value);
					if (value.equals("1")) {
						logger.error("Keyed Request are not allowed");
						validationFailed=true;
					}
					if (!validationFailed) {
						validInputString.append(String.valueOf(id)).append(keyValueSeparator)
						.append(value).append(RECORD_SEPARATOR);
					}
					break;

				case IN_CNP:
					checkInteger(value);
					if (!validationFailed) {
						validInputString.append(String.valueOf(id)).append(keyValueSeparator)
								.append(value).append(RECORD_SEPARATOR);
					}
					cnpIndicator = true;
					break;
				// This checks invoiceValidationFailed instead of validationFailed, so a bad
				// invoice drops only this record and the rest of the request is still checked.
				case IN_INVOICE:
					checkInvoiceContent(value);
					if (!this.invoiceValidationFailed && value.contains("{")
							&& value.contains("}")) {
						validInputString.append(String.valueOf(id)).append(keyValueSeparator)
								.append(value).append(RECORD_SEPARATOR);

					}
					break;

				case IN_REMOVE_FLAG:
					break;

				// Records with unknown ids are forwarded when their value is purely alphanumeric.
				default:
					checkAlphaNumericString(value);
					if (!this.validationFailed) {
						validInputString.append(String.valueOf(id)).append(keyValueSeparator)
								.append(value).append(RECORD_SEPARATOR);
					}
					break;
				}
			} catch (Exception ex) {
				validationFailed = true;
			}

		}
		// validationFailed can only be set here when the last record failed, since the loop
		// returns "" earlier otherwise. If the last invoice check also failed, the records
		// gathered so far are returned, but checkInput still rejects them because checkValidation
		// reads validationFailed.
		if (validationFailed && !invoiceValidationFailed) {
			return "";
		}
		logger.trace("End of iterateInputFile");
		return validInputString.toString();

	}

	/**
	 * this method will validate the instance_Id format, it should contains the
	 * number following "INST" text, example: INST1
	 *
	 * @param value
	 *            instance_Id value sent by client.
	 */
	private void checkInstanceIdFormat(String value) {
		logger.trace("Start of checkInstanceIdFormat");
		if (value.startsWith("INST")) {
			value = value.replace("INST", "");
		} else {
			validationFailed = true;
			return;
		}
		{
			// replace removes every "INST", not only the prefix. The rest must be 1 to 999 with no
			// leading zero: "INST12" passes, "INST0" and "INST1000" fail.
			validationFailed = !Pattern.matches("[1-9]([0-9]{0,2})",value);
		}
		logger.trace("End of checkInstanceIdFormat");

	}

	/**
	 * Extract request body.
	 *
	 * @param inputTokenizer
	 *            the token which holds tokenized input from the client.
	 * @param builder
	 *            the builder which accumulates the request body
	 * @return the string
	 */
	private String extractRequestBody(StringTokenizer inputTokenizer,
			StringBuilder builder) {
		logger.trace("Start of extractRequestBody");
		String bodyLine;
		// Nothing is appended when the builder already holds "}". Otherwise tokens are appended
		// with RECORD_SEPARATOR until one containing "}", which is appended without it.
		if (!builder.toString().contains("}")) {
			while (inputTokenizer.hasMoreElements()) {
				bodyLine = inputTokenizer.nextToken();
				if (bodyLine.indexOf("}") >= 0) {
					builder.append(bodyLine);
					break;
				} else {
					builder.append(bodyLine + RECORD_SEPARATOR);
				}
			}

		}
		logger.trace("end of extractRequestBody");
		return builder.toString();
	}

	/**
	 * this method will validate all the input of type Alph-Numeric.
	 *
	 * @param value
	 *            input from client.
	 */
	private void checkAlphaNumericString(String value) {
		logger.trace("Start of checkAlphaNumericString");
		Pattern pattern;
		Matcher matcher;
		// This matches any string holding a character outside 0-9, A-Z and a-z, so the empty
		// string passes.
		pattern = Pattern.compile(".*[^0-9A-Za-z].*");
		matcher = pattern.matcher(value);
		if (matcher.matches()) {
			validationFailed = true;
		}
		logger.trace("End of checkAlphaNumericString");
	}

	/**
	 * this method will validate all the input of type Integer.
	 *
	 * @param value
	 *            input from client.
	 */
	private void checkInteger(String value) {
		logger.trace("Start of checkInteger");
		Pattern pattern;
		Matcher matcher;
		// Signs and decimal points fail, e.g. "-1" or "1.0".
		pattern = Pattern.compile(".*[^0-9].*");
		matcher = pattern.matcher(value);
		if (matcher.matches()) {
			validationFailed = true;
		}
		logger.trace("End of checkInteger");
	}

	/**
	 * this method will validate all the input of type Amount.
	 *
	 * @param value
	 *            input from client.
	 */
	private void checkAmount(String value) {
		logger.trace("Start of checkAmount");
		Pattern pattern;
		Matcher matcher;
		// Only the character set is checked, not the layout, so "1,2.3.4" passes.
		pattern = Pattern.compile(".*[^0-9.,].*");
		matcher = pattern.matcher(value);
		if (matcher.matches()) {
			validationFailed = true;
		}
		logger.trace("End of checkAmount");
	}

	/**
	 * this method will validate the transaction Ref, allowed only
	 * alpha-numeric characters, "-" and "_", without "--".
	 *
	 * @param value
	 *            input from client.
	 */
	private void checkAlphaNumericSpecialCharacter(String value) {
		logger.trace("Start of checkAlphaNumericSpecialCharacter");
		Pattern pattern;
		Matcher matcher;
		pattern = Pattern.compile(".*[^0-9A-Za-z_-].*");
		matcher = pattern.matcher(value);
		// "-" and "_" are allowed singly, so "A-B_1" passes and "A--B" fails.
		if (matcher.matches() || value.contains("--")) {
			validationFailed = true;
		}
		logger.trace("End of checkAlphaNumericSpecialCharacter");
	}

	/**
	 * this method will validate the tableNo/invoiceNo content, content should
	 * be inside the open and close braces, example : {INVOICE}
	 *
	 * @param value
	 *            input from client.
	 */
	private void checkInvoiceContent(String value) {
		logger.trace("Start of checkInvoiceContent");
		String regex;
		Pattern pattern;
		Matcher matcher;
		// This is reset on every call, so only the latest invoice record's result remains after
		// the loop.
		this.invoiceValidationFailed = false;
		regex = "^[^<>;&!]*$";
		pattern = Pattern.compile(regex);
		matcher = pattern.matcher(value);
		if (!matcher.matches()) {
			this.invoiceValidationFailed = true;
		}
		if (!this.invoiceValidationFailed) {
			// After trimming, the value must start with "{" and the text between it and the last
			// "}" must not be blank. "{T1}" passes, "{ }" and "{}" fail, and text after the last
			// "}" is not checked.
			if (value.contains("{") && value.contains("}")
					&& value.trim().indexOf("{") == 0) {
				String tempbody = value.trim().substring(1,
						value.trim().lastIndexOf("}")).trim();
				this.invoiceValidationFailed = tempbody.length() > 0 ? false
						: true;
			} else {
				this.invoiceValidationFailed = true;
			}
		}
		logger.trace("End of checkInvoiceContent");
	}

	/**
	 * this method will validate the Filter Table Number, format should be like
	 * [2,3,5,6]
	 *
	 * @param value
	 *            input from client.
	 */
	private void checkFilterContent(String value) {
		logger.trace("Start of checkFilterContent");
		logger.error("inside checkFilterContent");
		Pattern pattern;
		Matcher matcher;
		// With a comma, at least two numbers are needed, e.g. "[2,3,5]", and "[2,]" fails. Without
		// one, "[]" or a single number such as "[7]" passes.
		if (value.contains(",")) {
			String regex = "\\[\\d+(\\,\\d+)+\\]";
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(value);
			if (!matcher.matches()) {
				validationFailed = true;
			}
		} else {
			String regex = "\\[(\\d)*\\]";
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(value);
			if (!matcher.matches()) {
				validationFailed = true;
			}
		}
		logger.trace("End of checkFilterContent");
	}

	/**
	 * The Enum comprises the supported transaction type list for tableNo.
	 */
	enum TransactionTypeForTable {

		/** Good and Service Transaction. */
		ISO_GOODSnSERVICES(0),
		/** Pre-Authorization Transaction. */
		ISO_PREAUTH(1),

		/** Refund Transaction. */
		ISO_REFUND(20),
		/** Preauth Completion Transaction. */
		ISO_COMPLETION(2),
		/** Cancel Transaction. */
		ISO_CANCEL(3),
		/** CLOSE Transaction. */
		CLOSE_EVT(99),
		/** Polling Transaction. */
		POLL_REQUEST(40),
		/** DELETE_FROM_QUEUE Transaction. */
		DELETE_FROM_QUEUE(41),
		/** POLL_REQUEST_CLOSE_TABLE_CACHE Transaction. */
		POLL_REQUEST_CLOSE_TABLE_CACHE(42),
		/** CLOSE_TXN_REQUEST Transaction. */
		CLOSE_TXN_REQUEST(43);

		/** The table value. */
		private int tableValue;

		/**
		 * Instantiates a new transaction type for table.
		 *
		 * @param tableValue
		 *            the table value
		 */
		private TransactionTypeForTable(int tableValue) {
			this.tableValue = tableValue;
		}
	}

	/**
	 * Checks if is txn type supported for table.
	 *
	 * @param transactionType
	 *            the transaction type
	 * @return true, if is txn type supported for table
	 */
	private boolean isTxnTypeSupportedForTable(String transactionType) {
		int txntype = parseTxnType(transactionType);
		// Types 1, 2 and 42 are accepted only here; 12 and 13 only in the no-table check.
		for (TransactionTypeForTable value : TransactionTypeForTable.values()) {
			if (value.tableValue == txntype) {
				// Only type 42 sets polling, and any other matching type clears it, so this check
				// changes state.
				if (txntype == 42) {
					polling = true;
				} else {
					polling = false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The Enum comprises the supported transaction type list for not table
	 * no. These are the Transaction Type not for Table No.
	 */
	enum TransactionTypeForNoTable {

		/** The Constant ISO_GOODSnSERVICES. */
		ISO_GOODSnSERVICES(0),

		/** The Constant ISO_REFUND. */
		ISO_REFUND(20), ISO_CANCEL(3),/** The Constant CLOSE_EVT. */
		CLOSE_EVT(99),

		/** The Constant POLL_REQUEST. */
		POLL_REQUEST(40),
		/** The Constant DELETE_FROM_QUEUE. */
		DELETE_FROM_QUEUE(41), ISO_CHARGE_WALLET(12), ISO_CHARGE_REFUND_WALLET(
				13),

		/** The Constant CLOSE_TXN_REQUEST. */
		CLOSE_TXN_REQUEST(43);

		/** The no table value. */
		private int noTableValue;

		/**
		 * Instantiates a new transaction type for no table.
		 *
		 * @param noTableValue
		 *            the no table value
		 */
		private TransactionTypeForNoTable(int noTableValue) {
			this.noTableValue = noTableValue;
		}
	}

	/**
	 * The transaction type, or -1, which no type list holds, when there is none or it is not an
	 * int.
	 */
	private static int parseTxnType(String transactionType) {
		try {
			return Integer.parseInt(transactionType);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Checks if is txn type supported for notable.
	 *
	 * @param transactionType
	 *            the transaction type
	 * @return true, if is txn type supported for notable
	 */
	private boolean isTxnTypeSupportedForNotable(String transactionType) {
		int txntype = parseTxnType(transactionType);
		for (TransactionTypeForNoTable value : TransactionTypeForNoTable
				.values()) {
			if (value.noTableValue == txntype) {
				return true;
			}
		}
		return false;
	}

}
