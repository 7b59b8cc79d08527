package com.belmemex.installer.util;

import com.belmemex.upgrade.data.SaveData;
import com.belmemex.upgrade.db.DbUpgrader;
import com.install4j.api.Util;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.runtime.installer.helper.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

public class InstallerConstantsHelper {
	public static final int BUFFER_SIZE = 64 * 1024;
	public static final int TEXT_FIELD_LENGTH = 245;
	
	public static final String PRODUCT_NAME = "BelmemexWorkplace";

	public static final String WORKSPACE_DIRECTORY_VARIABLE = "workspaceDirectory";

    public static final String BELMEMEX_UPDATE_DIRECTORY_VARIABLE = "updateDirectoryLocation";
	
	public static final String CURR_VERSION_COMPILER_VAR = "CURRENTVERSION";
	
    public static final String FRESH_INSTALL_VARIABLE = "freshInstall";
    
    public static final String CONFIGURATION_FOLDER = "configuration";

    public static final String INSTALL_FOLDER = "dir.install";
    
    public static final String CONTINUE_INSTALL_VARIABLE = "continueInstall";
    
    public static final String INSTALL_TYPE_VARIABLE = "InstallChoice";

    public static final String PROP_CONFIG_ROOT_WINDOWS = "/Application Data/BelmemexWorkplace";

    public static final String CONFIG_ROOT_WINDOWS = "\\Application Data\\BelmemexWorkplace";

    public static final String CONFIG_ROOT_LINUX = "/share/BelmemexWorkplace";

    public static final String CONFIG_ROOT_MACOS = "/Library/Application Support/BelmemexWorkplace";

    public static final String RIGHT_SLASH = "/";
    
    public static final String DATA_STRING = "Data";
    
    /**
     * Holds the last value read by getBelmemexInstalledVersion and is reset to an empty string at
     * the start of each call.
     */
    private static String installedVersion=null;

    /**
     * getDefaultDirectories method get OS and set needed directories
     */
    public static String[] getDefaultDirectories() {
        // Returns {installDirectory, workspaceDirectory}. Both stay empty when no OS check
        // matches, and because the checks are separate ifs, a later match would overwrite an
        // earlier one.
        String defaultInstallDirectory="";
        String defaultWorkspaceDirectory="";

        String userHome = System.getProperty("user.home");
        if (Util.isWindows()) {
            defaultInstallDirectory = WinFileSystem.getProgramFilesDirectory().getAbsolutePath()
                    + File.separator + "BelmemexWorkplace";

            File file = new File(userHome);

            defaultWorkspaceDirectory = (file == null ? "" : file.getAbsolutePath()
                    + File.separator + "Application Data" + File.separator + "BelmemexWorkplace" + File.separator + "Data");
        }
        if (Util.isMacOS()) {

            defaultInstallDirectory = Util.getStandardApplicationsDirectory()
                    + File.separator + "BelmemexWorkplace";

            defaultWorkspaceDirectory = userHome + File.separator + "Library"
                    + File.separator + "Application Support" + File.separator + "BelmemexWorkplace" + File.separator + "Data";
        }
        if (Util.isLinux()) {
        	
        	// On Linux both paths sit under the standard applications directory, with the
        	// workspace under lib/BelmemexWorkplace/Data, not under the user's home.
        	defaultInstallDirectory = Util.getStandardApplicationsDirectory()+File.separator+"BelmemexWorkplace";
        	
        	defaultWorkspaceDirectory = Util.getStandardApplicationsDirectory()+File.separator+"lib"+File.separator+"BelmemexWorkplace"+File.separator+"Data";
        	
        }
        
        return new String[] { defaultInstallDirectory,
                defaultWorkspaceDirectory };
    }
    
    /**
     * Reads ui.workplace.language from the Eclipse runtime preferences file inside the workspace
     * .metadata folder. It returns an empty string for a null or empty path, a missing file, a
     * read error or a missing key.
     */
    public static String readLanguagePreferences(String workspaceDataPath) {
		if (workspaceDataPath == null || "".equals(workspaceDataPath)) {
			return "";
		}
    	File pref = new File(workspaceDataPath+File.separator+".metadata"+File.separator+".plugins"+File.separator+"org.eclipse.core.runtime"+File.separator+".settings"+File.separator+"belmemex_workplace.prefs");
    	if (pref.exists()) {
    		try {
    			Properties prefProps = new Properties();
    			InputStream prefStream = new FileInputStream(pref);
    			prefProps.load(prefStream);
    			prefStream.close();
    			
				String lang = prefProps.getProperty("ui.workplace.language");
				return (lang == null ? "" : lang);
			} catch (IOException e) {
				return "";
			} 
    		
    	}
    	return "";
    }

