/*
 * Checks whether the user may leave the current screen. Progress is blocked with an error dialog
 * unless the agreeLicense installer variable is true.
 */
import com.install4j.api.Util;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_1 extends Script {
	private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.screens.InstallerScreen screen, com.install4j.api.formcomponents.FormEnvironment formEnvironment) throws Exception {
		if (!context.getBooleanVariable("agreeLicense")) {
			Util.showErrorMessage("You must accept the Examplesoft Workplace End User License Agreement before you can proceed.");
			return false;
		}

		return true;
	}

	/**
	 * The args array must hold the installer context, the screen and the form environment, in that
	 * order. The boolean result is boxed before it is returned.
	 */
	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0],(com.install4j.api.screens.InstallerScreen)args[1],(com.install4j.api.formcomponents.FormEnvironment)args[2]));
	}

}
