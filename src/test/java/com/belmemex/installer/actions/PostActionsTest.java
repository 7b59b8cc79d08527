/*
 * Runs PostInstall and PostUninstall on a TestSupport context over temporary folders and checks
 * the files they leave behind. After an update, the installation's configuration/config.ini moves
 * to the per-user folder that getConfigurationDir gives for the version and installation. The
 * moved file gains the data folder as osgi.instance.area, and the old data is upgraded. When the
 * move can't happen, install answers false and the file stays where it was. An uninstall empties
 * the application folders and removes them unless it is for an upgrade.
 */
package com.belmemex.installer.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmemex.TestSupport;
import com.belmemex.installer.util.InstallerConstantsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PostActionsTest {
	@TempDir
	File temp;

	@Test
	void postInstallOfAnUpdateMovesTheConfigurationAndUpgradesTheData() throws Exception {
		// freshInstall false marks an update, over the 1.0.0 Derby data from oldData.
		File install = new File(temp, "app");
		File data = TestSupport.oldData(new File(temp, "data"));
		TestSupport.write(new File(install, "configuration/config.ini"), "osgi.bundles=plugins/belmemex_workplace_1.2.0.1\n");
		TestSupport support = TestSupport.context(install, "1.2.0.1");
		support.variables.put("workspaceDirectory", data.getAbsolutePath());
		support.variables.put("freshInstall", false);

		assertTrue(new PostInstall().install(support.installer()));

		// The installation's configuration folder is gone. The per-user file keeps the old
		// osgi.bundles entry next to the new osgi.instance.area.
		assertFalse(new File(install, "configuration").exists());
		Properties config = new Properties();
		config.load(new FileInputStream(new File(InstallerConstantsHelper.getConfigurationDir("1.2.0.1", install.getAbsolutePath()), "config.ini")));
		assertEquals(data.getAbsolutePath(), config.getProperty("osgi.instance.area"));
		assertEquals("plugins/belmemex_workplace_1.2.0.1", config.getProperty("osgi.bundles"));
		TestSupport.assertUpgraded(data, "1.2.0.1");
		assertTrue(TestSupport.read(new File(install, "Workplace.properties")).contains("version=1.2.0.1"));
	}

	@Test
	void postInstallKeepsTheConfigurationItCannotMove() throws Exception {
		File install = new File(temp, "app");
		// The installation's config.ini cannot take the place of the per-user one, because a
		// folder already has that name.
		TestSupport.write(new File(install, "configuration/config.ini"), "osgi.bundles=plugins/belmemex_workplace_1.2.0.1\n");
		// a folder stands where the per-user config.ini goes
		new File(InstallerConstantsHelper.getConfigurationDir("1.2.0.1", install.getAbsolutePath()), "config.ini").mkdirs();
		TestSupport support = TestSupport.context(install, "1.2.0.1");
		support.variables.put("workspaceDirectory", new File(temp, "data").getAbsolutePath());
		support.variables.put("freshInstall", true);

		// install answers false, and the installation's config.ini still holds its entry.
		assertFalse(new PostInstall().install(support.installer()));
		assertTrue(TestSupport.read(new File(install, "configuration/config.ini")).contains("osgi.bundles=plugins/belmemex_workplace_1.2.0.1"));
	}

	@Test
	void postUninstallRemovesTheApplicationFoldersAndAnUpdateKeepsThemEmpty() throws Exception {
		// Each run has its own installation folder, so the plain uninstall and the upgrade
		// uninstall share no files.
		for (boolean forUpgrade : new boolean[] {false, true}) {
			File install = new File(temp, "app" + forUpgrade);
			String[] folders = {"features", "plugins", "jre", ".install4j"};
			for (String folder : folders) {
				TestSupport.write(new File(install, folder + "/sub/file.txt"), "x");
			}
			File config = new File(InstallerConstantsHelper.getConfigurationDir("1.2.0.1", install.getAbsolutePath()));
			TestSupport.write(new File(config, "config.ini"), "x=y\n");
			TestSupport support = TestSupport.context(install, "1.2.0.1");
			support.uninstallForUpgrade = forUpgrade;

			assertTrue(new PostUninstall().uninstall(support.uninstaller()));

			for (String folder : folders) {
				// After an upgrade uninstall, each of the four folders still exists but without
				// its sub folder. After a plain uninstall, each folder is gone. In both cases the
				// per-user config.ini is removed.
				assertEquals(forUpgrade, new File(install, folder).exists(), folder);
				assertFalse(new File(install, folder + "/sub").exists(), folder);
			}
			assertFalse(new File(config, "config.ini").exists());
		}
	}
}
