/**
 * The high-score table, kept inside the game record: rows of a name and a score in rank order.
 */
public class Ledger {
    private static final int rows = 5;
    // Size of the menus this table makes.
    public int width, height;
    private String[] names = new String[rows];
    private int[] scores = new int[rows];
    private int entryScore, entryRank;

    /**
     * Each row takes the name's bytes, padded with zeros, and a four-byte score.
     */
    public static int dataSize() {
        // With 5 rows and 8-byte names: 5 * (8 + 4) = 60 bytes.
        return rows * (Menu.textLength + 4);
    }

    /**
     * Reads the table from the record at offset; a null record gives an empty table.
     */
    public Ledger(byte[] record, int offset) {
        for (int i = 0; i < rows; ++i) {
            StringBuffer name = new StringBuffer();
            if (record != null) {
                // A name ends at its first zero byte or after textLength bytes, whichever comes
                // first.
                for (int c = 0; c < Menu.textLength && record[offset + c] != 0; ++c) {
                    name.append((char) record[offset + c]);
                }
                // The offset moves by the whole name field even when the name is shorter.
                offset += Menu.textLength;
                for (int b = 0; b < 4; ++b) {
                    // Scores are big-endian. The & 255 keeps a byte above 127 from carrying sign
                    // bits into the score.
                    this.scores[i] = this.scores[i] << 8 | record[offset++] & 255;
                }
            }
            this.names[i] = name.toString();
        }
    }

    public void write(byte[] data, int offset) {
        for (int i = 0; i < rows; ++i) {
            for (int c = 0; c < Menu.textLength; ++c) {
                // Each char is stored as one byte, so only its low eight bits survive. Characters
                // past textLength are cut.
                data[offset++] = (byte) (c < this.names[i].length() ? this.names[i].charAt(c) : 0);
            }
            for (int shift = 24; shift >= 0; shift -= 8) {
                data[offset++] = (byte) (this.scores[i] >>> shift);
            }
        }
    }

    /**
     * Returns null when the score does not beat the lowest row; else remembers the score and its
     * rank and returns a page on which the player types a name.
     */
    public Menu createEntryMenu(int score) {
        int rank = 0;
        // The rank is the first row with a lower score, so a tie goes below the row it ties with.
        // On an empty table every row holds 0, so a score of 0 is turned away.
        while (rank < rows && this.scores[rank] >= score) {
            ++rank;
        }
        if (rank == rows) {
            return null;
        }
        this.entryScore = score;
        this.entryRank = rank;
        // The entry page is a text page (kind 1). Its empty typed text makes it take a name.
        Menu menu = new Menu(this.width, this.height, 1);
        menu.align = 1;
        menu.addItem(1, (rank + 1) + ". " + score);
        menu.setText(0, "");
        return menu;
    }

    /**
     * Puts the name with the remembered score at its rank; the last row drops out.
     */
    public void addEntry(String name) {
        // Rows move down from the bottom so none is overwritten before it is copied, and the old
        // last row is lost. This uses the rank and score from the last createEntryMenu that did
        // not return null.
        for (int i = rows - 1; i > this.entryRank; --i) {
            this.names[i] = this.names[i - 1];
            this.scores[i] = this.scores[i - 1];
        }
        this.names[this.entryRank] = name;
        this.scores[this.entryRank] = this.entryScore;
    }

    public Menu createTableMenu() {
        Menu menu = new Menu(this.width, this.height, 1);
        for (int i = 0; i < rows; ++i) {
            menu.addItem(1, (i + 1) + ". " + this.names[i] + " " + this.scores[i]);
        }
        return menu;
    }
}
