/*
 * Gathers the terminal, settings and texts an instance shares. The bundle is looked up once, by
 * the Language setting or "en" when unset.
 */
package yes.yeseft.server;

import java.util.ResourceBundle;

import jpos.YESEFT;
import yes.yeseft.server.plugins.objects.Configuration;

/** What an instance's parts share: its terminal, its texts and its settings. */
public class YeseftContext {
	private final YESEFT yeseft;
	private final Configuration config;
	private final ResourceBundle resourceBundle;

	public YeseftContext(YESEFT yeseft, Configuration config) {
		this.yeseft = yeseft;
		this.config = config;
		this.resourceBundle = MessageResource.getBundle(config.getLanguage("en"));
	}

	public YESEFT getYeseft() { return yeseft; }
	public Configuration getConfig() { return config; }
	public ResourceBundle getResourceBundle() { return resourceBundle; }
}
