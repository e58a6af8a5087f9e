/*
 * Represents a waypoint in a path graph, held in the static nodes array and linked to neighbours
 * by index. loadNode reads a node's position, its neighbour indices and its weights. When a body
 * reaches the node, chooseNext snaps it onto the node, scores each neighbour by random chance plus
 * alignment toward the tracked body, and sets the body moving toward the best one. isWithin is the
 * arrival test used before calling chooseNext.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class Enemy {

/**
 * Indexed by the short values in each node's neighbours array.
 */
public static Enemy nodes[];
public int nodeX, nodeY;
/**
 * Neighbour last chosen from this node; chooseNext halves its random score.
 */
private Enemy lastNode;

private short neighbours[];
public Body tracked;
public int distanceWeight = 20, randomWeight = 80;

private static Random random = new Random(System.currentTimeMillis());

public Enemy() { }

/**
 * Reads the position, then a count and that many neighbour indices, then tagged weight attributes.
 */
public void loadNode(DataInputStream dis) throws IOException {
	nodeX = dis.readShort();
	nodeY = dis.readShort();

	short numN, i;

	numN = dis.readShort();
	neighbours = new short[numN];
	for (i = 0; i < numN; i++)
		neighbours[i] = dis.readShort();

	short attrCount = dis.readShort();

	for (; --attrCount >= 0;)
		switch (dis.readByte()) {
		case 0:
			distanceWeight = dis.readByte();
			break;

		case 1:
			randomWeight = dis.readByte();
			break;
		}
}

// Choose the next node to head towards
// Takes into account the tracked Body, if tracked != null, as well as randomWeight
public Enemy chooseNext(Body b, Enemy lastNode) {
	b.posX = nodeX;
	b.posY = nodeY;

	Enemy maxNode = null, currentNode;
	int trackedDirection = 0, w, max = -1, currentDirection, chosenDirection = 0;
	boolean tracking;

	tracking = false;
	if (tracked != null) {
		// If b is an Actor, check if it's near enough to tracked to track it
		if (b instanceof Actor && ((Actor) b).isNear(tracked.posX, tracked.posY))
			tracking = true;
	}

	trackedDirection = 0;
	if (tracking)
		trackedDirection = Body.getDirection8(tracked.posX - nodeX, tracked.posY - nodeY);

	// Neighbours are scanned from the last one down; with no neighbours, null is returned and the
	// body gets the direction 0 velocity (0, -maxSpeed).
	for (int i = neighbours.length - 1; i >= 0; i--) {
		w = 0;
		currentNode = Enemy.nodes[neighbours[i]];
		currentDirection = Body.getDirection8(currentNode.nodeX - nodeX, currentNode.nodeY - nodeY);

		if (tracking) {
			int dir = Math.abs(trackedDirection - currentDirection);
			if (dir > 4) dir = 8 - dir;

			// Alignment score: distanceWeight 20 with an 8-way difference of 0 gives 2000, 2 gives
			// 1000 and 4 (opposite) gives 0.
			w = distanceWeight * (100 - 100 * dir / 4);
		}

		// Nodes just visited get only half of the random weight
		if (currentNode == this.lastNode || currentNode == lastNode)
			w += randomWeight * Math.abs(random.nextInt() % 100) / 2;
		else
			w += randomWeight * Math.abs(random.nextInt() % 100);

		// A strict comparison means that on a tie the neighbour scanned first, the higher index,
		// wins.
		if (w > max) {
			maxNode = currentNode;
			max = w;
			chosenDirection = currentDirection;
		}
	}

	this.lastNode = maxNode;
	b.setVelocityFromDir(chosenDirection, 0, b.maxSpeed);

	return maxNode;
}

/**
 * Half of distance plus one on each axis, inclusive: distance 10 accepts offsets up to 6.
 */
public boolean isWithin(Body b, int distance) {
	if (Math.abs(nodeX - b.posX) <= (distance >> 1) + 1 && Math.abs(nodeY - b.posY) <= (distance >> 1) + 1)
		return true;

	return false;
}

}
