/*
 * Deletes the configuration directory and the features, plugins, jre and .install4j folders under
 * the installation directory, each in its own try block so that one failing delete does not stop
 * the rest. Each delete gets a flag that is true for a plain uninstall and false when uninstalling
 * for an upgrade.
 */
package com.belmemex.installer.actions;

import com.belmemex.installer.util.InstallerConstantsHelper;
import com.belmemex.upgrade.data.SaveData;
import com.install4j.api.actions.AbstractUninstallAction;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

public class PostUninstall extends AbstractUninstallAction {

	@Override
    public boolean uninstall(UninstallerContext context) throws UserCanceledException {
		// deleting configuration dir and application folders, ignoring any failure
		try {
			// Computed once and passed unchanged to all five deletes.
			boolean isUninstall = !context.isUninstallForUpgrade();
			try {
				InstallerConstantsHelper.deleteConfigurationDir(context.getInstallationDirectory().getAbsolutePath(), isUninstall);
			} catch (Throwable t) {}
			try {
				SaveData.deleteDirectory(new File(context.getInstallationDirectory().getAbsolutePath() +
								File.separator + "features"), isUninstall);
			} catch (Throwable t) {}
			try {
				SaveData.deleteDirectory(new File(context.getInstallationDirectory().getAbsolutePath() +
								File.separator + "plugins"), isUninstall);
			} catch (Throwable t) {}
			try {
				SaveData.deleteDirectory(new File(context.getInstallationDirectory().getAbsolutePath() +
								File.separator + "jre"), isUninstall);
			} catch (Throwable t) {}
			try {
				SaveData.deleteDirectory(new File(context.getInstallationDirectory().getAbsolutePath() +
				                        File.separator + ".install4j"), isUninstall);
			} catch (Throwable t) {}
		} catch (Exception e) {
			// Only reached by exceptions from calls outside the inner try blocks, such as reading
			// the context.
			e.printStackTrace();
		}
		// Reports success whatever the deletes did.
		return true;
    }
}
