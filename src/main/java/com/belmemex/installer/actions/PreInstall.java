package com.belmemex.installer.actions;

import com.belmemex.installer.screens.DirectorySelectionScreen;
import com.belmemex.installer.util.InstallerConstantsHelper;
import com.belmemex.installer.util.LockManager;
import com.belmemex.upgrade.data.SaveData;
import com.belmemex.upgrade.db.DbUpgrader;
import com.exe4j.runtime.util.FileUtil;
import com.install4j.api.ApplicationRegistry;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

public class PreInstall  extends AbstractInstallAction {

	/**
	 * Static and shared: set during install and read through getWsLocation.
	 */
	private static String wsLocation = "";

	private static final String RETRY_BUTTON =
			"Retry";
	private static final String CANCEL_BUTTON =
			"Cancel";
	private static final String SETUP_TITLE =
			"Setup";
	private static final String APPLICATION_DEFAULT_LOCATION =
			"You don't have write permissions for the default application directory." +
					"\nPlease ask your system administrator to install Workplace for you, " +
					"or select a different installation location using Custom setup.";
	private static final String DATA_DEFAULT_LOCATION =
			"You don't have write permissions for the default data directory." +
					"\nPlease ask your system administrator to install Workplace for you, " +
					"or select a different location.";
	private static final String RUNNING_APPLICATION =
			"You cannot proceed with a running application.\n" +
					"Please shut down Belmemex Workplace and click Retry.";

