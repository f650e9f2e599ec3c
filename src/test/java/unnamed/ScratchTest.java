package unnamed;

import org.junit.Test;

public class ScratchTest extends GameTestBase {
	@Test
	public void explore() throws Exception {
		enterWorld();
		int[][] cases = {{10, 25, 11, 30}, {12, 25, 9, 30}, {9, 28, 13, 27}, {13, 28, 8, 27}, {11, 26, 10, 30}, {8, 26, 13, 29}};
		for (int k = 0; k < cases.length; k++) {
			GameScreen.random = new java.util.Random(3);
			Sprite bandit = canvas.sprites[4];
			bandit.alive = true; bandit.score = 40; bandit.waiting = false; bandit.aggressive = false;
			player().setPosition(cases[k][0] * 16, (cases[k][1] + 1) * 8 - 24);
			bandit.setPosition(cases[k][2] * 16, (cases[k][3] + 1) * 8 - 24);
			canvas.sprites[3].alive = false;
			canvas.sprites[5].alive = false;
			GameCanvas.hp = 30;
			int i = 0;
			for (; i < 800 && GameCanvas.hp == 30; i++) {
				tick(1);
			}
			System.out.println("case " + k + " ticks " + i + " bandit " + (bandit.posX + 8) / 16 + "," + (bandit.posY + 20) / 8);
		}
	}
}
