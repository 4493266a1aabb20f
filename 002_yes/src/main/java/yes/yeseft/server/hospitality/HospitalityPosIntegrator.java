package yes.yeseft.server.hospitality;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

import yes.yeseft.server.RequestResponseParser;
import yes.yeseft.server.TransactionRequest;
import yes.yeseft.server.plugins.objects.Configuration;
import yes.yeseft.util.CommonUtil;

/** Fetches a table's request from the EVT, as the hospitality dispatcher does. */
public class HospitalityPosIntegrator {
	private static Logger logger = Logger.getLogger(HospitalityPosIntegrator.class);
	/**
	 * Created on the first getInstance under the class lock, so later changes to the properties
	 * file are not seen.
	 */
	private static HospitalityPosIntegrator instance;
	private final String host;
	private final int port;

	private HospitalityPosIntegrator(Configuration config) {
		host = config.getEVTHost("127.0.0.1");
		port = config.getEVTPort(9000);
	}

	public static synchronized HospitalityPosIntegrator getInstance() {
		if (instance == null) {
			String home = CommonUtil.getYesPayhome() != null ? CommonUtil.getYesPayhome() : ".";
			// Only the home folder's file is read, not an instance folder's.
			instance = new HospitalityPosIntegrator(Configuration.load(home + "/properties/terminal.properties"));
		}
		return instance;
	}

	/** The waiting request of the table, or null when there is none. */
	public TransactionRequest getRequestForReference(String reference) {
		// Type 900 with table record 97 and end record 99; TerminalInterface answers as soon as
		// records 2 and 99 have arrived.
		String requestMsg = "2=900\n97=" + reference + "\n99=0\n";
		try (Socket server = new Socket(host, port)) {
			// A reply slower than 5 s ends in the catch below and the method returns null.
			server.setSoTimeout(5000);
			OutputStream ostream = server.getOutputStream();
			InputStream instream = server.getInputStream();
			ostream.write(requestMsg.getBytes());
			byte[] inBuff = new byte[4096];
			// A single read: the reply is whatever that read returns, at most 4096 bytes.
			int len = instream.read(inBuff, 0, inBuff.length);
			if (len > 0) {
				TransactionRequest request = new RequestResponseParser().parseRequest(new String(inBuff, 0, len));
				// The reply with no waiting request holds only 2=900 and the end record, so it has
				// no transaction reference and counts as none.
				if (request != null && request.getTxnReference() != null) {
					return request;
				}
			}
		} catch (Exception e) {
			logger.error("Exception in getRequestForReference: " + e.getMessage());
		}
		return null;
	}
}
