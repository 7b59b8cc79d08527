/*
 * Brings a Derby personal database schema forward through a fixed series of schema steps, each
 * chosen by comparing the stored version with the version that step reaches. doUpgrade is the
 * single entry point and checks the steps from oldest to newest target. Each private step prepares
 * its statements on the shared connection and passes them one at a time to the inherited execute,
 * which closes each statement and counts an existing column, table or index as done. Any other SQL
 * error stops that step at the failing statement and is recorded through upgradeFailed. Later
 * steps are still tried, so callers learn the result only from isUpgradeSuccessful. Because
 * existing objects are skipped, a step that runs again after a partial run passes over the ALTER
 * and CREATE statements that already took effect.
 */
package com.belmemex.upgrade.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class upgrades a database by running all the required upgrading steps from a given version 
 * to the highest possible version or to the highest possible version in case that no version is 
 * specified.
 */
public class PersonalDbUpgrader extends DbUpgrader {
    
    /**
     * The superclass opens the connection and does not throw if that fails, so a failed connection
     * shows up only through isConnectionSuccessful.
     */
    public PersonalDbUpgrader(String aDbLocation, String aUsername, String aPassword) {
        super(aDbLocation, aUsername, aPassword);
    }

    @Override
    public void doUpgrade(String aCurrentVersion) {
        if (isVersionSmaller(aCurrentVersion, "1.0.0.1")) {
            upgrade_1_0_0_to_1_0_0_1();
        }
        if (isVersionSmaller(aCurrentVersion, "1.0.0.8")) {
            upgrade_1_0_0_7_to_1_0_0_8();
        }
        if (isVersionSmaller(aCurrentVersion, "1.0.0.9")) {
            upgrade_1_0_0_8_to_1_0_0_9();
        }
        if (isVersionSmaller(aCurrentVersion, "1.0.3.13")) {
            upgrade_Brandenberger_to_Cerf();
        }
        
        // This is the last step. A newer step goes after it with its own guard, which keeps older
        // databases running every step in between, in order.
        if (isVersionSmaller(aCurrentVersion, "1.3.0.3")) {
            upgrade_to_1_3_0_3();
        }
    }
    
    private void upgrade_to_1_3_0_3() {
        // s is reassigned for each statement. execute closes each one before the next is prepared,
        // so at most one statement is open at a time.
        PreparedStatement s = null;
        try {
            // The table must be created before its four indexes. If it already exists, Derby
            // reports the already-exists state, execute swallows it, and the index statements
            // still run.
            s = getConnection().prepareStatement("CREATE TABLE ic_BinaryMapping_8ae48aaffc3a4ebf00fc3a4f49999111 (  ir_8ae48a00f983bdc400f983beee030001_8ae48af0f8efd1c000f8efd3f1b60002 VARCHAR(64),ia_00000000000000000000000000000003 TIMESTAMP,ia_00000000000000000000000000000002 TIMESTAMP,ia_00000000000000000000000000000001 VARCHAR(255),ia_8ae48aaffc3a4ebf00fc3a4f49999113 FLOAT,ir_8ae48a00f983bdc400f983beee030002_8ae48af0f8efd1c000f8efd3f1b60002 VARCHAR(64),ia_8ae48aaffc3a4ebf00fc3a4f49999112 VARCHAR(97))");
            execute(s);
            // Each index can also exist from an earlier partial run and is skipped the same way.
            // The four indexes cover two VARCHAR(64) columns and the VARCHAR(97) and FLOAT
            // columns.
            s = getConnection().prepareStatement("CREATE INDEX IDX_402881281a00d54b011a00dfe29600e1 ON ic_BinaryMapping_8ae48aaffc3a4ebf00fc3a4f49999111(ir_8ae48a00f983bdc400f983beee030001_8ae48af0f8efd1c000f8efd3f1b60002)");
            execute(s);
            s = getConnection().prepareStatement("CREATE INDEX IDX_402881281a00d54b011a00dfe29600e2 ON ic_BinaryMapping_8ae48aaffc3a4ebf00fc3a4f49999111(ir_8ae48a00f983bdc400f983beee030002_8ae48af0f8efd1c000f8efd3f1b60002)");
            execute(s);
            s = getConnection().prepareStatement("CREATE INDEX IDX_402881281a00d54b011a00dfe29600e3 ON ic_BinaryMapping_8ae48aaffc3a4ebf00fc3a4f49999111(ia_8ae48aaffc3a4ebf00fc3a4f49999112)");
            execute(s);
            s = getConnection().prepareStatement("CREATE INDEX IDX_402881281a00d54b011a00dfe29600e4 ON ic_BinaryMapping_8ae48aaffc3a4ebf00fc3a4f49999111(ia_8ae48aaffc3a4ebf00fc3a4f49999113)");
            execute(s);
        } catch (SQLException e) {
            // This is reached on the first error that is not of the already-exists kind. The
            // statements after the failing one are not run.
            upgradeFailed("1.3.0.3", e);
        }
    }
    
