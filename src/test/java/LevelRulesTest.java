/*
 * Checks the rules play rests on by building an 8 x 2 map in the stream layout readLevel takes and
 * walking probe bodies over its cells, then by loading the shipped levels through GameLoop. Phone
 * supplies the canvas and reads or writes private fields by name. Loading a level fills the static
 * Enemy.nodes and Actor.spawners, so release clears them after every test, and the shipped-level
 * loop also calls it between turns.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on: the tile programs and collision flags, the actors' aim, and the
 * shipped levels.
 */
public class LevelRulesTest {
    private static GameCanvas canvas;
    // Cells of the test map, 8 x 2; tile 9 at (1, 1) is the one tile 8 replaces.
    private static final int[] CELLS = { 3, 4, 5, 6, 7, 8, 10, 11, 12, 9, 13, 14, 15, 16, 1, 1 };
    /**
     * Rebuilt by each map test; testMap makes player the layer's mover and sleeper its only other
     * mover, so a probe's owner decides which rules apply.
     */
    private TileLayer layer;
    private Actor player = new Actor();
    private Actor sleeper = new Actor();

    @BeforeClass
    public static void device() throws Exception {
        canvas = Phone.start();
    }

    @After
    public void release() {
        Enemy.nodes = null;
        Actor.spawners = null;
    }

    private TileLayer testMap() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Width and height in cells, then the cells row by row, so cell (x, y) is byte y * 8 + x,
        // as cell() reads it.
        out.writeShort(8);
        out.writeShort(2);
        for (int cell : CELLS) {
            out.writeByte(cell);
        }
        out.writeByte(14);
        out.writeByte(14);
        for (int tile = 3; tile <= 16; ++tile) {
            out.writeShort(tile);
            out.writeByte(tile);
        }
        out.writeByte(0);
        // Pairs of tile and flags: tile 3 at (0, 0) gives 1 and tile 4 at (1, 0) gives 2 below,
        // while tile 6 at (3, 0) gives 5.
        int[][] flags = { { 3, 1 }, { 4, 2 }, { 6, 5 }, { 16, 0x1D } };
        out.writeShort(flags.length);
        for (int[] flag : flags) {
            out.writeByte(flag[0]);
            out.writeByte(flag[1]);
        }
        out.writeShort(1);
        out.writeByte(15);
        out.writeByte(0x50);
        // Each program is written after its length byte and starts with the tile it belongs to;
        // tile 5 sits at (2, 0), tile 7 at (4, 0), and so on through CELLS.
        int[][] programs = { { 5, 0 }, { 6, 7, 1, 1 }, { 7, 2, 9 }, { 8, 3, 0, 1, 0, 1, 3 }, { 10, 5, 0, 0 },
                { 11, 6, 0, 0 }, { 12, 8, -3 }, { 13, 7, 1, 3, 0, 7, 0, 1, 9, 7, 0, 4 }, { 14, 9, 5 } };
        out.writeShort(programs.length);
        for (int[] program : programs) {
            out.writeByte(program.length);
            for (int b : program) {
                out.writeByte(b);
            }
        }
        TileLayer layer = new TileLayer(null, 176, 176);
        layer.readLevel(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        layer.setView(0, 0, 1, 1);
        layer.mover = player;
        layer.movers = new Actor[] { sleeper };
        return layer;
    }

    /** What the player's body on the centre of cell x, y meets. */
    private int walk(int x, int y) {
        // Cells are 8 pixels, so cell (3, 0) puts the probe at (28, 4).
        return layer.collisionsFor(probe(x * 8 + 4, y * 8 + 4, player));
    }

    private static Body probe(int x, int y, Object owner) {
        Body body = new Body();
        body.posX = x;
        body.posY = y;
        body.owner = owner;
        return body;
    }

    private int cell(int x, int y) throws Exception {
        return ((byte[]) Phone.get(layer, "cells"))[y * 8 + x];
    }

    @Test
    public void collisionFlagsAndQuarterBits() throws Exception {
        layer = testMap();
        assertEquals(1, walk(0, 0));
        assertEquals(2, walk(1, 0));
        assertEquals(0, walk(6, 1));
        // Tile 15 blocks in its bottom quarters only.
        assertEquals(0, layer.collisionsFor(probe(4 * 8 + 2, 8 + 1, player)));
        assertEquals(1, layer.collisionsFor(probe(4 * 8 + 2, 8 + 6, player)));
        // Shots of actors meet bits 2 to 6, other bodies bits 0 and 1.
        assertEquals(7, layer.collisionAt(probe(5 * 8 + 4, 12, sleeper)));
        assertEquals(1, layer.collisionAt(probe(5 * 8 + 4, 12, null)));
    }

