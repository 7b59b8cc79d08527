package com.belmemex.installer.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmemex.TestSupport;
import com.belmemex.installer.util.InstallerConstantsHelper;
import com.belmemex.installer.util.LockManager;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreActionsTest {
	@TempDir
	File temp;

	@AfterEach
	void unregister() {
		TestSupport.uninstallAll();
	}

	/** A registered installation of 1.2.0.1 whose per-user configuration names its data folder. */
	File installed(File data) throws Exception {
		// Plugins and features are filled so the update test can see them removed; the per-user
		// config.ini holds only osgi.instance.area.
		File app = TestSupport.install(new File(temp, "app"), "1.2.0.1");
		TestSupport.write(new File(app, "plugins/belmemex_workplace_1.2.0.1/preferences.ini"), "x=y\n");
		TestSupport.write(new File(app, "features/f.xml"), "x");
		TestSupport.write(new File(InstallerConstantsHelper.getConfigurationDir("1.2.0.1", app.getAbsolutePath()), "config.ini"),
				"osgi.instance.area=" + data.getAbsolutePath() + "\n");
		return app;
	}

	@Test
	void defaultSetupTakesTheDefaultFolders() throws Exception {
		// With InstallChoice 0 and no installation directory, PreInstall sets the first default
		// folder as the installation directory and the second as workspaceDirectory, and sets
		// continueInstall true.
		TestSupport support = TestSupport.context(null, "1.2.0.1");
		support.variables.put("InstallChoice", 0);

		assertTrue(new PreInstall().install(support.installer()));

		String[] defaults = InstallerConstantsHelper.getDefaultDirectories();
		assertEquals(new File(defaults[0]), support.installationDirectory);
		assertEquals(defaults[1], support.variables.get("workspaceDirectory"));
		assertEquals(true, support.variables.get("continueInstall"));
	}

	@Test
	void updateFindsTheDataFolderAndRemovesTheOldApplication() throws Exception {
		File data = new File(temp, "data");
		File app = installed(data);
		TestSupport support = TestSupport.context(app, "1.2.0.1");
		// InstallChoice 1 on the existing installation: the data folder is read from its per-user
		// config.ini. The old plugins, features and that config.ini are removed.
		support.variables.put("InstallChoice", 1);

		assertTrue(new PreInstall().install(support.installer()));

		assertEquals(data.getAbsolutePath(), support.variables.get("workspaceDirectory"));
		assertFalse(new File(app, "plugins").exists());
		assertFalse(new File(app, "features").exists());
		assertFalse(new File(InstallerConstantsHelper.getConfigurationDir("1.2.0.1", app.getAbsolutePath()), "config.ini").exists());
	}

	@Test
	void runningApplicationStopsTheInstallation() throws Exception {
		File data = new File(temp, "data");
		File app = installed(data);
		File lock = new File(data, ".metadata/.lock");
		TestSupport.write(lock, "");
		// the running Workplace application holds its workspace lock
		Process workplace = TestSupport.start(HoldLock.class, lock);
		try {
			// The child prints "locked" only after tryLock succeeds, so PreInstall below sees a
			// held lock.
			assertEquals("locked", TestSupport.firstLine(workplace));
			TestSupport support = TestSupport.context(app, "1.2.0.1");

			// PreInstall answers false, records continueInstall false, and removes nothing from
			// the old installation.
			assertFalse(new PreInstall().install(support.installer()));
			assertEquals(false, support.variables.get("continueInstall"));
			assertTrue(new File(app, "plugins").exists());
		} finally {
			workplace.destroy();
		}
	}

	@Test
	void checkedWorkspaceStaysLockedUntilAnotherIsChecked() throws Exception {
		File first = new File(temp, "first/.metadata/.lock");
		File second = new File(temp, "second/.metadata/.lock");
		TestSupport.write(first, "");
		TestSupport.write(second, "");

		// isLocked takes the workspace folder, the parent of .metadata. On a free workspace it
		// answers false but leaves the lock held, so a child started afterwards prints busy. On a
		// workspace held by a child process, it answers true.
		assertFalse(LockManager.isLocked(first.getParentFile().getParent()));
		assertEquals("busy", TestSupport.firstLine(TestSupport.start(HoldLock.class, first)), "the application cannot start on the workspace being updated");
		Process workplace = TestSupport.start(HoldLock.class, second);
		try {
			assertEquals("locked", TestSupport.firstLine(workplace));
			assertTrue(LockManager.isLocked(second.getParentFile().getParent()));
		} finally {
			workplace.destroy();
		}
	}

	public static class HoldLock {
		public static void main(String[] args) throws Exception {
			// tryLock returns null when another process holds the lock. The channel is never
			// closed, so the child keeps the lock until it exits: 60 seconds later, or earlier
			// when it is destroyed.
			boolean locked = new RandomAccessFile(args[0], "rw").getChannel().tryLock() != null;
			System.out.println(locked ? "locked" : "busy");
			if (locked) {
				Thread.sleep(60000);
			}
		}
	}

	@Test
	void preUninstallRemovesTheInstallationsFiles() throws Exception {
		File data = new File(temp, "data");
		File app = installed(data);
		// The ini and update.col are added so their removal can be checked next to
		// Workplace.properties; dir.install must hold the installation path.
		TestSupport.write(new File(app, "Workplace.ini"), "-vmargs\n");
		TestSupport.write(new File(app, "update.col"), "");
		TestSupport support = TestSupport.context(app, "1.2.0.1");

		assertTrue(new PreUnInstall().uninstall(support.uninstaller()));

		assertEquals(app.getAbsolutePath(), support.variables.get("dir.install"));
		for (String file : new String[] {"Workplace.properties", "Workplace.ini", "update.col"}) {
			assertFalse(new File(app, file).exists(), file);
		}
		assertFalse(new File(InstallerConstantsHelper.getConfigurationDir("1.2.0.1", app.getAbsolutePath()), "config.ini").exists());
	}
}
