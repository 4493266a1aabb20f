package yes.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES key handling: a double-length key built from two key parts and a salt, the
 * three-key form of a key, and a Triple-DES (ECB, no padding) cipher run with such a key.
 */
public class CryptUtils {

	private static final String ALGORITHM = "DESede";
	private static final String TRANSFORMATION = "DESede/ECB/NoPadding";

	/**
	 * Builds a double-length (16 byte) key from the SHA-256 digest of the two parts and the salt.
	 */
	public static byte[] getKey(String one, String two, String salt) throws GeneralSecurityException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(bytes(one));
		digest.update(bytes(two));
		digest.update(bytes(salt));
		return Arrays.copyOf(digest.digest(), 16);
	}

	/**
	 * Returns the three-key (24 byte) Triple-DES form of a single (8), double (16) or triple (24)
	 * length key: K1K1K1, K1K2K1 or the key itself.
	 */
	public static byte[] getMasterKey(byte[] key) {
		byte[] masterKey = new byte[24];
		if (key.length == 8) {
			System.arraycopy(key, 0, masterKey, 0, 8);
			System.arraycopy(key, 0, masterKey, 8, 8);
			System.arraycopy(key, 0, masterKey, 16, 8);
		} else if (key.length == 16) {
			System.arraycopy(key, 0, masterKey, 0, 16);
			System.arraycopy(key, 0, masterKey, 16, 8);
		} else if (key.length == 24) {
			System.arraycopy(key, 0, masterKey, 0, 24);
		} else {
			throw new IllegalArgumentException("A Triple-DES key has 8, 16 or 24 bytes, not " + key.length);
		}
		return masterKey;
	}

	/**
	 * Runs Triple-DES over the data (a multiple of 8 bytes) with the given 24 byte key, in the
	 * given Cipher mode (Cipher.DECRYPT_MODE decrypts).
	 */
	public static byte[] decrypt(byte[] data, byte[] key, int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, ALGORITHM));
		return cipher.doFinal(data);
	}

	private static byte[] bytes(String text) {
		return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
	}
}
