/*
 * Same decision as the desktop-link gate. continueInstall false always wins with false, an Integer
 * 0 choice forces true, and any other choice defers to createDesktopLinkAction.
 */
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_23 extends Script {
    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception {
        boolean continueInstall = context.getBooleanVariable("continueInstall");
        if (!continueInstall) {
            return false;
        } else {
            Object installChoice = context.getVariable("InstallChoice");
            // A choice stored as a non-Integer type never matches here, so it falls through to the
            // flag lookup.
            if (new Integer(0).equals(installChoice)) {
                return true;
            } else {
                return context.getBooleanVariable("createDesktopLinkAction");
            }
        }
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0],(com.install4j.api.actions.InstallAction)args[1]));
    }

}
