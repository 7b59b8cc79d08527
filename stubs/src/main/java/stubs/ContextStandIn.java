package stubs;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the context that install4j's installer and uninstaller hand the screens, scripts and actions.
 * It answers only the members the project calls and refuses the rest.
 */
public class ContextStandIn implements InvocationHandler {
	final Map<String, Object> variables = new HashMap<>();
	final Map<String, String> compilerVariables;
	final String applicationId;
	final boolean unattended;
	File installationDirectory;
	/** The steps back asked for by goBackInHistory, null when none. */
	Integer back;

	ContextStandIn(String applicationId, Map<String, String> compilerVariables, File installationDirectory, boolean unattended) {
		this.applicationId = applicationId;
		this.compilerVariables = compilerVariables;
		this.installationDirectory = installationDirectory;
		this.unattended = unattended;
	}

	<T> T as(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
	}

	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
			case "getVariable": return variables.get(args[0]);
			case "setVariable": variables.put((String) args[0], args[1]); return null;
			case "getBooleanVariable": return Boolean.TRUE.equals(variables.get(args[0]));
			case "getCompilerVariable": return compilerVariables.get(args[0]);
			case "getApplicationId": return applicationId;
			case "getInstallationDirectory": return installationDirectory;
			case "setInstallationDirectory": installationDirectory = (File) args[0]; return null;
			case "isUnattended": return unattended;
			// This always answers false here, while install4j answers true when the uninstaller
			// runs as part of an upgrade.
			case "isUninstallForUpgrade": return false;
			case "goBackInHistory": back = (Integer) args[0]; return null;
			case "toString": return "context stand-in";
			default: throw new UnsupportedOperationException("not answered by the stand-in: " + method.getName());
		}
	}
}
