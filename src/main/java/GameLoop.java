import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles the animation and logic for a single game area
 * which is shared over several levels
 *
 */
public class GameLoop implements Runnable {
	// ms between level loops
	public static int frameTime = 100;

	// sound and vibration feedback
	public SoundSettings feedback;

	private GameCanvas screen;
	private Thread thread;

	// loaded level 
	private TileLayer level;

	// the player
	private Actor player;

	// the other actors, the shot lanes and the path nodes
	private Actor actors[];
	private SpriteManager[] lanes;
	private Enemy enemies[];

	// player movement boundaries
	private int minX, maxX, minY, maxY;

	private int leftMargin, topMargin, rightMargin, bottomMargin;

	// level loop is paused
	private boolean paused;

	// scroll position of visible view
	private int cameraX, cameraY;
	private int maxCameraX, maxCameraY;

	private int savedX, savedY;
	
	// used if the Canvas is not double buffered
	private Image backBuffer = null;

	// death sprite
	private SpriteManager effectLane;
	private Body shadow;

	private int score, points, timeLimit = 2000, timePenalty = 20;

	private int remainingActors;

	/** pixel offset from camera center */
	private int offsetYAnim, offsetXAnim, targetX, targetY;

	/** offset if the canvas is not drawn from origo */
	public int offsetX;
	public int offsetY;

	public int screenWidth;
	public int screenHeight;

	/** counts down while the level loads, then once per loop */
	private int idleTicks = 100;

	private String levelPath;

	private int pendingKey;
	private boolean keyPending;

	private boolean repaintNeeded;

	// image handles loaded by GameCanvas
	private int iconImage, digitsImage;

	/** timestamp of level loop */
	static public int nowTime;
	private int pauseStart;

	/** level start timestamp */
	private int startTime;


	public GameLoop(GameCanvas parent) {
		this.screen = parent;
		iconImage = GameCanvas.loadImage(this.getClass(), "/cr");
		digitsImage = GameCanvas.loadImage(this.getClass(), "/no");
		screenWidth = parent.getWidth();
		screenHeight = parent.getHeight();
		Body.clipWidth = screenWidth;
		Body.clipHeight = screenHeight;

		if (!parent.isDoubleBuffered()) {
			backBuffer = Image.createImage(screenWidth, screenHeight);
		}
	}

	public void loadLevel(DataInputStream dis) throws IOException {
		int size;
		short numActors;

		// header
		size = dis.readShort();

		for (; --size >= 0;) {
			// get byte attribute
			byte attribId = dis.readByte();
			switch (attribId) {
			case 0:
				// time limit (secs)
				timeLimit = ((int) dis.readByte()) * 1000;
				break;
			case 1:
				// time penalty, represented by the divider as points/secs becomes
				// points/dividersecs
				timePenalty = timeLimit / ((int) dis.readByte() * 10);
				break;
			}
		}

		// create level
		level = new TileLayer(this, screenWidth, screenHeight);
		level.loadFromResource(dis);
		level.setView(0, 0, 1, 1); // show part of level
		idleTicks -= 25;
		screen.repaint();

		// .. actors
		numActors = dis.readShort();
		// The first actor record is the player, so the actors array and the remaining count
		// exclude it. The record count must be at least 1.
		remainingActors = numActors - 1;
		actors = new Actor[numActors - 1];
		level.movers = actors;
		player = new Actor();
		player.load(dis);
		player.setVisible(true);
		player.tickCounter = 0;
		level.mover = player;
		points += player.lives * player.scoreValue;

		// The loading progress is split evenly over the actor records. With 4 records, 10 / 5 = 2
		// ticks each. With 10 or more records, nothing is subtracted per actor.
		int decrementer = 10 / (numActors + 1);
		idleTicks -= decrementer;
		screen.repaint();

		int actorCount = numActors - 1; // exclude main
		for (int idx = 0; idx < actorCount; idx++) {
			Actor actor = new Actor();
			actor.load(dis);
			if (actor.spawnsLeft > 0 && actor.aggression > 0) {
				actor.target = player;
			}
			actor.collisionMap = level;
			actor.tickCounter = 0;
			points += actor.scoreValue;
			actors[idx] = actor;
			idleTicks -= decrementer;
			screen.repaint();
		}

		// set world limits
		minX = player.boxLeft;
		maxX = level.pixelWidth - minX;
		minY = player.boxTop;
		maxY = level.pixelHeight - player.boxTop;

		// the player's death sprite comes first
		short numSprites = dis.readShort();
		shadow = new Body();
		shadow.load(dis);
		shadow.lifeLimit = 6;

		// ammo, fx, etc.
		Body sprites[] = new Body[3];
		for (size = sprites.length - 1; size >= 0; size--) {
			sprites[size] = new Body(shadow);
		}
		effectLane = new SpriteManager(sprites);

		// places sprites
		lanes = new SpriteManager[numSprites - 1]; // exclude the death sprite
		for (size = 0; size < lanes.length; size++) {
			// read initial sprite
			sprites = new Body[6];
			Body initial = new Body();
			initial.load(dis);
			sprites[0] = initial;

			// copy additional sprites
			for (int x = sprites.length - 1; x >= 0; x--) {
				sprites[x] = new Body(initial);
			}

			// create sprite manager
			SpriteManager sm = new SpriteManager(sprites);
			sm.maxX = maxX;
			sm.minY = minY - 5;
			sm.maxY = maxY;
			// collide movers
			sm.tileLayer = level;
			lanes[size] = sm;
		}
		Actor.spawners = lanes;
		idleTicks -= 10;
		screen.repaint();

		// path nodes
		int enemyCount = dis.readShort();
		enemies = new Enemy[enemyCount];
		Enemy.nodes = enemies;
		for (int i = 0; i < enemyCount; ++i) {
			enemies[i] = new Enemy();
			enemies[i].loadNode(dis);
			enemies[i].tracked = player;
		}
		
		int scrollMargin = 0;
		int vscrollMargin = 0;

		// A margin of 0 puts both edges at the screen middle; a 176 px wide screen gives 88 and
		// 88. The camera then scrolls whenever the player moves off centre.
		leftMargin = screenWidth * (100 - scrollMargin) / 200;
		rightMargin = screenWidth - leftMargin;

		topMargin = screenHeight * (100 - vscrollMargin) / 200;
		bottomMargin = screenHeight - topMargin;

		// scrolling limits
		maxCameraX = level.pixelWidth - screenWidth;
		maxCameraY = level.pixelHeight - screenHeight;

		// Two thirds of the limit in ms are added to the reachable points; a 60000 ms limit adds
		// 40000.
		points += 2 * timeLimit / 3;

		// we're done
		idleTicks = 0;
	}

