/*
 * Runs a tile-based game on a MIDP canvas. run calls tick once every timeScale milliseconds on the
 * midlet's game thread, and tick passes that tick's key presses either to the top screen on the
 * stack or, when no screen is open, to worldTick, which runs queued actions, event scripts,
 * walking, combat and tile events. Map areas are parsed from text pages, taken from a bundled
 * package or from the installed "file" record store, into tiles, sprites, tile events and command
 * scripts. The player's progress sits in static fields that saveGame and prepareLoad copy to and
 * from store "rec1". initWorld needs a loaded package, and enterMap shows the call order for a
 * map: loadPackage, loadMap, enterArea, resetWorld.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.MainMidlet;

/**
 * Runs the game: the loop on MainMidlet's gameThread, the keys, the stack of screens, the world
 * with its events and combat, and the records.
 */
public class GameCanvas extends Canvas implements Runnable {

	/**
	 * Set by the constructor, so static code elsewhere reaches the canvas that was built last.
	 */
	public static GameCanvas instance;
	/**
	 * Read once, after full-screen mode is on, so the values cover the whole display.
	 */
	public static int width;
	public static int height;
	/**
	 * Milliseconds a tick.
	 */
	public static int timeScale = 50;
	/**
	 * Top-left corner of the view in map pixels. moveBy sets it; paintWorld subtracts it from
	 * every tile and sprite position.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * [row][column]: 1 on the player's tile, one more a step outward over open tiles, 0 where
	 * blocked or unreached.
	 */
	public static byte[][] distanceMap;
	// Indexes into every character sheet's frame table: two walk cells and one wait cell a
	// direction.
	public static byte[] walkFramesUpRight = {0, 1};
	public static byte[] walkFramesDownRight = {2, 3};
	public static byte[] walkFramesDownLeft = {4, 5};
	public static byte[] walkFramesUpLeft = {6, 7};
	public static byte[] waitFramesUpRight = {0};
	public static byte[] waitFramesDownRight = {2};
	public static byte[] waitFramesDownLeft = {4};
	public static byte[] waitFramesUpLeft = {6};

	// The player's game, as record 1 keeps it.
	public static short saveState;
	/**
	 * checkLevel stops raising it at 99.
	 */
	public static short level;
	public static int exp;
	public static int gold;
	public static short skillPoints;
	/**
	 * Only entries 0-3 are saved and loaded. computeStats fills the rest: 4 and 5 are the maximum
	 * hp and mp (hp and mp are reset to them), and 6-9 are attack, defence, hit and dodge.
	 */
	public static short[] stats = new short[10];
	public static short hp;
	public static short mp;
	/**
	 * hit reads bits 20-23 of entry 1 as the grade that picks the fury chance from
	 * GameScreen.gradeBonuses.
	 */
	public static int[] equipped = new int[4];
	/**
	 * Sixteen item slots. GameScreen.getItemType gives each one's type, and the hotkeys pick the
	 * first matching slot in index order.
	 */
	public static int[] items = new int[16];
	/**
	 * Bit i set: skill i is learned.
	 */
	public static int skills;

	// Filled by the shop command before it opens the shop.
	public static byte[] shopIds = new byte[0];
	/**
	 * Parallel to shopIds. The same index gives an entry's grade and its buy price.
	 */
	public static byte[] shopLevels = new byte[0];
	public static int[] prices = new int[0];

	/**
	 * A game clock that advances by timeScale each tick. It stands still while the game is paused.
	 */
	public long frameTime;
	/**
	 * tick sets it before handling input, and pushScreen sets it again. tick repaints when it is
	 * still set afterwards, or when the world shows through.
	 */
	public boolean keyHandled;
	/**
	 * Tile size in pixels. tileImage is one strip of tiles side by side, so tile value n is drawn
	 * from x = n * tileWidth.
	 */
	public int tileWidth = 16;
	public int tileHeight = 8;
	/**
	 * Size of the current area in tiles. mapWidth and mapHeight are the same size in pixels, and
	 * isBlocked and moveBy clamp against them.
	 */
	public int columns;
	public int rows;
	public int mapWidth;
	public int mapHeight;
	public int mapId;
	/**
	 * Counts changes of the player's tile. enterMap sets it back to 0.
	 */
	public int stepCount;
	/**
	 * Slot 0 is the player and slots 1 to count are the area's characters; later free slots hold
	 * effects and rising text. A sprite's spriteId always equals its slot.
	 */
	public Sprite[] sprites;
	/**
	 * Copied per enemy kind from fields 7 and 8 of enemyTable by initWorld.
	 */
	public byte[] attackRanges;
	public short[] attackMasks;

	/**
	 * Number of shorts per entry in enemyTable and attackTable. An entry starts at id times this
	 * size.
	 */
	static final int ENEMY_FIELDS = 12;
	static final int ATTACK_FIELDS = 8;
	static final int MAX_SPRITES = 40;
	/**
	 * Per kind: hp, attack, defence, hit, dodge, exp, gold, range, mask, speed, sheet, mode.
	 */
	short[] enemyTable;
	/**
	 * Per attack id 0-13: mp cost, power in percent, effect sprite type (0 none), effect sheet,
	 * effect speed, effect cycles, buff (1 heal, 2 fast, 3 guard, 4 might, 5 seal), buff amount.
	 */
	short[] attackTable;
	/**
	 * Tick counters that updateBuffs counts down. Guard cancels damage to the player, might raises
	 * the player's attack by half, and fast clears FLAG_FAST when it reaches 0. There is one
	 * counter each, whichever sprite cast the buff.
	 */
	int guardTicks;
	int mightTicks;
	int fastTicks;

	private MIDlet midlet;
	/**
	 * Screen stack with the top as the last element. It is locked on itself because paint runs on
	 * the system thread while tick changes the stack on the game thread.
	 */
	private final Vector screens = new Vector();
	private boolean paused;
	/**
	 * Key bits as built by keyBits. held is the keys down now, pending collects presses since the
	 * last tick, and pressed is the snapshot tick hands to checkKey.
	 */
	private int held;
	private int pending;
	private int pressed;
	Player music;

	/**
	 * Static, so loadAssets decodes the images only once for all canvases.
	 */
	private static Image tileImage;
	private static Image charImage;
	private static Image effectImage;
	/**
	 * One sheet per 24-pixel-high row of chars.png (16-pixel-high rows of effects.png for
	 * effectSheets).
	 */
	private Sprite[] charSheets;
	private Sprite[] effectSheets;
	/**
	 * Per slot, the sprite that cast the effect sprite now in that slot. hitTouched gives its hits
	 * to that caster.
	 */
	private Sprite[] owners = new Sprite[MAX_SPRITES];
	/**
	 * Page name to page bytes. mapPages is either the package table itself (map 1) or pages read
	 * from the "file" store.
	 */
	private Hashtable packagePages;
	private Hashtable mapPages;
	/**
	 * Row-major, one byte per tile. A value at or above blockFrom blocks walking and the distance
	 * search.
	 */
	private byte[] tiles;
	private int blockFrom;
	private int entryEvent = -1;
	/**
	 * Triples of tile x, tile y and event index.
	 */
	private int[] tileEvents = new int[0];
	/**
	 * Event index per sprite slot. touchedNpc only picks NPCs whose entry is 0 or more.
	 */
	private byte[] npcEvents = new byte[MAX_SPRITES];
	/**
	 * One script per event index. A script is an array of commands, and each command is an array
	 * whose first element is an Integer code.
	 */
	private Object[][] events = new Object[0][];
	/**
	 * The running script and the index of its next command. runNextAction advances them, and null
	 * means no script is running.
	 */
	private Object[] script;
	private int scriptPos;
	/**
	 * Player tile as y * 256 + x at the last check. worldTick fires tile events only when the tile
	 * differs from it.
	 */
	private int lastTile = -1;
	/**
	 * True while a direction key moved the player. worldTick uses it to start waiting once every
	 * direction key is released.
	 */
	private boolean walking;
	/**
	 * Set by clearSprites: a map change is under way, so prepareLoad keeps the game in memory.
	 */
	private boolean mapChanging;
	/**
	 * Set by resetGame: the next area entered puts the player on its start tile.
	 */
	private static boolean placeAtStart;
	/**
	 * Set by prepareLoad unless it restores record 1: the next resetWorld plays the entry event.
	 */
	private boolean playEntry;