    private void upgrade_1_0_0_to_1_0_0_1() {
        PreparedStatement s = null;
        try {
            // All three ALTERs share one try block, so if any one fails, the ones after it are
            // skipped while the ones before it stay applied.
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_1AE48AF0F8EFD1C000F8EFD707810101 varchar(255)");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_1AE48AF0F8EFD1C000F8EFD707820202 varchar(255)");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_BObject_8ae48a00f983bdc400f983beee020009 ADD COLUMN IA_8ae48af0f8efd1c123f8efd3f1b60002 varchar(255)");
            execute(s);
        } catch (SQLException e) {
            // Sets the shared failure flag, and doUpgrade then goes on to the next guard.
            upgradeFailed("1.0.0.1", e);
        }
    }
    
    private void upgrade_1_0_0_7_to_1_0_0_8() {
        PreparedStatement s = null;
        try {
            // Existing user rows get 0 in this new INT column, because an added column with a
            // default is filled with that default.
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8ae48af0f8efd1c123f8efd3f1b61221 INT default 0");
            execute(s);
        } catch (SQLException e) {
            upgradeFailed("1.0.0.8", e);
        }
    }
    
    private void upgrade_1_0_0_8_to_1_0_0_9() {
        PreparedStatement s = null;
        try {
            // There is no non-null default here, so existing rows hold null in the new column.
            s = getConnection().prepareStatement("ALTER TABLE ic_BObject_8ae48a00f983bdc400f983beee020009 ADD COLUMN IA_8ae48af0f8efd1c123f8efd3f1b60003 INT default null");
            execute(s);
        } catch (SQLException e) {
            upgradeFailed("1.0.0.9", e);
        }
    }
    
    private void upgrade_Brandenberger_to_Cerf() {
        PreparedStatement s = null;
        try {
            // This step adds columns to five tables, one ALTER at a time. A failure partway
            // through leaves the earlier columns in place, and a later run skips them as already
            // existing.
            s = getConnection().prepareStatement("ALTER TABLE ic_BObject_8ae48a00f983bdc400f983beee020009 ADD COLUMN IA_8a8081a010fd42330110fd4233b30001 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_BObject_8ae48a00f983bdc400f983beee020009 ADD COLUMN IA_8a8081a010fd42330110fd4233b30000 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_BObject_8ae48a00f983bdc400f983beee020009 ADD COLUMN IA_8a8081a010fd43aa0110fd43aa1e0001 timestamp default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_BObject_8ae48a00f983bdc400f983beee020009 ADD COLUMN IA_8a8081a010fd43aa0110fd43aa1e0000 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_BObject_8ae48a00f983bdc400f983beee020009 ADD COLUMN IA_8a8081a0112b69bb01112b69bbdb0000 INT default null");
            execute(s);
            // Existing folder rows get 1, 0 and 1 in these three new columns.
            s = getConnection().prepareStatement("ALTER TABLE ic_Folder_8ae48a00f983bdc400f983beee020001 ADD COLUMN IA_8a8081a010fd7ae80110fd7ae8310000 INT default 1");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_Folder_8ae48a00f983bdc400f983beee020001 ADD COLUMN IA_8a8081a010fd7ae80110fd7ae8310001 INT default 0");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_Folder_8ae48a00f983bdc400f983beee020001 ADD COLUMN IA_8a8081a010fd7ae80110fd7ae8310002 INT default 1");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10000 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10001 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10002 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10003 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10004 timestamp default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10005 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10006 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10007 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10008 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10009 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e1000a varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e1000b varchar(2048) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a80812410e474bd0110e474bde50000 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081a0110257950111025795df0000 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a80812412293e340112293e34d30000 INT default 0");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a80812412293e340112293e34d30001 INT default 0");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_Account_8ae48a00fb733ee500fb734224bc0662 ADD COLUMN IA_8a808124105e559401105e5594180001 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_Account_8ae48a00fb733ee500fb734224bc0662 ADD COLUMN IA_8a808124105e559401105e5594180002 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_Account_8ae48a00fb733ee500fb734224bc0662 ADD COLUMN IA_8a808124105e559401105e5594180003 timestamp default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_Account_8ae48a00fb733ee500fb734224bc0662 ADD COLUMN IA_8a808124105e559401105e5594180006 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_Account_8ae48a00fb733ee500fb734224bc0662 ADD COLUMN IA_8a808124105e559401105e5594180007 varchar(2048) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_Account_8ae48a00fb733ee500fb734224bc0662 ADD COLUMN IA_8a808124105e559402105e4594180100 INT default 0");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_Account_8ae48a00fb733ee500fb734224bc0662 ADD COLUMN IA_8a808124105e559402105e4594180101 INT default 0");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_Account_8ae48a00fb733ee500fb734224bc0662 ADD COLUMN IA_8a80812410df07440110df0744420000 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_Account_8ae48a00fb733ee500fb734224bc0662 ADD COLUMN IA_8a80812410df07440110df0744420001 varchar(255) default null");
            execute(s);
            // This is the only column this step adds to the invitation table. It comes before the
            // DELETE below, so the rows are removed after the table reaches its new shape.
            s = getConnection().prepareStatement("ALTER TABLE ic_Invitation_8ae48a00fb9afbaf00fb9afef2cb026e ADD COLUMN IA_8a8081a01198b90b011198b90bb40001 varchar(255) default null");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_Account_8ae48a00fb733ee500fb734224bc0662 ADD COLUMN IA_8a80812411f006860111f00686a30000 INT default 0");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_Account_8ae48a00fb733ee500fb734224bc0662 ADD COLUMN IA_8a80812411f006860111f00686a30001 INT default 0");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_Account_8ae48a00fb733ee500fb734224bc0662 ADD COLUMN IA_8a80812411f006860111f00686a30002 INT default 0");
            execute(s);
            s = getConnection().prepareStatement("ALTER TABLE ic_Account_8ae48a00fb733ee500fb734224bc0662 ADD COLUMN IA_8a80812411f006860111f00686a30003 INT default 0");
            execute(s);
            // Removes every row of the invitation table. It runs only if each earlier ALTER in
            // this step succeeded or was already present. Unlike those ALTERs, it is not skipped
            // on a repeat run, so running this step again deletes the rows again.
            s = getConnection().prepareStatement("DELETE FROM ic_Invitation_8ae48a00fb9afbaf00fb9afef2cb026e");
            execute(s);
        } catch (SQLException e) {
            // This label only appears in the printed failure message. The guard in doUpgrade
            // compares against its own version string.
            upgradeFailed("1.1.0.04", e);
        }
    }
}
