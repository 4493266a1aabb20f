package yes.yeseft.server.plugins.interfaces;

import yes.yeseft.server.plugins.objects.Configuration;

/** Makes the plug-in of one instance for the host. */
public interface JVTClassFactory {
	Configuration getConfiguration();
	RequestDispatcher getRequestDispatcher();
}
