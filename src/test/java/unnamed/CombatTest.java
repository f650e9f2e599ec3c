/*
 * Drives the running game through fights one tick at a time and checks the results on GameCanvas's
 * static state: hp, mp, exp, gold, level, skills, items and the distance map. The helpers place
 * sprites by tile, keep the wolf in sprites[3] idle with a cooldown, and strike until it dies.
 * Each test first reaches the world through enterWorld, so the setup calls must stay in that
 * order. Tests that depend on chance reseed GameScreen.random, which makes their counts repeatable
 * and keeps them inside the asserted ranges.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class CombatTest extends GameTestBase {

	/**
	 * Turns a tile into a pixel position: x is 16 per column, and y is the bottom of tile row
	 * tileY (8 pixels a row) less 24. For example, tile (12, 22) gives (192, 184 - 24 = 160).
	 */
	private void place(Sprite s, int tileX, int tileY) {
		s.setPosition(tileX * 16, (tileY + 1) * 8 - 24);
	}

	private Sprite wolf() {
		return canvas.sprites[3];
	}

	private boolean anySprite(int type, int side) {
		// Starts at index 1, so the player in slot 0 is never counted; null and dead slots are
		// skipped.
		for (int i = 1; i < canvas.sprites.length; i++) {
			Sprite s = canvas.sprites[i];
			if (s != null && s.alive && s.type == type && s.side == side) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts the wolf, sealed so it neither walks nor attacks, down-right of the player, who
	 * faces it.
	 */
	private void faceASealedWolf() {
		place(player(), 12, 22);
		// Tile (13, 23) is one column right and one row down from the player's (12, 22), the tile
		// the down-right facing below points at.
		place(wolf(), 13, 23);
		wolf().cooldown = 120;
		player().setDirection(Sprite.DIRECTION_DOWN_RIGHT, true);
		tick(1);
	}

	private void strikeUntilDead(Sprite enemy) {
		// At most 40 rounds of one press, which ticks once, plus 16 ticks, so a fight gets 40 * 17
		// = 680 ticks before the assertion fails.
		for (int i = 0; i < 40 && enemy.alive; i++) {
			press(FIRE);
			tick(16);
		}
		assertFalse(enemy.alive);
	}

	@Test
	public void enemiesWanderThenChaseAroundWallsAndAttack() throws Exception {
		enterWorld();
		// Seed 3 fixes the wander rolls, so the wolf has left its start within the 60 ticks on
		// every run.
		GameScreen.random = new Random(3);
		int x = wolf().posX;
		int y = wolf().posY;
		tick(60);
		assertTrue(wolf().posX != x || wolf().posY != y);
		// The bandit, kept beyond the rock from the player, comes round it to strike.
		Sprite bandit = canvas.sprites[4];
		place(player(), 8, 26);
		place(bandit, 13, 29);
		place(wolf(), 3, 10);
		// With sprites[5] out of play and the wolf moved to tile (3, 10), the bandit is the one
		// sprite left to reach the player.
		canvas.sprites[5].alive = false;
		int hp = GameCanvas.hp;
		boolean special = false;
		// Ticks until hp first drops, up to 800 ticks, and meanwhile records whether a side-1
		// type-3 sprite appeared, or a side-1 type-6 sprite once the bandit's score is 40 or more.
		for (int i = 0; i < 800 && GameCanvas.hp == hp; i++) {
			tick(1);
			special |= anySprite(3, 1) || bandit.score > 40 - 1 && anySprite(6, 1);
		}
		assertTrue(GameCanvas.hp < hp);
		// If nothing was seen before the first hit, hp is topped up to 30 each tick so the player
		// survives up to 800 more ticks while the loop waits for a side-1 type-3 sprite.
		for (int i = 0; i < 800 && !special; i++) {
			GameCanvas.hp = 30;
			tick(1);
			special = anySprite(3, 1);
		}
		assertTrue(special);
	}

	@Test
	public void strikingAnEnemyToDeathGivesExpAndGold() throws Exception {
		enterWorld();
		faceASealedWolf();
		press(FIRE);
		// One strike makes a side-0 type-6 sprite; the loop keeps the last such sprite in the
		// array, and its y must shrink over 3 ticks.
		assertTrue(anySprite(6, 0));
		Sprite number = null;
		for (int i = 1; i < canvas.sprites.length; i++) {
			if (canvas.sprites[i] != null && canvas.sprites[i].type == 6) {
				number = canvas.sprites[i];
			}
		}
		int y = number.posY;
		tick(3);
		assertTrue(number.posY < y);
		strikeUntilDead(wolf());
		// A new game starts with zero gold, so these are what one wolf kill gives; the status page
		// then shows 3 of the 9 exp that level 3 needs.
		assertEquals(3, GameCanvas.exp);
		assertEquals(5, GameCanvas.gold);
		press(SOFT_LEFT);
		press('1');
		assertShows("经验 3/9");
		assertShows("金钱 5");
	}

	@Test
	public void enoughExpRaisesTheLevelAndGivesPointsToSpend() throws Exception {
		enterWorld();
		// 89 plus the wolf's 3 makes 92, which the assertions below show lands on level 5 with 12
		// points.
		GameCanvas.exp = 89;
		faceASealedWolf();
		strikeUntilDead(wolf());
		assertEquals(5, GameCanvas.level);
		assertEquals(12, GameCanvas.skillPoints);
		press(SOFT_LEFT);
		press('1');
		assertShows("木兰 5级");
		assertShows("点数 12");
		// Two presses right spend 2 points, 12 to 10, before fire commits them; stats[4] follows
		// stats[0] as 4 per point plus 10, so 7 gives 38.
		press(RIGHT);
		press(RIGHT);
		assertShows("点数 10");
		press(FIRE);
		assertEquals(7, GameCanvas.stats[0]);
		assertEquals(10, GameCanvas.skillPoints);
		assertEquals(7 * 4 + 10, GameCanvas.stats[4]);
	}

	@Test
	public void aLearnedSkillIsBoundAndUsedFromItsKey() throws Exception {
		enterWorld();
		faceASealedWolf();
		strikeUntilDead(wolf());
		assertTrue(GameCanvas.hasSkill((byte) 0));
		press(SOFT_LEFT);
		press('3');
		assertShows("长枪七二");
		// RIGHT on the first skill's page offers key 7, and fire stores skill 0 in hotkeyA.
		press(RIGHT);
		assertShows("热键  <7>");
		press(FIRE);
		assertEquals(0, GameScreen.hotkeyA);
		int mp = GameCanvas.mp;
		press('7');
		// The skill costs 4 mp and makes a side-0 type-3 sprite; with mp set to 3, below that
		// cost, a second press 20 ticks later leaves mp unchanged.
		assertEquals(mp - 4, GameCanvas.mp);
		assertTrue(anySprite(3, 0));
		GameCanvas.mp = 3;
		tick(20);
		press('7');
		assertEquals(3, GameCanvas.mp);
	}

	@Test
	public void oneAndThreeUseTheFirstHpAndMpItems() throws Exception {
		enterWorld();
		// An item keeps its kind in the top byte and its count in bits 16 to 23: slot 0 is kind 12
		// with no count, slot 1 holds two of kind 1, slot 2 one of kind 4. Key 1 takes hp from 10
		// to 15 and the count from 2 to 1; key 3 takes mp from 5 to 10 and empties slot 2, so
		// pressing key 3 again does nothing.
		GameCanvas.items[0] = 12 << 24;
		GameCanvas.items[1] = 1 << 24 | 2 << 16;
		GameCanvas.items[2] = 4 << 24 | 1 << 16;
		GameCanvas.hp = 10;
		GameCanvas.mp = 5;
		press('1');
		assertEquals(15, GameCanvas.hp);
		assertEquals(1 << 24 | 1 << 16, GameCanvas.items[1]);
		press('3');
		assertEquals(10, GameCanvas.mp);
		assertEquals(0, GameCanvas.items[2]);
		press('3');
		assertEquals(10, GameCanvas.mp);
		// The first press uses the last kind-1 item (hp 15 to 20) and clears its slot; the second
		// finds none, so hp stays at 20.
		press('1');
		press('1');
		assertEquals(20, GameCanvas.hp);
		assertEquals(0, GameCanvas.items[1]);
	}

	@Test
	public void atZeroHpTheGameReturnsToTheTitle() throws Exception {
		enterWorld();
		GameCanvas.hp = 1;
		place(player(), 12, 22);
		place(wolf(), 13, 23);
		// With hp at 1 and an active wolf next to the player, one bite ends the game; the loop
		// waits up to 1000 ticks for the title, and hp reads exactly 0.
		for (int i = 0; i < 1000 && top() != 1; i++) {
			tick(1);
		}
		assertEquals(1, top());
		assertEquals(0, GameCanvas.hp);
	}

	@Test
	public void hitsFollowHitDodgeAttackDefenceFuryAndGuard() throws Exception {
		enterWorld();
		Sprite wolf = wolf();
		// Seed 1 makes the 2000 rolls repeatable; the accepted band, 1560 to 1720, is 78% to 86%
		// around the expected 82%.
		GameScreen.random = new Random(1);
		// Hit 7 against dodge 3 hits 82 times in a hundred: over many tries, near that.
		int hits = 0;
		for (int i = 0; i < 2000; i++) {
			wolf.score = 1000;
			if (canvas.hit(player(), wolf, 100) > 0) {
				hits++;
			}
		}
		assertTrue(hits > 1560 && hits < 1720);
		// Sure hits: attack 15 at 100% less half of defence 2 is 14; 300% power 44.
		GameCanvas.stats[8] = 60;
		wolf.score = 1000;
		assertEquals(14, canvas.hit(player(), wolf, 100));
		assertEquals(44, canvas.hit(player(), wolf, 300));
		// Below half the defence, a hit still does 1.
		GameCanvas.stats[6] = 1;
		assertEquals(1, canvas.hit(player(), wolf, 100));
		// A grade-5 weapon makes 15% of hits fury hits, doing double.
		GameCanvas.stats[6] = 15;
		// The weapon is kind 22 in the top byte with grade 5 in bits 20 to 23; a fury hit doubles
		// 14 to 28, so counting 28s counts fury hits. 15% of 2000 is 300, and 220 to 380 is
		// accepted.
		GameCanvas.equipped[1] = 22 << 24 | 5 << 20;
		int doubled = 0;
		for (int i = 0; i < 2000; i++) {
			wolf.score = 1000;
			if (canvas.hit(player(), wolf, 100) == 28) {
				doubled++;
			}
		}
		assertTrue(doubled > 220 && doubled < 380);
		// The wolf (attack 8, hit 6) against defence 12: 2; guarded: nothing.
		GameCanvas.stats[9] = -100;
		GameCanvas.hp = 30;
		assertEquals(2, canvas.hit(wolf, player(), 100));
		canvas.guardTicks = 5;
		// With guardTicks set, the second hit does nothing, so hp falls only by the first hit's 2,
		// from 30 to 28.
		assertEquals(0, canvas.hit(wolf, player(), 100));
		assertEquals(28, GameCanvas.hp);
	}

	@Test
	public void theDistanceMapCountsStepsOverOpenTiles() throws Exception {
		enterWorld();
		place(player(), 9, 27);
		canvas.updateDistances();
		// The map is indexed [row][column]. The player's tile holds 1, each open tile holds its
		// step count from there, and blocked or unreached tiles hold 0: (10, 27) is 0, so (12, 27)
		// is reached in 4 steps by way of (10, 26) and (11, 26).
		byte[][] d = GameCanvas.distanceMap;
		assertEquals(1, d[27][9]);
		assertEquals(2, d[26][10]);
		assertEquals(0, d[27][10]);
		assertEquals(0, d[0][0]);
		assertEquals(3, d[26][11]);
		assertEquals(4, d[27][12]);
	}

	@Test
	public void levelsRiseOneAtATimeAndTeachSkillsZeroToEight() throws Exception {
		enterWorld();
		GameCanvas.exp = 9;
		canvas.checkLevel();
		assertEquals(3, GameCanvas.level);
		assertEquals(3, GameCanvas.skills);
		// Exp equal to getRequiredExp(11) lifts the level to 12 through repeated single steps.
		// 0x1FF sets skill bits 0 to 8, and 33 points is 3 for each level above 1, as 12 was at
		// level 5. Levelling also refills hp to its maximum, stats[4].
		GameCanvas.exp = GameScreen.getRequiredExp((short) 11);
		canvas.checkLevel();
		assertEquals(12, GameCanvas.level);
		assertEquals(0x1FF, GameCanvas.skills);
		assertEquals(33, GameCanvas.skillPoints);
		assertEquals(GameCanvas.stats[4], GameCanvas.hp);
	}
}
