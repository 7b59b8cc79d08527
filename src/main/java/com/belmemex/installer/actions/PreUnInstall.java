package com.belmemex.installer.actions;

import com.belmemex.installer.util.InstallerConstantsHelper;
import com.belmemex.startup.AutomaticStartup;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractUninstallAction;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

public class PreUnInstall extends AbstractUninstallAction {

	private static String INI_FILE = "Workplace.ini";
	private static String PROPERTIES_FILE = "Workplace.properties";

	/**
	 * Performs a pre-uninstallation actions:<br>
	 * 1. isProcessingAllowed() - shows informational dialog about running application (if any).<br>
	 * 2. disables autostart;<br>
	 * 3. deletes the configuration directory;<br>
	 * 4. deletes the installation property and ini files and the update mark.
	 */
	@Override
	public boolean uninstall(UninstallerContext context)
	throws UserCanceledException {

		String installDir = context.getInstallationDirectory().getAbsolutePath();
		// Strips trailing ".." parts, e.g. "/opt/app/bin/.." becomes "/opt/app", because
		// getParentFile drops ".." and getParent drops "bin".
		while (installDir.endsWith("..")) {
			installDir = new File(installDir).getParentFile().getParent();
		}
		// Stored so isApplicationRunning checks the normalized directory.
		context.setVariable("dir.install", installDir);

		//Performing all actions at isProcessingAllowed();
		if(!PreInstall.isProcessingAllowed(context)){
			return false;
		}

		AutomaticStartup.setDisabled(installDir);

		// removing of configuration directory
		InstallerConstantsHelper.deleteConfigurationDir(installDir, false);

		// deleting all information about installation inside the *.ini file or *.property file
		File deleteFile = new File(installDir + File.separator + PROPERTIES_FILE);
		// The properties file exists only for older installs, so a failed delete is ignored.
		if (!deleteFile.delete()) {
			// that's ok it was not an old installation
		}
		// On macOS the ini file lives inside the application bundle.
		if (Util.isMacOS()) {
			deleteFile = new File(installDir + File.separator + "Workplace.app" +
				                         File.separator + "Contents" +
				                         File.separator + "MacOS" +
				                         File.separator + INI_FILE);
		} else {
			deleteFile = new File(installDir + File.separator + INI_FILE);
		}
		deleteFile.delete();

		// The page is opened only in interactive mode; failures are ignored.
		if (!context.isUnattended()) {
			try {
				Util.showUrl(new URL("http://www.surveymonkey.com/s.asp?u=356022714047"));
			} catch (IOException ignore) {
				/* as it is completely ok */
			}
		}
		// Removes the update marker that PreInstall creates.
		File f = new File(installDir + File.separator + "update.col");
		f.delete();
		return true;
	}

	/**
	 * Changes OS variable user.dir to the dir one-level-upper (with respect for absence of parent).
	 *
	 * @param installDir - String - installation directory;
	 */
	private static void changeWorkingDir(String installDir) {
		// The current system properties become defaults of the new set, so only user.dir is
		// overridden.
		Properties p = new Properties(System.getProperties());
		String dir = new File(installDir).getParent();
		// A directory with no parent falls back to the first filesystem root.
		if (dir == null) {
			dir = File.listRoots()[0].getAbsolutePath();
		}
		p.setProperty("user.dir", dir);
		System.setProperties(p);
	}

	/**
	 * Share of the total uninstallation progress taken by this action.
	 * @return percentage of the total uninstallation
	 */
	public int getPercentOfTotalInstallation() {
		return 10;
	}
}
