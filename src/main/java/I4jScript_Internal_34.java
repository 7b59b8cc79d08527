/*
 * Uninstaller action that sets continueInstall to false and reports success. Conditions that read
 * this variable see false from then on, until something sets it again.
 */
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_34 extends Script {
	private boolean eval(com.install4j.api.context.UninstallerContext context, com.install4j.api.actions.UninstallAction action) throws Exception {
		context.setVariable("continueInstall", false);
		return true;
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.UninstallerContext)args[0],(com.install4j.api.actions.UninstallAction)args[1]));
	}

}
