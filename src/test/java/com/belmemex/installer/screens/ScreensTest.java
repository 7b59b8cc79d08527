/*
 * Builds the installer's Swing screens outside install4j and drives them as a user would.
 * DirectorySelectionScreen gets a TestSupport installer context, and its component tree is
 * searched for the two CustomTextField fields, installation first and data second. next() is then
 * called as the Next button would call it, and the context shows what the screen accepted. For
 * Browse, a background thread finds the modal file chooser and cancels it.
 */
package com.belmemex.installer.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmemex.TestSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreensTest {
	@TempDir
	File temp;

	@AfterEach
	void unregister() {
		TestSupport.uninstallAll();
	}

	@Test
	void licenseWindowShowsTheAgreement() {
		// Constructing the window shows it. dispose runs in finally, so a failed check leaves no
		// window open.
		MyLicenseScreen window = new MyLicenseScreen();
		try {
			assertTrue(window.isVisible());
			assertTrue(window.licenseText.getText().startsWith("EXAMPLESOFT WORKPLACE END USER LICENSE AGREEMENT"));
		} finally {
			window.dispose();
		}
	}

	/** The screen as install4j shows it: created, then Next with the folders typed in. */
	private static boolean next(TestSupport support, DirectorySelectionScreen screen, File app, File data) {
		// The context is set before the component is built. The fields come in tree order,
		// installation then data, and a null app is typed as an empty field.
		screen.setInstallerContext(support.installer());
		List<CustomTextField> fields = collect(screen.createComponent(), CustomTextField.class, new ArrayList<>());
		fields.get(0).setText(app == null ? "" : app.getAbsolutePath());
		fields.get(1).setText(data.getAbsolutePath());
		return screen.next();
	}

	/**
	 * Walks depth first. A component of the type is taken without searching inside it. The same
	 * list is filled and returned.
	 */
	private static <T> List<T> collect(Container container, Class<T> type, List<T> found) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			} else if (component instanceof Container) {
				collect((Container) component, type, found);
			}
		}
		return found;
	}

	@Test
	void directoryScreenKeepsTheFoldersWhenBrowsingIsCancelled() throws Exception {
		TestSupport support = TestSupport.context(null, "1.2.0.1");
		DirectorySelectionScreen screen = new DirectorySelectionScreen();
		screen.setInstallerContext(support.installer());
		JComponent component = screen.createComponent();
		List<CustomTextField> fields = collect(component, CustomTextField.class, new ArrayList<>());
		String app = fields.get(0).getText();
		String data = fields.get(1).getText();

		// doClick blocks while the chooser's dialog is open, so another thread polls the showing
		// windows every 50 ms until it finds a chooser.
		for (JButton browse : collect(component, JButton.class, new ArrayList<>())) {
			// the user highlights a folder in the chooser, then cancels it
			Thread user = new Thread(() -> {
				try {
					List<JFileChooser> choosers = new ArrayList<>();
					while (choosers.isEmpty()) {
						Thread.sleep(50);
						for (Window window : Window.getWindows()) {
							if (window.isShowing()) {
								collect(window, JFileChooser.class, choosers);
							}
						}
					}
					// The chooser is changed on the event thread, and the helper thread waits
					// until that is done.
					SwingUtilities.invokeAndWait(() -> {
						choosers.get(0).setSelectedFile(temp);
						choosers.get(0).cancelSelection();
					});
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			user.start();
			browse.doClick();
			user.join();
		}
		// Cancelling leaves both texts as they were and sets no installation directory, even
		// though a folder was highlighted.
		assertEquals(app, fields.get(0).getText());
		assertEquals(data, fields.get(1).getText());
		assertEquals(null, support.installationDirectory);
	}

	@Test
	void directoryScreenRefusesEmptyAndUnwritableFolders() throws Exception {
		TestSupport support = TestSupport.context(null, "1.2.0.1");
		File data = new File(temp, "data");
		// The screen refuses an empty installation field, a data folder under a regular file, and
		// an installation folder under a regular file. None of these sets the installation
		// directory.
		assertFalse(next(support, new DirectorySelectionScreen(), null, data));

		File file = new File(temp, "file");
		TestSupport.write(file, "x");
		assertFalse(next(support, new DirectorySelectionScreen(), new File(temp, "app"), new File(file, "data")));
		assertFalse(next(support, new DirectorySelectionScreen(), new File(file, "app"), data));
		assertEquals(null, support.installationDirectory);
	}

	@Test
	void directoryScreenTakesGoodFoldersAndMarksAnUpdate() throws Exception {
		TestSupport support = TestSupport.context(null, "1.2.0.1");
		File app = new File(temp, "app");
		File data = new File(temp, "data");
		// Good folders are taken: the installation directory and workspaceDirectory are set,
		// freshInstall is true and isUpdate is false. next does not create the installation
		// folder.
		assertTrue(next(support, new DirectorySelectionScreen(), app, data));
		assertEquals(app, support.installationDirectory);
		assertEquals(data.getAbsolutePath(), support.variables.get("workspaceDirectory"));
		assertEquals(true, support.variables.get("freshInstall"));
		assertFalse(DirectorySelectionScreen.isUpdate);
		assertFalse(app.exists());

		// Once the same folder holds a registered installation, Next records freshInstall false
		// and sets isUpdate. isUpdate is static, so it keeps the last screen's answer.
		TestSupport.install(app, "1.2.0.1");
		assertTrue(next(support, new DirectorySelectionScreen(), app, data));
		assertEquals(false, support.variables.get("freshInstall"));
		assertTrue(DirectorySelectionScreen.isUpdate);
	}
}
