/*
 * Action script that probes port 32000 on the loopback address. It calls goBackInHistory(0) on the
 * installer context only if the connection opens.
 */
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import java.net.Socket;

public class I4jScript_Internal_16 extends Script {
	private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception {
		Socket smartphoneSocket = null;
		try {
			smartphoneSocket = new Socket("127.0.0.1", 32000);
			smartphoneSocket.close();
			context.goBackInHistory(0);
		} catch (Exception e) { }
		return true;
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext)args[0],(com.install4j.api.actions.InstallAction)args[1]));
	}

}