	/**
	 * The page being parsed and the read cursor. openPage resets them and every token reader
	 * shares them, so only one page can be parsed at a time.
	 */
	private byte[] page;
	private int pagePos;

	public GameCanvas(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		instance = this;
		// Record 0 holds the settings in the order flushSave writes them. A short record keeps the
		// fields read before the IOException and leaves the rest as they were.
		byte[] settings = loadRecord((byte) 0);
		if (settings != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(settings));
				GameScreen.musicOn = in.readBoolean();
				GameScreen.savedEffects = in.readBoolean();
				GameScreen.savedVibrate = in.readBoolean();
				GameScreen.savedDifficulty = in.readByte();
				GameScreen.sessionId = in.readInt();
			} catch (IOException e) {
			}
		}
		// getAppProperty gives null when the descriptor has no such property.
		GameScreen.proxyHost = midlet.getAppProperty("Proxy-Host");
		// With an empty stack, replace removes nothing, so screen 0 becomes the only screen.
		pushScreen(new GameScreen((byte) 0), true);
	}

	public void run() {
		// The loop ends once MainMidlet points gameThread at another thread or at null, and then
		// the midlet is destroyed.
		while (MainMidlet.instance.gameThread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			if (!paused) {
				tick();
			}
			// Sleeps for what is left of the frame: a 20 ms tick at timeScale 50 sleeps 30 ms. An
			// overlong tick still sleeps 1 ms so other threads get time.
			long rest = timeScale - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
		midlet.notifyDestroyed();
	}

	void tick() {
		synchronized (this) {
			// Snapshot and clear under the same lock keyPressed uses, so a press arriving during
			// the tick goes to the next tick instead of being lost.
			pressed = pending;
			pending = 0;
		}
		frameTime += timeScale;
		keyHandled = true;
		// An open screen takes all input and the world does not advance. Only an empty stack with
		// a loaded world runs worldTick.
		GameScreen top = topScreen();
		if (top != null) {
			top.handleKey();
		} else if (sprites != null) {
			worldTick();
		}
		// Read again because handling the key may have pushed or closed screens.
		top = topScreen();
		if (keyHandled || top == null || !top.isOpaque()) {
			repaint();
			// Blocks until the frame is painted, so paint sees this tick's state before the next
			// tick changes it.
			serviceRepaints();
		}
		// Presses not consumed this tick are dropped and do not carry over.
		pressed = 0;
	}

	// ---- keys ----

	protected void keyPressed(int keyCode) {
		// Adding to pending as well as held means a key pressed and released within one tick still
		// reads as a press.
		int bits = keyBits(keyCode);
		synchronized (this) {
			held |= bits;
			pending |= bits;
		}
	}

	protected void keyReleased(int keyCode) {
		int bits = keyBits(keyCode);
		synchronized (this) {
			held &= ~bits;
		}
	}

	private int keyBits(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9') {
			// Digits 11-20; 2, 8, 4 and 6 are also up, down, left and right, and 5 is fire.
			int bits = 1 << (11 + keyCode - '0');
			// indexOf gives 0-3 for '2', '8', '4' and '6', which are the up, down, left and right
			// bits. For example, '8' returns 1 << 19 | 1 << 1.
			int direction = "2846".indexOf(keyCode);
			if (direction >= 0) {
				bits |= 1 << direction;
			}
			if (keyCode == '5') {
				bits |= 1 << 4;
			}
			return bits;
		}
		switch (keyCode) {
		case '*':
			return 1 << 21;
		// The soft-key codes give bits 9 and 10; worldTick opens screen 4 on bit 9.
		case -6:
			return 1 << 9;
		case -7:
			return 1 << 10;
		default:
			break;
		}
		// getGameAction throws IllegalArgumentException for codes that are not keys, and such
		// codes map to 0.
		try {
			switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 1 << 1;
			case LEFT:
				return 1 << 2;
			case RIGHT:
				return 1 << 3;
			case FIRE:
				return 1 << 4;
			default:
				break;
			}
		} catch (IllegalArgumentException e) {
		}
		return 0;
	}

	/**
	 * consume: reports and clears a press of this tick. Otherwise: whether the key is held.
	 */
	public boolean checkKey(int code, boolean consume) {
		// code is a bit number from keyBits. After a consuming check returns true, later checks in
		// the same tick see the press as gone.
		int bit = 1 << code;
		if (consume) {
			boolean down = (pressed & bit) != 0;
			pressed &= ~bit;
			return down;
		}
		// Includes pressed, so a tap released before the tick still counts as held for that tick.
		return ((held | pressed) & bit) != 0;
	}

	// ---- screens ----

	GameScreen topScreen() {
		synchronized (screens) {
			return screens.size() == 0 ? null : (GameScreen) screens.lastElement();
		}
	}

	/**
	 * With replace, the top screen is released and removed first; a null screen only closes it.
	 */
	public void pushScreen(GameScreen screen, boolean replace) {
		synchronized (screens) {
			if (replace && screens.size() > 0) {
				((GameScreen) screens.lastElement()).releaseResources();
				screens.removeElementAt(screens.size() - 1);
			}
			if (screen != null) {
				screens.addElement(screen);
			}
		}
		keyHandled = true;
	}

	public void clearMenus() {
		// Closes screens one at a time so that each one releases its resources.
		while (topScreen() != null) {
			pushScreen(null, true);
		}
	}

	protected void paint(Graphics g) {
		GameScreen top = topScreen();
		// The world and the action overlay are drawn first when no screen is open or the top
		// screen is not opaque, so it shows through.
		if (top == null || !top.isOpaque()) {
			paintWorld(g);
			GameScreen.paintActions(g);
		}
		if (top != null) {
			top.paint(g);
		}
	}

	private void paintWorld(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// Reads the fields once, so the whole frame uses the same arrays even if the game thread
		// replaces them during the paint.
		byte[] map = tiles;
		Sprite[] all = sprites;
		if (map == null || all == null) {
			return;
		}
		// Only tiles inside the view are drawn. With cameraY 0, height 160 and tileHeight 8, rows
		// 0 to 20 are drawn, capped at the last row.
		int lastRow = Math.min(rows - 1, (cameraY + height) / tileHeight);
		int lastColumn = Math.min(columns - 1, (cameraX + width) / tileWidth);
		for (int r = Math.max(0, cameraY / tileHeight); r <= lastRow; r++) {
			for (int c = Math.max(0, cameraX / tileWidth); c <= lastColumn; c++) {
				g.drawRegion(tileImage, map[r * columns + c] * tileWidth, 0, tileWidth,
						tileHeight, 0, c * tileWidth - cameraX, r * tileHeight - cameraY,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		// Sprites inside the camera, ordered by their feet so the lower ones are drawn last.
		Sprite[] order = new Sprite[all.length];
		// Insertion sort by feet. The strict comparison keeps equal feet in slot order.
		int count = 0;
		for (int i = 0; i < all.length; i++) {
			Sprite s = all[i];
			if (s != null && s.alive && s.intersects(cameraX, cameraY, width, height)) {
				int j = count++;
				while (j > 0 && feet(order[j - 1]) > feet(s)) {
					order[j] = order[j - 1];
					j--;
				}
				order[j] = s;
			}
		}
		for (int i = 0; i < count; i++) {
			order[i].paint(g);
		}
	}

	/**
	 * Bottom edge of the sprite in map pixels.
	 */
	private static int feet(Sprite s) {
		return s.posY + s.getHeight();
	}

	public void pauseGame(int reason) {
		stopMusic(reason);
		// Music is closed, not paused, so setView builds a new player after resume.
		paused = true;
	}

	public void resumeGame(int a, int b) {
		paused = false;
		setView(a, b);
	}

	/**
	 * Starts the looping background music when music is on.
	 */
	public void setView(int a, int b) {
		// A non-null music field means music is already playing, so it never starts twice.
		if (!GameScreen.musicOn || music != null) {
			return;
		}
		try {
			InputStream in = getClass().getResourceAsStream("/music.mid");
			Player player = Manager.createPlayer(in, "audio/midi");
			// A loop count of -1 repeats forever.
			player.setLoopCount(-1);
			player.start();
			music = player;
		} catch (Throwable e) {
			// No sound device: the game goes on without music.
		}
	}

	public void stopMusic(int reason) {
		// The field is cleared before closing, so setView can start fresh even if close fails.
		Player player = music;
		music = null;
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
			}
		}
	}

	// ---- records ----

	public static byte[] loadRecord(byte id) {
		// Each id is its own store "rec" + id with one record, so record ids stay 1.
		return readStore("rec" + id);
	}

	public static void deleteRecord(byte id) {
		try {
			RecordStore.deleteRecordStore("rec" + id);
		} catch (Exception e) {
		}
	}

	private static byte[] readStore(String name) {
		try {
			// Opening without create fails for a missing store, so missing data and read failures
			// both give null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Replaces the store's records with these; false when storage fails.
	 */
	private static boolean writeStore(String name, byte[][] records) {
		try {
			// Deleting first makes the new records get ids from 1, where readStore looks. The
			// exception for a store that does not exist yet is ignored.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				for (int i = 0; i < records.length; i++) {
					store.addRecord(records[i], 0, records[i].length);
				}
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void flushSave() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Same field order the constructor reads.
			out.writeBoolean(GameScreen.musicOn);
			out.writeBoolean(GameScreen.savedEffects);
			out.writeBoolean(GameScreen.savedVibrate);
			out.writeByte(GameScreen.savedDifficulty);
			out.writeInt(GameScreen.sessionId);
		} catch (IOException e) {
		}
		writeStore("rec0", new byte[][]{bytes.toByteArray()});
	}

	public boolean saveGame() {
		// Needs the player sprite from initWorld.
		Sprite player = sprites[0];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// prepareLoad reads these fields in the same order, so a change here must also be made
			// there.
			out.writeShort(saveState);
			int[] tile = tileOf(player);
			out.writeShort(tile[0]);
			out.writeShort(tile[1]);
			out.writeByte(player.direction);
			out.writeShort(level);
			out.writeInt(exp);
			out.writeInt(gold);
			out.writeShort(skillPoints);
			// Only the base stats 0-3 are stored, because the rest are recomputed on load.
			for (int i = 0; i < 4; i++) {
				out.writeShort(stats[i]);
			}
			out.writeShort(hp);
			out.writeShort(mp);
			for (int i = 0; i < 4; i++) {
				out.writeInt(equipped[i]);
			}
			for (int i = 0; i < 16; i++) {
				out.writeInt(items[i]);
			}
			out.writeInt(skills);
			out.writeByte(GameScreen.hotkeyA);
			out.writeByte(GameScreen.hotkeyB);
		} catch (IOException e) {
			return false;
		}
		return writeStore("rec1", new byte[][]{bytes.toByteArray()});
	}

	/**
	 * A new game in memory: map 1 area 0, level 1, base stats 5 5 5 5, full hp and mp, nothing
	 * owned.
	 */
	public static void resetGame() {
		// With record 1 gone, a later prepareLoad finds nothing and keeps this new game.
		deleteRecord((byte) 1);
		// Map id in bits 4 and up, area in the low four bits: map 1, area 0.
		saveState = 1 << 4;
		level = 1;
		exp = 0;
		gold = 0;
		skillPoints = 0;
		stats = new short[]{5, 5, 5, 5, 0, 0, 0, 0, 0, 0};
		equipped = new int[4];
		items = new int[16];
		skills = 0;
		GameScreen.hotkeyA = -1;
		GameScreen.hotkeyB = -1;
		// Fills the derived stats first, so hp and mp start at their maximums.
		GameScreen.computeStats(stats, equipped);
		hp = stats[4];
		mp = stats[5];
		placeAtStart = true;
	}

	/**
	 * At the start of a loading screen: restores record 1 unless a map change is under way.
	 */
	public void prepareLoad() throws IOException {
		// The entry event plays unless a saved game is restored below.
		playEntry = true;
		// A map change keeps the game in memory and skips the record.
		if (mapChanging) {
			mapChanging = false;
			return;
		}
		byte[] data = loadRecord((byte) 1);
		if (data == null) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		saveState = in.readShort();
		int tileX = in.readShort();
		int tileY = in.readShort();
		byte direction = in.readByte();
		level = in.readShort();
		exp = in.readInt();
		gold = in.readInt();
		skillPoints = in.readShort();
		// A new array for the base stats. computeStats fills the derived entries below.
		stats = new short[10];
		for (int i = 0; i < 4; i++) {
			stats[i] = in.readShort();
		}
		hp = in.readShort();
		mp = in.readShort();
		for (int i = 0; i < 4; i++) {
			equipped[i] = in.readInt();
		}
		items = new int[16];
		for (int i = 0; i < 16; i++) {
			items[i] = in.readInt();
		}
		skills = in.readInt();
		GameScreen.hotkeyA = in.readByte();
		GameScreen.hotkeyB = in.readByte();
		GameScreen.computeStats(stats, equipped);
		// The player sprite must already exist, so initWorld must run first.
		Sprite player = sprites[0];
		player.setDirection(direction, true);
		placeOnTile(player, tileX, tileY);
		// Keeps enterArea from moving the restored player to the area's start tile.
		placeAtStart = false;
		playEntry = false;
	}

	public static boolean hasSkill(byte id) {
		// One bit per skill id, so ids run from 0 to 31.
		return (skills >> id & 1) != 0;
	}

	/**
	 * Replaces the "dir" store with fileData, the "file" store with the pages (each record a UTF
	 * name and the page) and record 2 with saveData when there is one.
	 */
	public static boolean installData(byte[] fileData, String[] pageNames, Object[] pageData,
			byte[] saveData) {
		// Each page becomes a UTF name followed by the raw bytes. loadMap reads it back by taking
		// everything after the name as the page.
		byte[][] records = new byte[pageNames.length][];
		try {
			for (int i = 0; i < pageNames.length; i++) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF(pageNames[i]);
				out.write((byte[]) pageData[i]);
				records[i] = bytes.toByteArray();
			}
		} catch (IOException e) {
			return false;
		}
		// Stops at the first failing store. Stores written before it stay replaced.
		return writeStore("dir", new byte[][]{fileData}) && writeStore("file", records)
				&& (saveData == null || writeStore("rec2", new byte[][]{saveData}));
	}

	public static byte[] loadVersionRecord() {
		return readStore("dir");
	}

	public static short readShort(byte[] data, int offset) {
		// Big-endian: the bytes 0x01 0x02 give 258.
		return (short) ((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF);
	}

	// ---- world ----

	/**
	 * Loads the sheet images once.
	 */
	public static void loadAssets() {
		try {
			// Only tileImage is tested. If an image fails to load the fields stay null, and
			// initWorld then fails on charImage.
			if (tileImage == null) {
				tileImage = Image.createImage("/tiles.png");
				charImage = Image.createImage("/chars.png");
				effectImage = Image.createImage("/effects.png");
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Reads a package: a short count, that many UTF names, then that many short-length pages.
	 */
	public void loadPackage(String path) throws IOException {
		InputStream stream = getClass().getResourceAsStream(path);
		if (stream == null) {
			throw new IOException(path);
		}
		DataInputStream in = new DataInputStream(stream);
		// All names come first, then the pages in the same order, so name i belongs to page i.
		int count = in.readShort();
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			names[i] = in.readUTF();
		}
		// Replaces any earlier package.
		packagePages = new Hashtable();
		for (int i = 0; i < count; i++) {
			// Masks the signed short so a page can be up to 65535 bytes.
			byte[] data = new byte[in.readShort() & 0xFFFF];
			in.readFully(data);
			packagePages.put(names[i], data);
		}
		in.close();
	}

	/**
	 * Once after the package: the sheets, the enemy and attack tables and the player sprite.
	 */
	public void initWorld() throws IOException {
		loadAssets();
		// One eight-entry frame table shared by every sheet. The walk and wait arrays index into
		// it.
		short[] frameTable = new short[8];
		for (int i = 0; i < 8; i++) {
			frameTable[i] = (short) (i << 8);
		}
		// The number of sheets is the image height divided by the cell height, and each sheet is
		// one strip of cells.
		charSheets = new Sprite[charImage.getHeight() / 24];
		for (int i = 0; i < charSheets.length; i++) {
			charSheets[i] = new Sprite(Image.createImage(charImage, 0, i * 24, charImage.getWidth(),
					24, 0), (short) 16, (short) 24, frameTable, null);
		}
		effectSheets = new Sprite[effectImage.getHeight() / 16];
		for (int i = 0; i < effectSheets.length; i++) {
			effectSheets[i] = new Sprite(Image.createImage(effectImage, 0, i * 16,
					effectImage.getWidth(), 16, 0), (short) 16, (short) 16, frameTable, null);
		}
		// readTable returns a flat table. initWorld copies each kind's range and mask out of it.
		enemyTable = readTable("enemy");
		int kinds = enemyTable.length / ENEMY_FIELDS;
		attackRanges = new byte[kinds];
		attackMasks = new short[kinds];
		for (int i = 0; i < kinds; i++) {
			attackRanges[i] = (byte) enemyTable[i * ENEMY_FIELDS + 7];
			attackMasks[i] = enemyTable[i * ENEMY_FIELDS + 8];
		}
		attackTable = readTable("attack");
		// Must exist before newCharacter stores the player in slot 0.
		sprites = new Sprite[MAX_SPRITES];
		Sprite player = newCharacter(Sprite.TYPE_PLAYER, 0);
		player.speed = 4;
		player.setDirection(Sprite.DIRECTION_DOWN_RIGHT, true);
	}

	private short[] readTable(String name) throws IOException {
		openPage(packagePages, name);
		// The first number gives the entry count. Each value is cut to a short.
		short[] table = new short[nextInt()];
		for (int i = 0; i < table.length; i++) {
			table[i] = (short) nextInt();
		}
		return table;
	}

	private Sprite newCharacter(byte type, int slot) {
		// Starts on sheet 0. enterArea replaces template with the character's own sheet.
		Sprite s = new Sprite(type, charSheets[0]);
		// The feet: the bottom tile row of the cell.
		s.setBounds(0, 24 - tileHeight, 16, tileHeight);
		s.spriteId = (byte) slot;
		sprites[slot] = s;
		return s;
	}

	/**
	 * Sets mapId from saveState; map 1 is read from the package, the others from the installed
	 * pages.
	 */
	public void loadMap() throws IOException {
		// Map id from bits 4-15. For example, saveState 0x23 gives map 2, and enterMap then enters
		// area 3.
		mapId = saveState >> 4 & 0xFFF;
		if (mapId == 1) {
			mapPages = packagePages;
			return;
		}
		mapPages = new Hashtable();
		try {
			RecordStore store = RecordStore.openRecordStore("file", false);
			try {
				// Record ids run from 1 because writeStore rebuilt the store from empty.
				for (int i = 1; i <= store.getNumRecords(); i++) {
					byte[] record = store.getRecord(i);
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
					String name = in.readUTF();
					// For a ByteArrayInputStream, available is the number of bytes left, which
					// here is the page after its name.
					byte[] data = new byte[in.available()];
					in.readFully(data);
					mapPages.put(name, data);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// Any failure, such as no installed data, is reported as an IOException naming the
			// map.
			throw new IOException("map " + mapId);
		}
	}

	/**
	 * Builds an area: its page holds columns, rows, the tile rows, the first blocked tile, the
	 * start tile, the entry event, the sprites (type, kind or sheet, tile x, y, direction, event),
	 * the tile events (x, y, event) and the event scripts, each ended by command 0.
	 */
	public void enterArea(int area) throws IOException {
		// Map 2, area 3 reads the page "m2a3".
		openPage(mapPages, "m" + mapId + "a" + area);
		columns = nextInt();
		rows = nextInt();
		mapWidth = columns * tileWidth;
		mapHeight = rows * tileHeight;
		tiles = new byte[columns * rows];
		for (int r = 0; r < rows; r++) {
			String row = (String) nextToken();
			for (int c = 0; c < columns; c++) {
				// Each row is a quoted token, and each character's offset from '0' is that tile's
				// value.
				tiles[r * columns + c] = (byte) (row.charAt(c) - '0');
			}
		}
		blockFrom = nextInt();
		distanceMap = new byte[rows][columns];
		int startX = nextInt();
		int startY = nextInt();
		entryEvent = nextInt();
		// Every slot except the player's is emptied before the area's characters fill slots from
		// 1.
		for (int i = 1; i < MAX_SPRITES; i++) {
			sprites[i] = null;
		}
		Sprite player = sprites[0];
		// placeAtStart is cleared once it is used.
		if (placeAtStart) {
			placeAtStart = false;
			placeOnTile(player, startX, startY);
		}
		int count = nextInt();
		for (int i = 1; i <= count; i++) {
			byte type = (byte) nextInt();
			int kind = nextInt();
			Sprite s = newCharacter(type, i);
			// An enemy's sheet comes from field 10 of its kind. For other types, kind is the sheet
			// index itself.
			s.template = charSheets[type == Sprite.TYPE_ENEMY
					? enemyTable[kind * ENEMY_FIELDS + 10] : kind];
			placeOnTile(s, nextInt(), nextInt());
			s.setDirection((byte) nextInt(), true);
			npcEvents[i] = (byte) nextInt();
			s.side = 0;
			s.speed = 2;
			if (type == Sprite.TYPE_ENEMY) {
				s.kind = (byte) kind;
				s.side = 1;
				// An enemy's score holds its hp and starts at the kind's hp field.
				s.score = enemyTable[kind * ENEMY_FIELDS];
				s.speed = (byte) enemyTable[kind * ENEMY_FIELDS + 9];
				s.mode = (byte) enemyTable[kind * ENEMY_FIELDS + 11];
			}
		}
		// The page gives the number of triples.
		tileEvents = new int[nextInt() * 3];
		for (int i = 0; i < tileEvents.length; i++) {
			tileEvents[i] = nextInt();
		}
		Vector scripts = new Vector();
		// Scripts run to the end of the page. A script's position in events is its event index.
		while (pagePos < page.length && skipBlank()) {
			Vector commands = new Vector();
			Object[] command;
			do {
				command = readCommand();
				commands.addElement(command);
			} while (((Integer) command[0]).intValue() != 0);
			Object[] list = new Object[commands.size()];
			commands.copyInto(list);
			scripts.addElement(list);
		}
		events = new Object[scripts.size()][];
		scripts.copyInto(events);
		// Distances start from wherever the player now stands.
		updateDistances();
	}

	/**
	 * Clears the queue, the script and the transient sprites, then starts the area's entry event
	 * on a new game or a move from another map, not on a move within the map or a restored save.
	 */
	public void resetWorld() {
		// Types 3 and up (effects and text) are dropped. The area's characters stay.
		GameScreen.actionQueue.removeAllElements();
		script = null;
		for (int i = 1; i < MAX_SPRITES; i++) {
			if (sprites[i] != null && sprites[i].type >= 3) {
				sprites[i] = null;
			}
		}
		Sprite player = sprites[0];
		player.waiting = false;
		player.pendingUpdate = false;
		player.flags = 0;
		guardTicks = 0;
		mightTicks = 0;
		fastTicks = 0;
		walking = false;
		// Taking the current tile here means entering the area does not fire the event under the
		// player; tile events fire only on a change.
		lastTile = playerTile();
		if (entryEvent >= 0 && playEntry) {
			startEvent(entryEvent);
		}
		// Plays the entry event at most once per prepareLoad.
		playEntry = false;
	}

	public void releaseMap() {
		for (int i = 1; i < MAX_SPRITES; i++) {
			sprites[i] = null;
		}
		tiles = null;
		mapPages = null;
		events = new Object[0][];
		tileEvents = new int[0];
		entryEvent = -1;
	}

	public void enterMap() throws IOException {
		releaseMap();
		// Reads the package again on every map entry.
		loadPackage("/1.pkge");
		loadMap();
		stepCount = 0;
		enterArea(saveState & 0xF);
		resetWorld();
		// Moves the camera straight onto the player.
		moveSprite(sprites[0], true);
	}

	/**
	 * Drops every sprite but the player before a map change.
	 */
	public void clearSprites() {
		for (int i = 1; i < MAX_SPRITES; i++) {
			sprites[i] = null;
		}
		// prepareLoad reads this and keeps the game in memory.
		mapChanging = true;
	}

	/**
	 * Stops the player and the running script.
	 */
	public void prepare() {
		Sprite player = sprites[0];
		player.pendingUpdate = false;
		player.waiting = false;
		walking = false;
		script = null;
	}

	/**
	 * Whether a blocked tile, or the map's outside, lies under the rectangle from (x, y) up to but
	 * not including (x2, y2).
	 */
	public boolean isBlocked(int x, int y, int x2, int y2, int direction) {
		// Anything outside the map counts as blocked.
		if (x < 0 || y < 0 || x2 > mapWidth || y2 > mapHeight) {
			return true;
		}
		// The end is exclusive, hence y2 - 1. With y 8 and y2 16, only row 1 is checked.
		for (int r = y / tileHeight; r <= (y2 - 1) / tileHeight; r++) {
			for (int c = x / tileWidth; c <= (x2 - 1) / tileWidth; c++) {
				if (tiles[r * columns + c] >= blockFrom) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean collidesWithSprite(Sprite s) {
		for (int i = 0; i < MAX_SPRITES; i++) {
			Sprite other = sprites[i];
			// Only types 0-2 (characters) block. Effects and text pass through.
			if (other != null && other != s && other.type <= 2 && s.collidesWith(other, false)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pans the camera toward showing the map point (x, y) at the screen centre, clamped to the
	 * map; instant jumps there. Returns whether it moved.
	 */
	public boolean moveBy(int x, int y, boolean instant) {
		// Keeps the view inside the map. When the map is smaller than the screen, the maximum is
		// negative and clamp gives 0.
		int targetX = clamp(x - width / 2, mapWidth - width);
		int targetY = clamp(y - height / 2, mapHeight - height);
		if (targetX == cameraX && targetY == cameraY) {
			return false;
		}
		if (instant) {
			cameraX = targetX;
			cameraY = targetY;
		} else {
			// Moves at most 8 pixels an axis each call: a gap of 20 gives clamp(28, 16) - 8 = 8,
			// and a gap of -3 gives 5 - 8 = -3.
			cameraX += clamp(targetX - cameraX + 8, 16) - 8;
			cameraY += clamp(targetY - cameraY + 8, 16) - 8;
		}
		return true;
	}

	/**
	 * The upper bound is applied first, so a negative max still ends at 0.
	 */
	private static int clamp(int value, int max) {
		if (value > max) {
			value = max;
		}
		return value < 0 ? 0 : value;
	}

	public boolean moveSprite(Sprite s, boolean instant) {
		return moveBy(s.posX + s.getWidth() / 2, s.posY + s.getHeight() / 2, instant);
	}

	private int playerTile() {
		int[] tile = tileOf(sprites[0]);
		// Same y * 256 + x key that worldTick builds from tileEvents. Keys stay distinct while
		// columns are below 256.
		return tile[1] * 256 + tile[0];
	}

	/**
	 * Puts the sprite's feet on the tile, as the teleport action does.
	 */
	private void placeOnTile(Sprite s, int tileX, int tileY) {
		// With tileY 2 and a 24-pixel sprite, y is 0 and the feet end at pixel 24, the bottom of
		// row 2.
		s.setPosition(tileX * tileWidth, (tileY + 1) * tileHeight - s.getHeight());
	}

	private int[] tileOf(Sprite s) {
		// x uses the centre and y uses 4 pixels above the bottom edge, inside the feet row. For
		// posY 0 and height 24, y is 20 / 8 = 2, matching placeOnTile.
		return new int[]{(s.posX + s.getWidth() / 2) / tileWidth,
				(s.posY + s.getHeight() - 4) / tileHeight};
	}

	/**
	 * Breadth-first over open tiles from the player's tile, eight ways.
	 */
	void updateDistances() {
		byte[][] map = new byte[rows][columns];
		int[] tile = tileOf(sprites[0]);
		// A player off the map gives an all-zero map.
		if (tile[0] < 0 || tile[1] < 0 || tile[0] >= columns || tile[1] >= rows) {
			distanceMap = map;
			return;
		}
		// A tile is marked when it is queued and never queued again, so rows * columns entries are
		// enough.
		int[] queue = new int[rows * columns];
		int head = 0;
		int tail = 0;
		map[tile[1]][tile[0]] = 1;
		queue[tail++] = tile[1] * columns + tile[0];
		while (head < tail) {
			int r = queue[head] / columns;
			int c = queue[head++] % columns;
			for (int dr = -1; dr <= 1; dr++) {
				for (int dc = -1; dc <= 1; dc++) {
					int nr = r + dr;
					int nc = c + dc;
					if (nr >= 0 && nc >= 0 && nr < rows && nc < columns && map[nr][nc] == 0
							&& tiles[nr * columns + nc] < blockFrom && map[r][c] < 127) {
						map[nr][nc] = (byte) (map[r][c] + 1);
						queue[tail++] = nr * columns + nc;
					}
				}
			}
		}
		distanceMap = map;
	}

	private void worldTick() {
		// When processActions returns true, the world does nothing else this tick.
		if (GameScreen.processActions()) {
			return;
		}
		// Resumes the script once its last queued action is done.
		runNextAction();
		if (GameScreen.actionQueue.size() > 0) {
			return;
		}
		Sprite player = sprites[0];
		int direction = -1;
		// Up, right, down and left walk up-right, down-right, down-left and up-left.
		if (checkKey(0, false)) {
			direction = Sprite.DIRECTION_UP_RIGHT;
		} else if (checkKey(3, false)) {
			direction = Sprite.DIRECTION_DOWN_RIGHT;
		} else if (checkKey(1, false)) {
			direction = Sprite.DIRECTION_DOWN_LEFT;
		} else if (checkKey(2, false)) {
			direction = Sprite.DIRECTION_UP_LEFT;
		}
		// Direction keys are ignored while the player is waiting with aggressive set.
		if (direction >= 0 && !(player.waiting && player.aggressive)) {
			player.waiting = false;
			player.setDirection((byte) direction, !walking);
			player.pendingUpdate = true;
			walking = true;
		} else if (direction < 0 && walking) {
			walking = false;
			player.startWaiting(false);
		}
		// Fire talks to a touched NPC that has an event, and otherwise strikes. The other keys are
		// digits 1, 3, 7 and 9 (bit 11 + digit), then soft key bit 9.
		if (checkKey(4, true)) {
			Sprite npc = touchedNpc();
			if (npc != null) {
				startEvent(npcEvents[npc.spriteId]);
			} else {
				attack(player, -1);
			}
		} else if (checkKey(12, true)) {
			useFirstItem(4);
		} else if (checkKey(14, true)) {
			useFirstItem(5);
		} else if (checkKey(18, true)) {
			useSkill(GameScreen.hotkeyA);
		} else if (checkKey(20, true)) {
			useSkill(GameScreen.hotkeyB);
		} else if (checkKey(9, true)) {
			// Opening the screen ends the tick, so the world stands still from here.
			pushScreen(new GameScreen((byte) 4), true);
			return;
		}
		// Something queued by the keys waits until the next tick before the world moves.
		if (GameScreen.actionQueue.size() > 0) {
			return;
		}
		updateBuffs(player);
		for (int i = 0; i < MAX_SPRITES && sprites != null; i++) {
			Sprite s = sprites[i];
			if (s != null && s.alive) {
				s.update();
				// Effect types 3-5 damage what they touch each tick.
				if (s.type >= 3 && s.type <= 5) {
					hitTouched(s);
				}
			}
		}
		// A hit may have opened a screen, such as the death screen, and the world stops there.
		if (topScreen() != null) {
			return;
		}
		int tile = playerTile();
		if (tile != lastTile) {
			lastTile = tile;
			stepCount++;
			updateDistances();
			// Every matching entry starts its event in turn, and a later one replaces a script
			// that has not finished.
			for (int i = 0; i < tileEvents.length; i += 3) {
				if (tileEvents[i] + tileEvents[i + 1] * 256 == tile) {
					startEvent(tileEvents[i + 2]);
				}
			}
		}
		// The camera follows the player without easing.
		moveSprite(player, true);
	}

	private Sprite touchedNpc() {
		Sprite player = sprites[0];
		for (int i = 1; i < MAX_SPRITES; i++) {
			Sprite s = sprites[i];
			// The player's bounds, widened by 4 pixels on each side, must overlap an NPC (type 2).
			if (s != null && s.alive && s.type == 2 && npcEvents[i] >= 0
					&& s.intersects(player.posX + player.offsetX - 4,
							player.posY + player.offsetY - 4, player.width + 8, player.height + 8)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * '1' uses the first item restoring hp (type 4), '3' the first restoring mp (type 5); type 6
	 * restores both.
	 */
	private void useFirstItem(int type) {
		for (int i = 0; i < items.length; i++) {
			byte itemType = GameScreen.getItemType(items[i]);
			// Type 6 matches both keys, and the first slot in index order wins.
			if (itemType == type || itemType == 6) {
				GameScreen.useItem(i);
				return;
			}
		}
	}

	private void useSkill(byte id) {
		// The hotkey is -1 when unset. The mp and slot check runs before attack, so an attack that
		// cannot be made does nothing at all.
		if (id >= 0 && hasSkill(id) && findAttack(sprites[0], id, false) != -1) {
			attack(sprites[0], id);
		}
	}

	private void updateBuffs(Sprite player) {
		if (guardTicks > 0) {
			guardTicks--;
		}
		if (mightTicks > 0) {
			mightTicks--;
		}
		// FLAG_FAST is cleared only on the tick the count reaches 0.
		if (fastTicks > 0 && --fastTicks == 0) {
			player.flags &= ~Sprite.FLAG_FAST;
		}
	}

	// ---- events ----

	private void startEvent(int event) {
		// Out-of-range indexes, such as -1 for no event, are ignored.
		if (event < 0 || event >= events.length) {
			return;
		}
		script = events[event];
		scriptPos = 0;
		runNextAction();
	}

	/**
	 * While the action queue is empty, runs the current script on until a command queues an
	 * action or the script ends.
	 */
	public void runNextAction() {
		// Commands that queue nothing, such as 12, run straight on in the same call.
		while (GameScreen.actionQueue.size() == 0 && script != null) {
			if (scriptPos >= script.length) {
				script = null;
				break;
			}
			runCommand((Object[]) script[scriptPos++]);
		}
	}

	private static int arg(Object[] command, int i) {
		// Numbers are Integer tokens and quoted text is String. A string where a number is
		// expected throws ClassCastException.
		return ((Integer) command[i]).intValue();
	}

	private static Byte byteArg(Object[] command, int i) {
		return new Byte((byte) arg(command, i));
	}

	private void runCommand(Object[] c) {
		int code = arg(c, 0);
		switch (code) {
		case 0:
			script = null;
			break;
		case 1:
			// Each action is an array whose first element is a Byte equal to the command code.
			// Quoted arguments such as c[2] go through as Strings.
			GameScreen.enqueueAction(new Object[]{new Byte((byte) 1), byteArg(c, 1), c[2],
					byteArg(c, 3)});
			break;
		case 2:
		case 8:
			GameScreen.enqueueAction(new Object[]{new Byte((byte) code), c[1], byteArg(c, 2)});
			break;
		case 3:
			GameScreen.enqueueAction(new Object[]{new Byte((byte) 3), byteArg(c, 1),
					byteArg(c, 2)});
			break;
		case 4:
			GameScreen.enqueueAction(new Object[]{new Byte((byte) 4), byteArg(c, 1),
					byteArg(c, 2), byteArg(c, 3), new Boolean(arg(c, 4) != 0)});
			break;
		case 5:
		case 7:
			GameScreen.enqueueAction(new Object[]{new Byte((byte) code), byteArg(c, 1)});
			break;
		case 6:
			// Packs map and area the way saveState does: map 2, area 3 becomes 35.
			GameScreen.enqueueAction(new Object[]{new Byte((byte) 6),
					new Short((short) (arg(c, 1) << 4 | arg(c, 2))), byteArg(c, 3), byteArg(c, 4)});
			break;
		case 9:
			GameScreen.enqueueAction(new Object[]{new Byte((byte) 9)});
			break;
		case 10: {
			// count, then an id and a grade an entry; the buy price adds 10% of the item's
			// price a grade.
			int count = arg(c, 1);
			shopIds = new byte[count];
			shopLevels = new byte[count];
			prices = new int[count];
			for (int i = 0; i < count; i++) {
				shopIds[i] = (byte) arg(c, 2 + i * 2);
				shopLevels[i] = (byte) arg(c, 3 + i * 2);
				int price = GameScreen.itemPrices[shopIds[i]];
				// Integer arithmetic: price 100 at grade 3 costs 100 + 30 = 130.
				prices[i] = price + price * shopLevels[i] / 10;
			}
			GameScreen.enqueueAction(new Object[]{new Byte((byte) 10)});
			break;
		}
		case 11:
			GameScreen.enqueueAction(new Object[]{new Byte((byte) 11),
					new Boolean(arg(c, 1) != 0)});
			break;
		case 12:
			// Skips the next commands unless the choice picked this option.
			if (GameScreen.selectedOption != arg(c, 1)) {
				// arg 2 counts the commands to skip.
				scriptPos += arg(c, 2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Tokens a command takes, code included, by code 0-12; the shop (10) adds two an entry.
	 */
	private static final String COMMAND_SIZES = "1433525231223";

	private Object[] readCommand() {
		int code = nextInt();
		// Code 4 gives '5': the code plus the four arguments case 4 reads.
		int size = COMMAND_SIZES.charAt(code) - '0';
		Vector args = new Vector();
		args.addElement(new Integer(code));
		if (code == 10) {
			int count = nextInt();
			args.addElement(new Integer(count));
			// Count 2 gives 6 tokens: code, count and two per entry.
			size = 2 + count * 2;
		}
		while (args.size() < size) {
			args.addElement(nextToken());
		}
		Object[] command = new Object[args.size()];
		args.copyInto(command);
		return command;
	}

	// ---- page reading: numbers and "strings" split by blanks, # to the end of a line ----

	private void openPage(Hashtable pages, String name) throws IOException {
		// A missing table or page raises an IOException naming the page.
		page = pages == null ? null : (byte[]) pages.get(name);
		if (page == null) {
			throw new IOException(name);
		}
		pagePos = 0;
	}

	/**
	 * Skips blanks and comments; false at the page's end.
	 */
	private boolean skipBlank() {
		while (pagePos < page.length) {
			byte b = page[pagePos];
			// Comments run to the newline, and every byte up to space, control bytes included,
			// counts as blank.
			if (b == '#') {
				while (pagePos < page.length && page[pagePos] != '\n') {
					pagePos++;
				}
			} else if (b <= ' ') {
				pagePos++;
			} else {
				return true;
			}
		}
		return false;
	}

	private int nextInt() {
		return ((Integer) nextToken()).intValue();
	}

	private Object nextToken() {
		skipBlank();
		int start = pagePos;
		// A string runs to the next quote, so a quote cannot appear inside one.
		if (page[pagePos] == '"') {
			do {
				pagePos++;
			} while (page[pagePos] != '"');
			pagePos++;
			String text;
			try {
				// Decodes the bytes between the quotes as UTF-8, and falls back to the platform
				// encoding if UTF-8 is unsupported.
				text = new String(page, start + 1, pagePos - start - 2, "UTF-8");
			} catch (IOException e) {
				text = new String(page, start + 1, pagePos - start - 2);
			}
			StringBuffer out = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				// Only backslash-n is turned into a newline. Any other backslash stays as it is.
				if (ch == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
					out.append('\n');
					i++;
				} else {
					out.append(ch);
				}
			}
			return out.toString();
		}
		// A number runs to the next blank. parseInt throws NumberFormatException on anything else.
		while (pagePos < page.length && page[pagePos] > ' ') {
			pagePos++;
		}
		return new Integer(Integer.parseInt(new String(page, start, pagePos - start)));
	}

	// ---- combat ----

	/**
	 * Where attack id can be made from: a free sprite slot for its effect sprite, 0 for an attack
	 * without one (and for the plain strike, -1), or -1 when it can't be made: too little mp for
	 * the player, or no free slot. The answer is the same whether or not the caller spawns the
	 * attack at once.
	 */
	public int findAttack(Sprite s, int id, boolean spawn) {
		if (id < 0) {
			return 0;
		}
		int base = id * ATTACK_FIELDS;
		// Only the player pays mp. Enemies can always make their attacks.
		if (s.type == Sprite.TYPE_PLAYER && mp < attackTable[base]) {
			return -1;
		}
		// Only attacks with an effect sprite need a slot.
		return attackTable[base + 2] == 0 ? 0 : freeSlot();
	}

	private int freeSlot() {
		for (int i = 1; i < MAX_SPRITES; i++) {
			// Slot 0 is never given out. Dead sprites' slots are reused.
			if (sprites[i] == null || !sprites[i].alive) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * -1 a plain strike in front, 0-13 the attack table's entry.
	 */
	public void attack(Sprite s, int action) {
		// For enemies, cooldown is the seal counter set by buff 5.
		if (s.type == Sprite.TYPE_ENEMY && s.cooldown > 0) {
			// Sealed.
			return;
		}
		int slot = findAttack(s, action, true);
		if (slot < 0) {
			return;
		}
		// The caster starts waiting only after the checks pass, so a failed attack changes
		// nothing.
		s.startWaiting(true);
		if (action < 0) {
			strike(s, 100);
			return;
		}
		int base = action * ATTACK_FIELDS;
		if (s.type == Sprite.TYPE_PLAYER) {
			mp -= attackTable[base];
		}
		int power = attackTable[base + 1];
		int effect = attackTable[base + 2];
		if (effect != 0) {
			// The sprite type and the sheet index come from the attack's fields 2 and 3.
			Sprite e = new Sprite((byte) effect, effectSheets[attackTable[base + 3]]);
			e.spriteId = (byte) slot;
			e.side = s.side;
			e.kind = (byte) action;
			e.direction = s.direction;
			e.speed = (byte) attackTable[base + 4];
			e.mode = (byte) attackTable[base + 5];
			e.slots = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
			e.setFrames(new byte[]{0, 1, 2, 3});
			// Lines the 16-pixel effect up with the bottom of the caster.
			e.setPosition(s.posX, s.posY + s.getHeight() - 16);
			sprites[slot] = e;
			// Attacks with an effect deal their damage through hitTouched as the sprite moves.
			// Only effect-less attacks strike at once.
			owners[slot] = s;
		} else if (power > 0) {
			strike(s, power);
		}
		int amount = attackTable[base + 7];
		switch (attackTable[base + 6]) {
		case 1:
			if (s.type == Sprite.TYPE_PLAYER) {
				// Healing is capped at maximum hp: stats[4] for the player, the kind's hp field
				// for an enemy.
				hp = (short) Math.min(stats[4], hp + amount);
			} else {
				s.score = (short) Math.min(enemyTable[s.kind * ENEMY_FIELDS], s.score + amount);
			}
			showText(s, "+" + amount, 0x00FF00);
			break;
		case 2:
			s.flags |= Sprite.FLAG_FAST;
			// fastTicks is shared, so an enemy's fast buff also runs down the player's counter.
			fastTicks = amount;
			break;
		case 3:
			guardTicks = amount;
			break;
		case 4:
			mightTicks = amount;
			break;
		case 5:
			// Seals the other side's characters within four tiles.
			int[] own = tileOf(s);
			for (int i = 0; i < MAX_SPRITES; i++) {
				Sprite t = sprites[i];
				if (t != null && t.alive && t.type <= 1 && t.side != s.side) {
					int[] at = tileOf(t);
					if (Math.abs(at[0] - own[0]) <= 4 && Math.abs(at[1] - own[1]) <= 4) {
						t.cooldown = (byte) amount;
						showText(t, "封", 0x00FFFF);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Hits the first character of the other side on a neighbouring tile in front of s.
	 */
	private void strike(Sprite s, int power) {
		int[] own = tileOf(s);
		// Facing signs: down-right gives (1, 1), so targets with dx and dy in {0, 1} are hit, the
		// caster's own tile included.
		int facingX = s.direction == Sprite.DIRECTION_UP_RIGHT
				|| s.direction == Sprite.DIRECTION_DOWN_RIGHT ? 1 : -1;
		int facingY = s.direction == Sprite.DIRECTION_DOWN_RIGHT
				|| s.direction == Sprite.DIRECTION_DOWN_LEFT ? 1 : -1;
		for (int i = 0; i < MAX_SPRITES; i++) {
			Sprite t = sprites[i];
			// Only characters (types 0-1) of the other side, and the first one in slot order.
			if (t != null && t.alive && t.type <= 1 && t.side != s.side) {
				int[] at = tileOf(t);
				int dx = at[0] - own[0];
				int dy = at[1] - own[1];
				if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1 && dx * facingX >= 0
						&& dy * facingY >= 0) {
					hit(s, t, power);
					return;
				}
			}
		}
	}

	private void hitTouched(Sprite effect) {
		// The caster recorded in owners when the effect was spawned takes the attacker's part.
		Sprite owner = owners[effect.spriteId];
		int power = attackTable[effect.kind * ATTACK_FIELDS + 1];
		for (int i = 0; i < MAX_SPRITES && power > 0; i++) {
			Sprite t = sprites[i];
			// A target is hit only when addLink returns true for it.
			if (t != null && t.type <= 1 && t.side != effect.side && effect.collidesWith(t, false)
					&& effect.addLink(t)) {
				hit(owner, t, power);
			}
		}
	}

	/**
	 * Stat 6-9 (attack, defence, hit, dodge): the player's stats, an enemy's from its kind.
	 */
	int stat(Sprite s, int i) {
		if (s.type == Sprite.TYPE_PLAYER) {
			// Might multiplies attack by 3/2 with integer division: 21 becomes 31.
			return i == 6 && mightTicks > 0 ? stats[6] * 3 / 2 : stats[i];
		}
		// Stats 6-9 map to enemy fields 1-4, so i = 6 reads the kind's attack.
		return enemyTable[s.kind * ENEMY_FIELDS + i - 5];
	}

	/**
	 * Hit chance 70% plus 3% a point of hit over dodge, within 10% and 100%; damage the attack
	 * times power percent less half the defence, at least 1, doubled by the weapon grade's fury
	 * chance. A guarded player takes none. Returns the damage, 0 for a miss.
	 */
	int hit(Sprite attacker, Sprite target, int power) {
		// Hit 12 against dodge 10 gives 76. The attack misses when randomRange(0, 99) returns at
		// least the chance, never less than 10.
		int chance = 70 + (stat(attacker, 8) - stat(target, 9)) * 3;
		if (GameScreen.randomRange(0, 99) >= Math.max(10, chance)) {
			showText(target, "Miss", 0xFFFFFF);
			return 0;
		}
		// Attack 20 at power 150 against defence 10 gives 30 - 5 = 25.
		int damage = Math.max(1, stat(attacker, 6) * power / 100 - stat(target, 7) / 2);
		int color = 0xFFFFFF;
		if (attacker.type == Sprite.TYPE_PLAYER && GameScreen.randomRange(0, 99)
				< GameScreen.gradeBonuses[equipped[1] >> 20 & 0xF][2]) {
			damage *= 2;
			color = 0xFFCC00;
		}
		if (target.type == Sprite.TYPE_PLAYER) {
			if (guardTicks > 0) {
				// A guarded hit still runs the code below and shows 0.
				damage = 0;
			}
			hp -= damage;
			showText(target, String.valueOf(damage), 0xFF3300);
			if (hp <= 0) {
				hp = 0;
				// On death the queue, the script and every menu are cleared before screen 1 opens.
				GameScreen.actionQueue.removeAllElements();
				script = null;
				clearMenus();
				pushScreen(new GameScreen((byte) 1), true);
			}
			return damage;
		}
		target.score -= damage;
		showText(target, String.valueOf(damage), color);
		if (target.score <= 0) {
			// A killed enemy is marked dead in its slot, which freeSlot can then reuse.
			target.alive = false;
			exp += enemyTable[target.kind * ENEMY_FIELDS + 5];
			gold += enemyTable[target.kind * ENEMY_FIELDS + 6];
			checkLevel();
		}
		return damage;
	}

	/**
	 * Each level reached gives 3 points and full hp and mp; levels 2 to 10 teach skills 0 to 8.
	 */
	void checkLevel() {
		// A loop, so one large gain can raise several levels.
		while (level < 99 && exp >= GameScreen.getRequiredExp(level)) {
			level++;
			skillPoints += 3;
			if (level >= 2 && level <= 10) {
				// Level 2 sets bit 0 and level 10 sets bit 8.
				skills |= 1 << (level - 2);
			}
			GameScreen.computeStats(stats, equipped);
			hp = stats[4];
			mp = stats[5];
		}
	}

	/**
	 * A rising number over s, in a free slot if there is one.
	 */
	private void showText(Sprite s, String text, int color) {
		int slot = freeSlot();
		// With no free slot, no text is shown.
		if (slot < 0) {
			return;
		}
		Sprite t = new Sprite(Sprite.TYPE_TEXT, text);
		t.color = color;
		t.mode = 1;
		t.spriteId = (byte) slot;
		// Centred over s and sitting just above its top edge.
		t.setPosition(s.posX + (s.getWidth() - t.getWidth()) / 2, s.posY - t.getHeight());
		sprites[slot] = t;
	}
}
