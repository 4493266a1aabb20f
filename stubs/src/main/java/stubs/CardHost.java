/*
 * Stand-in for the acquirer's card host, which authorises card payments. It is not the host:
 * it approves a card number that passes the Luhn check and declines any other.
 */
package stubs;

public class CardHost {

	public static boolean authorise(String cardNumber) {
		if (cardNumber == null || !cardNumber.matches("[0-9]{12,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < cardNumber.length(); i++) {
			int digit = cardNumber.charAt(cardNumber.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}
}
