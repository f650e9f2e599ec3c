package unnamed;

import java.io.File;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class ScratchTest extends GameTestBase {
	void shot(String name) throws Exception {
		J2SEMutableImage image = new J2SEMutableImage(GameCanvas.width, GameCanvas.height);
		java.awt.Graphics2D awt = (java.awt.Graphics2D) image.getImage().getGraphics();
		awt.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		canvas.paint(new J2SEDisplayGraphics(awt, image));
		ImageIO.write((BufferedImage) image.getImage(), "png", new File("/tmp/" + name + ".png"));
	}
	@Test
	public void explore() throws Exception {
		shot("title");
		press(FIRE);
		System.out.println("after fire top=" + top() + " text=" + screenText());
		waitTop(-1);
		System.out.println("world map=" + canvas.mapId + " tile=" + playerTile()[0] + "," + playerTile()[1] + " queue=" + GameScreen.actionQueue.size());
		shot("world0");
		for (int i = 0; i < 200 && GameScreen.actionQueue.size() > 0; i++) {
			Object[] a = (Object[]) GameScreen.actionQueue.elementAt(0);
			System.out.println("action " + a[0] + " text=" + screenText().replace('\n', '|'));
			if (i == 2) shot("dialog");
			press(FIRE);
		}
		shot("world1");
		hold(RIGHT, 20);
		System.out.println("after right tile=" + playerTile()[0] + "," + playerTile()[1] + " cam=" + GameCanvas.cameraX + "," + GameCanvas.cameraY);
		shot("walk");
		press(SOFT_LEFT);
		shot("menu");
		System.out.println("menu top=" + top() + screenText().replace('\n', '|'));
	}
}
