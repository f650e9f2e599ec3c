/*
 * Drives the game by simulated key presses and then checks the static state that GameCanvas and
 * GameScreen share: item slots after an item is used up, stacking of a bought item, and the
 * spacing of the menu tabs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SlipsTest extends GameTestBase {

	@Test
	public void aUsedUpItemLeavesNoCopyOfTheOneBehindIt() throws Exception {
		enterWorld();
		int sword = 24 << 24 | 2 << 20;
		GameCanvas.items[0] = 1 << 24 | 1 << 16;
		GameCanvas.items[1] = sword;
		GameCanvas.hp = 10;
		press('1');
		for (int i = 0; i < 2; i++) {
			press(SOFT_LEFT);
			press('4');
			press(SOFT_RIGHT);
		}
		// Once the first item is used up, the sword must move down into slot 0 and leave slot 1
		// empty, not sit in both slots.
		assertEquals(sword, GameCanvas.items[0]);
		assertEquals(0, GameCanvas.items[1]);
		assertEquals(1, GameScreen.countItems());
	}

	@Test
	public void lingzhiStacksLikeTheOtherConsumables() throws Exception {
		enterWorld();
		talkToFather();
		press(FIRE);
		press('1');
		tick(1);
		GameCanvas.gold = 1000;
		press(FIRE);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		assertEquals(600, GameCanvas.gold);
		assertEquals(2, GameScreen.getItemCount(GameCanvas.items[0]));
		assertEquals(0, GameCanvas.items[1]);
	}

	@Test
	public void menuTabsStepByTheLabelWidthPlusFivePixels() throws Exception {
		enterWorld();
		press(SOFT_LEFT);
		assertEquals(2 + GameScreen.font.stringWidth("人物") + 5, drawnAt("功能"));
	}
}
