import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The play jobs: a new game, moving and shooting in level 0, the in-game menu, results and the
 * nine levels in turn, driven through the real canvas.
 */
public class PlayTest {
    private GameCanvas canvas;
    private GameLoop stage;
    private Actor player;
    private TileLayer level;

    @Before
    public void start() throws Exception {
        // Each test begins at the main menu with no saved record.
        canvas = Phone.start();
    }

    /** New game from the main menu: the loading screen, then play. */
    private void newGame() throws Exception {
        Phone.press(Phone.PRESS);
        // State 9 is the loading screen, shown straight after the press. State 10 is play.
        assertEquals(9, Phone.state());
        playing();
    }

    private void playing() throws Exception {
        Phone.waitFor(10);
        stage = (GameLoop) Phone.get(canvas, "stage");
        player = (Actor) Phone.get(stage, "player");
        level = (TileLayer) Phone.get(stage, "level");
    }

    /** Puts the player at x, y, standing. */
    private void put(int x, int y) {
        player.posX = x;
        player.posY = y;
        player.velX = 0;
        player.velY = 0;
    }

    private int cell(int x, int y) throws Exception {
        // Rows are 40 cells wide, so cell (12, 4) is at index 4 * 40 + 12 = 172. The 320 px map
        // gives 8 px cells.
        return ((byte[]) Phone.get(level, "cells"))[y * 40 + x];
    }

    private int field(Object target, String name) throws Exception {
        return ((Integer) Phone.get(target, name)).intValue();
    }

