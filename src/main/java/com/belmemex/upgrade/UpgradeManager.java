package com.belmemex.upgrade;

import com.belmemex.feature.upgrade.WorkplaceDataHelper;
import com.belmemex.upgrade.db.DbUpgrader;
import com.belmemex.upgrade.db.PersonalDbUpgrader;
import com.belmemex.upgrade.db.SpaceDbUpgrader;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Upgrades the personal database and the space databases of a Workplace data directory
 * from the current data version to the new one, and records the new version once all of them are upgraded.
 */
public class UpgradeManager {
	public static final String DB_USER = "belmemex";
	public static final String DB_PASSWORD = "belmemex";
	public static final String PERSONAL_DB = "personal";
	public static final String SPACES_DIR = "spaces";

	private String mDataDirectory;
	private String mCurrentDataVersion;
	private String mNewDataVersion;
	private boolean mFromInstaller;

	public UpgradeManager(String aDataDirectory, String aCurrentDataVersion, String aNewDataVersion, boolean aFromInstaller) {
		this.mDataDirectory = aDataDirectory;
		this.mCurrentDataVersion = aCurrentDataVersion;
		this.mNewDataVersion = aNewDataVersion;
		this.mFromInstaller = aFromInstaller;
	}

	public void doUpgrade() {
		// Nothing runs unless the new version is above the current one, so an equal or older
		// target leaves the data and its recorded version alone.
		if (!DbUpgrader.isVersionSmaller(mCurrentDataVersion, mNewDataVersion)) {
			return;
		}
		File personal = new File(mDataDirectory, PERSONAL_DB);
		// The personal database is upgraded first; its result starts the running total that the
		// spaces add to.
		boolean upgraded = upgrade(new PersonalDbUpgrader(personal.getAbsolutePath(), DB_USER, DB_PASSWORD), personal);
		// listFiles gives null when the spaces folder is missing, which simply means there are no
		// spaces to upgrade.
		File[] spaces = new File(mDataDirectory, SPACES_DIR).listFiles();
		if (spaces != null) {
			for (File space : spaces) {
				// The &= still tries every space after a failure, but one failed space keeps the
				// new version from being recorded.
				upgraded &= upgrade(new SpaceDbUpgrader(space.getAbsolutePath(), DB_USER, DB_PASSWORD), space);
			}
		}
		if (upgraded) {
			new WorkplaceDataHelper(mDataDirectory).updateDataProperties(WorkplaceDataHelper.DataProperties.VERSION, mNewDataVersion);
		}
		if (mFromInstaller) {
			// the installer leaves no database open
			try {
				// A URL with no database name stops the whole embedded Derby engine, not one
				// database.
				DriverManager.getConnection("jdbc:derby:;shutdown=true");
			} catch (SQLException e) {
				// Derby answers a shutdown with an exception
			}
		}
	}

	/** @return false when the database is there but could not be opened or upgraded */
	private boolean upgrade(DbUpgrader anUpgrader, File aDatabase) {
		// A database folder that does not exist counts as upgraded, while an existing one that
		// cannot be opened counts as failed.
		boolean upgraded = !aDatabase.isDirectory();
		if (anUpgrader.isConnectionSuccessful()) {
			anUpgrader.doUpgrade(mCurrentDataVersion);
			upgraded = anUpgrader.isUpgradeSuccessful();
		}
		// Shut down even when the connection or upgrade failed, so no database stays open while
		// the next one is upgraded.
		anUpgrader.shutdown();
		return upgraded;
	}
}
