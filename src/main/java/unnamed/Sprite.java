/*
 * Sprite plays two roles: a template that owns a sprite sheet, and an on-screen instance that
 * points to a template and draws its cells through template.drawFrame. update dispatches by type.
 * Players count down waits and take queued steps, enemies run the chase and attack logic, and
 * types 3 to 6 animate until their cycle count runs out. walk turns speed and accumulated ticks
 * into isometric steps, checking each one against the map bounds and against
 * GameCanvas.instance.isBlocked and collidesWithSprite. Shared state comes from the GameCanvas
 * singleton, its static frame tables and distance map, and GameScreen.savedDifficulty.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	/**
	 * Updates accumulated since the last step; walk multiplies them by speed, so slow sprites move
	 * in larger, rarer steps.
	 */
	public byte ticks;
	public byte width;
	public byte height;
	/**
	 * Incremented on every update and compared against wait delays; it is a byte, so it turns
	 * negative after 127 updates without a reset.
	 */
	public byte timer;
	/**
	 * For instances, the index into frames; for templates, the number of cell columns in the
	 * sheet.
	 */
	public byte frame;
	public byte offsetX;
	public byte offsetY;
	public byte frames[];
	public byte kind;
	/**
	 * For effects, the number of animation cycles left. For enemies, the chase behaviour: 1
	 * approaches by lower distance cells, 2 stands still, and 3 flees by higher cells and never
	 * attacks.
	 */
	public byte mode;
	/**
	 * While positive, walk takes no step for non-drifting types; updateWaiting and chase count it
	 * down.
	 */
	public byte cooldown;
	public byte spriteId;
	/**
	 * Link slots, where -1 marks a free slot.
	 */
	public byte[] slots;
	public Sprite template;
	public Object[] cells;
	public byte flags;
	public byte direction;
	/**
	 * Effects with -1 rotate around a fixed point. For characters, it divides the wait delay, so a
	 * waiting sprite needs a nonzero speed.
	 */
	public byte speed;
	public byte type;
	public byte side;
	public Image image;
	private String text;
	/**
	 * In templates, entries whose high byte is a cell index of the sheet.
	 */
	public short frameTable[];
	/**
	 * In templates, posX and posY hold the cell width and height instead of a position.
	 */
	public short posX;
	public short posY;
	public short score;
	public int color;
	public boolean waiting;
	public boolean alive = true;
	public boolean aggressive;
	public boolean dirty;
	public boolean pendingUpdate;

	public Sprite(Image image, short cellWidth, short cellHeight,
			short frameTable[], boolean[] cellFlags) {
		this.image = image;
		posX = cellWidth;
		posY = cellHeight;
		// Column count, for example 4 for a 96-pixel-wide sheet with 24-pixel cells.
		frame = (byte) (image.getWidth() / posX);
		this.frameTable = frameTable;
		int rows = image.getHeight() / cellHeight;

		// One entry per sheet cell.
		cells = new short[frame * rows][1];
	}

	public void update() {
		timer++;
		switch (type) {
		default:
			break;

		case TYPE_PLAYER:
			updateWaiting();
			break;

		case TYPE_ENEMY:
			chase();
			break;

		// For types 3 to 6, frame back at 0 after walk marks a finished animation cycle, and mode
		// counts the cycles left.
		case 5:
		case TYPE_TEXT:
		case 3:
		case 4:
			walk();
			if (frame == 0) {
				if (--mode <= 0) {
					alive = false;
				}
				// Each turn moves two tiles, and four turns add up to no offset, so the sprite
				// circles back to where it started.
				if (speed == -1) {
					// rotate to the next direction around a fixed point
					switch (direction) {
					case DIRECTION_UP_RIGHT:
						direction = DIRECTION_DOWN_RIGHT;
						posY += 2 * GameCanvas.instance.tileHeight;
						break;

					case DIRECTION_DOWN_RIGHT:
						direction = DIRECTION_DOWN_LEFT;
						posX -= 2 * GameCanvas.instance.tileWidth;
						break;

					case DIRECTION_DOWN_LEFT:
						direction = DIRECTION_UP_LEFT;
						posY -= 2 * GameCanvas.instance.tileHeight;
						break;

					case DIRECTION_UP_LEFT:
						direction = DIRECTION_UP_RIGHT;
						posX += 2 * GameCanvas.instance.tileWidth;
						break;
					}
				}
			}
			break;
		}
	}

	public void walk() {
		// Drifting effects and text rise one pixel and advance one frame on every update, with no
		// collision checks.
		if (type == 5 || type == TYPE_TEXT) {
			nextFrame();
			translate(0, -1);
		} else {
			if (cooldown > 0) {
				return;
			}
			ticks++;
			int stepY;
			if (speed < 0) {
				stepY = 0;
			} else {
				// For example, speed 3 gives 1 pixel after one tick and 3 after two.
				stepY = (ticks * speed) / 2;
				if (type == TYPE_ENEMY && GameScreen.savedDifficulty != 0) {
					// With difficulty, an enemy's speed is scaled by 5/10 plus difficulty/5; for
					// example, speed 2 with difficulty 1 gives (1 * 12) / 10 = 1 for one tick.
					stepY = (ticks * ((speed * 5) + GameScreen.savedDifficulty * 2)) / 10;
				}
			}
			if ((flags & FLAG_FAST) != 0) {
				stepY = (stepY * 3) / 2;
			}
			if (type == TYPE_PLAYER || type == TYPE_ENEMY) {
				// Characters keep their ticks until the step reaches 3 pixels, so short steps add
				// up instead of being lost.
				if (stepY < 3) {
					return;
				}
			}
			// isometric movement: twice as far horizontally as vertically
			int stepX = stepY + stepY;
			// DOWN_RIGHT, the default, keeps both components positive.
			switch (direction) {
			case DIRECTION_UP_RIGHT:
				stepY = -stepY;
				break;

			case DIRECTION_DOWN_LEFT:
				stepX = -stepX;
				break;

			case DIRECTION_UP_LEFT:
				stepX = -stepX;
				stepY = -stepY;
				break;

			default:
				break;
			}
			ticks = 0;
			nextFrame();
			if (type == TYPE_PLAYER || type == TYPE_ENEMY) {
				// Horizontal movement is applied in chunks of at most 4 pixels and vertical
				// movement in chunks of at most 3, each checked on its own, so a long step cannot
				// jump over a thin obstacle. For example, stepX 10 moves as 4, 4 and 2.
				int stepLimit = 4;
				if (stepX < 0) {
					stepLimit = -4;
				}
				do {
					// The loop stops once the remainder is zero or has the opposite sign of the
					// chunk.
					if (stepX * stepLimit <= 0) {
						break;
					}
					// Trims the last chunk to the remainder.
					if ((stepX < 0 && stepX - stepLimit > 0)
							|| (stepX > 0 && stepX - stepLimit < 0)) {
						stepLimit = stepX;
					}

					translate(stepLimit, 0);

					int right = posX + getWidth();
					int feetTop = posY + getHeight() - GameCanvas.instance.tileHeight;
					int bottom = posY + getHeight();

					// Position is clamped to the map, and only the bottom tile-height strip (the
					// feet) is tested against blocking tiles. A blocked chunk is undone, but later
					// chunks are still tried.
					if (posX < 0) {
						translate(-posX, 0);
					} else if (right >= GameCanvas.instance.mapWidth) {
						translate(GameCanvas.instance.mapWidth - right, 0);
					} else if (GameCanvas.instance.isBlocked(posX, feetTop, right, bottom, direction)
							|| GameCanvas.instance.collidesWithSprite(this)) {
						translate(-stepLimit, 0);
					}
					stepX -= stepLimit;
				} while (true);
				stepLimit = 3;
				if (stepY < 0) {
					stepLimit = -3;
				}
				do {
					if (stepY * stepLimit <= 0) {
						break;
					}
					if ((stepY < 0 && stepY - stepLimit > 0)
							|| (stepY > 0 && stepY - stepLimit < 0)) {
						stepLimit = stepY;
					}

					translate(0, stepLimit);

					int right = posX + getWidth();
					int feetTop = posY + getHeight() - GameCanvas.instance.tileHeight;
					int bottom = posY + getHeight();

					// The vertical clamp tests the feet strip, so the upper part of the sprite may
					// extend above the map top.
					if (feetTop < 0) {
						translate(0, -feetTop);
					} else if (bottom >= GameCanvas.instance.mapHeight) {
						translate(0, GameCanvas.instance.mapHeight - bottom);
					} else if (GameCanvas.instance.isBlocked(posX, feetTop, right, bottom, direction)
							|| GameCanvas.instance.collidesWithSprite(this)) {
						translate(0, -stepLimit);
					}
					stepY -= stepLimit;
				} while (true);
			} else {
				// Other types move the whole step unchecked.
				translate(stepX, stepY);
			}
		}
	}

	public void startWaiting(boolean aggressive) {
		waiting = true;
		this.aggressive = aggressive;
		timer = 0;
		// An aggressive wait keeps walk frames, while a passive wait shows the idle frames for the
		// current direction.
		if (this.aggressive) {
			setDirection(direction, true);
		} else {
			switch (direction) {
			case DIRECTION_UP_RIGHT:
				setFrames(GameCanvas.waitFramesUpRight);
				break;

			case DIRECTION_DOWN_RIGHT:
				setFrames(GameCanvas.waitFramesDownRight);
				break;

			case DIRECTION_DOWN_LEFT:
				setFrames(GameCanvas.waitFramesDownLeft);
				break;

			case DIRECTION_UP_LEFT:
				setFrames(GameCanvas.waitFramesUpLeft);
				break;
			}
		}
	}

	public void updateWaiting() {
		if (waiting) {
			int delay;
			if ((flags & FLAG_FAST) == 0) {
				// For example, speed 3 waits 20 updates, and a fast sprite with speed 3 waits 120
				// / 9 = 13.
				delay = 60 / speed;
			} else {
				delay = (60 * 2) / (speed * 3);
			}

			if (timer >= delay) {
				waiting = false;
				setDirection(direction, true);
			}
		} else {
			if (cooldown > 0) {
				cooldown--;
			}
			// Takes the one walk step queued elsewhere through pendingUpdate.
			if (pendingUpdate) {
				walk();
				pendingUpdate = false;
			}
		}
	}

	public void chase() {
		if (waiting) {
			int delay;
			if ((flags & FLAG_FAST) == 0) {
				// For example, speed 2 with difficulty 1 waits 20 updates when passive and 26 when
				// aggressive.
				delay = (aggressive ? 80 : 60) / (speed + GameScreen.savedDifficulty);
			} else {
				delay = ((aggressive ? 80 : 60) * 2)
						/ ((speed + GameScreen.savedDifficulty) * 3);
			}

			if (timer >= delay) {
				waiting = false;
				setDirection(direction, true);
				return;
			}
			// A passive wait does nothing else. An aggressive wait goes on to aim, but attacks
			// only after the wait ends.
			if (!aggressive) {
				return;
			}
		}
		if (cooldown > 0) {
			cooldown--;
		}
		Sprite target = GameCanvas.instance.sprites[0];
		// Tile coordinates are taken at the horizontal centre, 4 pixels above the bottom edge.
		int tX = (target.posX + target.getWidth() / 2) / GameCanvas.instance.tileWidth;
		int tY = (target.posY + target.getHeight() - 4) / GameCanvas.instance.tileHeight;
		int eX = (posX + getWidth() / 2) / GameCanvas.instance.tileWidth;
		int eY = (posY + getHeight() - 4) / GameCanvas.instance.tileHeight;
		// Squared tile distance; an offset of (2, 1) gives 5, which is within range 3 because 5 <
		// 9.
		int dist = (tX - eX) * (tX - eX) + (tY - eY) * (tY - eY);
		// Reads the byte as unsigned.
		int range = GameCanvas.instance.attackRanges[kind] & 0xff;

		if (side != target.side && dist < range * range) {
			// -2: no action chosen, -1: plain attack, otherwise a special attack
			byte action = -2;

			if (mode != 3) {
				int diffX = eX - tX;
				int diffY = eY - tY;
				if (diffX < 0) {
					diffX = -diffX;
				}
				if (diffY < 0) {
					diffY = -diffY;
				}

				// adjacent means exactly one tile off on both axes; diagonal means equal offsets
				// under 4, including the same tile.
				boolean adjacent = (diffX == 1 && diffY == 1);
				boolean diagonal = (diffX == diffY && diffY < 4);

				// Bit i enables attack i for this kind, and an attack is also only eligible when
				// findAttack does not return -1.
				short mask = GameCanvas.instance.attackMasks[kind];
				short bit = 1;

				byte choices[] = new byte[17];
				int choiceCount = 0;
				for (byte i = 0; i < 14; i++) {
					if ((mask & bit) != 0) {
						boolean eligible = false;

						switch (i) {
						case 0:
						case 2:
						case 3:
						case 4:
						case 5:
						case 11:
						case 12:
							eligible = adjacent;
							break;

						case 1:
						case 13:
							eligible = diagonal;
							break;

						case 7:
						case 10:
							eligible = true;
							break;

						default:
							break;
						}
						if (eligible
								&& GameCanvas.instance.findAttack(this, i, false) != -1) {
							choices[choiceCount++] = i;
						}
					}
					bit <<= 1;
				}
				if (choiceCount > 0 || adjacent) {
					if (choiceCount > 0) {
						// Only picks below choiceCount select an attack, so a special attack is
						// chosen about one time in five; for example, with 2 choices only picks 0
						// and 1 out of 0 to 9 do.
						int pick = GameScreen.randomRange(0, (choiceCount * 5) - 1);
						if (pick < choiceCount) {
							action = choices[pick];
						}
					}

					if (action == -2 && adjacent) {
						action = -1;
					}

					// Turns to face the target; if the tiles share a row or column, the direction
					// stays unchanged.
					if (action != -2) {
						if (eX < tX && eY < tY) {
							setDirection(DIRECTION_DOWN_RIGHT, false);
						} else if (eX > tX && eY < tY) {
							setDirection(DIRECTION_DOWN_LEFT, false);
						} else if (eX < tX && eY > tY) {
							setDirection(DIRECTION_UP_RIGHT, false);
						} else if (eX > tX && eY > tY) {
							setDirection(DIRECTION_UP_LEFT, false);
						}
					}
				}
			}

			// A passive enemy first starts an aggressive wait, and the attack happens on a later
			// update after the delay has passed.
			if (action != -2) {
				if (aggressive) {
					if (!waiting) {
						GameCanvas.instance.attack(this, action);
					}
				} else {
					startWaiting(true);
				}
			} else {
				waiting = false;
				aggressive = false;
				if (cooldown > 0) {
					return;
				}
				int dX = eX;
				int dY = eY;

				// Starting values so that mode 1 accepts cells below 20 and mode 3 accepts cells
				// above 0; only cells above 1 are considered.
				byte bestCell = mode == 1 ? (byte) 20 : (byte) 0;

				// The scan covers the 3x3 neighbourhood starting on the target's side, or on the
				// far side in mode 3, and the strict comparison lets the first of equal cells win.
				int iX;
				if (tX > eX) {
					iX = -1;
				} else {
					iX = 1;
				}
				int iY;
				if (tY > eY) {
					iY = -1;
				} else {
					iY = 1;
				}
				if (mode == 3) {
					iX = -iX;
					iY = -iY;
				}

				// pick the neighbouring cell with the best distance value
				for (int y = eY - iY; y != eY + iY + iY; y += iY) {
					for (int x = eX - iX; x != eX + iX + iX; x += iX) {
						if (y >= 0 && x >= 0 && y < GameCanvas.instance.rows
								&& x < GameCanvas.instance.columns) {
							byte cell = GameCanvas.distanceMap[y][x];
							if (cell > 1
									&& ((mode == 1 && cell < bestCell)
									|| (mode == 3 && cell > bestCell))) {
								bestCell = cell;
								dX = x;
								dY = y;
							}
						}
					}
				}

				// Encodes the chosen offset as 0 to 8 with 4 as the centre; for example, one tile
				// right and one up gives 0 * 3 + 2 = 2, which is UP_RIGHT.
				int move = (dY - eY + 1) * 3 + (dX - eX + 1);
				if (mode == 2) {
					move = 4;
				}

				switch (move) {
				case 0:
				case 3:
					setDirection(DIRECTION_UP_LEFT, false);
					break;

				case 1:
				case 2:
					setDirection(DIRECTION_UP_RIGHT, false);
					break;

				case 5:
				case 8:
					setDirection(DIRECTION_DOWN_RIGHT, false);
					break;

				case 6:
				case 7:
					setDirection(DIRECTION_DOWN_LEFT, false);
					break;

				default:
					break;
				}
				if (move != 4) {
					walk();
				}
			}
		} else {
			// Out of range, the enemy walks on half of the calls, turns randomly on one in ten,
			// and otherwise idles.
			int random = GameScreen.randomRange(0, 9);
			if (random < 5) {
				walk();
			} else if (random == 5) {
				setDirection((byte) GameScreen.randomRange(0, 3), false);
			}
		}
	}

	public void translate(int x, int y) {
		posX += x;
		posY += y;
	}

	public void nextFrame() {
		frame++;
		if (frame >= getFrameCount()) {
			frame = 0;
		}
	}

	public void setDirection(byte direction, boolean frameReset) {
		// Repeated calls with the same direction do not restart the animation unless frameReset is
		// set; a change also resets the wait timer and the step ticks.
		if (direction != this.direction || frameReset) {
			this.direction = direction;
			switch (this.direction) {
			case DIRECTION_UP_RIGHT:
				setFrames(GameCanvas.walkFramesUpRight);
				break;

			case DIRECTION_DOWN_RIGHT:
				setFrames(GameCanvas.walkFramesDownRight);
				break;

			case DIRECTION_DOWN_LEFT:
				setFrames(GameCanvas.walkFramesDownLeft);
				break;

			case DIRECTION_UP_LEFT:
				setFrames(GameCanvas.walkFramesUpLeft);
				break;
			}
			timer = 0;
			ticks = 0;
		}
	}

	public void setFrames(byte frames[]) {
		this.frames = frames;
		frame = 0;
	}

	private boolean overlaps(int x, int y, int w, int h) {
		int thisX = posX + offsetX;
		int maxX = thisX + width;
		int thisY = posY + offsetY;
		int maxY = thisY + height;

		// moving characters only use the half of their box facing the direction
		if (type == TYPE_PLAYER || type == TYPE_ENEMY) {
			switch (direction) {
			case DIRECTION_UP_RIGHT:
				thisX = (thisX + maxX) / 2;
				maxY = thisY;
				break;

			case DIRECTION_DOWN_RIGHT:
				thisX = (thisX + maxX) / 2;
				thisY = maxY;
				break;

			case DIRECTION_DOWN_LEFT:
				maxX = (thisX + maxX) / 2;
				thisY = maxY;
				break;

			case DIRECTION_UP_LEFT:
				maxX = (thisX + maxX) / 2;
				maxY = thisY;
				break;
			}
		}
		// Comparisons are inclusive, so touching edges count as an overlap.
		return maxY >= y && thisY <= y + h && maxX >= x && thisX <= x + w;
	}

	public final boolean collidesWith(Sprite other, boolean pixelLevel) {
		// Dead sprites never collide. This sprite's direction-trimmed box is tested against the
		// other's full box.
		if (!alive || !other.alive) {
			return false;
		}
		return overlaps(other.posX + other.offsetX, other.posY + other.offsetY,
				other.width, other.height);
	}

	public final void paint(Graphics g) {
		if (!alive) {
			return;
		}
		if (type == TYPE_TEXT) {
			g.setFont(GameScreen.font);
			GameScreen.drawShadowText(g, text, posX - GameCanvas.cameraX, posY
					- GameCanvas.cameraY, color);
		} else {
			// The frames entry is an index into the template's frameTable.
			byte frame = frames[this.frame];
			template.drawFrame(g, frame, posX - GameCanvas.cameraX, posY
					- GameCanvas.cameraY);
			if (type == TYPE_PLAYER) {
				short width = getWidth();
				// Bars are scaled to the sprite width and capped at it; for example, hp 30 with
				// stats[4] 60 and width 24 gives a 12-pixel red bar.
				int healthWidth = (GameCanvas.hp * width) / GameCanvas.stats[4];
				if (healthWidth > width) {
					healthWidth = width;
				}
				int energyWidth = (GameCanvas.mp * width) / GameCanvas.stats[5];
				if (energyWidth > width) {
					energyWidth = width;
				}
				g.setColor(0xff0000);
				g.fillRect(posX - GameCanvas.cameraX, posY - GameCanvas.cameraY - 8,
						healthWidth, 3);
				g.setColor(0xff);
				g.fillRect(posX - GameCanvas.cameraX, posY - GameCanvas.cameraY - 4,
						energyWidth, 3);
			}
		}
	}

	public final short getWidth() {
		if (type == TYPE_TEXT) {
			// Text width is stored in a byte and read unsigned, up to 255 pixels.
			return (short) (width & 0xff);
		} else {
			return template.posX;
		}
	}

	public final short getHeight() {
		if (type == TYPE_TEXT) {
			return height;
		} else {
			return template.posY;
		}
	}

	public int getFrameCount() {
		if (type == TYPE_TEXT) {
			// Text advances one frame per update, so each of its mode cycles lasts 10 updates.
			return 10;
		} else {
			return frames.length;
		}
	}

	public int getTableSize() {
		return frameTable.length;
	}

	public void setPosition(int x, int y) {
		posX = (short) x;
		posY = (short) y;
	}

	public boolean addLink(Sprite spr) {
		// Rejects an id already linked before the first free slot, fills the first -1 slot, and
		// returns false when all slots are taken.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == spr.spriteId) {
				return false;
			}
			if (slots[i] == -1) {
				slots[i] = spr.spriteId;
				return true;
			}
		}
		return false;
	}

	/**
	 * Text sprites measure their string with GameScreen.font; other types borrow their size and
	 * cells from a template.
	 */
	public Sprite(byte type, Object arg) {
		if (type == TYPE_TEXT) {
			text = (String) arg;
			width = (byte) GameScreen.font.stringWidth(text);
			height = (byte) GameScreen.font.getHeight();
		} else {
			template = (Sprite) arg;
		}
		this.type = type;
		offsetX = 0;
		offsetY = 0;
		width = (byte) getWidth();
		height = (byte) getHeight();
	}

	public void setBounds(int x, int y, int w, int h) {
		offsetX = (byte) x;
		offsetY = (byte) y;
		width = (byte) w;
		height = (byte) h;
	}

	public boolean intersects(int dx, int dy, int width, int height) {
		return posY + getHeight() >= dy && posY <= dy + height
				&& posX + getWidth() >= dx && posX <= dx + width;
	}

	public void drawFrame(Graphics g, int frameIndex, int x, int y) {
		// For example, cell 6 in a sheet with 4 columns is row 1, column 2.
		byte frame = (byte) (frameTable[frameIndex] >> 8);
		int row = frame / this.frame;
		int column = frame % this.frame;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int width = g.getClipWidth();
		int height = g.getClipHeight();
		// Clipping to one cell while drawing the whole sheet, shifted, shows only that cell. The
		// caller's clip is restored afterwards.
		g.setClip(x, y, posX, posY);
		g.drawImage(image, x - column * posX, y - row * posY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, width, height);
	}

	public static final byte TYPE_PLAYER = 0;
	public static final byte TYPE_ENEMY = 1;
	public static final byte TYPE_TEXT = 6;
	public static final byte FLAG_FAST = 2;
	public static final byte DIRECTION_UP_RIGHT = 0;
	public static final byte DIRECTION_DOWN_RIGHT = 1;
	public static final byte DIRECTION_DOWN_LEFT = 2;
	public static final byte DIRECTION_UP_LEFT = 3;
}
