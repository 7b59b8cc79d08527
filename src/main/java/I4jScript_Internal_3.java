/*
 * Form script that changes the license button's label when the installer is not on Windows; on
 * Windows the button keeps its configured text. The args array must hold the context, component,
 * environment and button, in that order, and the script returns null.
 */
import com.install4j.api.Util;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_3 extends Script {
	private void eval(com.install4j.api.context.Context context, com.install4j.api.formcomponents.FormComponent formComponent, com.install4j.api.formcomponents.FormEnvironment formEnvironment, javax.swing.JButton jButton) throws Exception {
	if (!Util.isWindows()) {
			jButton.setText("Show Examplesoft End User License Agreement");
		}
	}

	protected Object evaluate(Object[] args) throws Exception {
		eval((com.install4j.api.context.Context)args[0],(com.install4j.api.formcomponents.FormComponent)args[1],(com.install4j.api.formcomponents.FormEnvironment)args[2],(javax.swing.JButton)args[3]);
		return null;
	}

}
