package cz.ixvorix.krizovatky.android.util;

import android.os.Environment;

import java.io.File;

public class FileTool extends ma.util.android.tools.FileTool {

	/**
	 * Vraci externi adresare pro tuto aplikaci.
	 * @return adresar nebo null v pripade chyby
     */
	public static File getExternalDirectory() {
		File directory = null;
		if (isExternalStorageWritable()) {
			// The path is fixed under the external storage root instead of being taken from a
			// Context.
			directory = new File(Environment.getExternalStorageDirectory(), "Android/data/cz.ixvorix.krizovatky");
			// Gives null if the directory cannot be created. An existing path is returned without
			// checking that it is a directory.
			if (!directory.exists() && !directory.mkdirs()) directory = null;
		}
		return directory;
	}

	/**
	 * Vraci docasny adresar v externim adresari aplikace.
	 * @return adresar nebo null v pripade chyby
	 */
	public static File getTempDirectory() {
		// Gives null whenever the external directory is unavailable, so callers must check before
		// use.
		File externalDirectory = getExternalDirectory();
		File directory = null;
		if (externalDirectory != null) {
			directory = new File(externalDirectory, "tmp");
			if (!directory.exists() && !directory.mkdirs()) directory = null;
		}
		return directory;
	}
}
