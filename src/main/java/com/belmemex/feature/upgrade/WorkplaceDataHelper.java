/*
 * Reads and writes a small properties file in a given workplace data directory, mainly to track
 * the data version. Each call reopens the file through getPropertyFile, which creates it empty if
 * it is absent, so nothing is cached and a missing file reads as having no properties. In that
 * case the VERSION lookup falls back to the default version. Updates are a full read-modify-write
 * of the whole file.
 */
package com.belmemex.feature.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class WorkplaceDataHelper {
	public static final String WORKPLACE_DATA_PROPERTIES_FILE = "WorkplaceData.properties";
	private static final String DEFAULT_DATA_VERSION = "1.0.0";
	private String mWorkplaceDataDir;

	public enum DataProperties {
		VERSION("data.version");

		private String value;

		DataProperties(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	public WorkplaceDataHelper(String aWorkplaceDataDir) {
		this.mWorkplaceDataDir = aWorkplaceDataDir;
	}

	public String getProperty(DataProperties dataProperty) {
		Properties properties = this.loadDataProperties();
		// A null set here means loading failed with an I/O error; only VERSION gets a fallback, so
		// other keys then yield null.
		String result = properties != null ? properties.getProperty(dataProperty.getValue()) : null;
		if ((dataProperty == WorkplaceDataHelper.DataProperties.VERSION)
				&& (result == null)) {
			result = DEFAULT_DATA_VERSION;
		}
		return result;
	}

	/**
	 * Loads all current keys first so that writing one property keeps the others; if loading
	 * failed, nothing is written.
	 */
	public void updateDataProperties(DataProperties dataProperty, String value) {
		Properties properties = this.loadDataProperties();
		if (properties != null) {
			properties.setProperty(dataProperty.getValue(), value);
			this.storeDataProperties(properties);
		}
	}

	private Properties loadDataProperties() {
		File propertiesFile = null;
		FileInputStream propertiesInputStream = null;
		Properties properties = null;
		try {
			propertiesFile = this.getPropertyFile();
			propertiesInputStream = new FileInputStream(propertiesFile);
			properties = new Properties();
			properties.load(propertiesInputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (propertiesInputStream != null) {
				try {
					propertiesInputStream.close();
				} catch (IOException e1) {
				}
			}
		}
		return properties;
	}

	private void storeDataProperties(Properties properties) {
		File propertiesFile = null;
		FileOutputStream propertiesOutputStream = null;
		try {
			propertiesFile = this.getPropertyFile();
			propertiesOutputStream = new FileOutputStream(propertiesFile);
			properties.store(propertiesOutputStream,
					"Updated by UpgradeManager");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (propertiesOutputStream != null) {
				try {
					propertiesOutputStream.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Creating the missing file lets a first read on a fresh directory return an empty set instead
	 * of failing to open the file.
	 */
	private File getPropertyFile() throws IOException {
		File propertiesFile = new File(this.mWorkplaceDataDir + File.separator
				+ WorkplaceDataHelper.WORKPLACE_DATA_PROPERTIES_FILE);
		if (!propertiesFile.exists()) {
			propertiesFile.createNewFile();
		}
		return propertiesFile;
	}
}
