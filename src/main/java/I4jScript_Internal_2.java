/*
 * Form script that sets the showLicense variable to true and then creates a license screen object.
 * The new instance is not kept, so only its construction has any effect here.
 */
import com.belmemex.installer.screens.MyLicenseScreen;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_2 extends Script {
    private void eval(com.install4j.api.context.Context context, com.install4j.api.formcomponents.FormComponent formComponent, com.install4j.api.formcomponents.FormEnvironment formEnvironment) throws Exception {
    	context.setVariable("showLicense", true);
    	new MyLicenseScreen();
    }

    protected Object evaluate(Object[] args) throws Exception {
        // The args array must hold the context, form component and form environment, in that
        // order. The result is always null.
        eval((com.install4j.api.context.Context)args[0],(com.install4j.api.formcomponents.FormComponent)args[1],(com.install4j.api.formcomponents.FormEnvironment)args[2]);
        return null;
    }

}
