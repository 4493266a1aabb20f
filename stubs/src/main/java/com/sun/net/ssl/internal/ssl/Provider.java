// A stand-in for the JSSE provider class that the JDK no longer ships
// (com.sun.net.ssl.internal.ssl.Provider). It offers the JDK's own JSSE:
// every service of the installed SunJSSE provider is registered here under the same class.

package com.sun.net.ssl.internal.ssl;

import java.security.Security;

public final class Provider extends java.security.Provider {

	private static final long serialVersionUID = 1L;

	private static final String JSSE_NAME = "SunJSSE";

	public Provider() {
		super(JSSE_NAME, 1.0, "Stand-in for the JSSE provider, offering the JDK's SunJSSE services");
		java.security.Provider jsse = Security.getProvider(JSSE_NAME);
		if (jsse != null) {
			for (Service service : jsse.getServices()) {
				putService(new Service(this, service.getType(), service.getAlgorithm(),
						service.getClassName(), null, null));
			}
		}
	}
}
