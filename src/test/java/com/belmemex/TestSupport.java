package com.belmemex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmemex.upgrade.UpgradeManager;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.runtime.installer.config.InstallerConfig;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.registry.InstallRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/** The context install4j hands the project's code, backed by maps, and the Derby data the upgraders work on. */
public class TestSupport implements InvocationHandler {
	/**
	 * Every fake installation and every generated configuration carries this id, and uninstallAll
	 * unregisters by it.
	 */
	public static final String APPLICATION_ID = "0000-1111-2222-3333";

	static {
		// Unattended mode matches the proxy, whose isUnattended always answers true.
		InstallerUtil.setUnattended(true);
		// the running installer's configuration, which install4j's launcher loads
		try {
			// The configuration is written to a temporary file, parsed by install4j, and put into
			// InstallerConfig's private static currentConfig field by reflection. Any failure here
			// fails class initialisation, so no test runs on a half-set configuration.
			File conf = File.createTempFile("i4jparams", ".conf");
			write(conf, config("1.2.0.1"));
			Field current = InstallerConfig.class.getDeclaredField("currentConfig");
			current.setAccessible(true);
			current.set(null, InstallerConfig.getGeneralConfigFromFile(conf));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static String config(String version) {
		return "<config><general applicationId=\"" + APPLICATION_ID + "\" applicationName=\"Belmemex Workplace\" applicationVersion=\""
				+ version + "\"/><compilerVariables><variable name=\"CURRENTVERSION\" value=\"" + version + "\"/></compilerVariables></config>";
	}

	/**
	 * These are the variables that the code under test reads and writes through getVariable and
	 * setVariable.
	 */
	public final Map<String, Object> variables = new HashMap<>();
	public final Map<String, String> compilerVariables = new HashMap<>();
	/**
	 * Null until it is set by context or through setInstallationDirectory.
	 */
	public File installationDirectory;
	public boolean uninstallForUpgrade;
	/**
	 * Holds the last argument given to goBackInHistory; null means no call. Tests reset it by hand
	 * between checks.
	 */
	public Integer wentBack;

	/**
	 * CURRENTVERSION is the only compiler variable set; every other one reads as null.
	 */
	public static TestSupport context(File installationDirectory, String version) {
		TestSupport support = new TestSupport();
		support.installationDirectory = installationDirectory;
		support.compilerVariables.put("CURRENTVERSION", version);
		return support;
	}

	/**
	 * Each call makes a new proxy, but all proxies share this object's state, so a value set
	 * through one is seen by the next.
	 */
	public InstallerContext installer() {
		return (InstallerContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {InstallerContext.class}, this);
	}

	public UninstallerContext uninstaller() {
		return (UninstallerContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {UninstallerContext.class}, this);
	}

	/**
	 * Calls are dispatched on the method name alone. getBooleanVariable takes Boolean.TRUE or the
	 * string "true" as true; anything else, null included, is false. A method not listed throws
	 * UnsupportedOperationException, so a test fails when the code uses part of the context that
	 * isn't faked.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
			case "getVariable": return variables.get(args[0]);
			case "setVariable": variables.put((String) args[0], args[1]); return null;
			case "getBooleanVariable":
				Object value = variables.get(args[0]);
				return Boolean.TRUE.equals(value) || "true".equals(value);
			case "getCompilerVariable": return compilerVariables.get(args[0]);
			case "getApplicationId": return APPLICATION_ID;
			case "getInstallationDirectory": return installationDirectory;
			case "setInstallationDirectory": installationDirectory = (File) args[0]; return null;
			case "isUnattended": return true;
			case "isUninstallForUpgrade": return uninstallForUpgrade;
			case "goBackInHistory": wentBack = (Integer) args[0]; return null;
			default: throw new UnsupportedOperationException(method.getName());
		}
	}

	/** An installed Workplace: Workplace.properties with its version, registered as install4j does. */
	public static File install(File dir, String version) throws IOException {
		// Writes the version file and the install4j parameter file under .install4j, then
		// registers the folder under the application id.
		write(new File(dir, "Workplace.properties"), "version=" + version + "\n");
		write(new File(dir, ".install4j/i4jparams.conf"), config(version));
		InstallRegistry.registerApplication(APPLICATION_ID, dir);
		return dir;
	}

	public static void uninstallAll() {
		// Unregisters every installation that the registry lists for the id, test-made or not.
		for (com.install4j.api.ApplicationRegistry.ApplicationInfo info : com.install4j.api.ApplicationRegistry.getApplicationInfoById(APPLICATION_ID)) {
			InstallRegistry.unregisterApplication(APPLICATION_ID, info.getInstallationDirectory());
		}
	}

	/** Runs a main class of the tests in a process of its own, with the file as its argument. */
	public static Process start(Class<?> main, File file) throws IOException {
		// Starts the same Java with the test class path, so the child process can run test
		// classes. The caller reads its output and must destroy it.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				main.getName(), file.getAbsolutePath()).start();
	}

	public static String firstLine(Process process) throws IOException {
		// Blocks until the child prints a line; returns null if the child exits without printing
		// one.
		return new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
	}

	public static void write(File file, String text) throws IOException {
		// Creates any missing parent folders, then replaces the file's content with the text in
		// UTF-8.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * These table names are used as given by the databases that oldData creates.
	 */
	public static final String USER = "ic_User_8ae48af0f8efd1c000f8efd3f1b60002";
	public static final String BOBJECT = "ic_BObject_8ae48a00f983bdc400f983beee020009";
	static final String FOLDER = "ic_Folder_8ae48a00f983bdc400f983beee020001";
	static final String INVITATION = "ic_Invitation_8ae48a00fb9afbaf00fb9afef2cb026e";

	/** Derby data of version 1.0.0: a personal database and one space, with the tables the upgraders alter. */
	public static File oldData(File data) throws Exception {
		// The personal database and space1 share the user, object and folder tables, and each adds
		// tables of its own.
		createDatabase(new File(data, "personal"), USER, BOBJECT, FOLDER, "ic_Account_8ae48a00fb733ee500fb734224bc0662", INVITATION);
		createDatabase(new File(data, "spaces/space1"), USER, BOBJECT, FOLDER, "ic_Task_8ae48af0fb159b2400fb15a180b6022c",
				"ic_Discussion_8ae48af0fb159b2400fb159c5bdb0225", "ic_Note_8ae48a3bfd4759ef00fd475e39ff0071",
				"ic_Document_8ae48a00fc0cf31e00fc0cfa2ae900b4", "ic_Link_8a8081a00b84f728010b84f78a18005c");
		return data;
	}

	/** The last step of each upgrade has run, and the data is marked with the new version. */
	public static void assertUpgraded(File data, String version) throws Exception {
		// Checks one column added to the personal invitation table and one to the personal mapping
		// table. It also checks one column added to the space's user table and the data.version
		// entry.
		assertTrue(hasColumn(new File(data, "personal"), INVITATION, "IA_8a8081a01198b90b011198b90bb40001"));
		assertTrue(hasColumn(new File(data, "personal"), "ic_BinaryMapping_8ae48aaffc3a4ebf00fc3a4f49999111", "ia_8ae48aaffc3a4ebf00fc3a4f49999113"));
		assertTrue(hasColumn(new File(data, "spaces/space1"), USER, "IA_8a80812412293e340112293e34d30001"));
		assertTrue(read(new File(data, "WorkplaceData.properties")).contains("data.version=" + version));
	}

	/** Creates a Derby database holding the given tables, each with an ID column only. */
	public static void createDatabase(File location, String... tables) throws Exception {
		// create=true makes the database if it is absent. Each table gets a single INT column, ID.
		try (Connection connection = connect(location, true); Statement statement = connection.createStatement()) {
			for (String table : tables) {
				statement.execute("CREATE TABLE " + table + " (ID INT)");
			}
		}
	}

	/**
	 * Runs the statements in order on an existing database; the first one that fails throws, and
	 * the rest are skipped.
	 */
	public static void execute(File location, String... statements) throws Exception {
		try (Connection connection = connect(location, false); Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	/**
	 * The query returns one row, and its first column holds the count.
	 */
	public static int count(File location, String table) throws Exception {
		try (Connection connection = connect(location, false); Statement statement = connection.createStatement();
				ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
			rows.next();
			return rows.getInt(1);
		}
	}

	/**
	 * Derby stores unquoted names in upper case, so both names are upper-cased before the metadata
	 * lookup. The method returns true when any column matches.
	 */
	public static boolean hasColumn(File location, String table, String column) throws Exception {
		try (Connection connection = connect(location, false);
				ResultSet columns = connection.getMetaData().getColumns(null, null, table.toUpperCase(), column.toUpperCase())) {
			return columns.next();
		}
	}

	/**
	 * Connects with the same user and password as the upgraders. If connecting fails, the embedded
	 * driver is constructed again and the connection is tried once more. A second failure, such as
	 * a missing database with create=false, goes to the caller.
	 */
	private static Connection connect(File location, boolean create) throws SQLException {
		String url = "jdbc:derby:" + location.getAbsolutePath() + ";create=" + create + ";user=" + UpgradeManager.DB_USER + ";password=" + UpgradeManager.DB_PASSWORD;
		try {
			return DriverManager.getConnection(url);
		} catch (SQLException e) {
			// the installer shut the engine down: load it again
			new org.apache.derby.jdbc.EmbeddedDriver();
			return DriverManager.getConnection(url);
		}
	}
}
