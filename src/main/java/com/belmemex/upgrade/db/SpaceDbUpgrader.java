/*
 * Brings a database schema forward through a series of versioned steps. doUpgrade compares the
 * stored version with each step's target through isVersionSmaller, and each step that matches runs
 * its ALTER TABLE and DELETE statements in order over getConnection, passing each one to execute.
 * The checks are separate rather than chained, so an old database can pass through several steps
 * in one call. An SQLException inside a step ends that step and goes to upgradeFailed with a
 * label. The order matters because the last step deletes rows by a column that the second step
 * adds.
 */
package com.belmemex.upgrade.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Supplies only the sequence of steps; it inherits the connection, statement execution, version
 * comparison and failure reporting.
 */
public class SpaceDbUpgrader extends DbUpgrader {

    /**
     * Hands the location and credentials to the superclass unchanged; this class keeps no state of
     * its own.
     */
    public SpaceDbUpgrader ( String aDbLocation, String aUsername , String aPassword ) {
        super ( aDbLocation , aUsername , aPassword );
    }

    /**
     * A block runs when isVersionSmaller(aCurrentVersion, target) returns true. Because each check
     * is independent, a version ranked below every target gets all four steps in one call, in the
     * order written. Each step adds columns that fail to add a second time, so these gates are
     * what stop a step from running again.
     */
    @Override
    public void doUpgrade ( String aCurrentVersion ) {

        // Version 1.0.0.1
        if ( isVersionSmaller ( aCurrentVersion , "1.0.0.1" ) ) {
            upgrade_1_0_0_to_1_0_0_1();
        }

        // Version 1.0.0.8
        if ( isVersionSmaller ( aCurrentVersion , "1.0.0.8" ) ) {
            upgrade_1_0_0_7_to_1_0_0_8();
        }
        
        // Version 1.0.0.9
        if ( isVersionSmaller ( aCurrentVersion , "1.0.0.9" ) ) {
            upgrade_1_0_0_8_to_1_0_0_9();
        }

        // Version 1.0.3.13
        if ( isVersionSmaller ( aCurrentVersion , "1.0.3.13" ) ) {
            upgrade_Brandenberger_to_Cerf();
        }

    }

    /**
     * Adds two varchar(255) columns to ic_User and one integer column with default 1 to six other
     * tables. The statements run one at a time, so if one fails, the rest of this step is skipped.
     */
    private void upgrade_1_0_0_to_1_0_0_1 () {

        // The same reference is reused, and each prepareStatement call replaces the one before it.
        PreparedStatement s = null;

        try {

            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_1AE48AF0F8EFD1C000F8EFD707810101 varchar(255)" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_1AE48AF0F8EFD1C000F8EFD707820202 varchar(255)" );
            execute ( s );

            // From here on, each statement adds the same column name to a different table.
            s = getConnection().prepareStatement ( "ALTER TABLE ic_BObject_8ae48a00f983bdc400f983beee020009 ADD COLUMN IA_8ae48af0f8efd1c123f8efd3f1b60002 INT default 1" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_Task_8ae48af0fb159b2400fb15a180b6022c ADD COLUMN IA_8ae48af0f8efd1c123f8efd3f1b60002 INT default 1" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_Discussion_8ae48af0fb159b2400fb159c5bdb0225 ADD COLUMN IA_8ae48af0f8efd1c123f8efd3f1b60002 INT default 1" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_Note_8ae48a3bfd4759ef00fd475e39ff0071 ADD COLUMN IA_8ae48af0f8efd1c123f8efd3f1b60002 INT default 1" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_Document_8ae48a00fc0cf31e00fc0cfa2ae900b4 ADD COLUMN IA_8ae48af0f8efd1c123f8efd3f1b60002 INT default 1" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_Link_8a8081a00b84f728010b84f78a18005c ADD COLUMN IA_8ae48af0f8efd1c123f8efd3f1b60002 INT default 1" );
            execute ( s );

        }
        catch ( SQLException aSQLException ) {
            // The label is this step's target version. If upgradeFailed returns normally,
            // doUpgrade still tries the later steps.
            upgradeFailed ( "1.0.0.1" , aSQLException );
        }

    }

