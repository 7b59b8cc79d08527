/*
 * Uninstaller action that, when continueInstall is false, writes false back to that variable,
 * steps back one screen and returns false. When the variable is true it does nothing and returns
 * true.
 */
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_35 extends Script {
    private boolean eval(com.install4j.api.context.UninstallerContext context, com.install4j.api.actions.UninstallAction action) throws Exception {
        boolean continueInstall = context.getBooleanVariable("continueInstall");
        if (!continueInstall) {
            context.setVariable("continueInstall", false);
            context.goBackInHistory(1);
            return false;
        }
        return true;
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((com.install4j.api.context.UninstallerContext)args[0],(com.install4j.api.actions.UninstallAction)args[1]));
    }

}
