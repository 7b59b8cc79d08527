/*
 * Screen condition that returns false when the InstallChoice variable holds the Integer 0, and
 * true for any other value.
 */
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_12 extends Script {
    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.screens.InstallerScreen screen) throws Exception {
        Object installChoice = context.getVariable("InstallChoice");
        // equals is true only for an Integer holding 0. A null, a String "0" or a Long 0 all take
        // the true branch.
        if (new Integer(0).equals(installChoice)) {
            return false;
        }
        else {
            return true;	
        }
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0],(com.install4j.api.screens.InstallerScreen)args[1]));
    }

}
