import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.io.File;

public class I4jScript_Internal_9 extends Script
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
        //The selected upgrade directory location is saved in an installerContext variable; get this value and set it as install dir.
        Integer selectedIndex = (Integer) installerContext.getVariable("updateDirectoryLocation");
        // updateDirectoryLocation holds an index, and the path comes from the variable named with
        // it appended. For example, index 2 reads updateDirectoryLocation2. A non-Integer value
        // throws ClassCastException. A missing path gives null, and new File(null) throws
        // NullPointerException.
        if(selectedIndex != null){
            installerContext.setInstallationDirectory(new File((String)installerContext.getVariable("updateDirectoryLocation"+selectedIndex)));
        }
        
        // Always applicable; setting the directory is the only effect.
        return true;
    }

    protected Object evaluate(Object[] args)
            throws Exception
    {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallerScreen) args[1], (FormEnvironment) args[2]));
    }
}
