/*
 * Checks Menu selection, option cycling and multi-tap typing, and the Ledger's ranking and record
 * round trip, directly on the classes with no canvas, after Phone.ready.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus and the high-score table rest on.
 */
public class MenuRulesTest {

    @BeforeClass
    public static void device() throws Exception {
        Phone.ready();
    }

    @Test
    public void listSelectsOnlyVisibleSelectableItems() {
        Menu menu = new Menu(150, 100, 0);
        MenuItem first = menu.addItem(0, "first");
        menu.addItem(0, "hidden").setVisible(false);
        menu.addItem(1, "plain line");
        MenuItem last = menu.addItem(0, "last");
        menu.reset();
        // DOWN from the first item skips the hidden item and the plain line; the move itself
        // returns null.
        assertNull(menu.handleKey(0, Canvas.DOWN));
        assertSame(last, menu.handleKey(0, Canvas.FIRE));
        menu.handleKey(0, Canvas.DOWN);
        assertSame(last, menu.handleKey(0, Canvas.FIRE));
        menu.handleKey(0, Canvas.UP);
        assertTrue(menu.isActionSelected());
        assertNull(menu.handleKey(0, Canvas.RIGHT));
        assertSame(first, menu.handleKey(0, Canvas.FIRE));
    }

    @Test
    public void optionCyclesItsValuesBothWays() {
        Menu menu = new Menu(150, 100, 0);
        menu.setText(1, "Sound");
        MenuItem option = menu.addItem(0, new String[] { "On", "Off", "Auto" });
        menu.show();
        assertTrue(menu.isOptionSelected());
        // LEFT from index 0 wraps to 2; RIGHT then returns to 0 and FIRE steps on to 1.
        assertSame(option, menu.handleKey(0, Canvas.LEFT));
        assertEquals(2, option.getSelectedIndex());
        assertEquals("Sound: Auto", option.lines[0]);
        menu.handleKey(0, Canvas.RIGHT);
        menu.handleKey(0, Canvas.FIRE);
        assertEquals(1, option.getSelectedIndex());
    }

    @Test
    public void nameIsTypedWithPhoneKeys() {
        Menu menu = new Menu(150, 100, 1);
        menu.setText(0, "");
        // Two quick presses of 2 give B, RIGHT ends the cycle so the next 2 adds A, and 0 adds a
        // space; the presses must fall within 1000 ms of each other.
        menu.handleKey(Canvas.KEY_NUM2, Canvas.UP);
        menu.handleKey(Canvas.KEY_NUM2, Canvas.UP);
        menu.handleKey(0, Canvas.RIGHT);
        menu.handleKey(Canvas.KEY_NUM2, Canvas.UP);
        menu.handleKey(Canvas.KEY_NUM0, 0);
        assertEquals("BA ", menu.getText());
        menu.handleKey(0, Canvas.LEFT);
        assertEquals("BA", menu.getText());
        // Each RIGHT ends the cycle, so every 9 adds a W until the text reaches its 8-character
        // limit.
        for (int i = 0; i < 10; ++i) {
            menu.handleKey(0, Canvas.RIGHT);
            menu.handleKey(Canvas.KEY_NUM9, 0);
        }
        assertEquals("BAWWWWWW", menu.getText());
    }

    @Test
    public void ledgerRanksEntriesAndDropsTheLast() throws Exception {
        Ledger ledger = new Ledger(null, 0);
        // A null record leaves all scores at 0, and a score must be higher than a row's score to
        // take it.
        assertNull(ledger.createEntryMenu(0));
        int[] scores = { 300, 500, 100, 400, 200 };
        for (int i = 0; i < scores.length; ++i) {
            assertNotNull(ledger.createEntryMenu(scores[i]));
            ledger.addEntry("P" + scores[i]);
        }
        assertNull(ledger.createEntryMenu(100));
        // A tie goes below the row it ties with; the lowest row drops out.
        assertNotNull(ledger.createEntryMenu(400));
        ledger.addEntry("TIE");
        // Written at offset 3 and read back from there, so the table must survive the record round
        // trip.
        byte[] record = new byte[3 + Ledger.dataSize()];
        ledger.write(record, 3);
        assertEquals(lines("1. P500 500", "2. P400 400", "3. TIE 400", "4. P300 300", "5. P200 200"),
                Phone.lines(new Ledger(record, 3).createTableMenu()));
    }

    private static String lines(String... lines) {
        return String.join("\n", lines);
    }
}
