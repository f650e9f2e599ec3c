/*
 * Plays scripted events through GameScreen.actionQueue and checks their order and effects. The
 * events are the opening of a new game, the father's question with its two options, the shop that
 * one option opens, and the tiles that move the player between areas. Each queue entry is an
 * Object[] whose first element is a Byte action type. Tests advance by pressing fire or ticking,
 * then read back the queue head, the top screen and the painted text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventTest extends GameTestBase {

	/**
	 * Vector.elementAt throws on an empty queue, so callers check its size first.
	 */
	private int head() {
		return ((Byte) ((Object[]) GameScreen.actionQueue.elementAt(0))[0]).intValue();
	}

	@Test
	public void theFirstAreaPlaysItsEntryEvent() throws Exception {
		newGame();
		StringBuffer order = new StringBuffer();
		int dialogPages = 0;
		int elderX = canvas.sprites[2].posX;
		while (GameScreen.actionQueue.size() > 0) {
			int type = head();
			// Each action type becomes a letter counted from 'a', and a type repeated back to back
			// is recorded once, so the string gives the order of kinds rather than a count.
			if (order.length() == 0 || order.charAt(order.length() - 1) != (char) ('a' + type)) {
				order.append((char) ('a' + type));
			}
			if (type == 1) {
				dialogPages++;
			}
			screenText();
			press(FIRE);
		}
		// fade, two dialogs, camera on the elder, his walk and spin, camera back, flash, message
		assertEquals("lbdefhjc", order.toString().replace("bb", "b"));
		assertTrue("pages " + dialogPages, dialogPages >= 3);
		// The elder's walk ends one tile, 16 pixels, right of where he started.
		assertEquals(elderX + 16, canvas.sprites[2].posX);
		int x = player().posX;
		hold(RIGHT, 6);
		assertTrue(player().posX > x);
	}

	@Test
	public void theFatherAsksAndEachOptionDoesItsOwnThing() throws Exception {
		enterWorld();
		talkToFather();
		assertShows("爹爹：木兰，要去集市买些东西吗？");
		press(FIRE);
		// Type 8 is still at the head after the first fire; '2' then picks the second option.
		assertEquals(8, head());
		press(FIRE);
		assertEquals(8, head());
		press('2');
		assertShows("爹爹：那你早些歇息吧。");
		press(FIRE);
		assertEquals(0, GameScreen.actionQueue.size());
		talkToFather();
		press(FIRE);
		press('1');
		tick(1);
		// Option 1 opens screen type 9, and SOFT_RIGHT closes it back to the world (-1).
		assertEquals(9, top());
		press(SOFT_RIGHT);
		assertEquals(-1, top());
		// The script goes on after the shop, skips the other option's message and ends.
		tick(2);
		assertEquals(0, GameScreen.actionQueue.size());
		talkToFather();
		// Talking a third time starts again with a type-1 action at the head.
		assertEquals(1, head());
	}

	@Test
	public void theShopSellsAndBuys() throws Exception {
		enterWorld();
		talkToFather();
		press(FIRE);
		press('1');
		tick(1);
		GameCanvas.gold = 100;
		press(FIRE);
		press(FIRE);
		press(FIRE);
		// The net effect of the three presses on the first line is gold from 100 to 80 and two of
		// kind 1 in slot 0.
		assertEquals(80, GameCanvas.gold);
		assertEquals(1 << 24 | 2 << 16, GameCanvas.items[0]);
		// At a count of 99 the same purchase is refused as full.
		GameCanvas.items[0] = GameScreen.withCount(GameCanvas.items[0], 99);
		press(FIRE);
		assertShows("物品已达到最大数量。");
		press(SOFT_RIGHT);
		GameCanvas.gold = 5;
		press(FIRE);
		assertShows("金钱不足。");
		press(SOFT_RIGHT);
		GameCanvas.gold = 500;
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		// Three rows down is a kind-22 weapon of grade 1 costing 66; selling it later returns 33.
		assertEquals(500 - 66, GameCanvas.gold);
		int sword = GameCanvas.items[1];
		assertEquals(22, sword >>> 24);
		assertEquals(1, sword >> 20 & 0xF);
		// Slots 2 to 15 are filled with kind 12, so all 16 slots are taken.
		for (int i = 2; i < 16; i++) {
			GameCanvas.items[i] = 12 << 24;
		}
		press(UP);
		press(FIRE);
		assertShows("物品已满。");
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		press(DOWN);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		// After the sword in slot 1 is sold, the later items each move up one slot, which empties
		// slot 15.
		assertEquals(500 - 66 + 33, GameCanvas.gold);
		assertEquals(12 << 24, GameCanvas.items[1]);
		assertEquals(0, GameCanvas.items[15]);
	}

	@Test
	public void tilesMoveThePlayerToTheOtherAreaAndBack() throws Exception {
		enterWorld();
		// Tile (18, 18) in pixels. Walking right from here goes through the loading screen (type
		// 3) into a 14-column area, with the player at (2, 12) and sprites 1 and 2 of types 2 and
		// 1.
		player().setPosition(18 * 16, 18 * 8 - 24);
		canvas.keyPressed(RIGHT);
		tickUntil("the loading screen", new Condition() {
			public boolean holds() {
				return top() == 3;
			}
		});
		canvas.keyReleased(RIGHT);
		assertShows("正在载入...");
		waitTop(-1);
		assertEquals(14, canvas.columns);
		assertEquals(2, playerTile()[0]);
		assertEquals(12, playerTile()[1]);
		assertEquals(2, canvas.sprites[1].type);
		assertEquals(1, canvas.sprites[2].type);
		walkInto(LEFT, 20);
		assertEquals(17, playerTile()[0]);
		assertEquals(18, playerTile()[1]);
	}

	@Test
	public void theOpeningPlaysOnANewGameButNotOnAMoveWithinTheMapOrAContinue() throws Exception {
		enterWorld();
		player().setPosition(18 * 16, 18 * 8 - 24);
		// Moving into the other area and back queues no actions, and neither does continuing the
		// save.
		walkInto(RIGHT, 14);
		walkInto(LEFT, 20);
		assertEquals(0, GameScreen.actionQueue.size());
		saveFromMenu();
		runActions();
		quitToTitle();
		continueGame();
		assertEquals(0, GameScreen.actionQueue.size());
	}
}
