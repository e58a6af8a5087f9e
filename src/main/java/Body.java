/*
 * Implements a sprite body with position, a symmetric hit box, velocity clamped to maxSpeed,
 * scripted velocity changes, frame animation and an optional lifetime. Shared images come from a
 * static registry: loadTemplate stores named frame sets, and load later copies one by name before
 * it reads per-instance attributes. update is called once per tick to advance the velocity
 * timeline, the animation, the position and the life counter. draw derives the facing from
 * forcedFrame or velocity, picks the matching image and clips the frame to the screen.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Body {

/**
 * Triples of (tick, x, y); ticks count from the start of each pass, not from the previous entry.
 */
protected byte timeline[];
protected int timelineIndex, timelineTick, loopCount, maxLoops, timelineFlags;

/**
 * The two-image facings (LEFT/RIGHT) and the four-image facings (NORTH/WEST/SOUTH/EAST) share the
 * values 0 and 1; both index frames[].
 */
public static byte DIR_LEFT = 0;
public static byte DIR_RIGHT = 1;
public static byte DIR_NORTH = 0;
public static byte DIR_WEST = 1;
public static byte DIR_SOUTH = 2;
public static byte DIR_EAST = 3;
/**
 * A value of 0 or more overrides the velocity-based facing in draw; -1 lets velocity decide.
 */
public int forcedFrame = -1;

public int posX, posY, frameWidth, frameHeight;
public int boxLeft, boxTop, boxRight, boxBottom;
public int originX, originY, velX, velY;
public int startVelX = 2, startVelY = 2, maxSpeed = 2;
/**
 * A lifeLimit of 0 or less means the body never expires.
 */
public int lifeLimit = -1, lifeTicks = 0;
public boolean visible, mirrored;
public Object owner;

protected int direction;
/**
 * Image layout: 1 is a single image, 2 is one image plus a mirror, 4 is four facings, and above 4
 * adds one single-frame image per extra index.
 */
private int animationType;

private Image frames[];
protected short startX, startY;
public int repeatLimit = 1;
/**
 * Bits applied when a finite animation ends; update lists their effects.
 */
public byte endActions;

private int frameCount = 1, frameIndex, repeatsDone;
private boolean animating;

public boolean reversed;
public int scoreValue = 100;
public byte priority = 1;

/**
 * Screen size used for clipping; set elsewhere before drawing.
 */
public static int clipWidth, clipHeight;

protected boolean running = false;
public int tickCounter;

/**
 * Parallel vectors: a name and its template share the same index.
 */
private static Vector templateNames = new Vector(10);
private static Vector templates = new Vector(10);

public Body() { }

/**
 * Copies settings and shares the frames array; timeline, facing, animation progress and running
 * state start fresh.
 */
public Body(Body src) {
	priority = src.priority;

	posX = src.posX;
	posY = src.posY;
	velX = src.velX;
	velY = src.velY;

	startX = src.startX;
	startY = src.startY;
	startVelX = src.startVelX;
	startVelY = src.startVelY;
	maxSpeed = src.maxSpeed;

	frameWidth = src.frameWidth;
	frameHeight = src.frameHeight;
	frameCount = src.frameCount;
	frames = src.frames;

	boxLeft = src.boxLeft;
	boxTop = src.boxTop;
	boxRight = src.boxRight;
	boxBottom = src.boxBottom;
	originX = src.originX;
	originY = src.originY;

	scoreValue = src.scoreValue;
	mirrored = src.mirrored;
	visible = src.visible;

	animationType = src.animationType;
	lifeLimit = src.lifeLimit;
	repeatLimit = src.repeatLimit;
	endActions = src.endActions;
}

public void load(DataInputStream dis) throws IOException {
	// The template name must already be registered by loadTemplate; for an unknown name indexOf
	// returns -1 and Vector.elementAt throws.
	copyTemplate(dis.readUTF());

	short attrCount = dis.readShort();

	for (; --attrCount >= 0;)
		switch (dis.readByte()) {
		case 0:
			lifeLimit = dis.readShort();
			break;

		case 1:
			startX = dis.readShort();
			break;

		case 2:
			startY = dis.readShort();
			break;

		case 3:
			startVelX = dis.readByte();
			break;

		case 4:
			startVelY = dis.readByte();
			break;

		case 5:
			setVisible(dis.readBoolean());
			break;

		case 8:
			maxSpeed = dis.readByte();
			break;

		case 9:
			// The stored byte counts hundreds of points, so 2 gives 200.
			scoreValue = dis.readByte() * 100;
			break;
		}
	
// Ensures the start speed fits the clamp: startVelX 3 with maxSpeed 2 raises maxSpeed to 3.
maxSpeed = Math.max(maxSpeed, Math.max(startVelX, startVelY));
}

