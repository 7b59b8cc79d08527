/*
 * Registers or unregisters the application to start at login for a given installation directory.
 * setEnabled first clears existing entries through setDisabled and then adds new ones: a per-user
 * Run registry value on Windows, a login item through AppleScript piped to osascript on macOS, and
 * KDE and GNOME autostart files on Linux. Failures are swallowed, so callers get no signal when
 * registration does not happen.
 */
package com.belmemex.startup;

import com.belmemex.installer.util.SystemHelper;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;

public class AutomaticStartup {
	
	public static final String WIN_RUN_REGISTRY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";
	
	public static final String WIN_REG_KEY = "BelmemexWorkplace";
	
	public static final String WIN_EXECUTABLE = "Workplace.exe";

	public static void setEnabled(String anInstallationDirectory) {
		setDisabled(anInstallationDirectory);
		if (SystemHelper.isWin()) {
			// The value name includes the install path so each installation gets its own entry,
			// and the data is the quoted executable path so spaces in the path survive.
			WinRegistry.setValue(RegistryRoot.HKEY_CURRENT_USER, WIN_RUN_REGISTRY, WIN_REG_KEY + "_" + anInstallationDirectory, 
		                 "\"" + anInstallationDirectory + File.separator + WIN_EXECUTABLE + "\"");
		}
		if (SystemHelper.isMac()) {
			setEnabledOnMac(anInstallationDirectory);
		}
		if (SystemHelper.isLinux()) {
			// The KDE script is written only when Autostart already exists as a writable directory
			// and no script is there yet; the directory is never created. The script holds just
			// the launcher path and is then made executable.
			String kdePath = System.getenv("HOME")+"/.kde/Autostart";
			String kdeFile = kdePath + "/belmemex.sh";
			
			File kdePathFile = new File(kdePath);
			
			if (kdePathFile.exists() && kdePathFile.isDirectory()) {
				
				if (kdePathFile.canWrite()) {
					
					if (!new File(kdeFile).exists()) {
						
						try {
							Writer out = new OutputStreamWriter(new FileOutputStream(kdeFile));
							out.write(anInstallationDirectory+"/Workplace");
							out.flush();
							out.close();
							
							Runtime.getRuntime().exec("chmod a+x "+kdeFile);
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
						
						

					}
				}
				
				
			}
			
			String gnome2Path = System.getenv("HOME")+"/.gnome2";
			String gnomePath = System.getenv("HOME")+"/.config/autostart";
			
			String gnomeFile = gnomePath + "/belmemex.desktop";
	
			File gnome2PathFile = new File(gnome2Path);
			File gnomePathFile = new File(gnomePath);
			File gnomeFileFile = new File(gnomeFile);
			
			// The GNOME entry also needs ~/.gnome2 to exist, and an existing belmemex.desktop is
			// left untouched rather than replaced.
			if (gnome2PathFile.exists() && gnome2PathFile.isDirectory()) {
				
				if (gnomePathFile.exists() && gnomePathFile.isDirectory()) {
				
					if (gnomePathFile.canWrite()) {
					
						if (!gnomeFileFile.exists()) {
						
							try {
								Writer out = new OutputStreamWriter(new FileOutputStream(gnomeFile));
								out.write("[Desktop Entry]\nName=Belmemex Workplace\nEncoding=UTF-8\nVersion=1.0\nExec="+anInstallationDirectory+"/Workplace");
								out.flush();
								out.close();
								
								Runtime.getRuntime().exec("chmod a+x "+gnomeFile);
							
							} catch (FileNotFoundException e) {
							} catch (IOException e) {
							}
						
						}
					}
				}
				
			}
							
		}
		
	}

	public static void setDisabled(String anInstallationDirectory) {
		if (SystemHelper.isWin()) {
			// Only the value for this installation directory is removed, so entries for other
			// installations remain.
			WinRegistry.deleteValue(RegistryRoot.HKEY_CURRENT_USER, WIN_RUN_REGISTRY, WIN_REG_KEY + "_" + anInstallationDirectory);
		}
		if (SystemHelper.isMac()) {
			setDisabledOnMac(anInstallationDirectory);			
		}
		if (SystemHelper.isLinux()) {
			String kdePath = System.getenv("HOME")+"/.kde/Autostart";
			String kdeFileName = kdePath + "/belmemex.sh";
			
			File kdeFile = new File (kdeFileName);
			// The Linux files have fixed names, so they are deleted whichever installation wrote
			// them; a directory with that name is skipped.
			if (kdeFile.exists()) {
				if (!kdeFile.isDirectory()) {
					kdeFile.delete();
				}
			}
			String gnomePath = System.getenv("HOME")+"/.config/autostart";
			String gnomeFile = gnomePath + "/belmemex.desktop";
			
			File gnomeFileFile = new File(gnomeFile);
			if (gnomeFileFile.exists()) {
				if (!gnomeFileFile.isDirectory()) {
					gnomeFileFile.delete();
				}
			}
			
		}
		
	}
	
	/**
	 * This bundle path is the prefix that login items are matched against.
	 */
	private static String toMacAppPath(String anInstallationDirectory) {
		return anInstallationDirectory + "/Workplace.app";
	}
	
	/**
	 * The script counts a 1-based index over login items and keeps the last one whose path starts
	 * with the bundle path, so only that single match is deleted. Closing the process input ends
	 * the script, and waitFor blocks until osascript exits.
	 */
	public static void setDisabledOnMac(String anInstallationDirectory) {
		try {
			String macCommand = "/usr/bin/osascript";
			Process process = Runtime.getRuntime().exec(macCommand);
			PrintStream out = new PrintStream(process.getOutputStream());
			
			out.println ("tell application \"System Events\"");
			out.println ("    set i to 0");
			out.println ("    set indexToDelete to -1");
			out.println ("repeat with thePath in (get path of every login item)");
			out.println ("set i to i + 1");
			out.println ("if thePath starts with \""+toMacAppPath(anInstallationDirectory)+"\" then");
			out.println ("set indexToDelete to i");
			out.println ("end if");
			out.println ("end repeat");
			out.println ("if (indexToDelete > 0) then");
			out.println ("delete login item indexToDelete");
			out.println ("end if");
			out.println ("end tell");
			
			out.close();
			
			process.waitFor();
		}
		catch(Exception ioEx) {
		}
	}

	
	/**
	 * A login item is added at the end only when no existing item's path starts with the bundle
	 * path, so a matching entry prevents a duplicate.
	 */
	public static void setEnabledOnMac(String anInstallationDirectory) {
		String macAppPath = toMacAppPath(anInstallationDirectory);
		
		try {
			String macCommand = "/usr/bin/osascript";
			Process process = Runtime.getRuntime().exec(macCommand);
			PrintStream out = new PrintStream(process.getOutputStream());
			
			out.println ("tell application \"System Events\"");
			out.println ("    set i to 0");
			out.println ("    set indexOfExisted to -1");
			out.println ("repeat with thePath in (get path of every login item)");
			out.println ("set i to i + 1");
			out.println ("if thePath starts with \""+macAppPath+"\" then");
			out.println ("set indexOfExisted to i");
			out.println ("end if");
			out.println ("end repeat");
			out.println ("if (indexOfExisted < 0) then");
			out.println ("make new login item with properties { path: \""+macAppPath+"\", hidden:false } at end");
			out.println ("end if");
			out.println ("end tell");
			
			out.close();
			
			process.waitFor();
		}
		catch(Exception ioEx) {
		}
	}
	
	/**
	 * args[0] must be present; "i" enables autostart for /usr/bin and any other value disables it.
	 */
	public static void main(String[] args) {		
		if (args[0].equals("i")) {
			setEnabled("/usr/bin");
		}
		else {
			setDisabled("/usr/bin");
		}
	}


}
