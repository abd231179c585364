// Stand-in for the host's global settings: the folder of the user's own data (the system property
// userdata.dir, or "userdata" in the working directory).
package no.dravivio.common;

import java.io.File;

public class Globals {

	public static File getUserDataDir() {
		return new File(System.getProperty("userdata.dir", "userdata"));
	}
}
