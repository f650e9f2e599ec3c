/*
 * Runs the title flow on the canvas that the test base sets up: the trial check and intro at
 * start, the title entries, settings, help and about pages, exit, clearing downloaded data, and
 * pausing. Each test presses keys, then reads screen text, static fields, record stores or private
 * members.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import app.MainMidlet;

public class TitleTest extends GameTestBase {

	@Test
	public void startPassesTheTrialAndRunsTheIntroToTheTitle() throws Exception {
		// The trial stub keeps its launch count in byte 0 of record 1, so a value of 1 means this
		// start was the first one counted.
		RecordStore trial = RecordStore.openRecordStore("trial", false);
		assertEquals(1, trial.getRecord(1)[0]);
		trial.closeRecordStore();
		assertTrue(Display.getDisplay(MainMidlet.instance).getCurrent() == canvas);
		// The intro went through logo, logo2 and the falling press5 to the loading text (step 3).
		Field step = GameScreen.class.getDeclaredField("introStep");
		step.setAccessible(true);
		assertEquals(3, step.getByte(intro));
		assertShows("< 奇女木兰 >");
	}

	@Test
	public void titleEntriesCycle() {
		// DOWN and RIGHT both step forward through the four entries, and UP and LEFT step back.
		// Both ends wrap, so UP on the first entry shows the last.
		press(DOWN);
		assertShows("< 征程回忆 >");
		press(RIGHT);
		assertShows("< 游戏设置 >");
		press(UP);
		press(LEFT);
		assertShows("< 奇女木兰 >");
		press(UP);
		assertShows("< 退出江湖 >");
		press(DOWN);
		assertShows("< 奇女木兰 >");
	}

	@Test
	public void settingsChangeTheDifficultyUntilDiscarded() {
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertShows("难度：< 入门级 >");
		press(RIGHT);
		press(RIGHT);
		assertShows("难度：< 专家级 >");
		// FIRE keeps the choice in savedDifficulty and in byte 3 of record 0. A later change that
		// is left with SOFT_RIGHT is dropped, so savedDifficulty stays 2.
		press(FIRE);
		assertEquals(2, GameScreen.savedDifficulty);
		assertEquals(2, GameCanvas.loadRecord((byte) 0)[3]);
		press(FIRE);
		press(LEFT);
		press(SOFT_RIGHT);
		assertEquals(2, GameScreen.savedDifficulty);
		assertShows("< 游戏设置 >");
	}

	@Test
	public void helpAndAboutPageAndClose() {
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertTrue(shows("帮助") && shows("游戏简介"));
		press(DOWN);
		assertFalse(shows("游戏简介"));
		press(UP);
		assertShows("游戏简介");
		press(SOFT_RIGHT);
		assertFalse(shows("游戏简介"));
		press(DOWN);
		press(FIRE);
		assertShows("关于");
		assertShows("示例网");
		press(SOFT_RIGHT);
		assertShows("< 关" );
	}

	@Test
	public void exitEndsTheThreadAndDestroysTheMidlet() throws Exception {
		Thread loop = MainMidlet.instance.gameThread;
		canvas.setView(0, 0);
		// UP from the first entry wraps to the exit entry. Choosing it must clear gameThread, let
		// the loop thread end within two seconds, and drop the music.
		press(UP);
		press(FIRE);
		assertNull(MainMidlet.instance.gameThread);
		loop.join(2000);
		assertFalse(loop.isAlive());
		assertNull(canvas.music);
	}

	@Test
	public void holdingStarAsksToClearDownloads() throws Exception {
		assertTrue(GameCanvas.installData(new byte[]{0, 2}, new String[]{"m2a0"},
				new Object[]{new byte[]{'1'}}, new byte[]{7}));
		// SOFT_RIGHT declines and keeps the data. FIRE deletes the version record, record 2 and
		// the store named file.
		hold('*', 52);
		assertShows("此操作将删除下载数据，确认？");
		press(SOFT_RIGHT);
		assertNotNull(GameCanvas.loadVersionRecord());
		hold('*', 52);
		press(FIRE);
		assertNull(GameCanvas.loadVersionRecord());
		assertNull(GameCanvas.loadRecord((byte) 2));
		for (String name : RecordStore.listRecordStores()) {
			assertFalse(name.equals("file"));
		}
	}

	@Test
	public void pauseStopsTheTickingAndStartCarriesOn() throws Exception {
		canvas.resumeGame(0, 0);
		MainMidlet.instance.pauseApp();
		Thread.sleep(100);
		long frozen = canvas.frameTime;
		Thread.sleep(300);
		assertEquals(frozen, canvas.frameTime);
		// startApp is protected in MIDlet, so it is called by reflection. After it, frameTime must
		// advance again and screen type 1 must be in front.
		Method startApp = MainMidlet.class.getDeclaredMethod("startApp");
		startApp.setAccessible(true);
		startApp.invoke(MainMidlet.instance);
		Thread.sleep(300);
		assertTrue(canvas.frameTime > frozen);
		assertEquals(1, canvas.topScreen().screenType);
	}
}