    @Test
    public void cellProgramsActWhereThePlayerWalks() throws Exception {
        layer = testMap();
        walk(2, 0);
        assertEquals(1, layer.pickupCount);
        assertEquals(0, cell(2, 0));
        walk(4, 0);
        assertTrue(layer.changed);
        assertEquals(9, cell(4, 0));
        walk(5, 0);
        // Tile 8 at (5, 0) changes a different cell, the tile 9 at (1, 1).
        assertEquals(3, cell(1, 1));
        walk(0, 1);
        assertEquals(300, layer.score);
        assertEquals(1, layer.bonusCount);
        // Tile 13 skips a replacement meant for shots, then ends the level.
        walk(2, 1);
        assertTrue(layer.finished);
        assertEquals(-1, layer.pendingEvent);
        assertEquals(1, cell(7, 1));
        // Tile 14 at (3, 1) leaves event 5 pending.
        walk(3, 1);
        assertEquals(5, layer.pendingEvent);
        layer.reset();
        assertFalse(layer.finished);
        assertEquals(0, layer.score);
        // Tile 10 at (6, 0) shows the sleeper and tile 11 at (7, 0) hides it again.
        walk(6, 0);
        assertTrue(sleeper.visible);
        walk(7, 0);
        assertFalse(sleeper.visible);
    }

    @Test
    public void onlyThePlayersShotBreaksABlock() throws Exception {
        layer = testMap();
        // Walking into tile 6 reports flags 5 but leaves the cell as it is.
        assertEquals(5, walk(3, 0));
        assertEquals(6, cell(3, 0));
        // A shot owned by the sleeper is stopped without breaking the block; only the player's
        // shot clears it and counts a hit.
        assertEquals(1, layer.collisionAt(probe(3 * 8 + 4, 4, sleeper)));
        assertEquals(6, cell(3, 0));
        assertEquals(1, layer.collisionAt(probe(3 * 8 + 4, 4, player)));
        assertEquals(0, cell(3, 0));
        assertEquals(1, layer.hitCount);
    }

    private GameLoop load(int turn) throws Exception {
        GameLoop loop = new GameLoop(canvas);
        loop.loadLevel(new DataInputStream(getClass().getResourceAsStream("/l" + turn)));
        return loop;
    }

    @Test
    public void everyShippedLevelLoadsWithWhatPlayNeeds() throws Exception {
        // Turns 0 to 8, each checked for a map wider and higher than the 176-pixel view, a player
        // and actors with spawners, at least one actor aiming at the player, path nodes that each
        // have neighbours, and a positive time limit.
        for (int turn = 0; turn < 9; ++turn) {
            GameLoop loop = load(turn);
            TileLayer map = (TileLayer) Phone.get(loop, "level");
            assertTrue(map.pixelWidth > 176 && map.pixelHeight > 176);
            Actor player = (Actor) Phone.get(loop, "player");
            assertEquals(80, player.spawnTriggers & 80);
            assertNotNull(Actor.spawners[player.spawnerIndex]);
            Actor[] actors = (Actor[]) Phone.get(loop, "actors");
            assertTrue(actors.length >= 2);
            boolean aims = false;
            for (Actor actor : actors) {
                aims |= actor.target == player;
                actor.setPath(Enemy.nodes);
                assertNotNull(Actor.spawners[actor.spawnerIndex]);
            }
            assertTrue(aims);
            for (Enemy node : Enemy.nodes) {
                assertTrue(((short[]) Phone.get(node, "neighbours")).length > 0);
            }
            assertTrue(((Integer) Phone.get(loop, "timeLimit")).intValue() > 0);
            release();
        }
    }

