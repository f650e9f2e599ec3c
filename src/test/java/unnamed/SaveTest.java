/*
 * Checks saving and continuing through the menus. It covers the save message, a record store that
 * refuses, a full round trip of position, facing and player state, the message when there is no
 * save, the prompt before a new game deletes a save, and prepareLoad's handling of a pending map.
 * Failure is forced by swapping the emulator's RecordStoreManager for one whose openRecordStore
 * always throws; a finally block puts the real manager back so later tests get a working store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class SaveTest extends GameTestBase {

	@Test
	public void savingFromTheMenuReportsSuccessOrARefusingStore() throws Exception {
		enterWorld();
		saveFromMenu();
		assertShows("游戏保存成功");
		runActions();
		assertNotNull(GameCanvas.loadRecord((byte) 1));
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager real = emulator.getRecordStoreManager();
		emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
			public RecordStore openRecordStore(String name, boolean create) {
				// The overriding openRecordStore declares no checked exceptions, so the checked
				// RecordStoreFullException has to travel inside a RuntimeException.
				throw new RuntimeException(new RecordStoreFullException());
			}
		});
		try {
			saveFromMenu();
			assertShows("存盘失败，存储空间可能不足。");
		} finally {
			emulator.setRecordStoreManager(real);
		}
	}

	@Test
	public void continuingRestoresTheSavedGame() throws Exception {
		enterWorld();
		hold(RIGHT, 12);
		hold(DOWN, 6);
		GameCanvas.gold = 77;
		GameCanvas.exp = 5;
		GameCanvas.level = 2;
		GameCanvas.skillPoints = 3;
		GameCanvas.stats[1] = 9;
		GameCanvas.skills = 1;
		GameScreen.hotkeyA = 0;
		GameCanvas.items[0] = 2 << 24 | 3 << 16;
		GameCanvas.equipped[1] = GameScreen.createItem((byte) 22, (byte) 2);
		// Stats derived from the equipment are recomputed so the values saved are consistent; the
		// clones hold them for comparison after the changes made once the save is done.
		GameScreen.computeStats(GameCanvas.stats, GameCanvas.equipped);
		GameCanvas.hp = 20;
		int[] tile = playerTile();
		byte direction = player().direction;
		short[] stats = (short[]) GameCanvas.stats.clone();
		int[] items = (int[]) GameCanvas.items.clone();
		int[] equipped = (int[]) GameCanvas.equipped.clone();
		saveFromMenu();
		runActions();
		hold(UP, 20);
		// These changes come after the save, so continuing must undo every one of them.
		GameCanvas.gold = 1;
		GameCanvas.items[0] = 0;
		GameCanvas.stats[1] = 5;
		GameCanvas.hp = 3;
		GameScreen.hotkeyA = -1;
		quitToTitle();
		assertEquals(1, top());
		continueGame();
		assertArrayEquals(tile, playerTile());
		assertEquals(direction, player().direction);
		assertEquals(1 << 4, GameCanvas.saveState);
		assertEquals(77, GameCanvas.gold);
		assertEquals(5, GameCanvas.exp);
		assertEquals(2, GameCanvas.level);
		assertEquals(3, GameCanvas.skillPoints);
		assertArrayEquals(stats, GameCanvas.stats);
		assertArrayEquals(items, GameCanvas.items);
		assertArrayEquals(equipped, GameCanvas.equipped);
		assertEquals(20, GameCanvas.hp);
		// Continuing does not keep mp at its saved value; it sets mp to stats[5]. hotkeyB stays
		// unbound (-1).
		assertEquals(GameCanvas.stats[5], GameCanvas.mp);
		assertEquals(1, GameCanvas.skills);
		assertEquals(0, GameScreen.hotkeyA);
		assertEquals(-1, GameScreen.hotkeyB);
	}

	@Test
	public void continuingWithNoSaveSaysSo() {
		press(DOWN);
		press(FIRE);
		assertShows("没有存盘数据！");
		press(FIRE);
		assertEquals(1, top());
		assertShows("< 征程回忆 >");
	}

	@Test
	public void aNewGameOverASaveAsksFirst() throws Exception {
		enterWorld();
		GameCanvas.gold = 50;
		saveFromMenu();
		runActions();
		quitToTitle();
		press(FIRE);
		assertShows("此操作将删除所有存盘数据，确认？");
		// SOFT_RIGHT declines and keeps record 1. Fire then starts over and fire again confirms,
		// which deletes the save and starts fresh with 0 gold and the player at column 4.
		press(SOFT_RIGHT);
		assertNotNull(GameCanvas.loadRecord((byte) 1));
		press(FIRE);
		press(FIRE);
		waitTop(-1);
		assertNull(GameCanvas.loadRecord((byte) 1));
		assertEquals(0, GameCanvas.gold);
		assertEquals(4, playerTile()[0]);
	}

	@Test
	public void aMapChangeKeepsTheTargetRatherThanTheSave() throws Exception {
		enterWorld();
		saveFromMenu();
		runActions();
		// A pending target of map 2, shifted by 4, survives the first prepareLoad; the second
		// prepareLoad goes back to the saved 1 << 4.
		GameCanvas.saveState = 2 << 4;
		canvas.clearSprites();
		canvas.prepareLoad();
		assertEquals(2 << 4, GameCanvas.saveState);
		canvas.prepareLoad();
		assertEquals(1 << 4, GameCanvas.saveState);
	}
}
