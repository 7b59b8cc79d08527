/*
 * Shows the checkbox form component only when the installer runs on Windows and hides it on every
 * other platform. The args array must hold the context, component, environment and checkbox, in
 * that order, and the script returns null.
 */
import com.install4j.api.Util;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_14 extends Script {
    private void eval(com.install4j.api.context.Context context, com.install4j.api.formcomponents.FormComponent formComponent, com.install4j.api.formcomponents.FormEnvironment formEnvironment, javax.swing.JCheckBox jCheckBox) throws Exception {
        formComponent.setVisible(Util.isWindows());
    }

    protected Object evaluate(Object[] args) throws Exception {
        eval((com.install4j.api.context.Context)args[0],(com.install4j.api.formcomponents.FormComponent)args[1],(com.install4j.api.formcomponents.FormEnvironment)args[2],(javax.swing.JCheckBox)args[3]);
        return null;
    }

}
