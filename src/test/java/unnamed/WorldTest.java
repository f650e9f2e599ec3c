/*
 * Checks the world after a new game, through key presses and direct calls on the canvas: loading
 * and starting values, walking and what stops it, the in-game menu, tile and sprite collision,
 * camera limits, and the screen stack. top() is -1 once no screen is shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest extends GameTestBase {

	@Test
	public void newGameLoadsMapOneAreaZeroWithThePlayerAtItsStart() throws Exception {
		press(FIRE);
		assertEquals(3, top());
		// Loading may end before its text is drawn, so an empty screen stack also ends the wait.
		tickUntil("the loading text", new Condition() {
			public boolean holds() {
				return top() == -1 || shows("正在载入");
			}
		});
		waitTop(-1);
		assertEquals(1, canvas.mapId);
		assertEquals(1 << 4, GameCanvas.saveState);
		assertEquals(4, playerTile()[0]);
		assertEquals(6, playerTile()[1]);
		assertEquals(30, GameCanvas.hp);
		assertEquals(15, GameCanvas.mp);
		assertEquals(20, canvas.columns);
	}

	@Test
	public void heldKeysWalkDiagonallyUntilSomethingStopsThem() throws Exception {
		enterWorld();
		int[] from = playerTile();
		hold(RIGHT, 4);
		// A held RIGHT moves down and right together with the down-right walk frames, so both tile
		// coordinates grow.
		assertSame(GameCanvas.walkFramesDownRight, player().frames);
		int[] to = playerTile();
		assertTrue(to[0] > from[0] && to[1] > from[1]);
		// Up-left into the blocked house tiles in the corner: the player stops short of them.
		hold(LEFT, 80);
		int[] stop = playerTile();
		assertTrue(stop[0] >= 5 || stop[1] >= 4);
		// The box tested is the lower 8 rows of the player's 16 by 24 area, from posY + 16 to posY
		// + 24.
		assertFalse(canvas.isBlocked(player().posX, player().posY + 16, player().posX + 16,
				player().posY + 24, 3));
		// Into the father (sprite 1): the player does not walk through him.
		Sprite father = canvas.sprites[1];
		// Starting 48 pixels left of the father and 24 above him, the walk heads at him. On each
		// of the 60 ticks, the two lower 16 by 8 boxes must not overlap.
		player().setPosition(father.posX - 48, father.posY - 24);
		canvas.keyPressed(RIGHT);
		for (int i = 0; i < 60; i++) {
			tick(1);
			assertFalse(player().posX + 16 > father.posX && player().posX < father.posX + 16
					&& player().posY + 24 > father.posY + 16 && player().posY + 16 < father.posY + 24);
		}
		canvas.keyReleased(RIGHT);
		// Down-left to the map's left edge and along it: the camera follows inside the map.
		hold(DOWN, 200);
		assertTrue(player().posX >= 0 && player().posY + 24 <= canvas.mapHeight);
		assertTrue(GameCanvas.cameraY > 0);
		assertTrue(GameCanvas.cameraY <= canvas.mapHeight - GameCanvas.height);
		assertEquals(0, GameCanvas.cameraX);
	}

	@Test
	public void theInGameMenuOpensItsScreensAndOverlays() throws Exception {
		enterWorld();
		press(SOFT_LEFT);
		assertEquals(4, top());
		int[] screens = {5, 6, 7, 8};
		for (int i = 0; i < 4; i++) {
			// Digits 1 to 4 open screens 5 to 8, and SOFT_RIGHT closes them straight back to the
			// world, not to the menu.
			press('1' + i);
			assertEquals(screens[i], top());
			press(SOFT_RIGHT);
			assertEquals(-1, top());
			press(SOFT_LEFT);
		}
		press(DOWN);
		press(FIRE);
		assertEquals(6, top());
		press(SOFT_RIGHT);
		press(SOFT_LEFT);
		// LEFT and RIGHT switch tabs, and a digit picks that numbered entry on the tab shown.
		press(RIGHT);
		assertShows("1. 保    存");
		press(DOWN);
		press(FIRE);
		assertShows("游戏设置");
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		assertEquals(-1, top());
		press(SOFT_LEFT);
		press(LEFT);
		press('3');
		assertShows("游戏简介");
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		press(SOFT_LEFT);
		assertShows("1. 木兰属性");
		press(LEFT);
		press('4');
		assertShows("此操作将退出游戏操作界面，是否继续？");
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		assertEquals(-1, top());
		press(SOFT_LEFT);
		press(RIGHT);
		press('4');
		press(FIRE);
		assertEquals(1, top());
	}

	@Test
	public void isBlockedTakesTheRectangleUpToButNotIncludingItsFarEdges() throws Exception {
		enterWorld();
		// Row 1: tile 14 open, tile 15 a tree; the map's outside counts as blocked.
		assertFalse(canvas.isBlocked(224, 8, 240, 16, 0));
		assertTrue(canvas.isBlocked(224, 8, 241, 16, 0));
		assertTrue(canvas.isBlocked(223, 0, 240, 16, 0));
		assertTrue(canvas.isBlocked(-1, 32, 15, 40, 0));
		assertTrue(canvas.isBlocked(32, canvas.mapHeight - 8, 48, canvas.mapHeight + 1, 0));
	}

	@Test
	public void collidesWithSpriteCountsOnlyLiveCharacters() throws Exception {
		enterWorld();
		Sprite father = canvas.sprites[1];
		player().setPosition(father.posX + 4, father.posY);
		// A player 4 pixels right of the father overlaps him. A dead sprite, or one of type 3, no
		// longer counts.
		assertTrue(canvas.collidesWithSprite(player()));
		father.alive = false;
		assertFalse(canvas.collidesWithSprite(player()));
		father.alive = true;
		father.type = 3;
		assertFalse(canvas.collidesWithSprite(player()));
	}

	@Test
	public void theCameraPansInStepsAndStaysInsideTheMap() throws Exception {
		enterWorld();
		// The first two arguments act as a camera target, not an offset. true jumps there, and
		// false steps 8 pixels toward it. Both are clamped to 0 and to map size minus screen size,
		// and the result tells whether the camera moved.
		canvas.moveBy(10000, 10000, true);
		assertTrue(canvas.moveBy(0, 0, true));
		assertEquals(0, GameCanvas.cameraX);
		assertFalse(canvas.moveBy(-50, -50, false));
		assertTrue(canvas.moveBy(10000, 10000, false));
		assertEquals(8, GameCanvas.cameraX);
		assertEquals(8, GameCanvas.cameraY);
		assertTrue(canvas.moveBy(10000, 10000, true));
		assertEquals(canvas.mapWidth - GameCanvas.width, GameCanvas.cameraX);
		assertEquals(canvas.mapHeight - GameCanvas.height, GameCanvas.cameraY);
		assertFalse(canvas.moveBy(10000, 10000, true));
	}

	@Test
	public void pushScreenReplacesTheTopAndNullClosesIt() throws Exception {
		GameScreen title = screen();
		GameScreen menu = new GameScreen((byte) 4);
		// true replaces the screen in front, and null with true closes it. false stacks the screen
		// on the shown one, so closing title brings menu back.
		canvas.pushScreen(menu, true);
		assertSame(menu, screen());
		canvas.pushScreen(null, true);
		assertEquals(-1, top());
		canvas.pushScreen(menu, false);
		canvas.pushScreen(title, false);
		assertSame(title, screen());
		canvas.pushScreen(null, true);
		assertSame(menu, screen());
		canvas.pushScreen(title, false);
		canvas.clearMenus();
		assertEquals(-1, top());
		assertNotSame(menu, screen());
	}
}
