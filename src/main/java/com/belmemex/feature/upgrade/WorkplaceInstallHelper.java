/*
 * Static helpers run during an upgrade: one rewrites the launcher's Workplace.ini, the other
 * brings the workspace data to a new version. updateWorkplaceIni drops the memory and GC lines
 * from the ini, turns a relative bundled-JRE path into an absolute one, and appends fresh VM
 * arguments before writing the file back. performNeededDbUpgrades compares the version stored by
 * WorkplaceDataHelper in the instance directory with the new one. Only if they differ does it
 * delete cached configuration files and run an UpgradeManager upgrade.
 */
package com.belmemex.feature.upgrade;

import com.belmemex.installer.util.SystemHelper;
import com.belmemex.upgrade.UpgradeManager;
import com.belmemex.upgrade.data.SaveData;
import com.belmemex.upgrade.db.DbUpgrader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.eclipse.core.runtime.Platform;

public class WorkplaceInstallHelper {
	private static final String EDGE_FILE = "edge.xml";
	private static final String CM_FOLDER = "cm";
	private static final String PLATFORM_CONFIG_FILE = "PlatformConfig";
	private static final String PLATFORM_CONFIG_OLD_FILE = "PlatformConfig.old";
	private static final String CONFIG_PROPERTIES = "config.properties";

	public final static String NODE_PROPERTIES = "node.properties";
	public static final String UPDATE_NODE_PROP_VERSION = "1.4.0.1";
	public static final String WORKPLACE_INI_FILE = "Workplace.ini";

	/**
	 * Removes generated configuration files from the instance directory; File.delete on a missing
	 * file just returns false, so absent files are not an error.
	 */
	private static void deleteJxtaConfigFiles(String anInstanceDir) {
		// Edge.xml
		File edge = new File(anInstanceDir, EDGE_FILE);
		edge.delete();

		// PlatformConfig is kept
		File platformConfig = new File(anInstanceDir, PLATFORM_CONFIG_FILE);

		// PlatformConfig.old
		File platformConfigOld = new File(anInstanceDir,
				PLATFORM_CONFIG_OLD_FILE);
		if (platformConfigOld.exists()) {
			platformConfigOld.delete();
		}

		// config.properties
		File configProperties = new File(anInstanceDir, CONFIG_PROPERTIES);
		configProperties.delete();

		// cm folder
		File cmFolder = new File(anInstanceDir, CM_FOLDER);
		SaveData.deleteDirectory(cmFolder);

	}

	/**
	 * Returns true only when the ini existed and was written back; a missing file or a write error
	 * gives false.
	 */
	public static boolean updateWorkplaceIni(File anInstallDir) {
		String relativePath = "";
		// On macOS the ini sits inside the application bundle's Contents/MacOS folder; elsewhere
		// it sits directly in the install directory.
		if (SystemHelper.isMac()) {
			relativePath = "Workplace.app" + File.separator + "Contents"
					+ File.separator + "MacOS" + File.separator
					+ WORKPLACE_INI_FILE;
		} else {
			relativePath = WORKPLACE_INI_FILE;
		}
		File workplaceIni = new File(anInstallDir, relativePath);
		if (workplaceIni.exists()) {
			// 0. Read Workplace.ini into memory (a string)
			StringBuffer contents = new StringBuffer();
			BufferedReader input = null;
			try {

				input = new BufferedReader(new FileReader(workplaceIni));
				String line = null;

				while ((line = input.readLine()) != null) {
					// Dropping these lines first means the values appended below are the only
					// copies, so repeated updates do not pile up duplicate VM arguments.
					if (!(line.startsWith("-Xms")
							|| line.startsWith("-Xmx")
							|| line.startsWith("-Dderby.storage.pageCacheSize") || line
								.startsWith("-Xincgc"))) {
						contents.append(line);
						contents.append(System.getProperty("line.separator"));
					}
				}
			} catch (FileNotFoundException fnfe) {
			} catch (IOException e) {
			} finally {
				try {
					if (input != null) {
						input.close();
					}
				} catch (IOException ex) {
				}
			}

			String iniContents = contents.toString();
			// 1. Figure out jre location.
			String sep = File.separator;
			String installLocation = anInstallDir.getAbsolutePath();
			String jreLocationSuffix = new StringBuffer(sep).append("jre")
					.append(sep).append("bin").append(sep).append("java")
					.toString();

			// 1b. Replace a jre location relative to the current directory
			// with the absolute one.
			String relativeJreLocation = (new StringBuffer()).append(".")
					.append(jreLocationSuffix).toString();
			// For example, with install location /opt/wp on Unix, "./jre/bin/java" becomes
			// "/opt/wp/jre/bin/java".
			if (iniContents.contains(relativeJreLocation)) {
				iniContents = iniContents.replace(relativeJreLocation,
						installLocation + jreLocationSuffix);
			}

			// 2. Generic Cleanup
			// 2a. Append missing VM args

			contents = new StringBuffer(iniContents);
			// The -Xms and -Xmx defaults are added only when the file has a -vmargs section.
			// contains checks the whole text, so a match anywhere inside a kept line also counts
			// as present.
			if (iniContents.contains("-vmargs")) {
				if (!iniContents.contains("-Xms")) {
					contents.append("-Xms96m");
					contents.append(System.getProperty("line.separator"));
				}
				if (!iniContents.contains("-Xmx")) {
					contents.append("-Xmx128m");
					contents.append(System.getProperty("line.separator"));
				}
			}
			// These two lines are always appended at the end, whether or not -vmargs is present.
			contents.append("-Xincgc").append(
					System.getProperty("line.separator")).append(
					"-Dderby.storage.pageCacheSize=250").append(
					System.getProperty("line.separator"));

			iniContents = contents.toString();
			// 3. Finally, write back to Workplace.ini

			Writer output = null;
			try {
				output = new BufferedWriter(new FileWriter(workplaceIni));
				output.write(iniContents);

			} catch (IOException e) {
				return false;
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (IOException ex) {
					}
				}
			}

			return true;

		}

		// ini does not exist
		return false;
	}

	public static void performNeededDbUpgrades(String aNewDataVersion) {
		String instanceDir = Platform.getInstanceLocation().getURL().getPath();
		WorkplaceDataHelper workplaceDataHelper = new WorkplaceDataHelper(
				instanceDir);
		String currentDataVersion = workplaceDataHelper
				.getProperty(WorkplaceDataHelper.DataProperties.VERSION);

		// currentDataVersion is never null here, because WorkplaceDataHelper falls back to its
		// default version.
		if (!aNewDataVersion.equals(currentDataVersion)) {
			deleteJxtaConfigFiles(instanceDir);

			if (DbUpgrader.isVersionSmaller(currentDataVersion,
					UPDATE_NODE_PROP_VERSION)) {
				// Delete node.properties in the instance directory when
				// upgrading from a data version older than
				// UPDATE_NODE_PROP_VERSION
				new File(instanceDir + File.separator + NODE_PROPERTIES)
						.delete();
			}

			// Cleanup is done before the upgrade runs, with the stored version as the starting
			// version and the new one as the target.
			UpgradeManager manager = new UpgradeManager(instanceDir,
					currentDataVersion, aNewDataVersion, false);
			manager.doUpgrade();
		}
	}

}
