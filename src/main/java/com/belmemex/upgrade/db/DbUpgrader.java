package com.belmemex.upgrade.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class upgrades the database to the highest possible version or from a given version to 
 * the highest possible version.
 */
public abstract class DbUpgrader {
    
    private static final String DB_PREFIX = "jdbc:derby:";
    
    // SQL state of a column, table or index that already exists
    private static final String ALREADY_EXISTS = "X0Y32";
    
    private Connection mConnection = null;
    
    private String mDbURL = "";
    
    private boolean mUpgradeFailed = false;

    public DbUpgrader(String aDbLocation, String aUsername, String aPassword) {
        try {
            // create=false makes Derby refuse to create a missing database, so a wrong location
            // leaves the connection null instead of opening an empty new database.
            mDbURL = DB_PREFIX + aDbLocation + ";create=false;user=" + aUsername + 
                    ";password=" + aPassword;
            mConnection = DriverManager.getConnection(mDbURL);
        } catch (Exception e) {
            // connection stays null, see isConnectionSuccessful()
        }
    }
    
    public static boolean isVersionSmaller(String aVersion1, String aVersion2) {
        boolean res = true;
        if ("".equals(aVersion1)) {
            return res;
        } else if ("".equals(aVersion2)) {
            return false;
        }
        String[] firstVersionArray = aVersion1.split("\\.");
        String[] secondVersionArray = aVersion2.split("\\.");
        try {
            res = false; // equal versions are not smaller
            for (int i = 0; i < Math.max(firstVersionArray.length, secondVersionArray.length); i++) {
                Integer firstVersion = new Integer(i < firstVersionArray.length ? firstVersionArray[i] : "0");
                Integer secondVersion = new Integer(i < secondVersionArray.length ? secondVersionArray[i] : "0");
                if (firstVersion < secondVersion) {
                    res = true;
                    break;
                } else if (secondVersion < firstVersion) {
                    res = false;
                    break;
                }
            }
        } catch (Exception e) {
            // A non-numeric part makes the answer true, so the step runs rather than being
            // skipped.
            res = true;
            System.out.println("Comparing of versions '" + aVersion1 + "' and '" + aVersion2 
                    + "' resulted in error. Returning default value for the comparison.");
        }
        return res;
    }
    
    protected Connection getConnection() {
        return mConnection;
    }
    
    public boolean isConnectionSuccessful() {
        return mConnection != null;
    }
    
    public boolean isUpgradeSuccessful() {
        return !mUpgradeFailed;
    }
    
    /**
     * Runs one upgrade statement and closes it. A column or table that is already there, 
     * left by an earlier run, counts as done; any other error is thrown.
     */
    protected static void execute(PreparedStatement aStatement) throws SQLException {
        try {
            aStatement.execute();
        } catch (SQLException e) {
            // Only an object that already exists is ignored; any other SQL state ends the current
            // step.
            if (!ALREADY_EXISTS.equals(e.getSQLState())) {
                throw e;
            }
        } finally {
            aStatement.close();
        }
    }
    
    /**
     * The flag is never reset, so one failed step marks the whole upgrade as failed even if later
     * steps succeed.
     */
    protected void upgradeFailed(String aVersion, SQLException e) {
        System.out.println("Upgrading to version " + aVersion + " failed: " + e.getMessage());
        mUpgradeFailed = true;
    }
    
    public abstract void doUpgrade(String aCurrentVersion);
    
    public void shutdown() {
        try {
            if (mConnection != null) {
                mConnection.close();
            }
        } catch (SQLException e) {
        }
    }

}
