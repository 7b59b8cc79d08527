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
	static final String USER = "ic_User_8ae48af0f8efd1c000f8efd3f1b60002";
	static final String BOBJECT = "ic_BObject_8ae48a00f983bdc400f983beee020009";
	static final String FOLDER = "ic_Folder_8ae48a00f983bdc400f983beee020001";
	static final String ACCOUNT = "ic_Account_8ae48a00fb733ee500fb734224bc0662";
	static final String INVITATION = "ic_Invitation_8ae48a00fb9afbaf00fb9afef2cb026e";

	@TempDir
	File temp;

	/** Derby data of version 1.0.0: a personal database and one space. */
	static File oldData(File data) throws Exception {
		TestSupport.createDatabase(new File(data, "personal"), USER, BOBJECT, FOLDER, ACCOUNT, INVITATION);
		TestSupport.createDatabase(new File(data, "spaces/space1"), USER, BOBJECT, FOLDER, "ic_Task_8ae48af0fb159b2400fb15a180b6022c",
				"ic_Discussion_8ae48af0fb159b2400fb159c5bdb0225", "ic_Note_8ae48a3bfd4759ef00fd475e39ff0071",
				"ic_Document_8ae48a00fc0cf31e00fc0cfa2ae900b4", "ic_Link_8a8081a00b84f728010b84f78a18005c");
		return data;
	}

	static void assertUpgraded(File data, String version) throws Exception {
		assertTrue(TestSupport.hasColumn(new File(data, "personal"), INVITATION, "IA_8a8081a01198b90b011198b90bb40001"));
		assertTrue(TestSupport.hasColumn(new File(data, "personal"), "ic_BinaryMapping_8ae48aaffc3a4ebf00fc3a4f49999111", "ia_8ae48aaffc3a4ebf00fc3a4f49999113"));
		assertTrue(TestSupport.hasColumn(new File(data, "spaces/space1"), USER, "IA_8a80812412293e340112293e34d30001"));
		assertTrue(TestSupport.read(new File(data, "WorkplaceData.properties")).contains("data.version=" + version));
	}

	@Test
	void postInstallOfAnUpdateMovesTheConfigurationAndUpgradesTheData() throws Exception {
		File install = new File(temp, "app");
		File data = oldData(new File(temp, "data"));
		TestSupport.write(new File(install, "configuration/config.ini"), "osgi.bundles=plugins/belmemex_workplace_1.2.0.1\n");
		TestSupport support = TestSupport.context(install, "1.2.0.1");
		support.variables.put("workspaceDirectory", data.getAbsolutePath());
		support.variables.put("freshInstall", false);

		assertTrue(new PostInstall().install(support.installer()));

		assertFalse(new File(install, "configuration").exists());
		Properties config = new Properties();
		config.load(new FileInputStream(new File(InstallerConstantsHelper.getConfigurationDir("1.2.0.1", install.getAbsolutePath()), "config.ini")));
		assertEquals(data.getAbsolutePath(), config.getProperty("osgi.instance.area"));
		assertEquals("plugins/belmemex_workplace_1.2.0.1", config.getProperty("osgi.bundles"));
		assertUpgraded(data, "1.2.0.1");
		assertTrue(TestSupport.read(new File(install, "Workplace.properties")).contains("version=1.2.0.1"));
	}

	@Test
	void postUninstallRemovesTheApplicationFoldersAndAnUpdateKeepsThemEmpty() throws Exception {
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

			new PostUninstall().uninstall(support.uninstaller());

			for (String folder : folders) {
				assertEquals(forUpgrade, new File(install, folder).exists(), folder);
				assertFalse(new File(install, folder + "/sub").exists(), folder);
			}
			assertFalse(new File(config, "config.ini").exists());
		}
	}
}
