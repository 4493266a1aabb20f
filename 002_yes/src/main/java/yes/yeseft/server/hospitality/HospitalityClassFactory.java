/*
 * Builds, for one numbered instance, the configuration read from two property files and the
 * request dispatcher that serves it.
 */
package yes.yeseft.server.hospitality;

import yes.yeseft.server.plugins.interfaces.JVTClassFactory;
import yes.yeseft.server.plugins.interfaces.RequestDispatcher;
import yes.yeseft.server.plugins.objects.Configuration;
import yes.yeseft.util.CommonUtil;

/**
 * The hospitality plug-in of one instance. Its settings are those of the home folder's
 * properties/terminal.properties, overridden by INSTANCE_0n/properties/terminal.properties.
 */
public class HospitalityClassFactory implements JVTClassFactory {
	/**
	 * The instance number picks the instance folder and is passed on to each dispatcher.
	 */
	private final int instance;

	public HospitalityClassFactory(int instance) {
		this.instance = instance;
	}

	@Override
	public Configuration getConfiguration() {
		// Without a home folder the paths are relative to the working directory.
		String home = CommonUtil.getYesPayhome() != null ? CommonUtil.getYesPayhome() : ".";
		// %02d pads to two digits: instance 3 reads INSTANCE_03 and instance 12 reads INSTANCE_12.
		return Configuration.load(home + "/properties/terminal.properties",
				home + String.format("/INSTANCE_%02d", instance) + "/properties/terminal.properties");
	}

	@Override
	public RequestDispatcher getRequestDispatcher() {
		// Each call makes a new dispatcher.
		return new HospitalityRequestDispatcher(instance);
	}
}