/**
 * Reads the frame count, layout type, frame size and half-box sizes, then the pixel strips; the
 * box is symmetric about the origin.
 */
public void loadFrames(DataInputStream dis) throws IOException {
	int w, h;
	byte buffer[];

	frameCount = dis.readShort();
	animationType = dis.readByte();

	if (animationType == 2)
		mirrored = dis.readBoolean();

	frameWidth = dis.readShort();
	frameHeight = dis.readShort();
	boxLeft = dis.readByte();
	boxTop = dis.readByte();
	boxRight = boxLeft;
	boxBottom = boxTop;

	// Number of frame strips stored in the stream; the rest are mirrored copies
	w = animationType;
	// Type 2 reads one strip and derives its mirror, and type 4 or above reads two strips and
	// derives their mirrors.
	if (animationType == 2 || animationType == 4)
		w = 1;

	if (animationType >= 4)
		w = 2;

	frames = new Image[animationType];

	for (int i = 0; i < w; i++) {
		// One byte per pixel for every frame of the strip; frames are stacked vertically in the
		// image.
		buffer = new byte[frameWidth * frameHeight * frameCount];

		dis.readFully(buffer);

		frames[i] = com.siemens.mp.ui.Image.createRGBImage(buffer, frameWidth, frameHeight * frameCount, 5);

		// For type 4, frames[0] and frames[1] are read, and frames[2] and frames[3] are their
		// vertical and horizontal mirrors, matching NORTH, WEST, SOUTH and EAST.
		if (i == 0) {
			if (animationType == 2) {
				frames[1] = com.siemens.mp.ui.Image.createRGBImage(buffer, frameWidth, frameHeight * frameCount, 5);

				if (mirrored)
					com.siemens.mp.ui.Image.mirrorImageVertically(frames[1]);
				else
					com.siemens.mp.ui.Image.mirrorImageHorizontally(frames[1]);
			} else if (animationType >= 4) {
				frames[2] = com.siemens.mp.ui.Image.createRGBImage(buffer, frameWidth, frameHeight * frameCount, 5);
				com.siemens.mp.ui.Image.mirrorImageVertically(frames[2]);
			}
		} else if (i == 1) {
			frames[3] = com.siemens.mp.ui.Image.createRGBImage(buffer, frameWidth, frameHeight * frameCount, 5);
			com.siemens.mp.ui.Image.mirrorImageHorizontally(frames[3]);
		}
	}

	if (animationType > 4) {
		for (int i = 4; i < animationType; i++) {
			// Each extra image is prefixed by its byte length and holds exactly one frame.
			buffer = new byte[dis.readShort()];

			dis.readFully(buffer);

			frames[i] = com.siemens.mp.ui.Image.createRGBImage(buffer, frameWidth, frameHeight, 5);
		}
	}

	// The origin defaults to the frame centre: a 16x16 frame gives (8, 8).
	originX = frameWidth >> 1;
	originY = frameHeight >> 1;
}

/**
 * Restarts the timeline and life counter and makes update and draw active again; position and
 * velocity are left as they are.
 */
public void reset() {
	tickCounter = 0;
	lifeTicks = 0;
	running = true;

	timelineIndex = 0;
	timelineTick = 0;
}

public void stop() {
	running = false;
}

public boolean collidesWith(Body other) {
	// Edges are inclusive, so boxes that merely touch count as colliding.
	if ((posX + boxRight) >= (other.posX - other.boxLeft) && (posX - boxLeft) <= (other.posX + other.boxRight) &&
		(posY + boxBottom) >= (other.posY - other.boxTop) && (posY - boxTop) <= (other.posY + other.boxBottom))
		return true;

	return false;
}

/**
 * Returns false only when stopped or hidden; an off-screen body still returns true.
 */
