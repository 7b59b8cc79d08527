import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * Shows the component only when InstallChoice holds Integer 1. Calling equals on the constant
 * keeps a null variable from throwing and makes it false.
 */
public class I4jScript_Internal_7 extends Script
{
    /**
     * Determine whether a component is to be displayed or not.
     *
     * @param installerContext This is an object that can be used to query and also to manipulate the runtime
     * installer state.
     * @param form             This is an object that can be used to query the components in the current form.
     *
     * @return indicates whether to return true or false
     */

    private boolean eval(InstallerContext installerContext, InstallerScreen form)
            throws Exception
    {
        // Evaluate the choice of install location box
        return new Integer(1).equals(installerContext.getVariable("InstallChoice"));
    }

    protected Object evaluate(Object[] args)
            throws Exception
    {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallerScreen) args[1]));
    }
}
