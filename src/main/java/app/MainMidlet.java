/*
 * Runs the game as a MIDP application. The constructor records the singleton, shows a GameCanvas
 * and starts it on its own thread. startApp runs the launch-count trial check once per run before
 * resuming. pauseApp and startGame forward pause and resume to the canvas, and the static paused
 * flag records whether a resume is owed.
 */
package app;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.GameScreen;

public class MainMidlet extends MIDlet {

	private static boolean isMasTrialStarted = false;
	public static boolean paused = false;
	public static MainMidlet instance;
	public GameCanvas canvas;
	public Thread gameThread;

	protected void startApp() throws MIDletStateChangeException {
		// The trial expiration is checked only on the first start.
		if (!isMasTrialStarted) {
			// A true result leaves startApp before isMasTrialStarted is set, so every later start
			// repeats the check and never resumes the game.
			if (TrialOnLaunches.expirationOnLaunches(this)) {
				return;
			}
			isMasTrialStarted = true;
			TrialOnLaunches.setIsCheckedExpiration();
		}
		startGame();
	}

	public void startGame() throws MIDletStateChangeException {
		if (canvas != null) {
			// resumeGame is only called after a pauseApp, so the first start after construction
			// resumes nothing.
			if (paused) {
				canvas.resumeGame(0, 0);
			}
		}
		paused = false;
	}

	public void pauseApp() {
		if (canvas != null) {
			canvas.pauseGame(0);
		}
		paused = true;
		// Pausing also switches music off, and resuming does not switch it back on.
		GameScreen.musicOn = false;
	}

	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		canvas = null;
	}

	public MainMidlet() {
		instance = this;
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		// The canvas thread starts in the constructor, which runs before startApp.
		gameThread = new Thread(canvas);
		gameThread.start();
	}
}
