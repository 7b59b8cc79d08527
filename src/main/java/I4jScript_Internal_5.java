import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_5 extends Script
{
    /**
     * Determine whether this screen should be applicable or not.
     *
     * @param installerContext This is an object that can be used to query and also to manipulate the runtime
     *                         installer state.
     * @param form             This is an object that can be used to query the components in the current form.
     * @param formEnvironment  Contextual information for this form
     *
     * @return indicates whether to return true or false
     */

    private boolean eval(InstallerContext installerContext, InstallerScreen form, FormEnvironment formEnvironment)
            throws Exception
    {
        // Reset Install choice variable to null, so this screen is always shown.
        installerContext.setVariable("InstallChoice",null);
        
        // Clearing InstallChoice here makes later checks that compare it with Integer 1 see null
        // and yield false until a new choice is stored. The screen itself is always applicable.
        return true;
    }

    protected Object evaluate(Object[] args)
            throws Exception
    {
        // Expects three arguments; args[2] is cast to FormEnvironment, so a missing third argument
        // throws.
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallerScreen) args[1], (FormEnvironment) args[2]));
    }
}
