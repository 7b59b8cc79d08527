package stubs;

import com.belmemex.installer.actions.PostInstall;
import com.belmemex.installer.actions.PostUninstall;
import com.belmemex.installer.actions.PreInstall;
import com.belmemex.installer.actions.PreUnInstall;
import com.belmemex.installer.screens.DirectorySelectionScreen;
import com.belmemex.installer.screens.UpdateInformationScreen;
import com.belmemex.installer.util.InstallerConstantsHelper;
import com.install4j.api.ApplicationRegistry;
import com.install4j.api.Util;
import com.install4j.api.beans.Bean;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.screens.AbstractInstallerScreen;
import com.install4j.runtime.installer.config.InstallerConfig;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.installer.helper.registry.InstallRegistry;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Stand-in for install4j's generated installer and uninstaller of Belmemex Workplace (the install4j compiler
 * and the installer project are not to be had). It runs the project's screens, scripts and actions in the
 * order of the installer project, on the real install4j runtime; its own form screens are plain Swing panels.
 *
 * Usage: install|uninstall [-q] [-dir folder] [-Vname=value ...]
 */
public class InstallerStandIn {
	/** The stubs folder: the stand-in's i4jparams.conf and the payload that the installer copies. */
	static final File STUBS = stubsFolder();
	static final String DESKTOP_LINK = "Belmemex Workplace.desktop";

	final ContextStandIn context;
	final Context contextProxy;
	final Map<String, Object> given;
	final List<Step> steps = new ArrayList<>();
	final List<Step> history = new ArrayList<>();
	JFrame frame;
	JLabel title;
	JButton backButton;
	JButton nextButton;