    private void upgrade_1_0_0_7_to_1_0_0_8 () {

        PreparedStatement s = null;

        try {

            s = getConnection().prepareStatement ( "ALTER TABLE ic_Folder_8ae48a00f983bdc400f983beee020001 ADD COLUMN IA_8ae48a00f983bdc400f983beee033333 INT default 1" );
            execute ( s );

            // Rows that take this default of 0 are left alone by that later DELETE; it removes
            // only rows holding 1.
            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8ae48af0f8efd1c123f8efd3f1b61221 INT default 0" );
            execute ( s );

        }
        catch ( SQLException aSQLException ) {
            upgradeFailed ( "1.0.0.8" , aSQLException );
        }

    }

    /**
     * Adds an integer column to ic_BObject whose default is null, unlike the integer columns with
     * defaults of 0 or 1 in the other steps.
     */
    private void upgrade_1_0_0_8_to_1_0_0_9 () {

        PreparedStatement s = null;

        try {

            s = getConnection().prepareStatement ( "ALTER TABLE ic_BObject_8ae48a00f983bdc400f983beee020009 ADD COLUMN IA_8ae48af0f8efd1c123f8efd3f1b60003 INT default null" );
            execute ( s );

        }
        catch ( SQLException aSQLException ) {
            upgradeFailed ( "1.0.0.9" , aSQLException );
        }

    }

    /**
     * The largest step adds five columns to ic_BObject, three to ic_Folder and sixteen to ic_User,
     * then runs one DELETE, for twenty-five statements in all inside a single try.
     */
    private void upgrade_Brandenberger_to_Cerf () {

        PreparedStatement s = null;

        try {

            s = getConnection().prepareStatement ( "ALTER TABLE ic_BObject_8ae48a00f983bdc400f983beee020009 ADD COLUMN IA_8a8081a010fd42330110fd4233b30001 varchar(255) default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_BObject_8ae48a00f983bdc400f983beee020009 ADD COLUMN IA_8a8081a010fd42330110fd4233b30000 varchar(255) default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_BObject_8ae48a00f983bdc400f983beee020009 ADD COLUMN IA_8a8081a010fd43aa0110fd43aa1e0001 timestamp default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_BObject_8ae48a00f983bdc400f983beee020009 ADD COLUMN IA_8a8081a010fd43aa0110fd43aa1e0000 varchar(255) default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_BObject_8ae48a00f983bdc400f983beee020009 ADD COLUMN IA_8a8081a0112b69bb01112b69bbdb0000 INT default null" );
            execute ( s );


            // Each of the three ic_Folder columns has its own default: 1, then 0, then 1.
            s = getConnection().prepareStatement ( "ALTER TABLE ic_Folder_8ae48a00f983bdc400f983beee020001 ADD COLUMN IA_8a8081a010fd7ae80110fd7ae8310000 INT default 1" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_Folder_8ae48a00f983bdc400f983beee020001 ADD COLUMN IA_8a8081a010fd7ae80110fd7ae8310001 INT default 0" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_Folder_8ae48a00f983bdc400f983beee020001 ADD COLUMN IA_8a8081a010fd7ae80110fd7ae8310002 INT default 1" );
            execute ( s );


            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10000 varchar(255) default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10001 varchar(255) default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10002 varchar(255) default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10003 varchar(255) default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10004 timestamp default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10005 varchar(255) default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10006 varchar(255) default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10007 varchar(255) default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10008 varchar(255) default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e10009 varchar(255) default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e1000a varchar(255) default null" );
            execute ( s );

            // This is the only text column in this step that is wider than 255, at varchar(2048).
            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081241096daf4011096daf4e1000b varchar(2048) default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a80812410e474bd0110e474bde50000 varchar(255) default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a8081a0110257950111025795df0000 varchar(255) default null" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a80812412293e340112293e34d30000 INT default 0" );
            execute ( s );

            s = getConnection().prepareStatement ( "ALTER TABLE ic_User_8ae48af0f8efd1c000f8efd3f1b60002 ADD COLUMN IA_8a80812412293e340112293e34d30001 INT default 0" );
            execute ( s );


            s = getConnection().prepareStatement ( "DELETE FROM ic_User_8ae48af0f8efd1c000f8efd3f1b60002 WHERE IA_8ae48af0f8efd1c123f8efd3f1b61221=1" );
            execute ( s );

        }
        catch ( SQLException aSQLException ) {
            // A failure in any of the twenty-five statements gives this same label, so only the
            // exception itself tells which statement failed.
            upgradeFailed ( "1.1.0.04" , aSQLException );
        }

    }

}
