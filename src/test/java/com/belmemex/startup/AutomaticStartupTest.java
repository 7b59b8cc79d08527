/*
 * Runs AutomaticStartup.main with "i" and then "u" in the home folder named by the HOME variable,
 * so it works on the real user's files: "i" must write the KDE autostart script and the GNOME
 * desktop entry, each starting /usr/bin/Workplace, and "u" must delete both.
 */
package com.belmemex.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.belmemex.TestSupport;

import java.io.File;

import org.junit.jupiter.api.Test;

class AutomaticStartupTest {

	@Test
	void mainEnablesAndDisablesTheKdeAndGnomeEntries() throws Exception {
		String home = System.getenv("HOME");
		File kde = new File(home, ".kde/Autostart/belmemex.sh");
		File gnome = new File(home, ".config/autostart/belmemex.desktop");
		kde.getParentFile().mkdirs();
		gnome.getParentFile().mkdirs();
		new File(home, ".gnome2").mkdirs();

		AutomaticStartup.main(new String[] {"i"});
		assertEquals("/usr/bin/Workplace", TestSupport.read(kde));
		assertEquals("[Desktop Entry]\nName=Belmemex Workplace\nEncoding=UTF-8\nVersion=1.0\nExec=/usr/bin/Workplace", TestSupport.read(gnome));

		AutomaticStartup.main(new String[] {"u"});
		assertFalse(kde.exists());
		assertFalse(gnome.exists());
	}
}