	/**
	 * Performs a pre-installation actions:<br>
	 * 1. For the default setup checks write permissions of the default directories.<br>
	 * 2. isProcessingAllowed() - shows informational dialog about running application (if any).<br>
	 * 3. Determines the Workplace Data directory.<br>
	 * 4. Removes the old configuration, features and plugins directories.
	 *
	 * @param context - InstallerContext
	 * @return 	true - if the installation can continue;
	 * 			false - installation should not continue.
	 * @throws UserCanceledException
	 */
	public boolean install(InstallerContext context) throws UserCanceledException {
		//default directory (setup type dialog)
		if (new Integer(0).equals(context.getVariable("InstallChoice"))) {

			// getting default directories for installation
			String[] directories = InstallerConstantsHelper.getDefaultDirectories();
			// Index 0 is the application folder and index 1 is the data folder.
			File dataFolder = new File(directories[1]);
			File appFolder = new File(directories[0]);

			// flags that shows is there previous data
			boolean dataExisted = dataFolder.exists();
			boolean appExisted = appFolder.exists();

			// user cannot write into the data folder
			if (!dataExisted) {
				// Write permission is tested by creating the folder. The topmost missing folder is
				// taken before mkdirs so that deleting it removes exactly what the test created.
				File dataCreated = DirectorySelectionScreen.firstMissingFolder(dataFolder);
				if (!dataFolder.mkdirs()) {
					Util.showWarningMessage(DATA_DEFAULT_LOCATION);
					context.setVariable("continueInstall", false);
					return false;
				} else {
					SaveData.deleteDirectory(dataCreated);
				}
			} else if (!DirectorySelectionScreen.canWrite(dataFolder.getAbsolutePath())) {
				Util.showWarningMessage(DATA_DEFAULT_LOCATION);
				context.setVariable("continueInstall", false);
				return false;
			}

			// user cannot write into the app folder
			if (!appExisted) {
				File appCreated = DirectorySelectionScreen.firstMissingFolder(appFolder);
				if (!appFolder.mkdirs()) {
					Util.showWarningMessage(APPLICATION_DEFAULT_LOCATION);
					context.setVariable("continueInstall", false);
					return false;
				} else {
					SaveData.deleteDirectory(appCreated);
				}
				// as we have no previous data we should notify installer
				context.setVariable("freshInstall", true);
			} else if (!DirectorySelectionScreen.canWrite(appFolder.getAbsolutePath())) {
				Util.showWarningMessage(APPLICATION_DEFAULT_LOCATION);
				context.setVariable("continueInstall", false);
				return false;
			} else {
				context.setVariable("freshInstall", false);
			}

			context.setVariable("workspaceDirectory", directories[1]);
			context.setInstallationDirectory(new File(directories[0]));
		}

		//for update-install
		if (!isProcessingAllowed(context)) {
			return false;
		}
		File installDir = context.getInstallationDirectory();

		// Can't proceed if installation directory is not defined.
		if (null == installDir) {
			Util.showErrorMessage("Installation directory is not selected!");
			return false;
		}

		if (ApplicationRegistry.isUpdateDirectory(installDir) &&
				null == context.getVariable("workspaceDirectory")) {

			//getting the installed version so we could extract workspace location
			String version = InstallerConstantsHelper.getBelmemexInstalledVersion(installDir.getAbsolutePath());
			if (!"".equals(version) && version != null) {
				wsLocation = DirectorySelectionScreen.getDataDirectory(version, installDir.getAbsolutePath());
			} else {

				// we're trying to find workspace folder of a very old version
				wsLocation = DirectorySelectionScreen.getDataDirectory("1.0.3.16", installDir.getAbsolutePath());

				// if ws folder is still not determined...
				if (wsLocation == null) {

					// trying to find old data folder
					wsLocation = DirectorySelectionScreen.getDataDirectory("1.2.0.1", installDir.getAbsolutePath());

					// if there's still no ws folder, the default one is used
					if (wsLocation == null) {
						Util.showWarningMessage("Install-Update mode: " +
								"\nInstaller was not able to detect Workplace Data folder of previous installed version!" +
								"\nBelmemex will use standard Workplace Data folder.");
						wsLocation = InstallerConstantsHelper.getDefaultDirectories()[1];
					}
				}
			}
			context.setVariable("workspaceDirectory", wsLocation);
		} else {
			wsLocation = (String) context.getVariable("workspaceDirectory");
			if (wsLocation == null) {
				Util.showErrorMessage("Workplace Data directory is not selected!");
				return false;
			}
		}
		if (null == context.getVariable("workspaceDirectory")) {
			Util.showErrorMessage("Workplace Data folder is not selected!");
			return false;
		}

		//marking an update from a version older than 1.2.0.0
		String oldVersion = InstallerConstantsHelper.getBelmemexInstalledVersion(installDir.getAbsolutePath());
		if (!"".equals(oldVersion) && DbUpgrader.isVersionSmaller(oldVersion, "1.2.0.0")) {
			try {
				File f = new File(installDir + File.separator + "update.col");
				f.createNewFile();
			} catch (IOException ex) {//ignore the exception
			}
		}
		// The old configuration, features and plugins are removed before the new files are laid
		// down.
		InstallerConstantsHelper.deleteConfigurationDir(installDir.getAbsolutePath(), false);
		SaveData.deleteDirectory(new File(installDir.getAbsoluteFile() + File.separator + "features"));
		SaveData.deleteDirectory(new File(installDir.getAbsoluteFile() + File.separator + "plugins"));
		return true;
	}

	/**
	 * This method is using in both PreInstall.install() and PreUnInstall.uninstall() as first step
	 * in order to check is there running application. It shows appropriate
	 * dialog and waits till application will be closed or user press Cancel.
	 * @param context - Context
	 * @return true - processing should be allowed (application is closed);
	 * 		   false - processing should be forbidden
	 */
	public static boolean isProcessingAllowed(Context context){
		// showOptionDialog returns the button index: 0 is Retry and 1 is Cancel. Math.abs below
		// also maps -1, the closed dialog, to cancel.
		int retry = 0; // 0 means Retry button
		while(retry==0 && isApplicationRunning(context)){
			try {
				retry = Util.showOptionDialog(RUNNING_APPLICATION, new String[]{RETRY_BUTTON, CANCEL_BUTTON}, 1);
			} catch (Exception e) {
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Util.showMessage(writer.toString());
				retry = 1;
			}
		}
		// Cancel button or closed dialog
		if(Math.abs(retry)==1){
			context.setVariable("continueInstall",false);
			return false;
		}
		else{
			context.setVariable("continueInstall",true);
			return true;
		}
	}