    @Test
    public void viewOverTwoMapRepeats() throws Exception {
        layer = testMap();
        Phone.set(layer, "viewWidth", Integer.valueOf(32));
        layer.setView(0, 0, 2, 1);
        // Tile 15 blocks in its bottom quarters in the second repeat too.
        assertEquals(1, layer.collisionsFor(probe(12 * 8 + 2, 8 + 6, player)));
        // A line across the repeat edge passes from cell 7 to cell 8.
        assertEquals(0, layer.lineOfSight(60, 12, 70, 12, true));
        // A pickup taken in the second repeat is drawn away where the view shows it.
        layer.moveView(80, 0);
        // After moveView(80, 0) the buffer's pixel (4, 4) lies in map cell 10, which is cell 2 of
        // the second repeat, tile 5: drawn before the walk and blank after it.
        Image buffer = (Image) Phone.get(layer, "buffer");
        int[] pixel = new int[1];
        buffer.getRGB(pixel, 0, 1, 4, 4, 1, 1);
        assertNotEquals(0, pixel[0] & 0xFFFFFF);
        walk(10, 0);
        buffer.getRGB(pixel, 0, 1, 4, 4, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void levelThatFailsToLoadIsNotPlayed() throws Exception {
        GameLoop loop = new GameLoop(canvas);
        // Only /l0 to /l8 are loaded above; this path has no level behind it, and run is called on
        // the test's own thread, with thread set to that same thread.
        Phone.set(loop, "levelPath", "/l9");
        Phone.set(loop, "thread", Thread.currentThread());
        loop.run();
        assertNull(Enemy.nodes);
    }

    @Test
    public void backBufferShowsWhatTheScreenShows() throws Exception {
        GameLoop loop = load(0);
        loop.reset();
        loop.resume();
        ((TileLayer) Phone.get(loop, "level")).moveView(0, 0);
        // The same frame is painted straight to an image and then through a back buffer, and the
        // pixels must match.
        int[] direct = frame(loop);
        Phone.set(loop, "backBuffer", Image.createImage(loop.screenWidth, loop.screenHeight));
        assertArrayEquals(direct, frame(loop));
    }

    private static int[] frame(GameLoop loop) {
        Image screen = Image.createImage(loop.screenWidth, loop.screenHeight);
        loop.paint(screen.getGraphics());
        return pixels(screen);
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void zeroIsDrawnInTheUnitsPlace() {
        int[] zero = digits(0), ten = digits(10);
        // Three digits, 5 pixels each: the two rows differ in the tens place only.
        for (int i = 0; i < zero.length; ++i) {
            // Columns 0 to 4 hold the hundreds and 10 to 14 the units, where 0 and 10 both show a
            // zero; columns 5 to 9 are the tens and may differ.
            if (i % 15 < 5 || i % 15 >= 10) {
                assertEquals(zero[i], ten[i]);
            }
        }
    }

    private int[] digits(int value) {
        Image row = Image.createImage(15, 7);
        GameCanvas.drawDigits(row.getGraphics(), GameCanvas.loadImage(getClass(), "/no"), value, 3, 15, 0, 0, false);
        return pixels(row);
    }

    @Test
    public void fiveWayTemplateReadsTwoStripsThenItsExtraFrame() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A one-frame template laid out for loadFrames, followed by 0x1234 as a marker: reading
        // the marker back afterwards proves loadFrames took exactly the template's bytes.
        out.writeShort(1);
        out.writeByte(5);
        out.writeShort(2);
        out.writeShort(2);
        out.writeShort(0x0101);
        out.write(new byte[8]);
        out.writeShort(4);
        out.write(new byte[4]);
        out.writeShort(0x1234);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Body body = new Body();
        body.loadFrames(in);
        assertEquals(0x1234, in.readShort());
        assertEquals(2, ((Image[]) Phone.get(body, "frames"))[4].getHeight());
    }

    @Test
    public void actorTurnsAndShootsAtThePlayerInSight() throws Exception {
        GameLoop loop = load(0);
        Actor player = (Actor) Phone.get(loop, "player");
        Actor actor = ((Actor[]) Phone.get(loop, "actors"))[0];
        actor.setPath(Enemy.nodes);
        actor.reset();
        // Both are on row 60 with the actor 60 pixels right of the player, standing still, at
        // aggression 127 and with turnChance 0.
        player.posX = 40;
        player.posY = 60;
        actor.posX = 100;
        actor.posY = 60;
        actor.velX = 0;
        actor.velY = 0;
        actor.aggression = 127;
        Phone.set(actor, "turnChance", Integer.valueOf(0));
        Graphics g = Image.createImage(176, 176).getGraphics();
        GameLoop.nowTime = 1 << 30;
        for (int i = 0; i < 30; ++i) {
            actor.update();
            actor.draw(g, 0, 0);
        }
        Body shot = null;
        // Keeps the last visible sprite of the actor's spawner; it must fly left, toward the
        // player, and belong to the actor.
        for (Body sprite : Actor.spawners[actor.spawnerIndex].sprites) {
            shot = sprite.visible ? sprite : shot;
        }
        assertNotNull(shot);
        assertTrue(shot.velX < 0);
        assertSame(actor, shot.owner);
    }
}
