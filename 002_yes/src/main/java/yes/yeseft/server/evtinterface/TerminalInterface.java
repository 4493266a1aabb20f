package yes.yeseft.server.evtinterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import yes.yeseft.server.RequestResponseParser;
import yes.yeseft.server.TransactionResponse;
import yes.yeseft.util.CommonUtil;

/**
 * The EVT port: serves the terminals (JVT). A terminal asks for a waiting request (900), the
 * list of waiting tables (901) or the status of a table and a waiter id (902), and it writes
 * its result, closing its output after it.
 */
public class TerminalInterface implements Runnable {

	private static Logger logger =  Logger.getLogger(CommonUtil.getYesPayhome() != null ? CommonUtil.getYesPayhome() : ".");

	private static final int READ_TIMEOUT = 30000;

	private static final String TABLE_IN_PROGRESS = "Auth in Progress";
	private static final String TABLE_CLOSED = "CLOSED";
	private static final String TABLE_REQUESTED = "REQUESTED";

	private StorageHandler storageHandler;
	private CommInterfaceImpl eposInterface;
	private ServerSocket server;

	public TerminalInterface(StorageHandler storageHandler, CommInterfaceImpl eposInterface, int port) {
		this.storageHandler = storageHandler;
		this.eposInterface = eposInterface;
		try {
			logger.info("Opening terminal interface port: " + port);
			server = new ServerSocket(port);
		} catch (IOException ex) {
			logger.error("Error initializing terminal interface", ex);
		}
	}