public boolean draw(Graphics g, int scrollX, int scrollY) {
	int x1, x2, y1, y2, right, bottom, cX, cY;

	if (!running || !visible)
		return false;

	if (forcedFrame >= 0)
		direction = forcedFrame;
	else if (animationType == 2) {
		if (mirrored) {
			// Zero velocity keeps the previous facing, so a stopped body does not snap back to a
			// default.
			if (velY != 0)
				if (velY >= 0)
					direction = DIR_RIGHT;
				else
					direction = DIR_LEFT;
		} else
			if (velX != 0)
				if (velX >= 0)
					direction = DIR_RIGHT;
				else
					direction = DIR_LEFT;
	} else if (animationType == 4) {
		// The larger axis wins and ties go vertical: velocity (2, -2) faces north.
		if (Math.abs(velY) >= Math.abs(velX)) {
			if (velY != 0)
				if (velY >= 0)
					direction = DIR_SOUTH;
				else
					direction = DIR_NORTH;
		} else if (velX != 0)
			if (velX >= 0)
				direction = DIR_EAST;
			else
				direction = DIR_WEST;
	}

	// Reversed playback counts frames from the last one
	int frame = frameIndex;
	if (reversed) frame = frameCount - frameIndex - 1;

	x1 = scrollX + posX;
	y1 = scrollY + posY;

	if (animationType == 1) {
		x1 -= originX;
		y1 -= originY;
	} else if (animationType == 2) {
		// Mirrored frames anchor from the far side: frameWidth 16 and originX 5 subtract 5 when
		// facing left and 11 when facing right.
		if (direction == DIR_LEFT) {
			x1 -= originX;
			y1 -= originY;
		} else {
			x1 -= frameWidth - originX;
			y1 -= frameHeight - originY;
		}
	} else if (animationType == 4) {
		if (direction == DIR_WEST) {
			x1 -= originX;
			y1 -= originY;
		} else if (direction == DIR_EAST) {
			x1 -= frameWidth - originX;
			y1 -= originY;
		} else if (direction == DIR_NORTH) {
			x1 -= originX;
			y1 -= originY;
		} else if (direction == DIR_SOUTH) {
			x1 -= originX;
			y1 -= frameHeight - originY;
		}
	}

	// Intersects the frame rectangle with the screen rectangle; an empty intersection skips
	// drawing entirely.
	x2 = Math.max(x1, 0);
	right = Math.min(x1 + frameWidth, clipWidth);
	y2 = Math.max(y1, 0);
	bottom = Math.min(y1 + frameHeight, clipHeight);

	// Clip the frame to the game screen
	if (right > x2 && bottom > y2) {
		cX = g.getClipX();
		cY = g.getClipY();

		// Clipped region is the visible portion of the sprite frame
		g.setClip(x2, y2, right - x2, bottom - y2);

		// Animation frames are stacked vertically in one image
		if (frameCount == 1)
			g.drawImage(frames[direction], x1, y1, Graphics.LEFT | Graphics.TOP);
		else
			g.drawImage(frames[direction], x1, y1 - frameHeight * frame, Graphics.LEFT | Graphics.TOP);

		// Restore the clipping to the game screen
		g.setClip(cX, cY, clipWidth, clipHeight);
	}
	
	return true;
}

public void update() {
	if (!running)
		return;

	// Entries fire when the running tick equals their tick: {5,1,0, 10,0,1} sets velocity (1,0) on
	// tick 5 and (0,1) on tick 10.
	if (timeline != null && timelineIndex >= 0 && timelineIndex < timeline.length && ++timelineTick == timeline[timelineIndex]) {
		// Flag bit 1 adds the entry to the velocity; otherwise it replaces it.
		if ((timelineFlags & 1) > 0) {
			velX += timeline[timelineIndex + 1];
			velY += timeline[timelineIndex + 2];
		} else {
			velX = timeline[timelineIndex + 1];
			velY = timeline[timelineIndex + 2];
		}

		timelineIndex += 3;

		if (timelineIndex == timeline.length)
			if (++loopCount < maxLoops || maxLoops <= 0) {
				timelineIndex = 0;
				timelineTick = 0;
			} else
				timelineIndex = -1;
	}

	if (animating && ++frameIndex >= frameCount) {
		// repeatLimit of 0 or less loops forever; otherwise the animation holds the last frame
		// before the end actions run.
		if (++repeatsDone < repeatLimit || repeatLimit <= 0)
			frameIndex = 0;
		else {
			frameIndex = frameCount - 1;
			animating = false;

			// Actions taken when the animation has finished
			if ((endActions & 1) > 0) frameIndex = 0;
			if ((endActions & 2) > 0) setVisible(false);
			if ((endActions & 4) > 0) stop();
			if ((endActions & 8) > 0) reversed = !reversed;
			if ((endActions & 0x10) > 0) forcedFrame = -1;
		}
	}

	// Velocity is applied after the timeline, so a change takes effect on the same tick.
	posX += velX;
	posY += velY;

	// The compare uses the count before incrementing: lifeLimit 3 hides and stops the body on the
	// fifth update.
	if (lifeLimit > 0 && lifeTicks++ > lifeLimit) {
		setVisible(false);
		stop();
	}
}

public void startAnimation() {
	// A single-frame body never animates, so end actions never fire for it.
	if (frameCount > 1) {
		animating = true;
		repeatsDone = 0;
		frameIndex = 0;
	}
}

public void stopAnimation() {
	animating = false;
	frameIndex = 0;
}

public boolean isAnimating() {
	return animating;
}

