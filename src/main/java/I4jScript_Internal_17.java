/*
 * Action script that steps the installer back one screen in its history when continueInstall is
 * false. It returns true in both cases, so the action itself never reports failure.
 */
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_17 extends Script {
	private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception {
		boolean continueInstall = context.getBooleanVariable("continueInstall");
		if (!continueInstall) {
			context.goBackInHistory(1);
		}
		return true;
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0],(com.install4j.api.actions.InstallAction)args[1]));
	}

}
