package com.ring3.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class RingUtil {
	// the folder under external storage where the ringtones are saved
	public static String getSubFolder() {
		return makeFolder("ring3");
	}

	// the folder for the parts of a download
	public static String getTempFolder() {
		return makeFolder("ring3/temp");
	}

	private static String makeFolder(String strName) {
		File folder = new File(Environment.getExternalStorageDirectory(), strName);
		// The result of mkdirs is not checked, so the path is returned even if the folder could
		// not be made.
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	public static boolean fileExist(String strPath) {
		return new File(strPath).exists();
	}

	// deletes the files in the folder
	public static void delAllFile(String strFolder) throws IOException {
		File[] files = new File(strFolder).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && !file.delete()) {
				throw new IOException("Failed to delete " + file);
			}
		}
	}
}