	public void reset() {
		repaintNeeded = true;

		player.reset();
		for (int idx = 0; idx < actors.length; idx++) {
			if (actors[idx].visible) {
				actors[idx].reset();
			}
		}

		// center player
		player.resetPosition();
		player.setVelocity(0, 0);
		// setup actors
		for (int i = actors.length - 1; i >= 0; i--) {
			actors[i].setPath(enemies);
			actors[i].startAnimation();
		}

		// The camera starts looking 16 px ahead toward the player's facing.
		targetX = Body.dirToDx(player.direction) * 16;
		targetY = Body.dirToDy(player.direction) * 16;

		paused = true;
		idleTicks = 0;
	}

	// handle end of level
	private void reportState() {
		thread = null;

		int sc = 0;
		if (player.lives > 0) {
			sc = player.lives * player.scoreValue;
		}

		score += sc / 2;
		int timeTaken = (nowTime - startTime) / 1000;
		if (player.isAlive()) {
			sc = timeLimit - timeTaken * timePenalty;

			if (sc > 0) {
				score += sc;
			}
		}

		screen.showResult(player.isAlive(), score, points,
				actors.length - remainingActors, timeTaken);
	}

	/** Start level loop. */
	protected void resume() {
		repaintNeeded = true;
		paused = false;

		// a pause has ended
		if (pauseStart > 0) {
			// calculate delta
			startTime += nowTime - pauseStart;
			pauseStart = 0;
		}
	}

	/** Stop level loop. */
	protected void pause() {
		paused = true;

		// mark when the pause began
		pauseStart = nowTime;
		if (player != null) {
			player.velX = 0;
			player.velY = 0;
		}
	}

	/** Queue a key. */
	public void queueKey(int key) {
		pendingKey = key;
		keyPending = true;
	}

