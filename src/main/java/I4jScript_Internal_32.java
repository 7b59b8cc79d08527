import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.net.Socket;

public class I4jScript_Internal_32 extends Script {
    private boolean eval(com.install4j.api.context.UninstallerContext context, com.install4j.api.screens.UninstallerScreen uninstallerScreen) throws Exception {
        // The same loopback port 32000 probe as the installer screen check. Any connect failure
        // yields false.
        Socket smartphoneSocket = null;
        try {
            smartphoneSocket = new Socket("127.0.0.1", 32000);
            smartphoneSocket.close();
            return true;
        } catch (Exception e) { return false; }
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((com.install4j.api.context.UninstallerContext)args[0],(com.install4j.api.screens.UninstallerScreen)args[1]));
    }

}
