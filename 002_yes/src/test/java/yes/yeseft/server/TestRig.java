package yes.yeseft.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicReference;

import stubs.ConsolePED;
import yes.yeseft.server.hospitality.HospitalityClassFactory;
import yes.yeseft.server.plugins.objects.Configuration;

/**
 * A home folder with the given settings, the EVT on loopback ports, a scripted PED whose screen
 * is kept, and a till on the EPOS port.
 */
public class TestRig {
	public static final String APPROVED_CARD = "4111111111111111";
	public static final String DECLINED_CARD = "4111111111111112";
	public final File home;
	public final int eposPort = freePort();
	public final int evtPort = freePort();
	public final int receiptPort = freePort();
	public final HospitalityServer hospitalityServer;
	private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
	private final PipedOutputStream keys = new PipedOutputStream();
	private int seen;

	public TestRig(String... settings) throws IOException {
		home = Files.createTempDirectory("yeseft").toFile();
		new File(home, "properties").mkdirs();
		try (FileWriter writer = new FileWriter(new File(home, "properties/terminal.properties"))) {
			writer.write("EPOSPort=" + eposPort + "\nEVTPort=" + evtPort + "\nReceiptDir=" + home + "\nReadReceiptPort=" + receiptPort + "\n");
			for (String setting : settings) {
				writer.write(setting + "\n");
			}
		}
		System.setProperty("YESPAYHOME", home.getPath());
		Configuration config = Configuration.load(home + "/properties/terminal.properties");
		hospitalityServer = new HospitalityServer(new EVTServer(config));
	}

	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the instance on the scripted PED, as the program's start does. */
	public void startInstance(int instance) throws IOException {
		ConsolePED ped = new ConsolePED(new PipedInputStream(keys), new PrintStream(screen, true), "00000001");
		hospitalityServer.startInstance(instance, new HospitalityClassFactory(instance), ped);
	}

	/** Types each line at the PED. */
	public void type(String... lines) throws IOException {
		for (String line : lines) {
			keys.write((line + "\n").getBytes());
		}
		keys.flush();
	}

	/** Waits until the PED shows the text after what was seen last; true when it does. */
	public boolean shows(String text) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			String shown = screen();
			int at = shown.indexOf(text, seen);
			if (at >= 0) {
				seen = at + text.length();
				return true;
			}
			Thread.sleep(100);
		}
		System.out.println("Not shown: " + text + "\n" + screen().substring(seen));
		return false;
	}

	public String screen() {
		return screen.toString();
	}

	/** Sends a message from the till and returns the answer, or "" when none comes within the wait. */
	public String till(String message, int waitMillis) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", eposPort)) {
			socket.setSoTimeout(waitMillis);
			socket.getOutputStream().write(message.getBytes());
			return read(socket.getInputStream());
		}
	}

	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int len;
			while (!answer.toString().contains("99=0") && (len = in.read(buffer)) > 0) {
				answer.write(buffer, 0, len);
			}
		} catch (SocketTimeoutException e) {
			// no (more) answer
		}
		return answer.toString();
	}

	/** The till's poll of a table, until the answer holds the text. */
	public String pollUntil(String table, String text) throws Exception {
		String answer = "";
		for (int i = 0; i < 100 && !answer.contains(text); i++) {
			Thread.sleep(200);
			answer = till("1=P1\n2=40\n97=" + table + "\n99=0", 2000);
		}
		return answer;
	}

	/** Queues a request from the till and waits until the EVT keeps it. */
	public void queue(String reference, String table, int amount) throws Exception {
		till("1=" + reference + "\n2=0\n3=" + amount + "\n97=" + table + "\n99=0", 300);
		pollUntil(table, "3=44");
	}

	/** What the EVT port answers a terminal; a result is sent with the output closed after it. */
	public String terminal(String message, boolean result) throws IOException {
		try (Socket socket = open(evtPort, message)) {
			if (result) {
				socket.shutdownOutput();
			}
			return read(socket.getInputStream());
		}
	}

	/** Sends a message on the open socket of a till and keeps it open. */
	public static Socket open(int port, String message) throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		OutputStream out = socket.getOutputStream();
		out.write(message.getBytes());
		return socket;
	}

	/** Traps System.exit: the status goes into the reference and the exit does not happen. */
	public static AtomicReference<Integer> trapExit() {
		final AtomicReference<Integer> status = new AtomicReference<Integer>();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int code) {
				status.set(code);
				throw new SecurityException("exit " + code);
			}

			@Override
			public void checkPermission(Permission permission) {
			}
		});
		return status;
	}
}
