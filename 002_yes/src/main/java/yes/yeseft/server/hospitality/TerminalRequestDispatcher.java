/*
 * Lets the PED operator run a sale or refund for a typed amount outside the EVT, and prints the
 * reports of the instance. setYeseftContext and setTransactionHandler must run before
 * startListeningForRequest, which uses both, and initializeReport before handleReport, which
 * reuses the request it builds.
 */
package yes.yeseft.server.hospitality;

import java.util.ResourceBundle;

import jpos.JposException;
import jpos.YESEFT;

import org.apache.log4j.Logger;

import yes.yeseft.server.TransactionRequest;
import yes.yeseft.server.TransactionRequestHandler;
import yes.yeseft.server.YeseftContext;
import yes.yeseft.server.plugins.interfaces.JVTClassFactory;
import yes.yeseft.server.plugins.interfaces.RequestDispatcher;
import yes.yeseft.server.plugins.objects.Configuration;

/** Runs the terminal's own transactions, without the EVT: a standalone sale or refund, and the reports. */
public class TerminalRequestDispatcher implements RequestDispatcher {
	/**
	 * The instance number goes into the INSTn id of each request.
	 */
	private final int instance;
	private TransactionRequestHandler txnHandler;
	private YeseftContext yeseftContext;
	private Logger logger;
	private TransactionRequest reportRequest;

	public TerminalRequestDispatcher(int instance, JVTClassFactory classFactory, Configuration config) {
		this.instance = instance;
	}

	@Override
	public void setTransactionHandler(TransactionRequestHandler txnHandler) {
		this.txnHandler = txnHandler;
	}

	@Override
	public void setYeseftContext(YeseftContext yeseftContext) {
		this.yeseftContext = yeseftContext;
		// The logger comes from the EVT manager, so errors can be logged only after this call.
		logger = yeseftContext.getYeseft().getEVTManager().getLogger();
	}

	/** Runs one standalone transaction: Sale or Refund, for an amount typed at the PED. */
	@Override
	public void startListeningForRequest() {
		YESEFT yeseft = yeseftContext.getYeseft();
		ResourceBundle rb = yeseftContext.getResourceBundle();
		try {
			// A two-item menu shown for up to 60 s; 0 means nothing was chosen and no transaction
			// runs.
			int choice = yeseft.displayMenuOnTerminal(rb.getString("R_sale") + ";" + rb.getString("R_refund") + ";", 60000);
			if (choice == 0) {
				return;
			}
			yeseft.displayMessageOnTerminal(rb.getString("enteramount"), "", "", "");
			int amount = yeseft.getEVTManager().getTerminalTxnCommandsiPP350().readAmount();
			// A zero or negative amount ends without a transaction; the finally still clears the
			// standalone flag.
			if (amount <= 0) {
				return;
			}
			TransactionRequest request = new TransactionRequest();
			// Item 1 gives type 0 and any other item type 20, so item 2 is the refund.
			request.setTxnType(choice == 1 ? 0 : 20);
			request.setAmount(amount);
			// Instance 2 gives INST2, the INST-and-digits form that CheckInput accepts.
			request.setInstanceID("INST" + instance);
			yeseft.setStandAloneFlag(true);
			txnHandler.handleTransactionRequest(request);
			// Hospitality data is reset after each standalone transaction, so none of it is kept
			// for the next.
			txnHandler.resetHospitalityData();
		} catch (JposException e) {
			logger.error("Exception in standalone transaction", e);
		} finally {
			// Cleared even when the menu or amount step throws or returns early.
			yeseft.setStandAloneFlag(false);
		}
	}

	@Override
	public void stopListeningForRequest() {
	}

	@Override
	public void setFlag(boolean condition) {
	}

	/** Prepares the report request of the instance. */
	public void initializeReport() {
		// One request per instance; handleReport changes only its type.
		reportRequest = new TransactionRequest();
		reportRequest.setInstanceID("INST" + instance);
	}

	/** Prints the X (36) or Z (37) report. */
	public void handleReport(int reportType) {
		reportRequest.setTxnType(reportType);
		// The same request object is sent for each report, so an X after a Z still carries the
		// instance id.
		txnHandler.handleTransactionRequest(reportRequest);
		txnHandler.resetHospitalityData();
	}
}
