/*
 * Stand-in for the PIN entry device (PED): its display, keypad, card reader and receipt
 * printer. It is not the device: it prints what is shown and printed, and reads each key,
 * choice, amount or card number as one line of text, from a terminal or a piped script alike.
 * A line "serial=<number>" changes the serial number the device reports, as a swapped PED would.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ConsolePED {
	/** Data the device reports about the card and itself. */
	public final Hashtable<String, String> terminalData = new Hashtable<String, String>();
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private final PrintStream out;
	private volatile String serialNumber;

	public ConsolePED(InputStream in, PrintStream out, String serialNumber) {
		this.out = out;
		this.serialNumber = serialNumber;
		final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		Thread keypad = new Thread(new Runnable() {
			public void run() {
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.startsWith("serial=")) {
							ConsolePED.this.serialNumber = line.substring(7).trim();
						} else {
							lines.add(line.trim());
						}
					}
				} catch (IOException e) {
					// the keypad is gone: every read times out from now on
				}
			}
		}, "PED-keypad");
		keypad.setDaemon(true);
		keypad.start();
	}

	/** Shows the lines on the display. */
	public synchronized void display(String... text) {
		out.println("+---------- PED ----------");
		for (String line : text) {
			if (line != null && !line.trim().equals("")) {
				out.println("| " + line);
			}
		}
		out.println("+-------------------------");
	}

	/** Prints on the receipt printer, each line marked as printed. */
	public synchronized void print(String text) {
		for (String line : text.split("\n", -1)) {
			out.println("printer| " + line);
		}
	}

	/** The next line typed, or null when none comes within the time-out. */
	public String readLine(int timeoutMillis) {
		try {
			return lines.poll(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	public String getSerialNumber() {
		return serialNumber;
	}
}
