/*
 * Drives an actor sprite that roams a graph of path nodes, watches a target actor and fires child
 * sprites taken from shared pools. load reads the Body attributes and then the actor's own tagged
 * attributes, and setPath snaps the actor onto its first node. Each update moves the body, and on
 * every fifth call it either picks the next node or reacts to the target: it pauses, reverses or
 * starts a spawn. A small state machine (0 roam, 2 turn, 3 spawn) shares the saved velocities,
 * spawnDir and targetDir between those ticks.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class Actor extends Body {

/**
 * Only 0, 2 and 3 are used: 0 roams, 2 steps the facing toward targetDir, and 3 spawns and then
 * picks a new facing before going back to 2.
 */
private byte state = 0;
/**
 * Velocity held while the actor pauses in front of the target; it is restored or negated when the
 * pause ends.
 */
private int waitVelX, waitVelY;
private boolean waiting = false;
/**
 * Velocity and facing saved before a turn; state 2 restores the velocity once the facing reaches
 * targetDir.
 */
private int savedVelX, savedVelY, savedFrame;
/**
 * spawnDir carries the direction bits from the decision in update to state 3, which clears it;
 * targetDir is a 0–3 facing in the DIR_NORTH..DIR_EAST scheme.
 */
private int spawnDir, targetDir;

/**
 * Shared by all actors; spawnerIndex picks the pool each actor draws its children from.
 */
public static SpriteManager spawners[];
public TileLayer collisionMap;

public byte lives = 1;
/**
 * Negative means unlimited and 0 blocks all spawning; a positive value drops by one on each
 * successful spawn call.
 */
public byte spawnsLeft = -1;
/**
 * Trigger bits: 1–8 fire fixed directions, 16/32 fire along or against vertical travel, 64/128
 * along or against horizontal travel.
 */
public byte spawnTriggers = (byte) 64;
public short spawnerIndex = 0;
private short pathIndex;
public int spawnCooldown = 2000, nearRange = 80, sightRange = 50;
private long lastSpawnTime;
public int aggression = 50;
public int hits;

public Enemy previousNode, currentNode;
public Actor target;

private Random random = new Random(System.currentTimeMillis());

private static int instanceCount = 0;
/**
 * turnChance is a percentage compared with a 0–99 roll; serialNumber is also stepped as a tick
 * counter in update.
 */
private int serialNumber, turnChance = 70;

public Actor() {
	// Distinct start values stagger the every-fifth-tick logic, so actors created together do not
	// all think on the same tick.
	serialNumber = instanceCount++;
}

public void load(DataInputStream dis) throws IOException {
	super.load(dis);

	short attrCount = dis.readShort();

	// Each attribute is a tag byte followed by a value whose width depends on the tag; a count of
	// zero or less reads nothing.
	for (; --attrCount >= 0;)
		switch (dis.readByte()) {
		case 0:
			lives = dis.readByte();
			break;

		case 1:
			spawnsLeft = dis.readByte();
			break;

		case 2:
			spawnCooldown = dis.readShort();
			break;

		case 3:
			spawnTriggers = dis.readByte();
			break;

		case 4:
			pathIndex = dis.readShort();
			break;

		case 5:
			sightRange = dis.readShort();
			break;

		case 6:
			nearRange = dis.readShort();
			break;

		case 7:
			aggression = dis.readByte();
			break;

		case 8:
			spawnerIndex = dis.readShort();
			break;
			
		case 9:
			turnChance = dis.readByte();
			break;
		}
}

/**
 * pathIndex from load picks the starting node, and the actor is placed exactly on it; with no path
 * array it falls back to its start position and start velocity.
 */
public void setPath(Enemy paths[]) {
	if (paths != null) {
		currentNode = paths[pathIndex];
		posX = currentNode.nodeX;
		posY = currentNode.nodeY;
	} else
		resetPosition();
}

/**
 * Both axis distances must be strictly under nearRange, which gives a square test; with nearRange
 * 80, an offset of (79, -79) is near and (80, 0) is not.
 */
public boolean isNear(int x, int y) {
	if (Math.abs(x - posX) < nearRange && Math.abs(y - posY) < nearRange)
		return true;

	return false;
}