	InstallerStandIn(ContextStandIn context, Class<? extends Context> type, Map<String, Object> given) {
		this.context = context;
		this.contextProxy = context.as(type);
		this.given = given;
		context.variables.putAll(given);
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("install4j.unitTest", "true");
		boolean unattended = false;
		File dir = null;
		Map<String, Object> given = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("-q")) {
				unattended = true;
			} else if (args[i].equals("-dir")) {
				dir = new File(args[++i]).getAbsoluteFile();
			} else if (args[i].startsWith("-V") && args[i].contains("=")) {
				String value = args[i].substring(args[i].indexOf('=') + 1);
				given.put(args[i].substring(2, args[i].indexOf('=')), value.equals("true") || value.equals("false")
						? (Object) Boolean.valueOf(value) : value.matches("\\d+") ? (Object) Integer.valueOf(value) : value);
			}
		}
		InstallerUtil.setUnattended(unattended);
		InstallerStandIn standIn;
		if (args.length > 0 && args[0].equals("install")) {
			InstallerConfig config = load(new File(STUBS, "i4jparams.conf"));
			if (dir == null) {
				dir = new File(InstallerConstantsHelper.getDefaultDirectories()[0]);
			}
			standIn = new InstallerStandIn(new ContextStandIn(config.getApplicationId(), config.getCompilerVariables(), dir, unattended),
					InstallerContext.class, given);
			standIn.installerSteps();
		} else if (args.length > 0 && args[0].equals("uninstall")) {
			if (dir == null) {
				ApplicationRegistry.ApplicationInfo[] installed = ApplicationRegistry.getApplicationInfoById(
						load(new File(STUBS, "i4jparams.conf")).getApplicationId());
				if (installed.length == 0) {
					throw new IllegalArgumentException("no Belmemex Workplace installation is registered; name one with -dir");
				}
				dir = installed[0].getInstallationDirectory();
			}
			InstallerConfig config = load(new File(dir, ".install4j/i4jparams.conf"));
			standIn = new InstallerStandIn(new ContextStandIn(config.getApplicationId(), config.getCompilerVariables(), dir, unattended),
					UninstallerContext.class, given);
			standIn.uninstallerSteps();
		} else {
			System.err.println("usage: install|uninstall [-q] [-dir folder] [-Vname=value ...]");
			System.exit(2);
			return;
		}
		if (unattended) {
			standIn.forward(0);
		} else {
			SwingUtilities.invokeLater(standIn::openWindow);
		}
	}

	/** Reads an i4jparams.conf and makes it the running installer's configuration, as install4j's launcher does. */
	static InstallerConfig load(File file) throws Exception {
		InstallerConfig config = InstallerConfig.getGeneralConfigFromFile(file);
		Field current = InstallerConfig.class.getDeclaredField("currentConfig");
		current.setAccessible(true);
		current.set(null, config);
		return config;
	}

	static File stubsFolder() {
		try {
			return new File(InstallerStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getParentFile();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- the installer project's screens and actions, in their order

	void installerSteps() {
		custom(new UpdateInformationScreen());
		Form license = form("License Agreement", null);
		JButton licenseButton = new JButton("Show Examplesoft Workplace End User License Agreement");
		licenseButton.addActionListener(e -> call(() -> script(2, component(licenseButton), (Object) null)));
		license.add(licenseButton);
		license.initScripts.add(() -> script(3, component(licenseButton), null, licenseButton));
		license.checkBox("agreeLicense", "I accept the agreement");
		license.validation = () -> holds(1, null, (Object) null);
		form("Update or New Installation", () -> holds(4, null))
				.radioButtons("UpdateChoice", "Update an existing installation", "New installation");
		Form update = form("Installation to Update", () -> holds(8, null));
		JTextArea updateText = new JTextArea();
		updateText.setEditable(false);
		update.add(updateText);
		update.initScripts.add(() -> script(10, component(updateText), null, updateText));
		JComboBox<String> locations = new JComboBox<>(new String[] {""});
		update.add(locations);
		update.initScripts.add(() -> script(11, component(locations), null, locations));
		update.fields.put("updateDirectoryLocation", locations::getSelectedIndex);
		update.validation = () -> holds(9, null, (Object) null);
		form("Setup Type", () -> holds(5, null, (Object) null)).radioButtons("InstallChoice", "Default setup", "Custom setup");
		custom(new DirectorySelectionScreen()).condition = () -> holds(7, null) && holds(6, null);
		Form options = form("Options", () -> holds(12, null));
		options.checkBox("createDesktopLinkAction", "Create a desktop link");
		JCheckBox quickLaunch = options.checkBox("createQuicklaunchIconAction", "Create a quick launch icon");
		options.initScripts.add(() -> script(14, component(quickLaunch), null, quickLaunch));
		phoneScreen(15, 16);
		InstallerContext installer = (InstallerContext) contextProxy;
		actions("Installation", "Installing Belmemex Workplace ...",
				() -> new PreInstall().install(installer),
				() -> script(17, null),
				() -> holds(18, null) && copyPayload(),
				() -> holds(22, null) && link(new File(System.getProperty("user.home"), "Desktop")),
				() -> Util.isWindows() && holds(24, null)
						&& link(new File(System.getenv("APPDATA"), "Microsoft/Internet Explorer/Quick Launch")),
				() -> holds(19, null) && new PostInstall().install(installer),
				() -> Util.isMacOS() && holds(20, null) && holds(27, null),
				() -> holds(21, null) && holds(28, null),
				() -> holds(26, null) && register());
		Form finish = form("Finished", null);
		finish.add(new JLabel("Belmemex Workplace has been installed."));
		finish.checkBox("executeWorkplaceLauncherAction", "Run Belmemex Workplace");
		finish.checkBox("executePnoneLauncherAction", "Run Belmemex Phone");
		finish.validation = () -> {
			if (holds(29, null) || holds(30, null)) {
				launch("Workplace");
			}
			if (holds(31, null)) {
				launch("BelmemexPhone");
			}
			return true;
		};
	}

	void uninstallerSteps() {
		phoneScreen(32, 33);
		UninstallerContext uninstaller = (UninstallerContext) contextProxy;
		actions("Uninstallation", "Removing Belmemex Workplace from " + context.installationDirectory + " ...",
				() -> script(34, null),
				() -> new PreUnInstall().uninstall(uninstaller),
				() -> script(35, null),
				this::removePayload,
				() -> new PostUninstall().uninstall(uninstaller),
				() -> {
					InstallRegistry.unregisterApplication(context.applicationId, context.installationDirectory);
					return context.installationDirectory.delete();
				});
		form("Finished", null).add(new JLabel("Belmemex Workplace has been removed from your computer."));
	}

	void phoneScreen(int condition, int onNext) {
		Form phone = form("Belmemex Phone is Running", () -> holds(condition, null));
		phone.add(new JLabel("Belmemex Phone is running. Please exit it, then click Next."));
		phone.validation = () -> holds(onNext, null);
	}

	// ---- the actions that install4j itself performs

	boolean copyPayload() throws IOException {
		// Copies the fixed payload folder beside the stubs into the installation directory and
		// overwrites files already there, whereas install4j's install files action takes the files
		// packed into the installer itself.
		Path from = new File(STUBS, "payload").toPath();
		Path to = context.installationDirectory.toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : files.toList()) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
		return true;
	}

	boolean removePayload() throws IOException {
		Path from = new File(STUBS, "payload").toPath();
		Path to = context.installationDirectory.toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
				File target = to.resolve(from.relativize(file).toString()).toFile();
				String[] left = target.list();
				if (left == null || left.length == 0) {
					target.delete();
				}
			}
		}
		new File(System.getProperty("user.home"), "Desktop/" + DESKTOP_LINK).delete();
		return true;
	}

	/**
	 * Writes a .desktop text entry into the given folder on every platform, the Windows quick
	 * launch folder included, whereas install4j's link actions create Windows shortcut files
	 * there.
	 */
	boolean link(File folder) throws IOException {
		folder.mkdirs();
		Files.write(new File(folder, DESKTOP_LINK).toPath(), ("[Desktop Entry]\nType=Application\nName=Belmemex Workplace\nExec="
				+ new File(context.installationDirectory, "Workplace").getAbsolutePath() + "\n").getBytes("UTF-8"));
		return true;
	}

	boolean register() throws IOException {
		File conf = new File(context.installationDirectory, ".install4j/i4jparams.conf");
		conf.getParentFile().mkdirs();
		Files.copy(new File(STUBS, "i4jparams.conf").toPath(), conf.toPath(), StandardCopyOption.REPLACE_EXISTING);
		InstallRegistry.registerApplication(context.applicationId, context.installationDirectory);
		return true;
	}

	void launch(String launcher) throws IOException {
		new ProcessBuilder(new File(context.installationDirectory, launcher).getAbsolutePath()).inheritIO().start();
	}

	// ---- scripts

	Object script(int number, Bean bean, Object... extra) throws Exception {
		Script script = (Script) Class.forName("I4jScript_Internal_" + number).getDeclaredConstructor().newInstance();
		return script.evaluate(contextProxy, bean, extra);
	}

	boolean holds(int number, Bean bean, Object... extra) throws Exception {
		return Boolean.TRUE.equals(script(number, bean, extra));
	}

	/** The form component a script gets: it answers setVisible only. */
	static FormComponent component(JComponent swing) {
		return (FormComponent) Proxy.newProxyInstance(FormComponent.class.getClassLoader(), new Class<?>[] {FormComponent.class},
				(proxy, method, args) -> {
					if (method.getName().equals("setVisible")) {
						swing.setVisible((Boolean) args[0]);
						return null;
					}
					throw new UnsupportedOperationException("not answered by the stand-in: " + method.getName());
				});
	}

	// ---- screens and the way through them

	abstract class Step {
		String title;
		/** After an actions screen there is no way back. */
		boolean noReturn;
		Callable<Boolean> condition = () -> true;
		JComponent component;

		abstract JComponent create() throws Exception;

		void shown() throws Exception {
		}

		abstract boolean next() throws Exception;
	}

	Step custom(AbstractInstallerScreen screen) {
		screen.setInstallerContext((InstallerContext) contextProxy);
		Step step = new Step() {
			// unattended, install4j skips a custom screen: it calls handleUnattended only
			JComponent create() {
				return context.unattended ? null : screen.createComponent();
			}

			void shown() {
				if (!context.unattended) {
					screen.activated();
				}
			}

			boolean next() {
				return context.unattended ? screen.handleUnattended() : screen.next();
			}
		};
		step.title = screen.getTitle();
		steps.add(step);
		return step;
	}

	class Form extends Step {
		final JPanel panel = new JPanel();
		final Map<String, Supplier<Object>> fields = new LinkedHashMap<>();
		final List<Callable<?>> initScripts = new ArrayList<>();
		Callable<Boolean> validation = () -> true;

		void add(JComponent swing) {
			panel.add(swing);
		}

		JCheckBox checkBox(String variable, String text) {
			JCheckBox box = new JCheckBox(text);
			add(box);
			fields.put(variable, box::isSelected);
			return box;
		}

		void radioButtons(String variable, String... texts) {
			ButtonGroup group = new ButtonGroup();
			List<JRadioButton> buttons = new ArrayList<>();
			for (String text : texts) {
				JRadioButton button = new JRadioButton(text, buttons.isEmpty());
				group.add(button);
				buttons.add(button);
				add(button);
			}
			fields.put(variable, () -> buttons.indexOf(buttons.stream().filter(JRadioButton::isSelected).findFirst().get()));
		}

		JComponent create() throws Exception {
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			for (Callable<?> initScript : initScripts) {
				initScript.call();
			}
			return panel;
		}

		/** A component's variable is set from it on Next; unattended, from the value given on the command line. */
		boolean next() throws Exception {
			for (Map.Entry<String, Supplier<Object>> field : fields.entrySet()) {
				context.variables.put(field.getKey(), context.unattended && given.containsKey(field.getKey())
						? given.get(field.getKey()) : field.getValue().get());
			}
			return validation.call();
		}
	}

	Form form(String title, Callable<Boolean> condition) {
		Form form = new Form();
		form.title = title;
		if (condition != null) {
			form.condition = condition;
		}
		steps.add(form);
		return form;
	}

	/** A screen that performs actions when it is shown; an action's false does not end the list, a step back does. */
	void actions(String title, String text, Callable<?>... actions) {
		Form screen = new Form() {
			void shown() throws Exception {
				for (Callable<?> action : actions) {
					action.call();
					if (context.back != null) {
						return;
					}
				}
				if (!context.unattended) {
					SwingUtilities.invokeLater(InstallerStandIn.this::next);
				}
			}
		};
		screen.title = title;
		screen.noReturn = true;
		screen.add(new JLabel(text));
		steps.add(screen);
	}

	/** Shows the first step from the index on whose condition holds; past the last one, the run is over. */
	void forward(int from) {
		for (int i = from; i < steps.size(); i++) {
			Step step = steps.get(i);
			if (ask(step.condition)) {
				history.add(step);
				show(step);
				return;
			}
		}
		if (frame != null) {
			frame.dispose();
		}
		System.exit(0);
	}

	void show(Step step) {
		call(() -> {
			if (step.component == null) {
				step.component = step.create();
			}
			if (!context.unattended) {
				title.setText(step.title);
				frame.getContentPane().remove(((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER));
				frame.getContentPane().add(step.component, BorderLayout.CENTER);
				backButton.setEnabled(history.size() > 1 && !history.get(history.size() - 2).noReturn);
				nextButton.setText(steps.indexOf(step) == steps.size() - 1 ? "Finish" : "Next >");
				frame.validate();
				frame.repaint();
			} else {
				System.out.println("== " + step.title);
			}
			step.shown();
			if (context.back != null) {
				back(context.back);
			} else if (context.unattended) {
				next();
			}
			return null;
		});
	}

	void next() {
		Step step = history.get(history.size() - 1);
		call(() -> {
			boolean done = step.next();
			if (context.back != null) {
				back(context.back);
			} else if (done) {
				forward(steps.indexOf(step) + 1);
			} else if (context.unattended) {
				fail(step.title + ": cannot go on");
			}
			return null;
		});
	}

	/** Shows the screen n steps back in the history (0: the current one again). */
	void back(int steps) {
		context.back = null;
		if (context.unattended || steps >= history.size()) {
			fail("the run went back " + steps + " step(s) from " + history.get(history.size() - 1).title);
		}
		history.subList(history.size() - steps, history.size()).clear();
		show(history.get(history.size() - 1));
	}

	void call(Callable<?> work) {
		ask(work);
	}

	<T> T ask(Callable<T> work) {
		try {
			return work.call();
		} catch (Exception e) {
			e.printStackTrace();
			fail(e.toString());
			return null;
		}
	}

	void fail(String message) {
		Util.showErrorMessage(message);
		System.exit(1);
	}

	void openWindow() {
		frame = new JFrame(context.compilerVariables.containsKey("CURRENTVERSION")
				? "Belmemex Workplace " + context.compilerVariables.get("CURRENTVERSION") : "Belmemex Workplace");
		title = new JLabel();
		title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
		backButton = new JButton("< Back");
		backButton.addActionListener(e -> back(1));
		nextButton = new JButton("Next >");
		nextButton.addActionListener(e -> next());
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> System.exit(1));
		JPanel buttons = new JPanel();
		buttons.add(backButton);
		buttons.add(nextButton);
		buttons.add(cancel);
		frame.getContentPane().setLayout(new BorderLayout(10, 10));
		frame.getContentPane().add(title, BorderLayout.NORTH);
		frame.getContentPane().add(new JPanel(), BorderLayout.CENTER);
		frame.getContentPane().add(buttons, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(640, 460);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		forward(0);
	}
}
