package yes.yeseft.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the messages between the terminal and the EVT: lines of id=value ended by
 * 99=0. The invoice (98 in a request) may span lines between its braces. A response ends with
 * the marker of how the request ends: TXN_COMPLETE, TXN_CANCELLED or, for continue later,
 * TXN_PARTIAL_COMPLETE; a request that waits for the rest of a part payment carries
 * TXN_PARTIAL_COMPLETE as its status.
 */
public class RequestResponseParser {
	public static final String TXN_COMPLETE = "TXN_COMPLETE";
	public static final String TXN_CANCELLED = "TXN_CANCELLED";
	public static final String TXN_PARTIAL_COMPLETE = "TXN_PARTIAL_COMPLETE";

	public TransactionRequest parseRequest(String message) {
		TransactionRequest request = new TransactionRequest();
		String[] lines = message.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.trim().equals(TXN_PARTIAL_COMPLETE)) {
				request.setStatus(TXN_PARTIAL_COMPLETE);
				continue;
			}
			int separator = line.indexOf('=');
			if (separator < 1) {
				continue;
			}
			String id = line.substring(0, separator).trim();
			String value = line.substring(separator + 1);
			if (id.equals("98")) {
				while (value.contains("{") && !value.contains("}") && i + 1 < lines.length) {
					value = value + "\n" + lines[++i];
				}
				request.setInvoice(value);
				continue;
			}
			value = value.trim();
			try {
				switch (id) {
				case "1": request.setTxnReference(value); break;
				case "2": request.setTxnType(Integer.parseInt(value)); break;
				case "3": request.setAmount(Integer.parseInt(value)); break;
				case "7": request.setCashTxnTenderAmount(Integer.parseInt(value)); break;
				case "96": request.setTxnList(value); break;
				case "97": request.setTargetReference(value); break;
				case "101": request.setInstanceID(value); break;
				case "104": request.setWaiterId(value); break;
				default: break;
				}
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return request;
	}

	public String prepareResponse(TransactionResponse response) {
		return prepareResponse(new TransactionResponse[] { response });
	}

	/** One block a response; the marker after the last block comes from the last response. */
	public String prepareResponse(TransactionResponse[] responses) {
		StringBuilder message = new StringBuilder();
		for (TransactionResponse response : responses) {
			appendRecord(message, "98", response.getTxnReference());
			appendRecord(message, "2", String.valueOf(response.getTxnType()));
			appendRecord(message, "3", String.valueOf(response.getTxnResult()));
			appendRecord(message, "9", String.valueOf(response.getTotalAmount()));
			appendRecord(message, "10", String.valueOf(response.getGratuityAmount()));
			appendRecord(message, "11", response.getDonationAmt());
			appendRecord(message, "97", response.getTargetReference());
			appendRecord(message, "101", response.getInstanceID());
			appendRecord(message, "104", response.getWaiterId());
			message.append("99=0\n");
		}
		TransactionResponse last = responses[responses.length - 1];
		if (last.isContinueTxnFlag()) {
			message.append(TXN_PARTIAL_COMPLETE);
		} else if (last.isCancelTxnFlag()) {
			message.append(TXN_CANCELLED);
		} else {
			message.append(TXN_COMPLETE);
		}
		return message.toString();
	}

	/** Appends the record id=value and a line break; a null or empty value is left out. */
	public static StringBuilder appendRecord(StringBuilder message, String id, String value) {
		if (value != null && !value.equals("")) {
			message.append(id).append('=').append(value).append('\n');
		}
		return message;
	}

	/** Reads what prepareResponse wrote. */
	public TransactionResponse[] parseResponse(String message) {
		List<TransactionResponse> responses = new ArrayList<TransactionResponse>();
		TransactionResponse response = new TransactionResponse();
		for (String line : message.split("\r?\n")) {
			line = line.trim();
			if (line.equals(TXN_PARTIAL_COMPLETE) || line.equals(TXN_CANCELLED)) {
				if (!responses.isEmpty()) {
					responses.get(responses.size() - 1).setContinueTxnFlag(line.equals(TXN_PARTIAL_COMPLETE));
					responses.get(responses.size() - 1).setCancelTxnFlag(line.equals(TXN_CANCELLED));
				}
				continue;
			}
			int separator = line.indexOf('=');
			if (separator < 1) {
				continue;
			}
			String id = line.substring(0, separator);
			String value = line.substring(separator + 1);
			switch (id) {
			case "98": response.setTxnReference(value); break;
			case "2": response.setTxnType(Integer.parseInt(value)); break;
			case "3": response.setTxnResult(Integer.parseInt(value)); break;
			case "9": response.setTotalAmount(Integer.parseInt(value)); break;
			case "10": response.setGratuityAmount(Integer.parseInt(value)); break;
			case "11": response.setDonationAmt(value); break;
			case "97": response.setTargetReference(value); break;
			case "101": response.setInstanceID(value); break;
			case "104": response.setWaiterId(value); break;
			case "99":
				responses.add(response);
				response = new TransactionResponse();
				break;
			default: break;
			}
		}
		return responses.toArray(new TransactionResponse[responses.size()]);
	}
}