// Accepts bit field specifying requested child sprite(s):
// 1: up, 2: down, 4: left, 8: right
public boolean spawnChildren(int spawns) {
	// Each requested direction takes its own free sprite, so one call can launch up to four
	// children.
	int cX, cY;
	boolean spawned = false;
	Body temp;

	// Nothing is spawned and the cooldown and count stay untouched when the budget is used up or
	// no pools are set.
	if (spawnsLeft == 0 || spawners == null) return spawned;

	// Left
	if ((spawns & 4) > 0) {
		temp = spawners[spawnerIndex].findFreeSprite();

		if (temp != null) {
			// The child is placed just clear of both boxes with a 6-unit gap: posX 100, boxLeft 8,
			// child boxLeft 4 gives cX 82.
			cX = posX - boxLeft - temp.boxLeft - 6;
			temp.posX = cX;

			// Only spawn inside the level bounds
			if (cX > spawners[spawnerIndex].minX) {
				temp.posY = posY;
				temp.velX = -temp.maxSpeed;
				temp.velY = 0;

				// Enable the child
				temp.setVisible(true);
				// The child records this actor as owner, and reset restarts its timeline and life
				// counter before it animates.
				temp.owner = this;
				temp.lifeTicks = 0;
				temp.reset();
				temp.startAnimation();
				
				spawned = true;
			}
		}
	}

	// Right
	if ((spawns & 8) > 0) {
		temp = spawners[spawnerIndex].findFreeSprite();

		if (temp != null) {
			cX = posX + boxLeft + temp.boxLeft + 6;
			temp.posX = cX;

			if (cX < spawners[spawnerIndex].maxX) {
				temp.posY = posY;
				temp.velX = temp.maxSpeed;
				temp.velY = 0;

				// Enable the child
				temp.setVisible(true);
				temp.owner = this;
				temp.lifeTicks = 0;
				temp.reset();
				temp.startAnimation();
				
				spawned = true;
			}
		}
	}

	// Up
	if ((spawns & 1) > 0) {
		temp = spawners[spawnerIndex].findFreeSprite();

		if (temp != null) {
			temp.posX = posX;
			cY = posY - boxTop - temp.boxTop - 6;
			temp.posY = cY;

			if (cY > spawners[spawnerIndex].minY) {
				temp.velX = 0;
				temp.velY = -(temp.maxSpeed);

				// Enable the child
				temp.setVisible(true);
				temp.owner = this;
				temp.lifeTicks = 0;
				temp.reset();
				temp.startAnimation();
				
				spawned = true;
			}
		}
	}

	// Down
	if ((spawns & 2) > 0) {
		temp = spawners[spawnerIndex].findFreeSprite();

		if (temp != null) {
			temp.posX = posX;
			cY = posY + boxTop + temp.boxTop + 6;
			temp.posY = cY;

			if (cY < spawners[spawnerIndex].maxY) {
				temp.velX = 0;
				temp.velY = temp.maxSpeed;

				// Enable the child
				temp.setVisible(true);
				temp.owner = this;
				temp.lifeTicks = 0;
				temp.reset();
				temp.startAnimation();
				
				spawned = true;
			}
		}
	}
	
	// Cooldown time and count change once per call, even when several children were launched
	// together.
	if (spawned) {
		lastSpawnTime = GameLoop.nowTime;
		// A negative count is unlimited and stays so.
		if (spawnsLeft > 0) spawnsLeft--;
	}
	
	return spawned;
}

/**
 * Builds spawn bits from spawnTriggers and the current facing, then fires only after more than
 * spawnCooldown has passed since the last spawn.
 */
public boolean tryTrigger() {
	if (spawnsLeft == 0 || spawners[spawnerIndex] == null) return false;

	if (GameLoop.nowTime - lastSpawnTime > spawnCooldown) {
		int spawnDir = 0;

		// With the default trigger 64, an actor facing west fires left and one facing east fires
		// right.
		if ((spawnTriggers & 4) > 0 // Left, facing west
		|| (spawnTriggers & 64) > 0 && isMovingLeft() // Cycle
		|| (spawnTriggers & 128) > 0 && isMovingRight()) // Reverse cycle
			spawnDir = 4;

		if ((spawnTriggers & 8) > 0 // Right
		|| (spawnTriggers & 64) > 0 && isMovingRight() // Cycle
		|| (spawnTriggers & 128) > 0 && isMovingLeft()) // Reverse cycle
			spawnDir |= 8;

		if ((spawnTriggers & 1) > 0 // Up
		|| (spawnTriggers & 16) > 0 && isMovingUp() // Cycle
		|| (spawnTriggers & 32) > 0 && isMovingDown()) // Reverse cycle
			spawnDir |= 1;

		if ((spawnTriggers & 2) > 0 // Down
		|| (spawnTriggers & 16) > 0 && isMovingDown() // Cycle
		|| (spawnTriggers & 32) > 0 && isMovingUp()) // Reverse cycle
			spawnDir |= 2;

		return spawnChildren(spawnDir);
	}

	return false;
}