    @Test
    public void newGameAsksFirstWhenProgressExists() throws Exception {
        newGame();
        assertEquals("/l0", Phone.get(stage, "levelPath"));
        // Fakes progress past level 0, so Continue is offered. Left soft, three downs and press
        // quit to the main menu.
        Phone.set(canvas, "turn", Byte.valueOf((byte) 2));
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.PRESS);
        assertEquals(0, Phone.state());
        // Continue now comes first; New game asks, No keeps the progress, Yes starts over.
        Phone.press(Phone.DOWN, Phone.PRESS);
        assertEquals(7, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.state());
        assertEquals(Byte.valueOf((byte) 2), Phone.get(canvas, "turn"));
        // New game, then Yes.
        Phone.press(Phone.DOWN, Phone.PRESS, Phone.LEFT_SOFT);
        playing();
        assertEquals("/l0", Phone.get(stage, "levelPath"));
        assertEquals(Byte.valueOf((byte) 0), Phone.get(canvas, "turn"));
    }

    @Test
    public void playerMovesStopsAtWallsAndTheCameraFollows() throws Exception {
        newGame();
        assertEquals(0, field(stage, "cameraX"));
        // '6' moves right and '4' left. Pressing the opposite way stops the player rather than
        // turning it round.
        Phone.play('6', '6');
        Phone.until(() -> field(stage, "cameraX") > 0);
        Phone.play('4');
        assertEquals(0, player.velX);
        int x = player.posX;
        Thread.sleep(300);
        assertEquals(x, player.posX);
        // Up runs into the border wall and stops there.
        Phone.play(Phone.UP, Phone.UP);
        Phone.until(() -> player.velY == 0);
        // 11 is where the border wall halts the player.
        assertEquals(11, player.posY);
        // The camera stops at the map's far edges.
        put(300, 240);
        // The camera stops at map size minus the 176 px screen: 320 - 176 = 144 and 256 - 176 =
        // 80.
        Phone.until(() -> field(stage, "cameraX") == 320 - 176 && field(stage, "cameraY") == 256 - 176);
        Thread.sleep(300);
        assertEquals(320 - 176, field(stage, "cameraX"));
    }

    @Test
    public void hazardAndActorsCostALifePickupAndPointsGive() throws Exception {
        newGame();
        put(99, 44);
        // Stepping down onto the pickup raises lives from 3 to 4 and empties its cell.
        Phone.play('2');
        Phone.until(() -> player.lives == 4);
        assertEquals(0, cell(12, 4));
        // Once the player steps off, the taken pickup is drawn as bare floor.
        put(99, 60);
        Thread.sleep(300);
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(176, 176);
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // Screen point = world point minus camera. Alpha is masked off, so 0 means black.
        screen.getRGB(pixel, 0, 1, 99 - field(stage, "cameraX"), 35 - field(stage, "cameraY"), 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);
        // The points tile scores for the level.
        put(36, 220);
        Phone.until(() -> field(stage, "score") == 500);
        // Cell (4, 27) is 36 / 8 and 220 / 8.
        assertEquals(0, cell(4, 27));
        put(70, 92);
        String printed = Phone.printed(() -> {
            Phone.play('8');
            Phone.until(() -> !player.visible);
        });
        assertEquals(3, player.lives);
        assertTrue(printed.contains("Vibrator: 100 ms"));
        Body shadow = (Body) Phone.get(stage, "shadow");
        assertTrue(shadow.visible);
        Phone.until(() -> player.visible);
        assertFalse(shadow.visible);
        // Back where it stood before the deadly step.
        assertEquals(92, player.posY);
        // Touching an actor costs a life too, and the actor.
        Actor actor = ((Actor[]) Phone.get(stage, "actors"))[1];
        actor.velX = 0;
        actor.velY = 0;
        actor.posX = player.posX;
        actor.posY = player.posY;
        Phone.until(() -> player.lives == 2);
        assertFalse(actor.visible);
        assertEquals(0, actor.lives);
        Phone.until(() -> player.visible);
    }

    @Test
    public void shotsBreakBlocksAndHitActors() throws Exception {
        newGame();
        put(76, 186);
        // '8' moves up until the player stops. '5' fires.
        Phone.play('8');
        Phone.until(() -> player.velY == 0);
        Phone.play('5');
        Phone.until(() -> cell(9, 24) == 0);
        // Only the nearer block breaks. The one behind keeps tile 6.
        assertEquals(6, cell(8, 24));
        assertEquals(1, player.hits);
        // An actor in the line of fire, to the east.
        put(40, 60);
        Actor actor = ((Actor[]) Phone.get(stage, "actors"))[0];
        actor.posX = 90;
        actor.posY = 60;
        actor.velX = 0;
        actor.velY = 0;
        // No respawn, so the kill lowers remainingActors from 3 to 2.
        actor.spawnsLeft = 0;
        // Right, then left, leaves the player standing and facing east before the shot.
        Phone.play('6', '4', '5');
        Phone.until(() -> !actor.visible);
        assertEquals(0, actor.lives);
        Phone.until(() -> field(stage, "remainingActors") == 2);
        assertEquals(300, field(stage, "score"));
    }

    @Test
    public void gameMenuPausesResumesRestartsAndQuits() throws Exception {
        newGame();
        Phone.press(Phone.LEFT_SOFT);
        // State 1 is the game menu, and it pauses the loop. Right soft resumes play.
        assertEquals(1, Phone.state());
        assertTrue(((Boolean) Phone.get(stage, "paused")).booleanValue());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, Phone.state());
        assertFalse(((Boolean) Phone.get(stage, "paused")).booleanValue());
        // Sound settings and Help come back to the game menu.
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.PRESS);
        assertEquals(2, Phone.state());
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.PRESS);
        assertEquals(3, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.state());
        // Restart level loads the level again.
        GameLoop before = stage;
        Phone.press(Phone.PRESS);
        playing();
        assertNotSame(before, stage);
        // Hiding the canvas pauses the loop, and showing it resumes.
        canvas.hideNotify();
        assertTrue(((Boolean) Phone.get(stage, "paused")).booleanValue());
        canvas.showNotify();
        assertFalse(((Boolean) Phone.get(stage, "paused")).booleanValue());
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.PRESS);
        assertEquals(0, Phone.state());
        assertNull(Phone.get(canvas, "stage"));
    }

    @Test
    public void resultsLeadOnAndAllNineLevelsArePlayedInTurn() throws Exception {
        newGame();
        for (int turn = 0; turn < 9; ++turn) {
            assertEquals("/l" + turn, Phone.get(stage, "levelPath"));
            // Onto the exit of the level's map.
            if (turn % 2 == 0) {
                put(292, 228);
            } else {
                put(252, 188);
            }
            // Leaving state 10 means the level has ended.
            Phone.until(() -> Phone.state() != 10);
            if (turn == 0) {
                Menu result = (Menu) Phone.get(canvas, "activeMenu");
                assertTrue(Phone.lines(result).startsWith(Phone.text(11) + " 0\n" + Phone.text(12) + "\n" + Phone.text(14) + ": "));
                assertSame(Phone.text(6), Phone.get(canvas, "hint"));
                // Back to the main menu, and Continue goes on at the level reached.
                Phone.press(Phone.RIGHT_SOFT, Phone.PRESS);
                playing();
                assertEquals("/l1", Phone.get(stage, "levelPath"));
            } else if (turn < 8) {
                // State 4 is the result page. Left soft starts the next level.
                assertEquals(4, Phone.state());
                Phone.press(Phone.LEFT_SOFT);
                playing();
            }
        }
        // The last level cleared: the score enters the table, then the result page.
        assertEquals(5, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, Phone.state());
        assertNull(Phone.get(canvas, "hint"));
        // Clearing the last level resets progress to level 0.
        assertEquals(Byte.valueOf((byte) 0), Phone.get(canvas, "turn"));
    }

    @Test
    public void lastLifeLostFailsAndReplaysTheLevel() throws Exception {
        newGame();
        player.lives = 1;
        put(70, 92);
        Phone.play('8');
        Phone.until(() -> Phone.state() != 10);
        // Nothing scored, so no table entry: the result page, failed, offers to replay.
        assertEquals(4, Phone.state());
        assertTrue(Phone.lines((Menu) Phone.get(canvas, "activeMenu")).contains(Phone.text(13)));
        assertSame(Phone.text(5), Phone.get(canvas, "hint"));
        Phone.press(Phone.LEFT_SOFT);
        playing();
        assertEquals("/l0", Phone.get(stage, "levelPath"));
    }

    @Test
    public void highScoreIsTypedShownAndKept() throws Exception {
        newGame();
        put(292, 228);
        Phone.until(() -> Phone.state() == 4);
        int score = field(canvas, "score");
        Phone.press(Phone.LEFT_SOFT);
        playing();
        // Level 1's hazard takes the last life.
        player.lives = 1;
        put(40, 150);
        Phone.play('8');
        Phone.until(() -> Phone.state() == 5);
        // Multi-tap entry: '2' gives A, right moves on, and '2' '2' gives B, making "AB".
        Phone.press('2', Phone.RIGHT, '2', '2', Phone.LEFT_SOFT);
        assertEquals(4, Phone.state());
        assertSame(Phone.text(5), Phone.get(canvas, "hint"));
        // Down, down, press on the main menu opens the table, state 6. Its unused rows show an
        // empty name and 0.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.PRESS);
        assertEquals(6, Phone.state());
        assertTrue(Phone.lines((Menu) Phone.get(canvas, "activeMenu")).startsWith("1. AB " + score + "\n2.  0"));
        // The restart keeps the memory records, so the entry is still listed.
        canvas = Phone.restart();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.PRESS);
        assertTrue(Phone.lines((Menu) Phone.get(canvas, "activeMenu")).startsWith("1. AB " + score + "\n"));
    }
}
