package yes.yeseft.server;

import java.util.ResourceBundle;

import jpos.YESEFT;
import MelviRo.Ingenico.ReceiptPrinterCommand;
import MelviRo.Ingenico.TerminalTxnCommandsiPP350;

import org.apache.log4j.Logger;

import yes.util.TextUtil;
import yes.yeseft.server.plugins.objects.Configuration;
import yes.yeseft.server.verifyP2PE.P2PEDao;

/**
 * The terminal side of one instance: its commands, printer and settings, and the state of the
 * transaction being done.
 */
public class EVTManager {
	public final ReceiptPrinterCommand printerCommand;
	public final boolean iPP350;
	public final boolean iPP350_CTLS;
	public final boolean iWL250IP_Hosp;
	public final boolean iWL250IP_CTLS_Hosp;
	public final P2PEDao p2pedao;
	public final ConfigUpdate configUpdate = new ConfigUpdate();
	private final YESEFT yeseft;
	private final Logger logger;
	private final TerminalTxnCommandsiPP350 terminalTxnCommands;
	private final String gratuityOptions;
	private final HospitalityServer hospitalityServer;
	private final ResourceBundle rb;
	private TransactionRequest request;
	private TransactionResponse response;
	private boolean doingTransaction;
	private boolean checkTxnStatus;

	public EVTManager(YESEFT yeseft, Configuration config, HospitalityServer hospitalityServer) {
		this.yeseft = yeseft;
		this.hospitalityServer = hospitalityServer;
		logger = Logger.getLogger("yeseft.INST" + yeseft.getinstanceId());
		printerCommand = new ReceiptPrinterCommand(yeseft.terminal);
		terminalTxnCommands = new TerminalTxnCommandsiPP350(yeseft);
		String model = config.getPEDModel("iPP350");
		iPP350 = model.equals("iPP350");
		iPP350_CTLS = model.equals("iPP350_CTLS");
		iWL250IP_Hosp = model.equals("iWL250IP");
		iWL250IP_CTLS_Hosp = model.equals("iWL250IP_CTLS");
		p2pedao = new P2PEDao(config.getP2PE(false));
		gratuityOptions = config.getGratuityOptions("");
		rb = MessageResource.getBundle(config.getLanguage("en"));
	}

	public YESEFT getYeseft() { return yeseft; }
	public Logger getLogger() { return logger; }
	public TerminalTxnCommandsiPP350 getTerminalTxnCommandsiPP350() { return terminalTxnCommands; }
	public String getGratuityOptions() { return gratuityOptions; }
	public HospitalityServer getHospitalityServer() { return hospitalityServer; }
	public void setCheckTxnStatus(boolean checkTxnStatus) { this.checkTxnStatus = checkTxnStatus; }

	public void displayUserMessage(String message) {
		yeseft.displayMessageOnTerminal(TextUtil.centerAlign(message, 16), "", "", "");
	}

	/** Starts the transaction of the request: until it ends, its response says cancelled. */
	public void setResponseData(TransactionRequest request) {
		this.request = request;
		response = new TransactionResponse();
		response.setTxnReference(request.getTxnReference());
		response.setTxnType(request.getTxnType());
		response.setTargetReference(request.getTargetReference());
		response.setInstanceID(request.getInstanceID());
		response.setWaiterId(request.getWaiterId());
		response.setTxnResult(9);
		doingTransaction = true;
	}

	public TransactionResponse prepareTransactionResponse() {
		return response;
	}

	/** Completes the transaction with the reason as its result, for the amount of the request. */
	public void sendOutputMessage(int reason) {
		response.setTxnResult(reason);
		response.setTotalAmount(request.getAmount());
	}

	/** The transaction could not be done: it ends cancelled. */
	public void handleEVTError() {
		response.setTxnResult(9);
		doingTransaction = false;
	}

	/** The transaction is done. */
	public void setDoingTransactionStatus() {
		doingTransaction = false;
	}

	/** Prints the merchant and customer receipts of the cash transaction and keeps them for a duplicate. */
	public void cashPaymentReceipts() {
		TransactionRequest cash = yeseft.getCashTransaction();
		ReceiptDetails receipt = new ReceiptDetails(cash, TransactionResponse.REASON_CASH_TXN_COMPLETE, null);
		receipt.setCashTender(cash.getCashTxnTenderAmount());
		printReceipts(receipt);
	}

	/** Prints the merchant and the customer receipt and keeps them for a duplicate. */
	public void printReceipts(ReceiptDetails receipt) {
		SimpleReceiptFormatter formatter = new SimpleReceiptFormatter(rb);
		formatter.setWidth(40);
		formatter.setEndOfLineChar("^r");
		String merchant = formatter.format(receipt, rb.getString("R_merchantCopy"));
		String customer = formatter.format(receipt, rb.getString("R_customerCopy"));
		for (String copy : new String[] { merchant, customer }) {
			for (String chunk : printerCommand.receiptChunk(copy)) {
				printerCommand.printReceipt(chunk);
			}
			printerCommand.paperFeed();
		}
		yeseft.setDuplicatePrintReceipt(receipt, merchant, customer);
	}
}
