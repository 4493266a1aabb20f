package yes.yeseft.server;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import jpos.YESEFT;

import org.apache.log4j.Logger;

import stubs.ConsolePED;
import yes.yeseft.server.plugins.interfaces.JVTClassFactory;
import yes.yeseft.server.plugins.interfaces.RequestDispatcher;
import yes.yeseft.server.plugins.objects.Configuration;

/** Hosts the hospitality instances, each made by its plug-in factory, and the EVT they talk to. */
public class HospitalityServer {
	private static Logger logger = Logger.getLogger(HospitalityServer.class);
	/** The dispatcher of each instance, by instance number. */
	public final Map<Integer, RequestDispatcher> tmMap = new ConcurrentSkipListMap<Integer, RequestDispatcher>();
	private final Closeable evtServer;

	public HospitalityServer(Closeable evtServer) {
		this.evtServer = evtServer;
	}

	/** Makes the instance's terminal on the PED and starts the dispatcher that its factory makes. */
	public void startInstance(int instance, JVTClassFactory classFactory, ConsolePED ped) {
		Configuration config = classFactory.getConfiguration();
		YeseftContext context = new YeseftContext(new YESEFT(instance, config, ped, this), config);
		RequestDispatcher dispatcher = classFactory.getRequestDispatcher();
		dispatcher.setYeseftContext(context);
		dispatcher.setTransactionHandler(new TransactionRequestHandler(context));
		tmMap.put(instance, dispatcher);
		dispatcher.startListeningForRequest();
		logger.info("Hospitality instance " + instance + " started");
	}

	/** Stops every instance and the EVT. */
	public void closeHospitalityAndEvtServer() {
		for (RequestDispatcher dispatcher : tmMap.values()) {
			dispatcher.stopListeningForRequest();
		}
		try {
			evtServer.close();
		} catch (IOException e) {
			logger.error("Error closing the EVT", e);
		}
	}
}
