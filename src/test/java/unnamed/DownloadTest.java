/*
 * Runs the game against a local MapServer on a free port, passing its address as the Proxy-Host
 * JAD property, and checks the move from map 1 to map 2. It covers saving before the download, the
 * download itself, reuse of the stored map, and the failure messages. The /map handler is replaced
 * so that it counts requests and can hold its reply on a latch, pad the reply with zero bytes, or
 * overwrite chosen bytes; a test sets these fields before it starts the move. The @After method
 * releases any held reply before stopping the server, so no handler thread is left waiting on the
 * latch.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import mapserver.MapServer;

/**
 * Against the map server stand-in on a free port of this machine, Proxy-Host pointing at it.
 */
public class DownloadTest extends GameTestBase {

	private HttpServer server;
	private File maps = new File("stubs/maps");
	private int downloads;
	/**
	 * Held while set: the stand-in's answer waits for it.
	 */
	private CountDownLatch hold;
	/**
	 * Bytes of the answer to change before it is sent: offset, value; the session id takes 4.
	 */
	private int[] change;
	/**
	 * Zero bytes added to the end of the answer.
	 */
	private int padding;

	/**
	 * Overrides the base start because the server must be running before startGame, so that its
	 * port can go into the JAD; port 0 lets the system pick one.
	 */
	public void start() throws Exception {
		server = MapServer.start(0, maps);
		server.removeContext("/map");
		server.createContext("/map", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				downloads++;
				// The reply is computed from the request first, then held if a latch is set, then
				// padded and patched just before sending.
				byte[] answer = MapServer.answer(maps, MapServer.version(exchange),
						MapServer.readAll(exchange.getRequestBody()));
				try {
					if (hold != null) {
						hold.await();
					}
				} catch (InterruptedException e) {
				}
				answer = Arrays.copyOf(answer, answer.length + padding);
				for (int i = 0; change != null && i < change.length; i += 2) {
					// A negative offset counts from the end after padding, so -1 is the last byte.
					answer[change[i] < 0 ? answer.length + change[i] : change[i]] = (byte) change[i + 1];
				}
				MapServer.send(exchange, answer);
			}
		});
		startGame("127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		if (hold != null) {
			hold.countDown();
		}
		server.stop(0);
	}

	private void toMapTwo() {
		// Queues a type-6 action with map 2 shifted left by 4 (the same form as saveState's 1 << 4
		// for map 1) and target tile (3, 10); the tick starts it.
		GameScreen.enqueueAction(new Object[]{new Byte((byte) 6), new Short((short) (2 << 4)),
				new Byte((byte) 3), new Byte((byte) 10)});
		tick(1);
	}

	private void inMapTwo() throws Exception {
		tickUntil("map 2", new Condition() {
			public boolean holds() {
				// The move is done once no screen is on top (-1) and mapId is 2; the map's queued
				// entry actions are then paged through.
				return top() == -1 && canvas.mapId == 2;
			}
		});
		runActions();
	}

	private void failsWith(String message) throws Exception {
		// Failures appear on screen type 3, the loading screen; confirming the message returns to
		// the title (type 1).
		waitTop(3);
		tickUntil(message, new Condition() {
			public boolean holds() {
				return shows(message);
			}
		});
		press(FIRE);
		assertEquals(1, top());
	}

	@Test
	public void theExitOfMapOneSavesDownloadsAndEntersMapTwo() throws Exception {
		enterWorld();
		// Holding the reply keeps the loading screen up, long enough to see its text and to check
		// that record 1 was saved with map 1 before any map data arrived.
		hold = new CountDownLatch(1);
		player().setPosition(16, 35 * 8 - 24);
		canvas.keyPressed(LEFT);
		waitTop(3);
		canvas.keyReleased(LEFT);
		assertEquals(1 << 4, GameCanvas.loadRecord((byte) 1)[1]);
		tickUntil("the download text", new Condition() {
			public boolean holds() {
				return shows("正在下载数据...");
			}
		});
		hold.countDown();
		inMapTwo();
		assertEquals(16, canvas.columns);
		assertEquals(3, playerTile()[0]);
		assertEquals(10, playerTile()[1]);
		// After one request, the stored version record begins with the short 2 and the session id
		// is 1.
		assertEquals(2, GameCanvas.readShort(GameCanvas.loadVersionRecord(), 0));
		assertEquals(1, downloads);
		assertEquals(1, GameScreen.sessionId);
	}

	@Test
	public void theWayBackAndTheWayThereAgainNeedNoDownload() throws Exception {
		enterWorld();
		toMapTwo();
		inMapTwo();
		// With the server stopped, the way back to map 1 and the second entry to map 2 must both
		// use stored data, so the download count stays at 1.
		server.stop(0);
		player().setPosition(16, 11 * 8 - 24);
		walkInto(LEFT, 20);
		runActions();
		assertEquals(1, canvas.mapId);
		assertEquals(20, canvas.columns);
		assertEquals(2, playerTile()[0]);
		assertEquals(33, playerTile()[1]);
		toMapTwo();
		inMapTwo();
		assertEquals(1, downloads);
	}

	@Test
	public void anOversizeReplyAStoppedServerOrAMapItLacksShowsAMessageAndBackToTheTitle() throws Exception {
		enterWorld();
		// A reply 30000 bytes longer than normal, then a stopped server, both give the busy
		// message; a fresh server with no map folder then gives the message that map 2 is not yet
		// open.
		padding = 30000;
		toMapTwo();
		failsWith("服务器忙，请稍后重试。");
		padding = 0;
		server.stop(0);
		continueGame();
		toMapTwo();
		failsWith("服务器忙，请稍后重试。");
		GameScreen.serverAddress = null;
		maps = new File("no-such-maps");
		start();
		enterWorld();
		toMapTwo();
		failsWith("地图2尚未开放，敬请期待。");
	}

	@Test
	public void cancellingTheDownloadReturnsToTheTitleWithTheMusicSetting() throws Exception {
		enterWorld();
		GameScreen.musicOn = true;
		hold = new CountDownLatch(1);
		toMapTwo();
		// Music is switched off while the map loads; SOFT_RIGHT cancels to the title and restores
		// the earlier setting.
		waitTop(3);
		tickUntil("music off while loading", new Condition() {
			public boolean holds() {
				return !GameScreen.musicOn;
			}
		});
		press(SOFT_RIGHT);
		assertEquals(1, top());
		assertTrue(GameScreen.musicOn);
	}

	@Test
	public void clearedDownloadsAreDownloadedAgain() throws Exception {
		enterWorld();
		toMapTwo();
		inMapTwo();
		saveFromMenu();
		runActions();
		quitToTitle();
		// Holding '*' for 52 ticks and then pressing fire on the title clears the stored maps,
		// seen as a null version record; DOWN and fire then continue the save, which must download
		// map 2 again.
		hold('*', 52);
		press(FIRE);
		assertNull(GameCanvas.loadVersionRecord());
		press(DOWN);
		press(FIRE);
		inMapTwo();
		assertEquals(2, downloads);
	}

	@Test
	public void aBrokenPayloadIsRefusedAndTheSaveEntryIsKeptApart() throws Exception {
		enterWorld();
		// Each fault is an {offset, value} pair: byte 4, byte 11 and the last byte are overwritten
		// in turn. Every one must be refused with the format message, and none may leave a version
		// record behind.
		int[][] faults = {{4, 'X'}, {11, 0x7F}, {-1, 0x55}};
		for (int i = 0; i < faults.length; i++) {
			change = faults[i];
			toMapTwo();
			failsWith("地图格式不正确");
			continueGame();
			runActions();
		}
		change = null;
		assertNull(GameCanvas.loadVersionRecord());
		// A record already in rec2 must come through the map install unchanged, and the store
		// named file must hold exactly one record afterwards.
		RecordStore store = RecordStore.openRecordStore("rec2", true);
		store.addRecord(new byte[]{1, 2, 3}, 0, 3);
		store.closeRecordStore();
		toMapTwo();
		inMapTwo();
		assertArrayEquals(new byte[]{1, 2, 3}, GameCanvas.loadRecord((byte) 2));
		store = RecordStore.openRecordStore("file", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		assertNotNull(GameCanvas.loadVersionRecord());
	}
}
