/*
 * Starts the game in MicroEmulator's Headless runner and then stops the game's own loop, so that a
 * test advances it one canvas.tick at a time. Every helper is built from ticks, key presses and
 * painting into a recording Graphics. Screens are told apart by the screenType of the canvas's top
 * screen, and -1 means the world with no screen open. Helpers that wait on worker threads sleep
 * between ticks and fail after 400 tries. The menu helpers assume the world is showing with no
 * screen open.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import app.MainMidlet;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode on a fresh record store, lets its own
 * loop run the intro to the title, then pauses the loop so a test ticks the game itself.
 */
public abstract class GameTestBase {

	/**
	 * Negative codes are the ones the canvas gets for the arrows, fire and the soft keys; digit
	 * keys and '*' are passed as their characters.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7;
	protected GameCanvas canvas;
	/**
	 * The intro screen the game started with.
	 */
	protected GameScreen intro;

	@Before
	public void start() throws Exception {
		startGame(null);
	}

	protected void startGame(String proxyHost) throws Exception {
		// A previous game's loop is stopped by setting its gameThread to null, and it gets 300 ms
		// before a new instance starts.
		if (MainMidlet.instance != null) {
			MainMidlet.instance.gameThread = null;
			Thread.sleep(300);
		}
		String[] args = {"--rms", "memory", "--appclassloader", "system", "app.MainMidlet"};
		// With a proxy host, a temporary JAD carrying Proxy-Host is passed through
		// --propertiesjad.
		if (proxyHost != null) {
			File jad = File.createTempFile("game", ".jad");
			jad.deleteOnExit();
			FileWriter out = new FileWriter(jad);
			out.write("MIDlet-1: Game,,app.MainMidlet\nProxy-Host: " + proxyHost + "\n");
			out.close();
			args = new String[]{"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
					jad.getPath(), "app.MainMidlet"};
		}
		// Every start goes through the launch check, as the first start of a run does.
		Field trialStarted = MainMidlet.class.getDeclaredField("isMasTrialStarted");
		trialStarted.setAccessible(true);
		// Reflection is needed because the field is private; setting it to false on the class
		// (null target) resets the static for this start.
		trialStarted.setBoolean(null, false);
		Headless.main(args);
		GameScreen.serverAddress = null;
		canvas = GameCanvas.instance;
		// Waits up to 20 seconds for the title (type 1), keeping the intro screen (type 0) while
		// it shows.
		long end = System.currentTimeMillis() + 20000;
		while (top() != 1 && System.currentTimeMillis() < end) {
			if (top() == 0) {
				intro = screen();
			}
			Thread.sleep(20);
		}
		assertTrue("the intro reaches the title", top() == 1);
		// pauseGame(0) stops the game's own loop, and the sleep of two timeScale units gives it
		// time to stop before the test ticks.
		canvas.pauseGame(0);
		Thread.sleep(2 * GameCanvas.timeScale);
	}

	protected int top() {
		GameScreen s = canvas.topScreen();
		return s == null ? -1 : s.screenType;
	}

	protected GameScreen screen() {
		return canvas.topScreen();
	}

	protected void tick(int n) {
		for (int i = 0; i < n; i++) {
			canvas.tick();
		}
	}

