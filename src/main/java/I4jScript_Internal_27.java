/*
 * Fills in a path value inside a preferences.ini file after installation. It finds the single
 * subdirectory of plugins whose name starts with the fixed prefix and reads its ini file line by
 * line. An executable path under the installation directory is appended to each line starting with
 * the location key, and all lines are written back. It returns false without touching any file
 * when the match count is not exactly one.
 */
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.LinkedList;
import java.util.List;

public class I4jScript_Internal_27 extends Script {
	private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception {
        File directory = new File(context.getInstallationDirectory() + File.separator + "plugins");
        File[] preferencesDirectory = directory.listFiles(new FileFilter() {
        	public boolean accept(File fileCompare) {
        		if (fileCompare.getName().startsWith("belmemex_workplace_")) {
        			return true;
        		} else {
        			return false;
        		}
			}
        });

        // Zero matches or several matches leave it unclear which file to edit, so nothing is
        // changed.
        if (preferencesDirectory.length != 1) {
        	return false;
        }
		
		File workplaceProperty = new File(preferencesDirectory[0] + File.separator + "preferences.ini");
		
		// Built from the installation directory through the app bundle's Contents/MacOS folder,
		// using File.separator between parts.
		String phoneLocation = context.getInstallationDirectory() + File.separator + "BelmemexPhone.app" + File.separator + "Contents" + File.separator + "MacOS" + File.separator + "BelmemexPhone";

		BufferedReader buffReader = new BufferedReader(new FileReader(workplaceProperty));
		String line = buffReader.readLine();
		List<String> lineList = new LinkedList<String> ();
		while (line != null) {
			// The path is appended, not substituted. A line reading key= becomes
			// key=/opt/app/.../MacOS/..., and a line that already holds a value keeps that value
			// in front of the path.
			if (line.startsWith("workplace.phone.location=")) {
				String newLine = line + phoneLocation;
				lineList.add(newLine);
			} else {
				lineList.add(line);
			}
			line = buffReader.readLine();
		}
		buffReader.close();
		
		// The file is read completely and closed before this writer opens it, because FileWriter
		// truncates the file on open. Each line is ended with the platform line separator, so the
		// original line endings may change.
		BufferedWriter buffWriter = new BufferedWriter(new FileWriter(workplaceProperty));
		for (String lineToWrite : lineList) {
			buffWriter.write(lineToWrite + System.getProperty("line.separator"));
		}
		buffWriter.flush();
		buffWriter.close();
		
		return true;
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0],(com.install4j.api.actions.InstallAction)args[1]));
	}

}
