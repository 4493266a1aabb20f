/*
 * Checks that Version.main writes the version number 3814 into version.txt in the working
 * directory, deleting the file before and after.
 */
package yes.yeseft;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class VersionTest {

	@Test
	public void mainWritesTheVersionNumber() throws Exception {
		File file = new File("version.txt");
		file.delete();
		Version.main(new String[0]);
		assertEquals("3814", new String(Files.readAllBytes(file.toPath())));
		file.delete();
	}
}