	/** Handle a key. */
	private void handleKey(int keyCode) {
		if (paused) {
			return;
		}

		if (player.isAlive() && !shadow.isAnimating()) {

			switch (screen.mapKey(keyCode)) {
			case Canvas.UP:
				// Pressing the opposite direction stops the player instead of reversing. Only a
				// second press turns it around.
				if (player.velY > 0) {
					player.velY = 0;
				} else {
					player.addVelocity(0, -1);
					targetX = 0;
					targetY = -16;
				}
				player.setVelocity(0, player.velY);
				break;
			case Canvas.LEFT:
				if (player.velX > 0) {
					player.velX = 0;
				} else {
					player.addVelocity(-1, 0);
					targetX = -16;
					targetY = 0;
				}
				player.setVelocity(player.velX, 0);
				break;
			case Canvas.RIGHT:
				if (player.velX < 0) {
					player.velX = 0;
				} else {
					player.addVelocity(1, 0);
					targetX = 16;
					targetY = 0;
				}
				player.setVelocity(player.velX, 0);
				break;
			case Canvas.DOWN:
				if (player.velY < 0) {
					player.velY = 0;
				} else {
					player.addVelocity(0, 1);
					targetX = 0;
					targetY = 16;
				}
				player.setVelocity(0, player.velY);
				break;
			case Canvas.FIRE:
				if (player.tryTrigger()) {
					feedback.playMelody(5);
				}
				break;
			}
		}

		if (player.velX != 0 || player.velY != 0) {
			player.startAnimation();
		}
	}

	/** Paint screen. */
	protected void paint(Graphics graphics) {
		if (paused) {
			return;
		}
		
		Graphics og = graphics;

		// Canvas may be a rotated thing
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, screen.getWidth(), screen.getHeight());
		graphics.translate(offsetX - graphics.getTranslateX(), offsetY
				- graphics.getTranslateY());

		if (backBuffer != null) {
			graphics = backBuffer.getGraphics();
		}

		// fill background
		graphics.setGrayScale(255);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		// draw level
		level.paintView(graphics, cameraX, cameraY);

		// draw actors
		for (int idx = actors.length - 1; idx >= 0; idx--) {
			if (actors[idx] != null && actors[idx].visible) {
				actors[idx].draw(graphics, -cameraX, -cameraY);
			}
		}
		
		// draw main actor
		if (player.visible) {
			player.draw(graphics, -cameraX, -cameraY);
		}

		// draw sprites
		for (int idx = lanes.length - 1; idx >= 0; idx--) {
			SpriteManager sm = lanes[idx];
			sm.paintSprites(graphics, -cameraX, -cameraY);
		}

		if (shadow.visible) {
			shadow.draw(graphics, -cameraX, -cameraY);
		}
		effectLane.paintSprites(graphics, -cameraX, -cameraY);

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// draw icon
		GameCanvas.drawImage(graphics, iconImage, screenWidth, 0,
				Graphics.RIGHT | Graphics.TOP);
		repaintNeeded = false;

		// draw digit to indicate lives
		GameCanvas.drawDigits(graphics, digitsImage, player.lives, 2, screenWidth - 1, 1, 0, false);

		// The back buffer is only in use when the canvas is not double buffered. Its content is
		// copied to the real screen last.
		if (graphics != og) {
			og.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}

