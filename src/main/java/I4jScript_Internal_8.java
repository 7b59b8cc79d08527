import com.install4j.api.ApplicationRegistry;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

/**
 * Applicable only when UpdateChoice is Integer 0 and more than one registered installation exists.
 * With exactly one, it sets that installation's directory as a side effect and stays hidden. With
 * none, nothing changes.
 */
public class I4jScript_Internal_8 extends Script
{
    /**
     * Determine whether this screen should be applicable or not.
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
        // If Update Choice is 0.
        if (new Integer(0).equals(installerContext.getVariable("UpdateChoice"))) {
            // If more than one install directory found, show the location selection box.
            if (ApplicationRegistry.getApplicationInfoById(installerContext.getApplicationId()).length > 1)
                return true;
            else {
                // If exactly one install directory found, set install dir to this value.
                if (ApplicationRegistry.getApplicationInfoById(installerContext.getApplicationId()).length == 1)
                    installerContext.setInstallationDirectory(ApplicationRegistry.getApplicationInfoById(installerContext.getApplicationId())[0].getInstallationDirectory());
            }
        }
        // Otherwise, do not show the location selection box
        return false;
    }

    protected Object evaluate(Object[] args)
            throws Exception
    {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallerScreen) args[1]));
    }
}
