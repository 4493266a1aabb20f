/*
 * Each member passes straight through to net.iharder.Base64. decode returns the library's result
 * and lets its exceptions through unchanged, and each stream class hands its stream and options to
 * the library's constructor.
 */
package yes.util;

import java.io.IOException;

/**
 * Base64 through net.iharder.Base64. The stream options are net.iharder's: 0 decodes, 1 encodes.
 */
public class Base64 {

	public static byte[] decode(String text) throws IOException {
		return net.iharder.Base64.decode(text);
	}

	public static class InputStream extends net.iharder.Base64.InputStream {

		public InputStream(java.io.InputStream in, int options) {
			super(in, options);
		}
	}

	public static class OutputStream extends net.iharder.Base64.OutputStream {

		public OutputStream(java.io.OutputStream out, int options) {
			super(out, options);
		}
	}
}
