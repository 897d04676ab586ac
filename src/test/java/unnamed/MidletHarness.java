package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.rules.ExternalResource;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import de.drarotia.Main;
import standin.TwitterStandIn;

/**
 * Starts the MIDlet headless in MicroEmulator, with the Twitter stand-in behind the JVM proxy
 * setting, and works it as a user does: keys, soft keys and the editor's commands. As a test rule
 * it clears the record stores before each test and ends the MIDlet after it.
 */
public class MidletHarness extends ExternalResource {

	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static final int FIRE = -5;
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;

	public static TwitterStandIn standIn;
	public Main main;

	@Override
	protected void after() {
		if (main != null) {
			main.exitApp();
		}
	}

	/** Starts the stand-in once and points the proxy setting at it; clears the record stores. */
	@Override
	protected void before() throws Exception {
		// Starting with no record stores makes every MIDlet start a first start, as setAccount
		// expects.
		deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
		// standIn is static, so one server and one proxy setting serve all tests in the JVM.
		if (standIn == null) {
			standIn = new TwitterStandIn(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + standIn.port());
		}
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		// Children are deleted first because File.delete fails on a non-empty directory. A plain
		// file lists as null.
		for (int i = 0; children != null && i < children.length; i++) {
			deleteAll(children[i]);
		}
		file.delete();
	}

	/** Starts the MIDlet as the README's start command does, and waits for the splash. */
	public Main start(String jad) {
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", jad, "de.drarotia.Main" });
		waitFor("the splash", () -> MIDletBridge.getCurrentMIDlet() instanceof Main
			&& ((Main) MIDletBridge.getCurrentMIDlet()).splashScreen != null
			&& current() == ((Main) MIDletBridge.getCurrentMIDlet()).splashScreen);
		main = (Main) MIDletBridge.getCurrentMIDlet();
		return main;
	}

	/** Starts the MIDlet and presses a key on the splash to reach the main menu. */
	public Main startToMenu() {
		start("app.jad");
		key(FIRE);
		waitForStage(4);
		return main;
	}

	/** Answers yes to the account question of the first start and saves the account. */
	public void setAccount(String user, String password) {
		// Yes on the first-start question opens the form. DOWN moves to the second field, and the
		// right soft key leaves the form, which brings the saved-settings popup.
		waitFor("the account question", () -> "Do you want to setup your twitter account now?".equals(message()));
		key(LEFT_SOFT);
		waitForStage(47);
		key(FIRE);
		waitForStage(43);
		type(user, true);
		waitForStage(47);
		key(DOWN);
		key(FIRE);
		waitForStage(43);
		type(password, true);
		waitForStage(47);
		key(RIGHT_SOFT);
		waitForStage(4);
		dismiss("Your account settings have been saved.");
	}

	/** From the main menu: New Tweet, Create new tweet, the text typed, OK: the preview. */
	public void writeTweet(String text) {
		key(FIRE);
		waitForStage(41);
		key(FIRE);
		waitForStage(42);
		type(text, true);
		waitForStage(422);
	}

	public void stop() {
		main.exitApp();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display() == null ? null : display().getCurrent();
	}

	public void key(int keyCode) {
		display().keyPressed(keyCode);
	}

	public void waitForStage(int stage) {
		// A stage counts as reached only once its screen is current and the waiting screen is gone
		// with its animation thread ended. It then waits 150 ms more.
		waitFor("stage " + stage, () -> main.stage == stage && current() == expectedScreen(stage)
			&& main.appState.display.getCurrent() != main.waitingScreen && main.waitingScreen.animThread == null);
		pause(150);
	}

	private Displayable expectedScreen(int stage) {
		// These stages show a TextBox, and any current TextBox matches.
		if (stage == 42 || stage == 424 || stage == 43) {
			return main.appState.display.getCurrent() instanceof TextBox ? main.appState.display.getCurrent() : null;
		}
		if (stage == 411) {
			return main.cameraScreen;
		}
		return main.resultScreen;
	}

	/** Opens the options menu and chooses the option with that label. */
	public void option(String label) {
		key(LEFT_SOFT);
		String[][] options = field(main.resultScreen, "options");
		// Counts DOWN presses from 0, where the menu opens. The test fails if no label matches.
		for (int i = 0; i < options.length; i++) {
			if (options[i][0].equals(label)) {
				for (int k = 0; k < i; k++) {
					key(DOWN);
				}
				key(FIRE);
				return;
			}
		}
		fail("no option " + label);
	}

	/** Moves the highlight to row i of a list or form, from the top. */
	public void row(int i) {
		// Assumes the highlight is at row 0, where showScreen leaves it.
		for (int k = 0; k < i; k++) {
			key(DOWN);
		}
	}

	/** Types into the open editor and presses OK (or Cancel). */
	public void type(String text, boolean ok) {
		TextBox box = (TextBox) main.appState.display.getCurrent();
		pause(600); // commands are ignored for 500 ms after a stage starts
		if (text != null) {
			box.setString(text);
		}
		Command command = ok ? main.appState.okCommand : main.appState.cancelCommand;
		display().commandAction(command, box);
	}

	public String message() {
		return field(main.resultScreen, "message");
	}

	public String[][] rows() {
		return field(main.resultScreen, "rows");
	}

	/** Waits for the popup with that text, then dismisses it. */
	public void dismiss(String text) {
		waitFor("message " + text, () -> text.equals(message()));
		key(FIRE);
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object target, String name) {
		try {
			// Reads private fields by reflection; a missing name fails the test.
			java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 20 ms for up to 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			pause(20);
		}
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
