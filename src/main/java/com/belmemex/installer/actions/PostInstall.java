package com.belmemex.installer.actions;

import com.belmemex.feature.upgrade.WorkplaceDataHelper;
import com.belmemex.installer.util.InstallerConstantsHelper;
import com.belmemex.startup.AutomaticStartup;
import com.belmemex.upgrade.UpgradeManager;
import com.belmemex.upgrade.data.SaveData;
import com.belmemex.upgrade.db.DbUpgrader;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PostInstall extends AbstractInstallAction {

	@Override
	public boolean install(InstallerContext context) throws UserCanceledException {
		// Nothing else runs unless the data folder was recorded first. Returning false stops the
		// installation here.
		if (!SaveData.saveIniInfo(context)) {
			Util.showErrorMessage("Couldn't record the data folder in the configuration !!!");
			return false;
		}
		// The freshly installed "configuration" folder is copied into the configuration directory
		// for CURRENTVERSION, then removed.
		String newConfigPath = context.getInstallationDirectory().getAbsolutePath() +
        File.separator + "configuration";
String destinationConfigPath = InstallerConstantsHelper.getConfigurationDir(
        context.getCompilerVariable("CURRENTVERSION"), context.getInstallationDirectory().getAbsolutePath());
try {
		redirectDirectory(newConfigPath, destinationConfigPath, false);
	} catch (IOException ioEx) {
		// Returning here keeps the source folder, because the delete below only runs after a
		// complete copy.
		Util.showErrorMessage("Couldn't create configuration in " + destinationConfigPath
		+ " from " + newConfigPath + " !!!");
		return false;
	}
		SaveData.deleteDirectory(new File(newConfigPath));
		// Disabling first, then enabling, re-registers automatic startup for the current
		// installation directory.
		AutomaticStartup.setDisabled(context.getInstallationDirectory().getAbsolutePath());
		AutomaticStartup.setEnabled(context.getInstallationDirectory().getAbsolutePath());

// set user data directory path
		String workspaceDirectory = "";

		// Any OS that is neither Windows nor Linux is treated as macOS, where the workspace lives
		// inside the application bundle.
		if (!Util.isWindows() && !Util.isLinux()) {
			workspaceDirectory = context.getInstallationDirectory().getAbsolutePath() +
					File.separator + "Workplace.app" + File.separator +
					"Contents" + File.separator +
					"MacOS" + File.separator +
					"workspace";
		} else {
			workspaceDirectory = context.getInstallationDirectory().getAbsolutePath() +
					File.separator + "workspace";
		}
		// Stays null on a fresh install, where no data upgrade runs.
		String currentDataVersion = null;
//properties written to Workplace.properties
		Properties prop = new Properties();
		InputStream propStream = null;
		File propFile = new File(context.getInstallationDirectory().getAbsolutePath() +
		                         File.separator + "Workplace.properties");
// 	This action should be performed only when an existing installation is upgraded
		if (!context.getBooleanVariable("freshInstall")) {
			//reading the old workspace location, depending on the version
			String currentVersion = context.getCompilerVariable("CURRENTVERSION");
			if (DbUpgrader.isVersionSmaller(currentVersion, "1.2.0.0")) {
				if (propFile.exists()) {
					try {
						propStream = new FileInputStream(propFile);
						prop.load(propStream);
						propStream.close();
						workspaceDirectory = prop.getProperty("workspaceDirectory");
					} catch (IOException ioEx) {
						return false;
					}
				}
			} else {
				File configFile = new File(destinationConfigPath + File.separator + "config.ini");
				if (configFile.exists()) {
					try {
						propStream = new FileInputStream(configFile);
						prop.load(propStream);
						propStream.close();
						workspaceDirectory = prop.getProperty("osgi.instance.area");
					} catch (IOException ioEx) {
						return false;
					}
				}
			}
			// The upgrade needs an existing workspace directory to work in.
			File dir = new File(workspaceDirectory);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			WorkplaceDataHelper workplaceDataHelper = new WorkplaceDataHelper(workspaceDirectory);
			currentDataVersion = workplaceDataHelper.getProperty(WorkplaceDataHelper.DataProperties.VERSION);
			String newDataVersion = context.getCompilerVariable("CURRENTVERSION");
			// Upgrades the workspace data from the version stored in the workspace to
			// CURRENTVERSION.
			UpgradeManager manager = new UpgradeManager(workspaceDirectory, currentDataVersion, newDataVersion, true);
			manager.doUpgrade();
		}

		// The properties file is rewritten with only the "version" key, so keys such as
		// "workspaceDirectory" are dropped.
		prop.clear();
		return saveProperty(prop, propFile, context);
	}

	/**
	 * Returns true without doing any of the steps in install.
	 */
	public boolean performUnattendedAction(InstallerContext context) {

		return true;
	}

	/**
	 * redirects directory into the new destination.
	 *
	 * @param sourceDirectory source directory.
	 * @param destinationDirectory target directory
	 * @param delete not used
	 * @throws IOException
	 */
	private void redirectDirectory(File sourceDirectory, File destinationDirectory, boolean delete) throws IOException {
		if (!destinationDirectory.exists()) {
			destinationDirectory.mkdir();
		}
		String destinationPath = destinationDirectory.getAbsolutePath();
		File[] files = sourceDirectory.listFiles();
		for (File file : files) {
			String redirectFileName = file.getName();
			if (file.isDirectory()) {
				String newDestinationPath = destinationPath + File.separator + redirectFileName;
				redirectDirectory(file, newDestinationPath, delete);
			} else {
				String newDestinationPath = destinationPath + File.separator + redirectFileName;
				redirectFile(file, newDestinationPath, delete);
			}
		}
	}

	/**
	 * redirects directory into the new destination.
	 *
	 * @param sourcePath source directory.
	 * @param destinationPath target directory
	 * @param delete not used
	 * @throws IOException
	 */
	private void redirectDirectory(String sourcePath, String destinationPath, boolean delete) throws IOException {
		File sourceDirectory = new File(sourcePath);
		File destinationDirectory = new File(destinationPath);
		redirectDirectory(sourceDirectory, destinationDirectory, delete);
	}

	/**
	 * redirects directory into the new destination.
	 *
	 * @param sourceDirectory source directory.
	 * @param destinationPath target directory
	 * @param delete not used
	 * @throws IOException
	 */
	private void redirectDirectory(File sourceDirectory, String destinationPath, boolean delete) throws IOException {
		File destinationDirectory = new File(destinationPath);
		redirectDirectory(sourceDirectory, destinationDirectory, delete);
	}

	/**
	 * redirects file into the new destination.
	 *
	 * @param sourceFile source file.
	 * @param destinationFile target location
	 * @param delete not used
	 * @throws IOException
	 */
	private void redirectFile(File sourceFile, File destinationFile, boolean delete) throws IOException {
		// Creates missing ancestors so the copy works even when the directory walk could not
		// create them.
		File parentDir = destinationFile.getParentFile();
		if (parentDir != null && !parentDir.exists()) {
			parentDir.mkdirs();
		}
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(sourceFile);
			out = new FileOutputStream(destinationFile);
			byte[] buffer = new byte[InstallerConstantsHelper.BUFFER_SIZE];
			while (true) {
				// read returns -1 at end of stream. Only the bytes actually read are written,
				// because the last chunk is usually shorter than the buffer.
				int bytesReaded = in.read(buffer);
				if (bytesReaded == -1) {
					break;
				}
				out.write(buffer, 0, bytesReaded);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * redirects file into the new destination.
	 *
	 * @param sourceFile source file.
	 * @param destinationPath target location
	 * @param delete not used
	 * @throws IOException
	 */
	private void redirectFile(File sourceFile, String destinationPath, boolean delete) throws IOException {
		File destinationFile = new File(destinationPath);
		redirectFile(sourceFile, destinationFile, delete);
	}

	/**
	 * redirects file into the new destination.
	 *
	 * @param sourcePath source file.
	 * @param destinationPath target location
	 * @param delete not used
	 * @throws IOException
	 */
	private void redirectFile(String sourcePath, String destinationPath, boolean delete) throws IOException {
		File sourceFile = new File(sourcePath);
		File destinationFile = new File(destinationPath);
		redirectFile(sourceFile, destinationFile, delete);
	}

	/**
	 * Share of the total installation progress taken by this action.
	 *
	 * @return percentage of the total installation
	 */
	public int getPercentOfTotalInstallation() {
		return 10;
	}

	/**
	 * Overwrites the whole file with the given properties plus "version" = CURRENTVERSION. Any
	 * IOException yields false, and install passes that result on.
	 */
	private static boolean saveProperty(Properties aProperty, File aPropFile, InstallerContext aContext) {
		try {
			aProperty.setProperty("version", aContext.getCompilerVariable("CURRENTVERSION"));

			OutputStream propStream = new FileOutputStream(aPropFile);
			try {
				aProperty.store(propStream, "Installation property file");
			} finally {
				propStream.close();
			}
			return true;
		} catch (IOException ioEx) {
			return false;
		}
	}
}
