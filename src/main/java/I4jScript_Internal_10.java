/*
 * Fills a text area with a message that counts the installations registered under this installer's
 * application id. The user then picks one of them to update.
 */
import com.install4j.api.ApplicationRegistry;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_10 extends Script {
	private void eval(com.install4j.api.context.Context context, com.install4j.api.formcomponents.FormComponent formComponent, com.install4j.api.formcomponents.FormEnvironment formEnvironment, javax.swing.JTextArea jTextArea) throws Exception {
		
		  String applicationId = context.getApplicationId();
		     ApplicationRegistry.ApplicationInfo[] applicationInfos = ApplicationRegistry.getApplicationInfoById(applicationId);
		     // The number shown is the array length. For example, two registered installations
		     // give "There are 2 Workplaces...", and none gives "There are 0".
		     jTextArea.setText("There are "+applicationInfos.length+" Workplaces already installed on this computer. Please select which installation you want to update.");
	}

	/**
	 * The args array must hold the context, form component, form environment and text area, in
	 * that order. The script only updates the UI, so it returns null.
	 */
	protected Object evaluate(Object[] args) throws Exception {
		eval((com.install4j.api.context.Context)args[0],(com.install4j.api.formcomponents.FormComponent)args[1],(com.install4j.api.formcomponents.FormEnvironment)args[2],(javax.swing.JTextArea)args[3]);
		return null;
	}

}