	/** Level loop. */
	public void run() {
		try {
			screen.serviceRepaints();

			// wait until a previous level loop has released its enemies
			while (Enemy.nodes!=null) {
				Thread.sleep(200);
			}

			// load level from resource
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(getClass()
						.getResourceAsStream(levelPath));
				loadLevel(dis);
				dis.close();
			} catch (Exception ioe) {
				// A level that fails to load is not played: the loop below does not run and what
				// was loaded is released.
				thread = null;
				try {
					if (dis != null) dis.close();
				} catch (Exception e) {
				}
			}

			// prepare for playing
			if (thread != null) {
				reset();
				resume();
			}

			screen.repaint();

			// Masking to 31 bits keeps the millisecond clock a non-negative int, so differences
			// such as nowTime - startTime stay valid within a single level.
			startTime = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
			Thread currentThread = Thread.currentThread();
			// The loop ends when stopThread() or reportState() clears thread, or when a newer
			// start() replaces it.
			while (thread == currentThread) {
				--idleTicks;

				long t0 = System.currentTimeMillis();
				// nowTime is static and is also read by pause() from other threads to mark when a
				// pause began.
				nowTime = (int) (t0 & 0x7FFFFFFF);

				// .. input
				if (keyPending) {
					handleKey(pendingKey);
					keyPending = false;
				}

				if (!paused) {

					// end of effect: reactivate or remove actor
					for (int i = effectLane.sprites.length - 1; i >= 0; i--) {
						Body s = effectLane.sprites[i];
						if (s.visible) {
							s.update();

							// notify actor
							if (!s.visible && s.owner != null) {
								onActorDone((Actor) s.owner);
								s.owner = null;
							}
						}
					}

					// update player
					if (player.visible) {
						if (player.velX == 0 && player.velY == 0) {
							player.stopAnimation();
						}

						// get last position to be able to undo any movement
						savedX = player.posX;
						savedY = player.posY;

						// move player
						player.update();

						// check level boundaries and movers
						level.reset();
						int collision = level.collisionsFor(player);

						// Bit 2 of the collision result means a deadly tile and bit 1 means a
						// blocking one. A death takes priority over being blocked.
						if ((collision & 2) > 0) {
							// player died

							feedback.vibrate(100);
							player.velX = 0;
							player.velY = 0;
							player.lives--;
							player.setVisible(false);
							shadow.setVisible(true);
							shadow.startAnimation();
							shadow.posX = player.posX;
							shadow.posY = player.posY;
							shadow.reset();
							feedback.playMelody(3);
						} else if ((collision & 1) > 0) {
							// undo movement
							player.posX = savedX;
							player.posY = savedY;
							player.velX = 0;
							player.velY = 0;
						}

						// act on messages from level: did we earn points?
						applyRewards();

						// reportState() clears thread, so the loop leaves at the shutdown check
						// further down in this frame.
						if (level.finished) {
							reportState();
						}
						level.reset();
						// The player is clamped to the margins read from its own record. The right
						// and bottom limits mirror the left and top ones.
						if (player.posX < minX) {
							player.posX = minX;
							player.velX = 0;
						}
						if (player.posX > maxX) {
							player.posX = maxX;
							player.velX = 0;
						}
						if (player.posY < minY) {
							player.posY = minY;
							player.velY = 0;
						}
						if (player.posY > maxY) {
							player.posY = maxY;
							player.velY = 0;
						}

						// move camera to follow player
						int dx = targetX - offsetXAnim;
						if (dx != 0) {
							int camSpeed = 4;
							if (dx > 0) {
								offsetXAnim += camSpeed;
							} else {
								offsetXAnim -= camSpeed;
							}
						}

						// px is the player's screen position shifted by the look-ahead. The camera
						// follows it past the margins and stays within 0..maxCameraX.
						int px = player.posX - (cameraX - offsetXAnim);
						if (px < leftMargin) {
							cameraX -= leftMargin - px;
							if (cameraX < 0) {
								cameraX = 0;
							}
						}
						if (px > rightMargin) {
							cameraX += px - rightMargin;
							if (cameraX > maxCameraX) {
								cameraX = maxCameraX;
							}
						}

						// move camera to follow player
						int dy = targetY - offsetYAnim;
						if (dy != 0) {
							int camSpeed = 4;
							if (dy > 0) {
								offsetYAnim += camSpeed;
							} else {
								offsetYAnim -= camSpeed;
							}
						}

						int py = player.posY - (cameraY - offsetYAnim);
						if (py < topMargin) {
							cameraY -= topMargin - py;
							if (cameraY < 0) {
								cameraY = 0;
							}
						}
						if (py > bottomMargin) {
							cameraY += py - bottomMargin;
							if (cameraY > maxCameraY) {
								cameraY = maxCameraY;
							}
						}
					}

					// update independent sprites
					for (int idx = lanes.length - 1; idx >= 0; idx--) {
						SpriteManager sm = lanes[idx];

						// update path movers
						level.reset();

						// update
						sm.updateSprites();
						applyRewards();

						// restore any active blocks
						level.reset();
					}

					// update actors
					for (int idx = actors.length - 1; idx >= 0; idx--) {
						Actor actor = actors[idx];
						if (actor.visible) {
							if (!actor.isAnimating() && (actor.velX != 0 || actor.velY != 0)) {
								actor.startAnimation();
							} else { 
								actor.stopAnimation();
							}
							actor.update();
						}
					}

					// notify thread shutdown
					if (thread != currentThread) {
						break;
					}

					// update view
					level.moveView(cameraX, cameraY);

					// paint what we have
					screen.repaint();

					// in a game, this method blocks until the repaint is done
					screen.serviceRepaints();


					// check if player touched an actor
					if (player.visible) {
						// An actor touch costs a life on both sides and adds the actor's value to
						// the score. The actor's effect starts at the player's position.
						for (int idx = actors.length - 1; idx >= 0; idx--) {
							if (actors[idx].visible
									&& actors[idx].collidesWith(player)) {
								// undo movement
								player.posX = savedX;
								player.posY = savedY;
								player.velX = 0;
								player.velY = 0;
								score += actors[idx].scoreValue;
								player.lives--;
								player.setVisible(false);
								feedback.vibrate(100);
								actors[idx].lives--;
								actors[idx].setVisible(false);

								// start effect on the actor
								Body deathSprite = effectLane.findFreeSprite();
								if (deathSprite != null) {
									deathSprite.owner = actors[idx];
									deathSprite.setVisible(true);
									deathSprite.startAnimation();
									deathSprite.posX = player.posX;
									deathSprite.posY = player.posY;
									deathSprite.reset();
								} else {
									onActorDone(actors[idx]);
								}

								// start death sprite on player
								shadow.setVisible(true);
								shadow.startAnimation();
								shadow.posX = player.posX;
								shadow.posY = player.posY;
								shadow.reset();
								feedback.playMelody(3);
							}
						}
					}

					// check if collision by sprite
					for (int idx = lanes.length - 1; idx >= 0; idx--) {
						Body s[] = lanes[idx].getSprites();

						checkCollision(s, player);
					}

					// check if collision by sprite
					for (int idx = actors.length - 1; idx >= 0; idx--) {
						if (actors[idx] != null && actors[idx].visible) {
							for (int idx2 = lanes.length - 1; idx2 >= 0; idx2--) {
								Body s[] = lanes[idx2].getSprites();
								checkCollision(s, actors[idx]);
							}
						}
					}

					if (!player.visible) {
						// finish death sprite
						shadow.update();

						// Recovery or the final report happens here, depending on the state
						// shadow.isAnimating() reports.
						if (!shadow.isAnimating()) {
							if (!player.isAlive()) {
								player.setVisible(false);

								reportState();
							} else {
								// recover player
								player.posX = savedX;
								player.posY = savedY;
								player.setVisible(true);
								repaintNeeded = true;
							}
						}
					}
				}

				// This busy-waits until frameTime ms have passed since t0, or until paused, which
				// gives about 10 loops per second at 100 ms.
				long t1 = t0 + frameTime;

				// let other threads run
				Thread.yield();

				// wait
				while (t1 >= (t0 = System.currentTimeMillis()) && !paused)
					;// nothing

			}
		} catch (InterruptedException ie) {
		}

