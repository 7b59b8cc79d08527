/*
 * Sets a startup option to true in two places. It first appends a line to preferences.ini in the
 * single plugins subdirectory with the fixed name prefix. It then sets the same key in a
 * preferences file under the directory given by the workspaceDirectory variable. It returns false
 * when the plugins match count is not exactly one, or when the workspace file is absent; in that
 * second case the ini append has already happened.
 */
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Properties;

public class I4jScript_Internal_28 extends Script {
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

        // With zero or several matches, neither file is touched.
        if (preferencesDirectory.length != 1) {
            return false;
        }

        File workplaceProperty = new File(preferencesDirectory[0] + File.separator + "preferences.ini");
        // The true argument opens the file in append mode, so the existing content stays. The
        // separator is written first so the new entry starts on its own line even if the file has
        // no trailing newline.
        FileWriter buffWriter = new FileWriter(workplaceProperty, true);
        buffWriter.append(System.getProperty("line.separator") + "workplace.phone.uncheck.startup = true");
        buffWriter.flush();
        buffWriter.close();
        
        // toString is called on the variable's value, so workspaceDirectory must be set before
        // this runs. The text is used as a directory path.
        String workspaceLocation = context.getVariable("workspaceDirectory").toString();
        File smartPhonePreferencesFile = new File(workspaceLocation + File.separator + ".metadata" + File.separator + ".plugins" + File.separator + "org.eclipse.core.runtime" + File.separator + ".settings" + File.separator + "belmemex_workplace.prefs");
        
        // The properties file is edited only if it already exists; this step never creates it.
        if (smartPhonePreferencesFile.exists()) {
        	Properties properties = new Properties();
        	FileInputStream in = new FileInputStream(smartPhonePreferencesFile);
        	properties.load(in);
        	in.close();
        	properties.setProperty("workplace.phone.uncheck.startup", "true");
        	// store rewrites the whole file in Properties format with a comment line and a
        	// timestamp line. The key order of the old file is not kept.
        	FileOutputStream out = new FileOutputStream(smartPhonePreferencesFile);
        	properties.store(out, "");
        	out.close();
        } else {
            return false;        	
        }
        
        return true;
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0],(com.install4j.api.actions.InstallAction)args[1]));
    }

}
