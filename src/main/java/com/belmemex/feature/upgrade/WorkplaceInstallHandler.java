/*
 * Eclipse update install handler that, after a successful feature install, rewrites files under
 * the platform install location to match the new feature version. installCompleted first runs init
 * to fill the install directory and version fields. It then updates Workplace.properties, the
 * plugin path in configuration/config.ini and the VM arguments in Workplace.ini, in that order. A
 * RuntimeException from any step stops the rest and shows an error dialog; I/O failures in the
 * config step reach that handler because they are wrapped.
 */
package com.belmemex.feature.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.update.core.BaseInstallHandler;

/***
 * When the feature is installed/upgraded, updates the version string in
 * Workplace.properties in the installation root directory and injects VM
 * arguments into Workplace.ini.
 */

public class WorkplaceInstallHandler extends BaseInstallHandler {

	public final static String CONFIGURATION_DIR = "configuration";
	public final static String CONFIGURATION_FILE = "config.ini";
	private final static String PLUGINS_DIR = "plugins";
	private final static String WORKPLACE_PLUGIN_DIR_PREFIX = "belmemex_workplace_";

	public final static String PROPERTY_VERSION = "version"; // version property
	public final static String WORKPLACE_PROPERTIES_FILE = "Workplace.properties";

	private File mInstallDir = null;

	private String mNewWorkplaceVersion = null;

	public void installCompleted(boolean success) throws CoreException {

		try {
			if (success) {
				// init must run before the update steps: each step reads mInstallDir, and the
				// first two also read the new version.
				init();

				// 1. Update version property
				this.updateWorkplaceProperties();

				// 2. Update the configuration file.
				this.updateConfigurationFile();

				// 3. Workplace.ini: Inject VM arguments
				this.updateWorkplaceIni();
			}
		} catch (RuntimeException e) {
			showFailureDialog();
		}
	}

	private void init() {
		mInstallDir = new File(Platform.getInstallLocation().getURL().getPath());
		// The feature field is inherited from BaseInstallHandler; its versioned identifier
		// supplies the version written into the files.
		mNewWorkplaceVersion = feature.getVersionedIdentifier().getVersion()
				.toString();
	}

	private static void showFailureDialog() {
		JOptionPane.showMessageDialog(null, "The Workplace update could not be completed.",
				"Workplace Update", JOptionPane.ERROR_MESSAGE);
	}

	private void updateWorkplaceProperties() {
		File workplaceProperties = new File(mInstallDir,
				WORKPLACE_PROPERTIES_FILE);
		WorkplaceInstallHandler.updateWorkplaceProperties(workplaceProperties,
				mNewWorkplaceVersion);
	}

	/**
	 * Static, so it works on any given properties file. Returns true only when the version key was
	 * changed and written. Returns false when the version already matched, or after showing the
	 * failure dialog on an I/O error. Other keys in the file are kept.
	 */
	public static boolean updateWorkplaceProperties(File workplaceProperties,
			String version) {
		try {
			if (!workplaceProperties.exists())
				workplaceProperties.createNewFile();

			Properties properties = new Properties();
			// load properties file
			InputStream propInStream = new FileInputStream(workplaceProperties);
			properties.load(propInStream);
			propInStream.close();

			String prevVersion = properties
					.getProperty(WorkplaceInstallHandler.PROPERTY_VERSION);
			if (version.equals(prevVersion)) {
				// same version already recorded. Nothing to do.
				return false;
			}

			// write back version to properties file
			OutputStream propOutStream = new FileOutputStream(
					workplaceProperties);
			properties.setProperty(WorkplaceInstallHandler.PROPERTY_VERSION,
					version);
			properties.store(propOutStream,
					"Installation property file (updated by the application)");
			propOutStream.close();

			return true;
		} catch (FileNotFoundException e) {
			showFailureDialog();
		} catch (IOException e) {
			showFailureDialog();
		}
		return false;
	}

	private void updateConfigurationFile() {
		File configFile = new File(mInstallDir, CONFIGURATION_DIR + File.separator + CONFIGURATION_FILE);
		if (!configFile.exists()) {
			return;
		}
		try {
			String prefix = PLUGINS_DIR + "/" + WORKPLACE_PLUGIN_DIR_PREFIX;
			String contents = new String(Files.readAllBytes(configFile.toPath()), "UTF-8");
			// Replaces the version suffix of each plugin path that starts with the prefix. For
			// example, with new version 3.0.0, "plugins/<prefix>2.1.0_x" becomes
			// "plugins/<prefix>3.0.0". The match stops at the first character that is not a word
			// character, dot or hyphen, such as a comma or slash. The prefix is quoted literally
			// and the replacement is escaped, so a "$" in it is not read as a group reference.
			contents = contents.replaceAll(Pattern.quote(prefix) + "[\\w.-]+",
					Matcher.quoteReplacement(prefix + mNewWorkplaceVersion));
			Files.write(configFile.toPath(), contents.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void updateWorkplaceIni() {
		WorkplaceInstallHelper.updateWorkplaceIni(mInstallDir);
	}

	private void copyFile(File aSourceFile, File aDestinationFile)
			throws IOException {
		InputStream in = new FileInputStream(aSourceFile);
		OutputStream out = new FileOutputStream(aDestinationFile);

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

}
