/*
 * Runs the installer project's script classes through a TestSupport context. Each test puts
 * installer variables into the shared map and evaluates a script as install4j does, with a context
 * proxy, a null bean and any extra arguments. It then checks the script's answer or what the
 * script left in the variables, the installation directory or the goBackInHistory record.
 * Installations registered with TestSupport.install stay in install4j's registry across tests, so
 * the AfterEach hook unregisters them all. Without that hook, the update tests would also count
 * installations left over from earlier tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmemex.TestSupport;
import com.install4j.runtime.installer.helper.Script;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer project's scripts, called as install4j calls them: (context, bean, extra...). */
class InstallerScriptsTest {
	@TempDir
	File temp;

	TestSupport support = TestSupport.context(null, "1.2.0.1");

	@AfterEach
	void unregister() {
		TestSupport.uninstallAll();
	}

	/**
	 * Evaluates the script against an installer-context proxy and a null bean; extra is handed on
	 * as the script's trailing arguments.
	 */
	Object run(Script script, Object... extra) throws Exception {
		return script.evaluate(support.installer(), null, extra);
	}

	/**
	 * Does the same with an uninstaller-context proxy and no extra arguments, for the
	 * uninstaller's scripts.
	 */
	Object runUninstaller(Script script) throws Exception {
		return script.evaluate(support.uninstaller(), null, null);
	}

	@Test
	void licenseMustBeAccepted() throws Exception {
		// The cast passes one null extra argument; a bare null would be taken as the whole varargs
		// array. Without agreeLicense set, the script answers false.
		assertEquals(false, run(new I4jScript_Internal_1(), (Object) null));
		support.variables.put("agreeLicense", true);
		assertEquals(true, run(new I4jScript_Internal_1(), (Object) null));
	}

	@Test
	void setupTypeChoosesTheScreens() throws Exception {
		// With InstallChoice 0, script 5 answers true and removes the InstallChoice variable from
		// the map.
		support.variables.put("InstallChoice", 0);
		assertEquals(true, run(new I4jScript_Internal_5(), (Object) null));
		assertNull(support.variables.get("InstallChoice"));

		// With continueInstall set, InstallChoice 0 makes scripts 7 and 12 answer false and
		// InstallChoice 1 makes them answer true. Script 22 follows the choice for 0, but for 1 it
		// also needs createDesktopLinkAction.
		support.variables.put("InstallChoice", 0);
		support.variables.put("continueInstall", true);
		assertEquals(false, run(new I4jScript_Internal_7()));
		assertEquals(false, run(new I4jScript_Internal_12()));
		assertEquals(true, run(new I4jScript_Internal_22()), "a default setup makes the desktop link");
		support.variables.put("InstallChoice", 1);
		assertEquals(true, run(new I4jScript_Internal_7()));
		assertEquals(true, run(new I4jScript_Internal_12()));
		assertEquals(false, run(new I4jScript_Internal_22()), "a custom setup makes it when it is ticked");
		support.variables.put("createDesktopLinkAction", true);
		assertEquals(true, run(new I4jScript_Internal_22()));

		// Script 6 answers true while UpdateChoice is unset and also for UpdateChoice 1; only
		// UpdateChoice 0 makes it answer false.
		assertEquals(true, run(new I4jScript_Internal_6()), "the folders are asked for before any update choice");
		support.variables.put("UpdateChoice", 0);
		assertEquals(false, run(new I4jScript_Internal_6()));
		support.variables.put("UpdateChoice", 1);
		assertEquals(true, run(new I4jScript_Internal_6()));
	}

	@Test
	void updateOfTheOnlyInstallationTakesItsFolder() throws Exception {
		// Script 4 answers false while no installation is registered and true once one is.
		assertEquals(false, run(new I4jScript_Internal_4()));
		File app = TestSupport.install(new File(temp, "app"), "1.2.0.1");
		assertEquals(true, run(new I4jScript_Internal_4()));

		// With a single registered installation, UpdateChoice 0 makes script 8 answer false and
		// move the installation directory to that installation's folder.
		support.variables.put("UpdateChoice", 0);
		assertEquals(false, run(new I4jScript_Internal_8()));
		assertEquals(app.getAbsoluteFile(), support.installationDirectory.getAbsoluteFile());
	}

	@Test
	void updateOfSeveralInstallationsLetsTheUserChoose() throws Exception {
		// Two registered installations make script 8 answer true.
		File first = TestSupport.install(new File(temp, "first"), "1.2.0.1");
		File second = TestSupport.install(new File(temp, "second"), "1.1.0.17");
		support.variables.put("UpdateChoice", 0);
		assertEquals(true, run(new I4jScript_Internal_8()));

		// Script 10 writes the count into the text area. Script 11 leaves the combo box with two
		// items and index 0 selected. Item 1 may be either registered folder, so both are
		// accepted.
		JTextArea text = new JTextArea();
		run(new I4jScript_Internal_10(), null, text);
		assertTrue(text.getText().startsWith("There are 2 Workplaces already installed"));
		JComboBox<String> locations = new JComboBox<>(new String[] {""});
		run(new I4jScript_Internal_11(), null, locations);
		assertEquals(2, locations.getItemCount());
		assertEquals(0, locations.getSelectedIndex());

		File chosen = new File((String) locations.getItemAt(1));
		assertTrue(chosen.equals(first.getAbsoluteFile()) || chosen.equals(second.getAbsoluteFile()));
		// Setting updateDirectoryLocation to 1 picks item 1, and script 9 makes that folder the
		// installation directory.
		support.variables.put("updateDirectoryLocation", 1);
		assertEquals(true, run(new I4jScript_Internal_9(), (Object) null));
		assertEquals(chosen, support.installationDirectory);
	}

	@Test
	void runningPhoneHoldsTheInstallerAndUninstallerBack() throws Exception {
		try (ServerSocket phone = new ServerSocket(32000, 5, InetAddress.getByName("127.0.0.1"))) {
			assertEquals(true, run(new I4jScript_Internal_15()));
			assertEquals(true, runUninstaller(new I4jScript_Internal_32()));
			run(new I4jScript_Internal_16());
			assertEquals(0, support.wentBack);
		}
		// The record is cleared by hand so a later call would show. With the port free, both
		// checks answer false and script 33 does not go back.
		support.wentBack = null;
		assertEquals(false, run(new I4jScript_Internal_15()));
		assertEquals(false, runUninstaller(new I4jScript_Internal_32()));
		runUninstaller(new I4jScript_Internal_33());
		assertNull(support.wentBack);
	}

	@Test
	void installationStopsWhenItMayNotGoOn() throws Exception {
		// Script 17 goes back one step and script 19 answers false. On the uninstaller side,
		// script 34 runs first, then script 35 answers false and goes back one step.
		run(new I4jScript_Internal_17());
		assertEquals(1, support.wentBack);
		assertEquals(false, run(new I4jScript_Internal_19()));

		support.wentBack = null;
		runUninstaller(new I4jScript_Internal_34());
		assertEquals(false, runUninstaller(new I4jScript_Internal_35()));
		assertEquals(1, support.wentBack);
	}
}
