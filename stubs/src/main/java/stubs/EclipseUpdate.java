package stubs;

import com.belmemex.feature.upgrade.WorkplaceInstallHandler;
import com.belmemex.feature.upgrade.WorkplaceInstallHelper;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.update.core.Feature;
import org.eclipse.update.core.IInstallHandler;

/**
 * Stand-in for the callers of the project's Eclipse update hook: Eclipse's update manager, which installs the
 * Workplace feature of a new version and calls WorkplaceInstallHandler, and the Workplace application, which calls
 * WorkplaceInstallHelper.performNeededDbUpgrades when it starts. It runs them on the real Equinox and Eclipse runtime.
 *
 * Usage: EclipseUpdate installation-folder data-folder new-version
 */
public class EclipseUpdate {
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: EclipseUpdate installation-folder data-folder new-version");
			System.exit(2);
		}
		System.setProperty("osgi.install.area", new File(args[0]).getAbsoluteFile().toURI().toString());
		System.setProperty("osgi.instance.area", new File(args[1]).getAbsoluteFile().toURI().toString());
		System.setProperty("osgi.configuration.area", Files.createTempDirectory("workplace-configuration").toUri().toString());
		InternalPlatform.getDefault().start(EclipseStarter.startup(new String[0], null));
		try {
			// the update manager, once the feature of the new version is installed
			Feature feature = new Feature();
			feature.setFeatureIdentifier("belmemex_workplace");
			feature.setFeatureVersion(args[2]);
			WorkplaceInstallHandler handler = new WorkplaceInstallHandler();
			// Eclipse's update manager also calls installInitiated, pluginsDownloaded and
			// completeInstall; this calls only initialize and installCompleted.
			handler.initialize(IInstallHandler.HANDLER_ACTION_INSTALL, feature, null, null);
			handler.installCompleted(true);
			// the application, when it starts
			WorkplaceInstallHelper.performNeededDbUpgrades(args[2]);
		} finally {
			EclipseStarter.shutdown();
		}
	}
}
