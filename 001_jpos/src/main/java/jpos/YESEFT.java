package jpos;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import MelviRo.Ingenico.ReceiptPrinterCommand;
import stubs.ConsolePED;
import yes.yeseft.server.EVTManager;
import yes.yeseft.server.HospitalityServer;
import yes.yeseft.server.MessageResource;
import yes.yeseft.server.ReceiptDetails;
import yes.yeseft.server.RequestResponseParser;
import yes.yeseft.server.TransactionRequest;
import yes.yeseft.server.plugins.interfaces.RequestDispatcher;
import yes.yeseft.server.plugins.objects.Configuration;
import yes.yeseft.util.CommonUtil;

/**
 * The card terminal of one instance: what it shows and asks goes to the PED. On the PED an
 * empty line is the Enter key and "c" the Cancel key.
 */
public class YESEFT {
	public static final String CANCEL_KEY = "c";

	/** The PED. */
	public final ConsolePED terminal;
	private final EVTManager evtManager;
	private final int instanceId;
	private final String currencyAbbr;
	private final String pedModel;
	private String prepareHeader;
	private boolean cashAmountTimeout;
	private boolean gratuityTimeout;
	private long gratuityCallTime;
	private boolean evtStatus;
	private boolean standAloneFlag;
	private boolean declineFlag;
	private boolean timeout;
	private boolean cardPresentFlag;
	private int amount;
	private int chipStripeOrKeyed;
	private int transactionType;
	/** Stored offline transactions still being uploaded; authorisation here is online only. */
	private int uploadingTxnDaemonStatus;
	private RequestDispatcher terminalRequestDispatcher;
	private TransactionRequest cashTransaction;
	private ReceiptDetails duplicatePrintReceipt;
	private String duplicatePrintReceiptMerchant;
	private String duplicatePrintReceiptCustmr;

	public YESEFT(int instanceId, Configuration config, ConsolePED terminal, HospitalityServer server) {
		this.instanceId = instanceId;
		this.terminal = terminal;
		this.currencyAbbr = config.getCurrency("GBP");
		this.pedModel = config.getPEDModel("iPP350");
		this.evtManager = new EVTManager(this, config, server);
	}

	public EVTManager getEVTManager() { return evtManager; }
	public ReceiptPrinterCommand getReceiptPrinterCommand() { return evtManager.printerCommand; }
	public int getinstanceId() { return instanceId; }
	public String getConfigDir() { return CommonUtil.getYesPayhome() != null ? CommonUtil.getYesPayhome() : "."; }
	public String getCurrencyAbbr() { return currencyAbbr; }
	public int getCurrencyCode() { return Currency.getInstance(currencyAbbr).getNumericCode(); }
	public boolean isVerifonePed() { return pedModel.equals("Vx820"); }
	public boolean isVerifoneContactLessPed() { return pedModel.equals("Vx820_CTLS"); }
	public void setPrepareHeader(String prepareHeader) { this.prepareHeader = prepareHeader; }
	public boolean isCashAmountTimeout() { return cashAmountTimeout; }
	public void setCashAmountTimeout(boolean cashAmountTimeout) { this.cashAmountTimeout = cashAmountTimeout; }
	public void setGratuityTimeout(boolean gratuityTimeout) { this.gratuityTimeout = gratuityTimeout; }
	public long getGratuityCallTime() { return gratuityCallTime; }
	public void setGratuityCallTime(long gratuityCallTime) { this.gratuityCallTime = gratuityCallTime; }
	public boolean getEvtStatus() { return evtStatus; }
	public void setEvtStatus(boolean evtStatus) { this.evtStatus = evtStatus; }
	public void setStandAloneFlag(boolean standAloneFlag) { this.standAloneFlag = standAloneFlag; }
	public void setDeclineFlag(boolean declineFlag) { this.declineFlag = declineFlag; }
	public void setTimeout(boolean timeout) { this.timeout = timeout; }
	public boolean getCardPresentFlag() { return cardPresentFlag; }
	public int getAmount() { return amount; }
	public void setAmount(int amount) { this.amount = amount; }
	public void setChipStripeOrKeyed(int chipStripeOrKeyed) { this.chipStripeOrKeyed = chipStripeOrKeyed; }
	public void setTransactionType(int transactionType) { this.transactionType = transactionType; }
	public int getUploadingTxnDaemonStatus() { return uploadingTxnDaemonStatus; }
	public void setTerminalRequestDispatcher(RequestDispatcher terminalRequestDispatcher) { this.terminalRequestDispatcher = terminalRequestDispatcher; }