public void addVelocity(int cx, int cy) {
	setVelocity(velX + cx, velY + cy);
}

/**
 * Clamps each axis on its own: (5, -1) with maxSpeed 2 becomes (2, -1).
 */
public void setVelocity(int cx, int cy) {
	velX = cx;
	if (velX > maxSpeed) velX = maxSpeed;
	else if (velX < -maxSpeed) velX = -maxSpeed;

	velY = cy;
	if (velY > maxSpeed) velY = maxSpeed;
	else if (velY < -maxSpeed) velY = -maxSpeed;
}

public boolean isMovingLeft() {
	// Two-image bodies answer from their facing along their own axis; other layouts use the
	// velocity sign, where 0 counts as right.
	if (animationType == 2 && !mirrored) return direction == DIR_LEFT;
	else if (animationType == 4) return direction == DIR_WEST;
	else return velX < 0;
}

public boolean isMovingRight() {
	if (animationType == 2 && !mirrored) return direction == DIR_RIGHT;
	else if (animationType == 4) return direction == DIR_EAST;
	else return velX >= 0;
}

public boolean isMovingUp() {
	if (animationType == 2 && mirrored) return direction == DIR_LEFT;
	else if (animationType == 4) return direction == DIR_NORTH;
	else return velY < 0;
}

public boolean isMovingDown() {
	// As in isMovingRight, a zero vertical velocity counts as downward for layouts that answer
	// from velocity.
	if (animationType == 2 && mirrored) return direction == DIR_RIGHT;
	else if (animationType == 4) return direction == DIR_SOUTH;
	else return velY >= 0;
}

public void resetPosition() {
	posX = startX;
	posY = startY;

	velX = startVelX;
	velY = startVelY;

	timelineIndex = 0;
	timelineTick = 0;
}

public void setVisible(boolean on) {
	visible = on;
}

/**
 * Returns 0 for up, then clockwise to 7 for up-left, and -1 for a zero vector.
 */
public static int getDirection8(int dx, int dy) {
	if (dx == 0 && dy == 0) return -1;

	int adx = Math.abs(dx);
	int ady = Math.abs(dy);

	// A component under half the other is treated as zero: (10, 3) gives 2 (right), while (10, 6)
	// gives 3 (down-right).
	if (adx < (ady >> 1)) dx = 0;
	if (ady < (adx >> 1)) dy = 0;

	if (dx == 0) // Up or Down
		if (dy < 0) return 0;
		else return 4;
	else if (dx > 0) // Right
		if (dy < 0) return 1;
		else if (dy == 0) return 2;
		else return 3;
	else // Left
		if (dy > 0) return 5;
		else if (dy == 0) return 6;
		else return 7;
}

/**
 * Codes 5–7 and any other value, including -1, give -1.
 */
public static int dirToDx(int dir) {
	switch (dir) {
	case 0:
	case 4:
		return 0;
	case 1:
	case 2:
	case 3:
		return 1;
	default:
		return -1;
	}
}

/**
 * Codes 3–5 and any other value, including -1, give 1.
 */
public static int dirToDy(int dir) {
	switch (dir) {
	case 0:
	case 1:
	case 7:
		return -1;
	case 2:
	case 6:
		return 0;
	default:
		return 1;
	}
}

// Only the last argument scales both axes
public void setVelocityFromDir(int dir, int accelX, int accelY) {
	velX = dirToDx(dir) * accelY;
	velY = dirToDy(dir) * accelY;
}

/**
 * Replaces both vectors, dropping every template registered before.
 */
public static void initTemplates(int capacity) {
	templateNames = new Vector(capacity);
	templates = new Vector(capacity);
}

/**
 * Reads a name and then a frame block in loadFrames format; only the frames matter, since
 * copyTemplate copies the image fields alone.
 */
public static void loadTemplate(DataInputStream dis) throws IOException {
	String name = dis.readUTF();
	Body temp = new Body();
	temp.loadFrames(dis);
	templates.addElement(temp);
	templateNames.addElement(name);
}

/**
 * Copies image and box fields only, and shares the frames array, so copies of a template draw from
 * the same images.
 */
public void copyTemplate(String name) {
	int index = templateNames.indexOf(name);

	Body temp = (Body) templates.elementAt(index);
	frameCount = temp.frameCount;
	animationType = temp.animationType;
	mirrored = temp.mirrored;

	frameWidth = temp.frameWidth;
	frameHeight = temp.frameHeight;
	boxLeft = temp.boxLeft;
	boxTop = temp.boxTop;
	boxRight = temp.boxRight;
	boxBottom = temp.boxBottom;
	originX = temp.originX;
	originY = temp.originY;
	frames = temp.frames;
}

}