	/** Closes the port; run() ends. */
	public void close() {
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException ex) {
			logger.error("Error closing terminal interface", ex);
		}
	}

	public void run() {
		logger.info("Waiting for terminal requests");
		while (server != null && !server.isClosed()) {
			try {
				Socket socket = server.accept();
				new Thread(new TerminalHandler(socket)).start();
			} catch (IOException e) {
				if (!server.isClosed()) {
					logger.error("IOException", e);
				}
			}
		}
		logger.info("Terminal interface closed");
	}

	class TerminalHandler implements Runnable {
		private Socket socket;

		public TerminalHandler(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			logger.trace("Start of TerminalHandler run");
			try {
				socket.setSoTimeout(READ_TIMEOUT);
				InputStream instream = socket.getInputStream();
				ByteArrayOutputStream received = new ByteArrayOutputStream();
				byte[] inBuff = new byte[4096];
				int len;
				// A request (900, 901, 902) waits for its answer; a result is read to its end.
				while ((len = instream.read(inBuff, 0, inBuff.length)) != -1) {
					received.write(inBuff, 0, len);
					Map<String, String> records = getRecords(received.toString());
					String txnType = records.get("2");
					if (records.containsKey("99")
							&& ("900".equals(txnType) || "901".equals(txnType) || "902".equals(txnType))) {
						String response = processRequest(txnType, records);
						OutputStream ostream = socket.getOutputStream();
						ostream.write(response.getBytes());
						ostream.flush();
						return;
					}
				}
				String result = received.toString();
				if (!result.trim().equals("")) {
					processResult(result);
				}
			} catch (Exception e) {
				logger.error("Exception in terminal request", e);
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					logger.error("IOException", e);
				}
				logger.trace("End of TerminalHandler run");
			}
		}
	}

	private String processRequest(String txnType, Map<String, String> records) {
		logger.info("Terminal request " + txnType + ": " + records);
		if ("900".equals(txnType)) {
			return getWaitingRequest(records.containsKey("97") ? records.get("97") : records.get("101"));
		} else if ("901".equals(txnType)) {
			return getWaitingList();
		}
		return getTableWaiterStatus(records.get("97"), records.get("104"));
	}

	/**
	 * 900: the waiting request of a table or instance, in progress from now, with the amount
	 * still due.
	 */
	private String getWaitingRequest(String key) {
		StorageHandler.Entry entry = key == null ? null : storageHandler.startWaiting(key);
		if (entry == null) {
			logger.info("No request waiting for " + key);
			return "2=900\n" + InterfaceUtils.END_RECORD;
		}
		logger.info("Request for " + key + " in progress");
		StringBuilder request = new StringBuilder();
		for (String record : InterfaceUtils.splitRecords(entry.getRequest())) {
			record = record.trim();
			if (record.startsWith("3=")) {
				RequestResponseParser.appendRecord(request, "3", String.valueOf(entry.getAmountDue()));
			} else if (!record.equals("")) {
				request.append(record).append('\n');
			}
		}
		if (entry.isPartial()) {
			request.append(RequestResponseParser.TXN_PARTIAL_COMPLETE).append('\n');
		}
		return request.toString();
	}

	/** 901: 96=table;amount due|... of the waiting requests with a table. */
	private String getWaitingList() {
		StringBuilder list = new StringBuilder();
		for (StorageHandler.Entry entry : storageHandler.getWaitingTables()) {
			list.append(entry.getKey()).append(';').append(entry.getAmountDue()).append('|');
		}
		StringBuilder response = new StringBuilder();
		RequestResponseParser.appendRecord(response, "2", "901");
		RequestResponseParser.appendRecord(response, "96", list.toString());
		response.append(InterfaceUtils.END_RECORD);
		return response.toString();
	}

	/**
	 * 902: 96=table status:waiter status. A table without request is asked of the EPOS to
	 * close; a waiter id without verdict is asked of the EPOS to check.
	 */
	private String getTableWaiterStatus(String table, String waiterId) {
		String tableStatus = "";
		if (table != null) {
			int state = storageHandler.getState(table);
			if (state == StorageHandler.IN_PROGRESS) {
				tableStatus = TABLE_IN_PROGRESS;
			} else if (state == StorageHandler.NONE) {
				storageHandler.addPendingClosure(StorageHandler.CLOSE_TABLE, table);
				tableStatus = TABLE_REQUESTED;
			} else {
				tableStatus = TABLE_CLOSED;
			}
		}
		String waiterStatus = "";
		if (waiterId != null) {
			waiterStatus = storageHandler.getWaiterIdStatus(waiterId);
		}
		StringBuilder response = new StringBuilder();
		RequestResponseParser.appendRecord(response, "2", "902");
		RequestResponseParser.appendRecord(response, "96", tableStatus + ":" + waiterStatus);
		response.append(InterfaceUtils.END_RECORD);
		return response.toString();
	}

	/**
	 * A result from a terminal. Continue later puts the request back to wait for the rest (what
	 * was paid goes to the EPOS now); otherwise the result waits for the EPOS's poll.
	 */
	private void processResult(String result) {
		TransactionResponse[] responses = new RequestResponseParser().parseResponse(result);
		if (responses.length == 0) {
			logger.error("Unknown message from terminal: " + result);
			return;
		}
		TransactionResponse last = responses[responses.length - 1];
		String key = last.getTargetReference();
		if (key == null || key.equals("")) {
			key = last.getInstanceID();
		}
		if (key == null || key.equals("")) {
			logger.error("Result without table or instance id");
			return;
		}
		if (last.isContinueTxnFlag()) {
			int paid = 0;
			for (TransactionResponse response : responses) {
				if (response.isApproved()) {
					paid += response.getTotalAmount() - response.getGratuityAmount() - getDonation(response);
				}
			}
			StorageHandler.Entry entry = storageHandler.requeue(key, paid);
			if (entry == null) {
				logger.error("No request in progress for " + key);
				return;
			}
			logger.info("Request for " + key + " waits for the rest: " + entry.getAmountDue());
			if (paid > 0) {
				eposInterface.sendResponse(result, entry.getMessageId());
			}
		} else if (storageHandler.finish(key, result) == null) {
			logger.error("No request in progress for " + key);
		} else {
			logger.info("Result stored for " + key);
		}
	}

	/** The donation in minor units (donationAmt is in major units). */
	private int getDonation(TransactionResponse response) {
		try {
			return (int) Math.round(Double.parseDouble(response.getDonationAmt()) * 100);
		} catch (Exception e) {
			return 0;
		}
	}

	/** The records of a message with a value, id -> value; the last of an id wins. */
	private static Map<String, String> getRecords(String message) {
		Map<String, String> records = new HashMap<String, String>();
		for (String line : message.split("\r?\n")) {
			int separator = line.indexOf('=');
			if (separator > 0 && !line.substring(separator + 1).trim().equals("")) {
				records.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
			}
		}
		return records;
	}
}
