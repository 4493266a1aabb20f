/*
 * Runs one instance's requests. handleTransactionRequest sends types 36 and 37 to the report, 3 to
 * cancel, and all others to pay. pay asks the amount due now, offers cash or card, authorises a
 * card with CardHost and prints receipts. Each outcome updates counters held in this object, and
 * approved sales and cash payments are remembered per table or instance so that a later cancel can
 * reverse them.
 */
package yes.yeseft.server;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import jpos.CashPayment;
import jpos.PreConfiguredGratuity;
import jpos.YESEFT;

import org.apache.log4j.Logger;

import stubs.CardHost;
import yes.util.TextUtil;

/**
 * Runs the transactions of one instance on its terminal: card and cash payments, cancels, and
 * the X and Z reports of the instance's counts and totals since the last Z report.
 */
public class TransactionRequestHandler {
	private static final int TXN_CANCEL = 3;
	private static final int X_REPORT = 36;
	private static final int Z_REPORT = 37;
	private final YeseftContext yeseftContext;
	private final YESEFT yeseft;
	private final EVTManager evtManager;
	private final Logger logger;
	private final ResourceBundle rb;
	private final DecimalFormat money = new DecimalFormat("#0.00");
	/** The last approved payment of each table or instance, for a cancel. */
	private final Map<String, TransactionResponse> lastApproved = new HashMap<String, TransactionResponse>();
	/**
	 * Counts and minor-unit totals since the last Z report; saleTotal excludes gratuity, which is
	 * summed in gratuityTotal.
	 */
	private int saleCount, saleTotal, refundCount, refundTotal, cashCount, cashTotal, gratuityTotal, declinedCount;

	public TransactionRequestHandler(YeseftContext yeseftContext) {
		this.yeseftContext = yeseftContext;
		this.yeseft = yeseftContext.getYeseft();
		this.evtManager = yeseft.getEVTManager();
		this.logger = evtManager.getLogger();
		this.rb = yeseftContext.getResourceBundle();
	}

	public TransactionResponse handleTransactionRequest(TransactionRequest request) {
		logger.info("Transaction request type " + request.getTxnType() + " for " + request.getTargetReference());
		// The request goes to the EVT manager first, then the response is obtained from it; every
		// branch fills that same response.
		evtManager.setResponseData(request);
		TransactionResponse response = evtManager.prepareTransactionResponse();
		try {
			if (request.getTxnType() == X_REPORT || request.getTxnType() == Z_REPORT) {
				printReport(request.getTxnType());
				response.setTxnResult(1);
			} else if (request.getTxnType() == TXN_CANCEL) {
				cancel(request, response);
			} else {
				pay(request, response);
			}
		} catch (Exception e) {
			logger.error("Exception in handleTransactionRequest", e);
			evtManager.handleEVTError();
		}
		evtManager.setDoingTransactionStatus();
		return response;
	}

	/** Clears what the last request left on the terminal. */
	public void resetHospitalityData() {
		yeseft.setAmount(0);
		yeseft.setCashAmountTimeout(false);
		yeseft.setGratuityTimeout(false);
		yeseft.setEvtStatus(false);
	}

	private void pay(TransactionRequest request, TransactionResponse response) throws Exception {
		int amount = askAmountToPay(request.getAmount());
		// The request now carries the amount paid this time, so a part payment's receipt shows
		// only that part.
		request.setAmount(amount);
		boolean sale = request.getTxnType() == 0;
		CashPayment cashPayment = new CashPayment(yeseftContext);
		// Cash is offered at the table only for sales (type 0) and only when CashAtTable is set;
		// its default here is false.
		int choice = cashPayment.askCashPayment(request, sale && yeseftContext.getConfig().getCashAtTable(false));
		// Choice 2 takes the cash path, 1 and 3 go on to the card path, and any other choice ends
		// with the result shown unchanged.
		if (choice == 2) {
			cashPayment.handleCashPayment();
			// Cash is counted and remembered only when the response holds result 20 after the cash
			// payment.
			if (response.getTxnResult() == TransactionResponse.REASON_CASH_TXN_COMPLETE) {
				cashCount++;
				cashTotal += amount;
				remember(request, response);
			}
			showResult(response);
			return;
		}
		if (choice != 1 && choice != 3) {
			showResult(response);
			return;
		}
		int gratuity = 0;
		if (sale) {
			PreConfiguredGratuity preConfiguredGratuity = new PreConfiguredGratuity(yeseft);
			// Gratuity applies only to sales; the amount goes in major units, so 2500 becomes
			// 25.0.
			gratuity = preConfiguredGratuity.preDefinedGratuitySelection(preConfiguredGratuity.getGratuityListOptions(), amount / 100.0);
		}
		// The prompt shows amount plus gratuity; for example, 2500 and 375 show the currency and
		// "28.75".
		String cardNumber = yeseft.readCardFromTerminal(yeseft.getCurrencyAbbr() + money.format((amount + gratuity) / 100.0));
		// No card read leaves the response's result as it was.
		if (cardNumber == null) {
			showResult(response);
			return;
		}
		boolean approved = CardHost.authorise(cardNumber);
		response.setTxnResult(approved ? 1 : 4);
		response.setTotalAmount(amount + gratuity);
		response.setGratuityAmount(gratuity);
		ReceiptDetails receipt = new ReceiptDetails(request, response.getTxnResult(), cardNumber);
		receipt.setGratuity(gratuity);
		evtManager.printReceipts(receipt);
		// A decline only adds to the count. Refunds (types 20 and 13) add to the refund totals and
		// are not remembered, so they cannot be cancelled. Other approved payments count as sales.
		if (!approved) {
			declinedCount++;
		} else if (request.getTxnType() == 20 || request.getTxnType() == 13) {
			refundCount++;
			refundTotal += amount;
		} else {
			saleCount++;
			saleTotal += amount;
			gratuityTotal += gratuity;
			remember(request, response);
		}
		showResult(response);
	}

