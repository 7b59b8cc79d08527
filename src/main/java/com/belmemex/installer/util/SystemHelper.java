package com.belmemex.installer.util;

/**
 * Tells the operating system. Plain Java: it also runs inside the Workplace application, where install4j is absent.
 */
public class SystemHelper {
	/**
	 * Read once when the class loads and lower-cased, so the checks below compare only against
	 * lower-case prefixes.
	 */
	private static final String OS_NAME = System.getProperty("os.name").toLowerCase();

	public static boolean isWin() {
		return OS_NAME.startsWith("windows");
	}

	public static boolean isMac() {
		return OS_NAME.startsWith("mac");
	}

	public static boolean isLinux() {
		return OS_NAME.startsWith("linux");
	}
}