	/** Records the cash transaction that the cash request builder prepared. */
	public void completeCashTransactionRequest(String cashRequest) {
		cashTransaction = new RequestResponseParser().parseRequest(cashRequest);
	}

	public TransactionRequest getCashTransaction() { return cashTransaction; }

	public void setDuplicatePrintReceipt(ReceiptDetails receipt, String merchant, String customer) {
		duplicatePrintReceipt = receipt;
		duplicatePrintReceiptMerchant = merchant;
		duplicatePrintReceiptCustmr = customer;
	}

	public ReceiptDetails getDuplicatePrintReceipt() { return duplicatePrintReceipt; }
	public String getDuplicatePrintReceiptMerchant() { return duplicatePrintReceiptMerchant; }
	public String getDuplicatePrintReceiptCustmr() { return duplicatePrintReceiptCustmr; }

	public void displayMessageOnTerminal(String line1, String line2, String line3, String line4) {
		terminal.display(line1, line2, line3, line4);
	}

	/** Shows a text, or the message of a PED message code such as "0E". */
	public void displayMessage(String message) {
		terminal.display(MessageResource.getMessage("PED_" + message, message).split("\n"));
	}

	/**
	 * Shows the ";"-separated items and returns the chosen item's number from 1, or 0 for Cancel or
	 * time-out, or at once for a menu with no items. A key that is no item is passed over.
	 */
	public int displayMenuOnTerminal(String items, int timeOut) throws JposException {
		if (items.length() == 0) {
			return 0;
		}
		String[] options = items.split(";");
		List<String> lines = new ArrayList<String>();
		if (prepareHeader != null) {
			lines.add(prepareHeader);
		}
		for (int i = 0; i < options.length; i++) {
			lines.add((i + 1) + ". " + options[i]);
		}
		terminal.display(lines.toArray(new String[lines.size()]));
		while (true) {
			String key = terminal.readLine(timeOut);
			if (key == null || key.equalsIgnoreCase(CANCEL_KEY)) {
				return 0;
			}
			try {
				int choice = Integer.parseInt(key);
				if (choice >= 1 && choice <= options.length) {
					return choice;
				}
			} catch (NumberFormatException e) {
				// not an item
			}
		}
	}

	public int displayListMenuOnTerminal(String items, int timeOut) throws JposException {
		return displayMenuOnTerminal(items, timeOut);
	}

	/** True for Enter, false for Cancel or time-out. */
	public boolean displayMessageBoxOnTerminal(String line1, String line2, String line3, int timeOut) {
		terminal.display(line1, line2, line3, MessageResource.getMessage("enterOrCancel", "Enter=OK  c=Cancel"));
		while (true) {
			String key = terminal.readLine(timeOut);
			if (key == null || key.equalsIgnoreCase(CANCEL_KEY)) {
				return false;
			}
			if (key.equals("")) {
				return true;
			}
		}
	}

	/** The text typed after the prompt, or null for Cancel, time-out or nothing typed. */
	public String readText(String prompt, int timeOut) {
		terminal.display(prompt);
		String text = terminal.readLine(timeOut);
		if (text == null || text.equals("") || text.equalsIgnoreCase(CANCEL_KEY)) {
			return null;
		}
		return text;
	}

	public String getTableNumberInStringFromTerminal() throws JposException {
		return readText(MessageResource.getMessage("enterTableNo", "Enter table no."), 60000);
	}

	/** The table number typed, or 0 for none. */
	public long getTableNumberFromTerminal() throws JposException {
		try {
			return Long.parseLong(getTableNumberInStringFromTerminal());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getWaiterIdFromTerminal() {
		return readText(MessageResource.getMessage("enterWaiterId", "Enter waiter ID"), 60000);
	}

	/** Reads the card presented for the amount: its number, or null for Cancel or time-out. */
	public String readCardFromTerminal(String amountText) {
		return readText(MessageResource.getMessage("presentCard", "Present card") + " " + amountText, 60000);
	}
}
