/*
 * Starts the EVT. The constructor builds one StorageHandler that the EPOS interface and the
 * terminal port share, and starts each of them on its own thread. main loads the settings, wraps
 * the server in a HospitalityServer and starts the configured number of instances on one console
 * PED.
 */
package yes.yeseft.server;

import java.io.Closeable;

import org.apache.log4j.Logger;

import stubs.ConsolePED;
import yes.yeseft.server.evtinterface.CommInterfaceImpl;
import yes.yeseft.server.evtinterface.FileInterface;
import yes.yeseft.server.evtinterface.SocketInterface;
import yes.yeseft.server.evtinterface.StorageHandler;
import yes.yeseft.server.evtinterface.TerminalInterface;
import yes.yeseft.server.hospitality.HospitalityClassFactory;
import yes.yeseft.server.plugins.objects.Configuration;
import yes.yeseft.util.CommonUtil;

/**
 * The program's start: the EVT, with the EPOS interface that the settings choose and the EVT port
 * for the terminals, and the hospitality instances on the console PED.
 */
public class EVTServer implements Closeable {
	private static Logger logger = Logger.getLogger(EVTServer.class);
	private final SocketInterface socketInterface;
	private final TerminalInterface terminalInterface;

	/** Starts the EPOS interface and the EVT port. */
	public EVTServer(Configuration config) {
		StorageHandler storageHandler = new StorageHandler();
		CommInterfaceImpl eposInterface;
		// Only a setting equal to "file", ignoring case, picks the file interface; any other value
		// picks the socket interface, which is also kept for close.
		if (config.getEPOSInterface("socket").equalsIgnoreCase("file")) {
			eposInterface = new FileInterface(storageHandler, config.getEPOSInputDir("input"), config.getEPOSOutputDir("output"));
			socketInterface = null;
		} else {
			socketInterface = new SocketInterface(storageHandler, config.getEPOSPort(8000));
			eposInterface = socketInterface;
		}
		terminalInterface = new TerminalInterface(storageHandler, eposInterface, config.getEVTPort(9000));
		new Thread(eposInterface, "EPOSInterface").start();
		new Thread(terminalInterface, "EVTPort").start();
	}

	@Override
	public void close() {
		// socketInterface is null in file mode, so only the socket interface is told to stop
		// listening.
		if (socketInterface != null) {
			socketInterface.stopListening();
		}
		terminalInterface.close();
	}

	public static void main(String[] args) {
		// Settings come from properties/terminal.properties under YESPAYHOME, or under the working
		// directory when YESPAYHOME is not set.
		String home = CommonUtil.getYesPayhome() != null ? CommonUtil.getYesPayhome() : ".";
		Configuration config = Configuration.load(home + "/properties/terminal.properties");
		HospitalityServer hospitalityServer = new HospitalityServer(new EVTServer(config));
		// Every instance shares this one PED, which reads System.in.
		ConsolePED ped = new ConsolePED(System.in, System.out, "00000001");
		for (int instance = 1; instance <= config.getInstances(1); instance++) {
			hospitalityServer.startInstance(instance, new HospitalityClassFactory(instance), ped);
		}
		logger.info("EVT and " + hospitalityServer.tmMap.size() + " hospitality instance(s) started");
	}
}
