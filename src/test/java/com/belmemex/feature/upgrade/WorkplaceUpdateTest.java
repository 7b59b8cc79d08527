/*
 * Starts an Eclipse platform once for the class. It runs on fresh temporary install, data and
 * configuration folders, which are named through the osgi area system properties. The tests then
 * run the Workplace install handler and install helper against these folders. Both tests share the
 * static folders and the running platform, so each writes the files it checks itself. The platform
 * is shut down after the last test.
 */
package com.belmemex.feature.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmemex.TestSupport;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.update.core.Feature;
import org.eclipse.update.core.IInstallHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Eclipse update manager and the Workplace application's start, on a platform started on an installation and its data. */
class WorkplaceUpdateTest {
	static File install;
	static File data;

	@BeforeAll
	static void startPlatform() throws Exception {
		File temp = Files.createTempDirectory("platform").toFile();
		install = new File(temp, "app");
		data = new File(temp, "data");
		install.mkdirs();
		data.mkdirs();
		// The areas are set as file URIs before EclipseStarter.startup reads them. The data folder
		// becomes the instance area that the second test fills.
		System.setProperty("osgi.install.area", install.toURI().toString());
		System.setProperty("osgi.instance.area", data.toURI().toString());
		System.setProperty("osgi.configuration.area", new File(temp, "configuration").toURI().toString());
		// The bundle context returned by startup starts the internal platform.
		InternalPlatform.getDefault().start(EclipseStarter.startup(new String[0], null));
	}

	@AfterAll
	static void stopPlatform() throws Exception {
		EclipseStarter.shutdown();
	}

	@Test
	void installCompletedRecordsTheNewVersion() throws Exception {
		TestSupport.write(new File(install, "Workplace.properties"), "version=1.3.0.3\n");
		TestSupport.write(new File(install, "Workplace.ini"), "-vm\n./jre/bin/java\n-vmargs\n-Xmx64m\n");
		TestSupport.write(new File(install, "configuration/config.ini"),
				"osgi.splashPath=platform:/base/plugins/belmemex_workplace_1.3.0.3\nosgi.framework=plugins/belmemex_workplace_1.3.0.3/x.jar\n");
		Feature feature = new Feature();
		feature.setFeatureIdentifier("belmemex_workplace");
		feature.setFeatureVersion("1.4.0.2");

		WorkplaceInstallHandler handler = new WorkplaceInstallHandler();
		// The handler is set up for an install action of the feature, with null for the other two
		// arguments, and is then told that the install succeeded.
		handler.initialize(IInstallHandler.HANDLER_ACTION_INSTALL, feature, null, null);
		handler.installCompleted(true);

		assertTrue(TestSupport.read(new File(install, "Workplace.properties")).contains("version=1.4.0.2"));
		// Workplace.ini is expected with the platform line separator, while config.ini keeps the
		// \n it was written with.
		String n = System.getProperty("line.separator");
		assertEquals("-vm" + n + install.getAbsolutePath() + "/jre/bin/java" + n + "-vmargs" + n + "-Xms96m" + n + "-Xmx128m" + n
				+ "-Xincgc" + n + "-Dderby.storage.pageCacheSize=250" + n, TestSupport.read(new File(install, "Workplace.ini")));
		assertEquals("osgi.splashPath=platform:/base/plugins/belmemex_workplace_1.4.0.2\nosgi.framework=plugins/belmemex_workplace_1.4.0.2/x.jar\n",
				TestSupport.read(new File(install, "configuration/config.ini")));
	}

	@Test
	void performNeededDbUpgradesCleansAndUpgradesOldData() throws Exception {
		TestSupport.oldData(data);
		// These files sit next to the old databases. After the call, all of them except
		// PlatformConfig must be gone, and the cm folder must be gone as a whole.
		for (String file : new String[] {"edge.xml", "PlatformConfig", "PlatformConfig.old", "config.properties", "cm/x", "node.properties"}) {
			TestSupport.write(new File(data, file), "x");
		}

		WorkplaceInstallHelper.performNeededDbUpgrades("1.4.0.2");

		for (String file : new String[] {"edge.xml", "PlatformConfig.old", "config.properties", "cm", "node.properties"}) {
			assertFalse(new File(data, file).exists(), file);
		}
		assertTrue(new File(data, "PlatformConfig").exists());
		TestSupport.assertUpgraded(data, "1.4.0.2");
	}
}