		// Releasing the statics lets a waiting loop in another thread continue.
		player = null;
		actors = null;
		lanes = null;
		enemies = null;
		Actor.spawners = null;
		Enemy.nodes = null;
	}

	/** Rewards in level. */
	private void applyRewards() {
		// sounds
		if (level.hitCount > 0) {
			player.hits += level.hitCount;
			feedback.playTone(0);
		}

		score += level.score;

		if (level.pickupCount > 0) {
			player.lives += level.pickupCount;
			feedback.playTone(1);
			repaintNeeded = true;
		}

		if (level.changed) {
			feedback.playTone(2);
		}
	}

	/** Remove active actor and let it reappear. */
	private void onActorDone(Actor sprite) {
		// A living actor comes back. The level ends when the last one is gone for good.
		if (sprite.isAlive()) {
			// reactivate
			sprite.setVisible(true);
		} else if (--remainingActors == 0) {
			// all sprites gone
			reportState();
		}
	}

	/** Returns true if actor should be removed. */
	private boolean checkCollision(Body sprites[], Actor actor) {
		if (!actor.visible) {
			return false;
		}

		boolean c = false;

		for (int idx = sprites.length - 1; idx >= 0; idx--) {
			Body sprite = sprites[idx];

			// check if touches character
			if (sprite.visible && sprite.owner != actor
					&& (sprite.owner == player || actor == player)
					&& sprite.collidesWith(actor)) {

				// only remove actor once
				if (!c) {
					c = true;
					actor.setVisible(false);
					actor.lives--;
					Body deathSprite = null;

					if (actor == player) {
						deathSprite = shadow;

						// you're dead
						feedback.playMelody(3);
						feedback.vibrate(100);
					} else {
						// update score
						score += actor.scoreValue;

						// actor
						feedback.playMelody(4);
						deathSprite = effectLane.findFreeSprite();

						if (deathSprite != null) {
							deathSprite.owner = actor;
						} else {
							// no sprite, remove actor entirely
							onActorDone(actor);
						}
					}

					if (deathSprite != null) {
						// start sprite on dying actor
						deathSprite.setVisible(true);
						deathSprite.startAnimation();
						deathSprite.posX = actor.posX;
						deathSprite.posY = actor.posY;
						deathSprite.reset();
					}
				}

				// actor will be removed this frame, kill all in its path
				sprite.setVisible(false);
				sprite.stop();
			}
		}

		return c;
	}

	/** Returns the load countdown. */
	public int getIdleTicks() {
		return idleTicks;
	}

	/** Stop the level loop. */
	public void stopThread() {
		thread = null;
	}

	/** Start level loop. */
	public void start(String levelPath) {
		this.levelPath = levelPath;

		// Replacing thread makes any earlier loop see it is no longer current and stop.
		thread = new Thread(this);
		thread.start();
	}
}
