/*
 * Supplies the version as a digit string and a dotted string; its main writes the digit string to
 * a file.
 */
package yes.yeseft;

import java.io.FileOutputStream;

public class Version {

	public static String getVersion() {
		return version;
		}

public static String getEVTVersion() {
	return "3.8.14";
	}

	public static String version  = "3814";

// Writes the version number to version.txt:
	public static void main(String[] argv) {

		try {
			// The relative name resolves against the working directory, and any existing file is
			// replaced.
			FileOutputStream fos = new FileOutputStream("version.txt");
			fos.write(getVersion().getBytes());
			fos.close();
			}
		catch(Exception e) { }

		}

}
