package MelviRo.Ingenico;

import java.util.ArrayList;

import stubs.ConsolePED;

/** The PED's receipt printer. Receipt lines end with "^r" (or "^R"). */
public class ReceiptPrinterCommand {
	private static final int CHUNK_SIZE = 1000;
	private final ConsolePED terminal;

	public ReceiptPrinterCommand(ConsolePED terminal) {
		this.terminal = terminal;
	}

	/** Prints plain text. */
	public void printData(String data) {
		terminal.print(data);
	}

	/** Splits a receipt at line ends into pieces that the printer takes at once. */
	public ArrayList<String> receiptChunk(String receipt) {
		ArrayList<String> chunks = new ArrayList<String>();
		StringBuilder chunk = new StringBuilder();
		for (String line : receipt.split("(?<=\\^[Rr])")) {
			if (chunk.length() > 0 && chunk.length() + line.length() > CHUNK_SIZE) {
				chunks.add(chunk.toString());
				chunk.setLength(0);
			}
			chunk.append(line);
		}
		chunks.add(chunk.toString());
		return chunks;
	}

	public void printReceipt(String chunk) {
		terminal.print(chunk.replaceAll("\\^[Rr]$", "").replaceAll("\\^[Rr]", "\n"));
	}

	public void paperFeed() {
		terminal.print("");
	}
}