	/**
	 * Pressing and releasing before the one tick makes the game see a tap within a single frame;
	 * hold instead keeps the key down for the given number of ticks.
	 */
	protected void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		canvas.tick();
	}

	protected void hold(int keyCode, int ticks) {
		canvas.keyPressed(keyCode);
		tick(ticks);
		canvas.keyReleased(keyCode);
	}

	protected interface Condition {
		boolean holds();
	}

	/**
	 * Ticks, giving worker threads time, until the condition holds.
	 */
	protected void tickUntil(String what, Condition condition) throws InterruptedException {
		// 400 tries of one tick and a 10 ms sleep give worker threads at least 4 seconds.
		for (int i = 0; i < 400; i++) {
			if (condition.holds()) {
				return;
			}
			canvas.tick();
			Thread.sleep(10);
		}
		fail("never: " + what);
	}

	protected void waitTop(final int type) throws InterruptedException {
		tickUntil("screen " + type, new Condition() {
			public boolean holds() {
				return top() == type;
			}
		});
	}

	/**
	 * Holds the key until the world shows again in an area of that many columns.
	 */
	protected void walkInto(final int key, final int columns) throws InterruptedException {
		canvas.keyPressed(key);
		tickUntil("an area " + columns + " wide", new Condition() {
			public boolean holds() {
				return canvas.columns == columns && top() == -1;
			}
		});
		canvas.keyReleased(key);
	}

	/**
	 * Paints the canvas as the device would and returns every string drawn, a line each.
	 */
	protected String screenText() {
		return paintRecording(null);
	}

	/**
	 * The x where text was drawn (its shadow one to the right), or -1.
	 */
	protected int drawnAt(String text) {
		// paintRecording returns only the x, or -1 when the text was not drawn, so the parse never
		// sees other text.
		return Integer.parseInt(paintRecording(text).trim());
	}

	private String paintRecording(final String find) {
		J2SEMutableImage image = new J2SEMutableImage(GameCanvas.width, GameCanvas.height);
		final StringBuffer seen = new StringBuffer();
		Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
		awt.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		Graphics g = new J2SEDisplayGraphics(awt, image) {
			// Keeps the smallest x among the draws of the text, so the shadow drawn one pixel to
			// the right is ignored.
			int at = -1;

			public void drawString(String s, int x, int y, int anchor) {
				if (find == null) {
					// A shadowed text is drawn twice; it is kept once.
					if (!seen.toString().endsWith(s + "\n")) {
						seen.append(s).append('\n');
					}
				} else if (s.equals(find) && (at < 0 || x < at)) {
					at = x;
					seen.setLength(0);
					seen.append(x);
				}
				super.drawString(s, x, y, anchor);
			}
		};
		canvas.paint(g);
		return find != null && seen.length() == 0 ? "-1" : seen.toString();
	}

	/**
	 * Whether the screen shows text, wrapped over lines or not.
	 */
	protected boolean shows(String text) {
		// Newlines are removed before searching, so text wrapped over two lines still matches.
		return screenText().replace("\n", "").indexOf(text) >= 0;
	}

	protected void assertShows(String text) {
		assertTrue("shows " + text + " in:\n" + screenText(), shows(text));
	}

	/**
	 * From the title: 奇女木兰 with no save, through the loading screen into the world.
	 */
	protected void newGame() throws InterruptedException {
		press(FIRE);
		waitTop(-1);
	}

	/**
	 * From the title: 征程回忆, through the loading screen into the saved world.
	 */
	protected void continueGame() throws InterruptedException {
		press(DOWN);
		press(FIRE);
		waitTop(-1);
	}

	/**
	 * A new game in the world of map 1 area 0, its entry event played through.
	 */
	protected void enterWorld() throws InterruptedException {
		newGame();
		runActions();
	}

	/**
	 * Stands the player up-left of the father, facing him, and presses fire.
	 */
	protected void talkToFather() {
		Sprite father = canvas.sprites[1];
		// One tile left (16 pixels) and one row up (8 pixels) of the father puts him down-right of
		// the player, the way the player then faces.
		player().setPosition(father.posX - 16, father.posY - 8);
		player().setDirection(Sprite.DIRECTION_DOWN_RIGHT, true);
		press(FIRE);
	}

	protected void saveFromMenu() {
		// SOFT_LEFT opens the menu, RIGHT moves to its second page, and '1' picks save;
		// quitToTitle picks '4' there and confirms with fire.
		press(SOFT_LEFT);
		press(RIGHT);
		press('1');
	}

	/**
	 * 功能 -> 退出, confirmed: back to the title.
	 */
	protected void quitToTitle() {
		press(SOFT_LEFT);
		press(RIGHT);
		press('4');
		press(FIRE);
	}

	protected Sprite player() {
		return canvas.sprites[0];
	}

	protected int[] playerTile() {
		Sprite p = player();
		// The tile is taken at the sprite's horizontal centre and 4 pixels above its bottom edge.
		return new int[]{(p.posX + p.getWidth() / 2) / canvas.tileWidth,
				(p.posY + p.getHeight() - 4) / canvas.tileHeight};
	}

	/**
	 * Pages through whatever the queued actions show, confirming, until none is left.
	 */
	protected void runActions() throws InterruptedException {
		// Each fire press advances one page or action; the loop is capped at 300 presses.
		for (int i = 0; i < 300 && GameScreen.actionQueue.size() > 0; i++) {
			press(FIRE);
		}
	}
}
