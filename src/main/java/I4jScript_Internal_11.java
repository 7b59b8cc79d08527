/*
 * Fills a combo box with the installation directory of each registered installation of this
 * application. Each path is also stored in a numbered installer variable, so later steps can find
 * the chosen directory by its combo index.
 */
import com.install4j.api.ApplicationRegistry;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_11 extends Script {
    private void eval(com.install4j.api.context.Context context, com.install4j.api.formcomponents.FormComponent formComponent, com.install4j.api.formcomponents.FormEnvironment formEnvironment, javax.swing.JComboBox jComboBox) throws Exception {
    	String applicationId = context.getApplicationId();
		ApplicationRegistry.ApplicationInfo[] applicationInfos = ApplicationRegistry.getApplicationInfoById(applicationId);
		int count = 0;
		for (ApplicationRegistry.ApplicationInfo applicationInfo : applicationInfos) {
			// The variables are named updateDirectoryLocation0, updateDirectoryLocation1 and so
			// on, and each number matches the combo index of the same path.
			context.setVariable("updateDirectoryLocation"+count, applicationInfo.getInstallationDirectory().getAbsolutePath());
			jComboBox.insertItemAt(applicationInfo.getInstallationDirectory().getAbsolutePath(), count++);
		}
		// Each insert goes in front of the item that was at index 0 before the loop, pushing it to
		// index count. With two installations it moves to index 2 and is removed here.
		jComboBox.removeItemAt(count++);
	    // Selects the first inserted path.
	    jComboBox.setSelectedIndex(0);
	}

    protected Object evaluate(Object[] args) throws Exception {
        eval((com.install4j.api.context.Context)args[0],(com.install4j.api.formcomponents.FormComponent)args[1],(com.install4j.api.formcomponents.FormEnvironment)args[2],(javax.swing.JComboBox)args[3]);
        return null;
    }

}