/**
 * Any non-zero count, negative included, counts as alive.
 */
public boolean isAlive() {
	return lives != 0;
}

public void update() {
	Enemy temp;
	int dx, dy, adx, ady, weight;
	super.update();

	// Path and target logic runs on one update in five; the turning and spawning states below run
	// every update.
	if (serialNumber++ % 5 == 0) {
	// A node counts as reached within half of five steps plus one: maxSpeed 2 gives a 6-unit box.
	if (currentNode != null && currentNode.isWithin(this, maxSpeed * 5)) {
		previousNode = currentNode;
		currentNode = currentNode.chooseNext(this, previousNode);
	} else if (target != null) {
		dx = target.posX - posX;
		dy = target.posY - posY;
		adx = Math.abs(dx);
		ady = Math.abs(dy);

		// Closeness score: sightRange 50 with a larger axis gap of 10 gives 100*40/50+20 = 100, a
		// gap of 50 gives 20, and gaps beyond sightRange go below 20.
		weight = 100 * (sightRange - Math.max(adx, ady)) / sightRange + 20;

		if (state == 0) {
			// The target sees the actor when the two are roughly in line on one axis, within the
			// target's sightRange along it, and the tile path along that line is clear.
			if ((adx < target.sightRange && ady < (target.boxTop << 2) && 
			collisionMap.lineOfSight(posX, target.posY, target.posX, target.posY, true) == 0)
			|| (ady < target.sightRange && adx < (target.boxLeft << 2) && 
			collisionMap.lineOfSight(target.posX, posY, target.posX, target.posY, true) == 0)) {
				if (waiting) {
					// The chance to end the pause is 50 minus half the weight: weight 20 gives
					// 40%, and weight 100 or more never ends it this way.
					if (Math.abs(random.nextInt() % 100) < 50 - (weight >> 1)) {
						int dx2 = Math.abs(target.posX - (posX - waitVelX));
						int dy2 = Math.abs(target.posY - (posY - waitVelY));

						// If one step back along the held velocity is no farther from the target
						// on either axis, the old velocity is resumed; otherwise the actor
						// reverses, swaps its nodes and turns around.
						if (dx2 <= adx && dy2 <= ady) {
							waiting = false;
							velX = waitVelX;
							velY = waitVelY;
						} else {
							waiting = false;
							savedVelX = -waitVelX;
							savedVelY = -waitVelY;
							// Adding 2 modulo 4 gives the opposite of the 0–3 facings (north and
							// south, west and east).
							targetDir = (direction + 2) % 4;
							temp = previousNode;
							previousNode = currentNode;
							currentNode = temp;
							state = 2;
						}
					}
				} else if (Math.abs(random.nextInt() % 100) < turnChance) {
					waiting = true;
					waitVelX = velX;
					waitVelY = velY;
					velX = 0;
					velY = 0;
				}
			} else if (waiting) {
				waiting = false;
				velX = waitVelX;
				velY = waitVelY;
			}
		}
			
		// The spawn roll mixes half of aggression, half of weight and a 20-point bonus while
		// paused: aggression 50 with weight 100 gives 75, so 75 of the 100 possible rolls pass.
		if (state == 0 && GameLoop.nowTime - lastSpawnTime > spawnCooldown && 
			Math.abs(random.nextInt() % 100) < (aggression >> 1) + (weight >> 1) + (waiting ? 20 : 0)) {
			spawnDir = 0;

			// The horizontal check comes first; an actor within sightRange horizontally and less
			// than twice the target's boxTop apart vertically only considers left or right.
			if (adx < sightRange && ady < (target.boxTop << 1)) {
				if (dx >= 0) {
					if ((spawnTriggers & 8) > 0 // Right
					&& collisionMap.lineOfSight(posX + boxLeft + 6, posY, target.posX, posY, true) == 0) {
						spawnDir = 8;
						targetDir = DIR_EAST;
					}
				} else if ((spawnTriggers & 4) > 0 // Left
				&& collisionMap.lineOfSight(target.posX, posY, posX - boxLeft - 8, posY, true) == 0) {
					spawnDir = 4;
					targetDir = DIR_WEST;
				}
			} else if (ady < sightRange && adx < (target.boxLeft << 1)) {
				if (dy >= 0) {
					if ((spawnTriggers & 2) > 0 // Down
					&& collisionMap.lineOfSight(posX, posY + boxTop + 6, posX, target.posY, true) == 0) {
						spawnDir = 2;
						targetDir = DIR_SOUTH;
					}
				} else if ((spawnTriggers & 1) > 0 // Up
				&& collisionMap.lineOfSight(posX, target.posY, posX, posY - boxTop - 8, true) == 0) {
					spawnDir = 1;
					targetDir = DIR_NORTH;
				}
			}

			// Motion is frozen and the facing saved, so state 2 can turn toward the shot and
			// restore everything afterwards.
			if (spawnDir > 0) {
				savedVelX = velX;
				savedVelY = velY;
				savedFrame = direction;
				velX = 0;
				velY = 0;
				state = 2;
			}
		}
	}
	}

	// Turning is controlled by state
	if (state == 2) { // State 2: Turn to face direction of spawn attempt
		// forcedFrame only becomes the facing when Body.draw runs, so the turn advances at most
		// one step for each drawn frame.
		int cDir = direction;

		if (cDir == targetDir) {
			// Change to state 3 (attempt to spawn) if spawning
			if (spawnDir > 0) state = 3;
			// Otherwise, change to state 0 and set savedVelX/Y to start normal movement again
			else {
				state = 0;
				velX = savedVelX;
				velY = savedVelY;

				forcedFrame = -1;
			}
		} else {
			int tDir, rDist; // Turn the shortest way from the current direction to targetDir

			// A difference larger than 2 is flipped to take the short way round: cDir 0 and target
			// 3 give rDist -3, then 3, so one step with (0+3)%4 reaches 3.
			rDist = targetDir - cDir;
			if (Math.abs(rDist) > 2) rDist = -rDist;

			if (rDist > 0) tDir = (cDir + 1) % 4;
			else tDir = (cDir + 3) % 4;

			forcedFrame = tDir;
		}
	}

	if (state == 3) { // State 3: Spawn in the chosen direction
		spawnChildren(spawnDir);
		spawnDir = 0;

		// Keep the saved facing if the current node leads towards the target, otherwise turn around and swap nodes
		int toCurrent, toPrevious, toTarget;

		// Compares plain differences of the 0–7 codes toward the two nodes and the target. An actor
		// without both nodes (no paths, or no node reached yet) keeps the saved facing.
		toCurrent = toPrevious = 0;
		if (currentNode != null && previousNode != null) {
			// getDirection8 returns 0–7 clockwise from up, or -1 when the actor stands exactly on
			// the node.
			toCurrent = Body.getDirection8(currentNode.nodeX - posX, currentNode.nodeY - posY);
			toPrevious = Body.getDirection8(previousNode.nodeX - posX, previousNode.nodeY - posY);
		}
		toTarget = Body.getDirection8(target.posX - posX, target.posY - posY);

		// With toCurrent 2, toPrevious 6 and toTarget 3, the differences are 1 and 3, so the saved
		// facing is kept.
		if (Math.abs(toCurrent - toTarget) <= Math.abs(toPrevious - toTarget)) {
			targetDir = savedFrame;
		} else {
			targetDir = (savedFrame + 2) % 4;

			temp = previousNode;
			previousNode = currentNode;
			currentNode = temp;
			savedVelX = -savedVelX;
			savedVelY = -savedVelY;

			// A pending pause velocity is negated too, so resuming later continues in the new
			// direction.
			if (waiting) {
				waitVelX = -waitVelX;
				waitVelY = -waitVelY;
			}
		}

		// Back to state 2: turn to targetDir before resuming
		state = 2;
	}
}

}
