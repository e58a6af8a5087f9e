/*
 * Drives a GameCanvas started by Phone through key presses and checks its state numbers, active
 * menu and hint, the sound settings, and that exiting saves what a restart reads back. Each test
 * starts with a fresh canvas.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The menu jobs, driven through the real canvas with the Siemens keys.
 */
public class MenuTest {
    private GameCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = Phone.start();
    }

    private Menu activeMenu() throws Exception {
        return (Menu) Phone.get(canvas, "activeMenu");
    }

    @Test
    public void mainMenuMovesOverVisibleItemsAndActivates() throws Exception {
        assertSame(Phone.get(canvas, "mainMenu"), activeMenu());
        assertEquals(Phone.text(27), Phone.get(canvas, "hint"));
        // Continue is hidden until a level was reached: two steps down from New game reach the
        // sound settings, past High scores; the digit 8 moves as the joystick does.
        Phone.press(Phone.DOWN, '8', Phone.LEFT_SOFT);
        assertEquals(2, Phone.state());
        Phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.UP, '2', '5');
        assertEquals(9, Phone.state());
    }

    @Test
    public void helpAndAboutScrollAndGoBack() throws Exception {
        // Three steps down and a press open a scrolling page in state 3 that starts at its top.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.PRESS);
        assertEquals(3, Phone.state());
        Menu help = activeMenu();
        assertFalse(help.canScrollUp());
        assertTrue(help.canScrollDown());
        Phone.press(Phone.DOWN);
        assertTrue(help.canScrollUp());
        // Thirty steps are enough to reach its end.
        for (int i = 0; i < 30; ++i) {
            Phone.press(Phone.DOWN);
        }
        assertFalse(help.canScrollDown());
        // Back, then four steps down and a press open a second page in the same state, held in a
        // different Menu.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.PRESS);
        assertEquals(3, Phone.state());
        assertNotSame(help, activeMenu());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.state());
    }

    @Test
    public void soundSettingsSwitchWhatTheyName() throws Exception {
        SoundSettings sound = canvas.soundSettings;
        // Two steps down open the sound settings; Phone.printed returns what a call prints, so an
        // empty result means that output is switched off.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.PRESS);
        assertEquals(Phone.text(28), Phone.get(canvas, "hint"));
        // The first press switches tones off while melodies still play.
        Phone.press(Phone.PRESS);
        assertEquals("", Phone.printed(() -> sound.playTone(0)));
        assertTrue(Phone.printed(() -> sound.playMelody(0)).startsWith("Melody"));
        // RIGHT, DOWN and LEFT turn tones back on and melodies off.
        Phone.press(Phone.RIGHT, Phone.DOWN, Phone.LEFT);
        assertTrue(Phone.printed(() -> sound.playTone(0)).startsWith("Tone"));
        assertEquals("", Phone.printed(() -> sound.playMelody(0)));
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals("", Phone.printed(() -> sound.vibrate(100)));
        // The item after that leaves flag 8 clear, and one more RIGHT prints that the light is on.
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertFalse(sound.isFlagSet(8));
        assertEquals("Light: on", Phone.printed(() -> Phone.press(Phone.RIGHT)).trim());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.state());
    }

    @Test
    public void exitSavesAndNextStartRestores() throws Exception {
        // Music off, a level reached, a score and a table row; then Exit.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.PRESS, Phone.DOWN, Phone.RIGHT, Phone.RIGHT_SOFT);
        // Turn and score are written by name; 700 takes the first row of the empty table.
        Phone.set(canvas, "turn", Byte.valueOf((byte) 3));
        Phone.set(canvas, "score", Integer.valueOf(1234));
        Ledger ledger = (Ledger) Phone.get(canvas, "ledger");
        ledger.createEntryMenu(700);
        ledger.addEntry("ANNA");
        // Five UPs reach the top, then five DOWNs and a press choose the last item, which leaves
        // state -1.
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.PRESS);
        assertEquals(-1, Phone.state());

        // A new canvas reads back the saved turn and score.
        canvas = Phone.restart();
        assertEquals(Byte.valueOf((byte) 3), Phone.get(canvas, "turn"));
        assertEquals(Integer.valueOf(1234), Phone.get(canvas, "score"));
        // Continue is shown now, so the settings are one step further down.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.PRESS);
        assertEquals(6, Phone.state());
        // The saved row heads the table after the restart.
        assertTrue(Phone.lines(activeMenu()).startsWith("1. ANNA 700\n"));
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.PRESS);
        assertEquals(2, Phone.state());
        // Sound kept index 0 and music index 1, as they were set before the exit.
        assertEquals(0, ((MenuItem) Phone.get(canvas.soundSettings, "soundItem")).getSelectedIndex());
        assertEquals(1, ((MenuItem) Phone.get(canvas.soundSettings, "musicItem")).getSelectedIndex());
    }
}
