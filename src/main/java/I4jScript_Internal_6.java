import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_6 extends Script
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
        // Show only if the update choice is 1, or if no update choice has been made yet
        if (installerContext.getVariable("UpdateChoice") != null) {
            // Integer.equals matches only an Integer of value 1, so a Long or the String "1"
            // stored in UpdateChoice hides the screen.
            if (installerContext.getVariable("UpdateChoice").equals(new Integer(1)))
                return true;
            else
                return false;
        }
		// An unset UpdateChoice counts as applicable, so the screen shows before any choice is
		// made.
		return true;
    }

    protected Object evaluate(Object[] args)
            throws Exception
    {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallerScreen) args[1]));
    }
}
