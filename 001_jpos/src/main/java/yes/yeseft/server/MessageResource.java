package yes.yeseft.server;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The texts that the terminal shows and prints, from the bundle "messages". */
public class MessageResource {
	private static final String BUNDLE = "messages";

	public static ResourceBundle getBundle(String language) {
		return ResourceBundle.getBundle(BUNDLE, new Locale(language));
	}

	/** The text of the key, or the default when the bundle has none. */
	public static String getMessage(String key, String defaultMessage) {
		try {
			return ResourceBundle.getBundle(BUNDLE).getString(key);
		} catch (MissingResourceException e) {
			return defaultMessage;
		}
	}
}
