package yes.util;

public class TextUtil {

	/** Centres the text in the width; text longer than the width is cut. */
	public static String centerAlign(String text, int width) {
		if (text == null) {
			text = "";
		}
		if (text.length() >= width) {
			return text.substring(0, width);
		}
		int left = (width - text.length()) / 2;
		return repeatString(" ", left) + text + repeatString(" ", width - text.length() - left);
	}

	/** Puts the left text at the start and the right text at the end of one line of the width. */
	public static String fitToWidth(String left, String right, int width) {
		int room = width - right.length();
		if (left.length() > room) {
			left = left.substring(0, Math.max(room, 0));
		}
		return left + repeatString(" ", room - left.length()) + right;
	}

	/** The text repeated count times; none for a count below one. */
	public static String repeatString(String text, int count) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < count; i++) {
			builder.append(text);
		}
		return builder.toString();
	}

	/** Masks all but the last four characters of a card token or number. */
	public static String getMaskedToken(String token) {
		if (token == null || token.length() <= 4) {
			return token;
		}
		return repeatString("*", token.length() - 4) + token.substring(token.length() - 4);
	}
}
