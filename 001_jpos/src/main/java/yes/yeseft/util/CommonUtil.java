package yes.yeseft.util;

public class CommonUtil {

	/**
	 * The home folder of the settings and data: the YESPAYHOME system property, else the
	 * YESPAYHOME environment variable; null when neither is set.
	 */
	public static String getYesPayhome() {
		return System.getProperty("YESPAYHOME", System.getenv("YESPAYHOME"));
	}
}