	/** The amount to pay now: Enter keeps all that is due, and no more than is due is taken. */
	private int askAmountToPay(int due) {
		// Repeats until an amount is accepted. With 5000 due, entering 0 returns 5000 and entering
		// 2000 returns 2000, while 6000 shows the invalid message and asks again.
		while (true) {
			yeseft.displayMessageOnTerminal(rb.getString("amountDue") + " " + yeseft.getCurrencyAbbr() + money.format(due / 100.0),
					rb.getString("payNow"), rb.getString("enterForAll"), "");
			int amount = evtManager.getTerminalTxnCommandsiPP350().readAmount();
			if (amount == 0) {
				return due;
			}
			if (amount <= due) {
				return amount;
			}
			yeseft.displayMessage(rb.getString("T_InvalidAmount"));
		}
	}

	private void remember(TransactionRequest request, TransactionResponse response) {
		// A later approved payment with the same key replaces the earlier one, so only the last
		// can be cancelled.
		lastApproved.put(key(request), response);
	}

	private String key(TransactionRequest request) {
		return request.getTargetReference() != null ? request.getTargetReference() : request.getInstanceID();
	}

	/** Reverses the last approved payment of the table or instance; with none, the cancel is declined. */
	private void cancel(TransactionRequest request, TransactionResponse response) {
		// Removing the entry stops a second cancel of the same payment, which then finds nothing
		// and is declined with 4.
		TransactionResponse last = lastApproved.remove(key(request));
		if (last == null) {
			yeseft.displayMessage(rb.getString("nothingToCancel"));
			response.setTxnResult(4);
			return;
		}
		// Amount less gratuity, which is what was added to the totals; for example, total 2875
		// with gratuity 375 gives 2500.
		int amount = last.getTotalAmount() - last.getGratuityAmount();
		if (last.getTxnResult() == TransactionResponse.REASON_CASH_TXN_COMPLETE) {
			cashCount--;
			cashTotal -= amount;
		} else {
			saleCount--;
			saleTotal -= amount;
			gratuityTotal -= last.getGratuityAmount();
		}
		response.setTxnResult(1);
		response.setTotalAmount(last.getTotalAmount());
		response.setGratuityAmount(last.getGratuityAmount());
		showResult(response);
	}

	private void showResult(TransactionResponse response) {
		// Approved results show the approved text, 9 shows cancelled, and anything else shows
		// declined.
		String key = response.isApproved() ? "approvedOnline_T" : response.getTxnResult() == 9 ? "cancelled_T" : "declinedOnline_T";
		yeseft.displayMessage(rb.getString(key));
	}

	/** Prints the counts and totals since the last Z report; the Z report sets them back to zero. */
	private void printReport(int reportType) {
		// The report uses a fixed width of 40, apart from the formatter's width setting.
		String report = TextUtil.centerAlign(rb.getString(reportType == X_REPORT ? "R_X-Report" : "R_Z-Report"), 40) + "\n"
				+ reportLine("R_sale", saleCount, saleTotal)
				+ reportLine("R_refund", refundCount, refundTotal)
				+ reportLine("R_cash", cashCount, cashTotal)
				+ TextUtil.fitToWidth(rb.getString("R_gratuity"), money.format(gratuityTotal / 100.0), 40) + "\n"
				+ TextUtil.fitToWidth(rb.getString("declined_T"), String.valueOf(declinedCount), 40) + "\n";
		evtManager.printerCommand.printData(report);
		if (reportType == Z_REPORT) {
			// Only a Z report clears the counters, and only after printing; an X report leaves
			// them as they are.
			saleCount = saleTotal = refundCount = refundTotal = cashCount = cashTotal = gratuityTotal = declinedCount = 0;
		}
	}

	private String reportLine(String key, int count, int total) {
		// For example, a count of 3 with total 7500 prints the sale label with " x3" against
		// "75.00".
		return TextUtil.fitToWidth(rb.getString(key) + " x" + count, money.format(total / 100.0), 40) + "\n";
	}
}
