package com.belmemex.upgrade.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * This class upgrades the database to the highest possible version or from a given version to 
 * the highest possible version.
 */
public abstract class DbUpgrader {
    
    private static final String DB_PREFIX = "jdbc:derby:";
    
    private Connection mConnection = null;
    
    private String mDbURL = "";

    public DbUpgrader(String aDbLocation, String aUsername, String aPassword) {
        try {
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
            for (int i = 0; i < firstVersionArray.length; i++) {
                Integer firstVersion = new Integer(firstVersionArray[i]);
                Integer secondVersion = new Integer(secondVersionArray[i]);
                if (firstVersion < secondVersion) {
                    res = true;
                    break;
                } else if (secondVersion < firstVersion) {
                    res = false;
                    break;
                }
            }
        } catch (Exception e) {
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
