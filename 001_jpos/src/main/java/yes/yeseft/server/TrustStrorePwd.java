package yes.yeseft.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives the password of a trust store or key store from a path: when the path names a
 * file, from the file's content, otherwise from the path itself. The password is the
 * SHA-256 digest of that, in upper-case hex.
 */
public class TrustStrorePwd {

	private final String path;

	public TrustStrorePwd(String path) {
		this.path = path;
	}

	public String generateTrustStorePassword() {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is not available", e);
		}

		File file = new File(path);
		if (file.isFile()) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) > 0) {
					digest.update(buffer, 0, read);
				}
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot read " + path, e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			digest.update(path.replace('\\', '/').getBytes(StandardCharsets.UTF_8));
		}

		StringBuilder password = new StringBuilder();
		for (byte b : digest.digest()) {
			password.append(String.format("%02X", b & 0xFF));
		}
		return password.toString();
	}
}
