package com.belmemex.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belmemex.TestSupport;
import com.belmemex.feature.upgrade.WorkplaceDataHelper;

import java.io.File;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeManagerTest {
	@TempDir
	File temp;

	@Test
	void upgradeGoesOnPastColumnsAnEarlierRunAdded() throws Exception {
		File data = TestSupport.oldData(new File(temp, "data"));
		File space = new File(data, "spaces/space1");
		// an earlier run stopped after the first column of the 1.0.3.13 step
		TestSupport.execute(space, "ALTER TABLE " + TestSupport.USER + " ADD COLUMN IA_8ae48af0f8efd1c123f8efd3f1b61221 INT default 0",
				"ALTER TABLE " + TestSupport.BOBJECT + " ADD COLUMN IA_8a8081a010fd42330110fd4233b30001 varchar(255) default null",
				"INSERT INTO " + TestSupport.USER + " VALUES (1, 1)");

		new UpgradeManager(data.getAbsolutePath(), "1.0.0", "1.4.0.2", false).doUpgrade();

		TestSupport.assertUpgraded(data, "1.4.0.2");
		// One row was inserted into the user table above, so a count of 0 shows that the step's
		// remaining statements ran even though its first columns already existed.
		assertEquals(0, TestSupport.count(space, TestSupport.USER), "the step's last statement ran");
	}

	@Test
	void dataVersionStaysWhileADatabaseCannotBeOpened() throws Exception {
		File data = new File(temp, "data");
		Process workplace = TestSupport.start(OpenDatabase.class, new File(data, UpgradeManager.PERSONAL_DB));
		try {
			// Waiting for the child's "open" line makes sure the database is booted in the other
			// process before doUpgrade runs.
			assertEquals("open", TestSupport.firstLine(workplace));

			new UpgradeManager(data.getAbsolutePath(), "1.0.0", "1.4.0.2", false).doUpgrade();

			assertEquals("1.0.0", new WorkplaceDataHelper(data.getAbsolutePath()).getProperty(WorkplaceDataHelper.DataProperties.VERSION));
		} finally {
			workplace.destroy();
		}
	}

	/** The Workplace application, in a process of its own, has its personal database open. */
	public static class OpenDatabase {
		public static void main(String[] args) throws Exception {
			DriverManager.getConnection("jdbc:derby:" + args[0] + ";create=true");
			System.out.println("open");
			Thread.sleep(60000);
		}
	}
}