    /**
     * The digest is turned into a String with the default charset and back into bytes before hex
     * conversion. The resulting key therefore depends on that round trip, and changing it would
     * point at different configuration folders. It returns null only when MD5 is unavailable.
     */
    private static String encode(String value) {
        String encodedValue = null;
        
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(value.getBytes());
            byte digestBytes[] = messageDigest.digest();
            encodedValue = new String(digestBytes);
            return toHexString(encodedValue.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Logger.getInstance().error(e, "NoSuchAlgorithmException");
        }
        
        return encodedValue;
    }
    
    /**
     * Masking with 0xf0 before the shift keeps the high nibble in 0..15 despite sign extension.
     * For example, (byte)0xA7 gives high 10 and low 7, which appends "A7".
     */
    private static void byte2hex(byte b, StringBuffer buf) {
        char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F' };
        int high = ((b & 0xf0) >> 4);
        int low = (b & 0x0f);
        buf.append(hexChars[high]);
        buf.append(hexChars[low]);
    }
    /**
     * Writes two uppercase hex characters per byte, so the output length is twice block.length; an
     * empty array gives "".
     */
    public static String toHexString(byte[] block) {
        StringBuffer buf = new StringBuffer();
        int len = block.length;
        for (int i = 0; i < len; i++) {
            byte2hex(block[i], buf);
        }
        return buf.toString();
    }
    
    public static String createConfigurationKey(String installDir) {
        return createConfigurationKey(installDir, File.separator);
    }

    /**
     * Uppercasing first makes paths that differ only in case map to the same key, and installDir
     * must not be null. The returned key ends with pathSeparator so callers can append a folder
     * name directly, and it is "" when encode returned null.
     */
    public static String createConfigurationKey(String installDir, String pathSeparator) {
        String dir = encode(installDir.toUpperCase());
        if (dir == null) {
            return "";
        }
        return dir + pathSeparator;
    }
    
    /**
     * Each layout is removed in its own try, so a failure on the first does not stop the second;
     * exceptions are only printed, never rethrown.
     */
    public static void deleteConfigurationDir(String installDir, boolean isUninstall){
    	
    	try{
    		// 1.1.0.17
    		File configOld = new File(getConfigurationDir("1.1.0.17", installDir));
    		SaveData.deleteDirectory(configOld);
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    	
    	try{
    		File config = new File(getConfigurationDir("1.2.0.1", installDir));
    		// also remove the parent key directory when nothing else is left in it
    		File configToDelete = config;
    		// The install-directory check keeps the legacy installDir/configuration layout from
    		// ever deleting the installation folder itself as the "parent".
    		if (config.exists() && config.getParentFile()!=null && !config.getParentFile().equals(new File(installDir))){
    			File parent = config.getParentFile();
    			if (null != parent.listFiles() &&  parent.listFiles().length < 2){
    				configToDelete = parent;
    			}
	    	}
	    	SaveData.deleteDirectory(configToDelete, isUninstall);
    	} catch (Exception e){
    		e.printStackTrace();
    	}

    }
   
    
    public static String getConfigurationDir(
 String belmemexVersion, String installDir) {
    	String configPath = "";
		if (belmemexVersion != null && !DbUpgrader.isVersionSmaller(belmemexVersion, "1.2.0.0")) {
			String userHome = System.getProperty("user.home");
			String configDir = InstallerConstantsHelper.createConfigurationKey(installDir);
			if (Util.isWindows()){
				configPath = userHome + InstallerConstantsHelper.CONFIG_ROOT_WINDOWS + File.separator + configDir + InstallerConstantsHelper.CONFIGURATION_FOLDER;
			}
			if (Util.isLinux()){
				configPath = userHome + InstallerConstantsHelper.CONFIG_ROOT_LINUX + File.separator + configDir + InstallerConstantsHelper.CONFIGURATION_FOLDER;
			}
			if (Util.isMacOS()){
				configPath = userHome + InstallerConstantsHelper.CONFIG_ROOT_MACOS + File.separator + configDir + InstallerConstantsHelper.CONFIGURATION_FOLDER;
			}    			
		} else {
			configPath = installDir + File.separator + InstallerConstantsHelper.CONFIGURATION_FOLDER;
		}
		return configPath;
    }

    /**
     * Returns "" when Workplace.properties is missing or cannot be read, and null when it exists
     * but has no version key. Errors from opening, loading or closing all reach the outer catch
     * and are logged at info level.
     */
    public static String getBelmemexInstalledVersion(String installDir) {
    	installedVersion = "";
    	File propFile = new File(installDir+File.separator+"Workplace.properties");
		InputStream propStream = null;
		try {
			if (propFile.exists()) {
				try {
					propStream = new FileInputStream(propFile);
					Properties prop = new Properties();
					prop.load(propStream);
					installedVersion = prop.getProperty("version");
		        } finally {
		            if (propStream != null) {
		            	propStream.close();
		            	propStream = null;
		            }
		        }
			}
		}
		catch (Exception e){
			Logger.getInstance().info(e, "Can't read version from property");
		} 
    	return installedVersion;
    }
}