	public static String getWsLocation() {
		return wsLocation;
	}

	/**
	 * Share of the total installation progress taken by this action.
	 * @return percentage of the total installation
	 */
	public int getPercentOfTotalInstallation() {
		return 10;
	}

	/**
	 * Checks if the application is running right now.
	 *
	 * @return 	true - workspace location was defined and locked;
	 * 			false - workspace location was not defined or this folder is not locked.
	 */
	public static boolean isApplicationRunning(Context context) {
		// A fresh install has no previous application that could be running.
		if (context.getBooleanVariable("freshInstall")) {
			return false;
		}
		// PreUnInstall stores the normalized path in "dir.install", and that path takes precedence
		// here.
		String installDir = (String) context.getVariable("dir.install");
		if (installDir == null) {
			installDir = context.getInstallationDirectory().getAbsolutePath();
		}
		String installedVersion = "";
		String workspaceLocation = "";
		try {
			installedVersion = InstallerConstantsHelper.getBelmemexInstalledVersion(installDir);
			if ("".equals(installedVersion)) {
				// no workplace build is installed
				return false;
			}
			Properties prop = new Properties();
			// A missing file means there is no workspace to check, which counts as not running.
			if (DbUpgrader.isVersionSmaller(installedVersion, "1.2.0.0")) {
				File propFile = new File(installDir + File.separator + "Workplace.properties");
				if (!propFile.exists()) {
					// no properties file, so there's no workspace to check
					return false;
				}
				prop.clear();
				InputStream propStream = new FileInputStream(propFile);
				try {
					prop.load(propStream);
				} finally {
					propStream.close();
				}
				workspaceLocation = prop.getProperty("workspaceDirectory");
			}
			else {
				String configPath = InstallerConstantsHelper.getConfigurationDir(installedVersion, installDir);
				File configFile = new File(configPath + File.separator + "config.ini");
				if (!configFile.exists()) {
					// no config file, so there's no workspace to check
					return false;
				}
				InputStream propStream = new FileInputStream(configFile);
				try {
					prop.clear();
					prop.load(propStream);
					workspaceLocation = prop.getProperty("osgi.instance.area");
				} finally {
					if (propStream != null) {
						propStream.close();
						propStream = null;
					}
				}
			}

			// The application counts as running only while its workspace is locked.
			return LockManager.isLocked(workspaceLocation);
		} catch (IOException e) {
			// Read errors are shown and then treated as not running, so processing can continue.
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			Util.showMessage(writer.toString());

			return false;
		}
	}




	/**
	 * Extracts the bundled user.jar and i4jruntime.jar into the %installDir%/.install4j directory
	 * when updating a version older than 1.2.0.0.
	 * @param installDir - String - installation directory;
	 */
	public void copyUserJar(String installDir) {
		String version = InstallerConstantsHelper.getBelmemexInstalledVersion(installDir);
		if ("".equals(version)) {
			return;
		}
		if (ApplicationRegistry.isUpdateDirectory(new File(installDir)) &&
				DbUpgrader.isVersionSmaller(version, "1.2.0.0")) {
			String src = "com.belmemex.workplace.installer.custom.jar";
			String outputFile = installDir + File.separator + ".install4j" + File.separator +
			                    "user.jar";
			InputStream is = getClass().getClassLoader().
			        getResourceAsStream(src);
			try {
				FileUtil.extractFile(is, new File(outputFile), -1, null, false);
			} catch (IOException ex) {
				Util.showErrorMessage("Couldn't extract " + src + " into " + outputFile + " !!!");
			}
			src = "i4jruntime.jar";
			outputFile = installDir + File.separator + ".install4j" + File.separator + "i4jruntime.jar";
			is = getClass().getClassLoader().
					getResourceAsStream(src);
			try {
				FileUtil.extractFile(is, new File(outputFile), -1, null, false);
			} catch (IOException ex) {
				Util.showErrorMessage("Couldn't extract " + src + " into " + outputFile + " !!!");
			}
		}
	}
}
