package com.belmemex.upgrade.data;

import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SaveData {

	/**
	 * Removes the directory and all it holds.
	 */
	public static void deleteDirectory(File aDirectory) {
		deleteDirectory(aDirectory, true);
	}

	/**
	 * Empties the directory; on an uninstall (isUninstall true) the directory itself goes too.
	 */
	public static void deleteDirectory(File aDirectory, boolean isUninstall) {
		// listFiles gives null for a missing or unreadable folder; then only the folder itself is
		// deleted, and only on an uninstall.
		File[] files = aDirectory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Subfolders are always removed whole, whatever isUninstall says; only the top
					// folder can be kept.
					deleteDirectory(file, true);
				} else {
					file.delete();
				}
			}
		}
		if (isUninstall) {
			aDirectory.delete();
		}
	}

	/**
	 * Records the data folder chosen for this installation as osgi.instance.area
	 * in the installation's configuration/config.ini, keeping its other entries.
	 * @return false when the file could not be read or written
	 */
	public static boolean saveIniInfo(InstallerContext context) {
		File configFile = new File(context.getInstallationDirectory(), "configuration" + File.separator + "config.ini");
		Properties config = new Properties();
		try {
			if (configFile.exists()) {
				try (InputStream in = new FileInputStream(configFile)) {
					config.load(in);
				}
			} else {
				// Creates the configuration folder so the write below can succeed when no
				// config.ini exists yet.
				configFile.getParentFile().mkdirs();
			}
			config.setProperty("osgi.instance.area", (String) context.getVariable("workspaceDirectory"));
			// Properties.store rewrites the whole file: the old comments and entry order are not
			// kept, and a timestamp comment line is added.
			try (OutputStream out = new FileOutputStream(configFile)) {
				config.store(out, "Configuration file");
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
