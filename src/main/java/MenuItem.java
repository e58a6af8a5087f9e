/**
 * One entry of a Menu: a selectable action or option (type 0), a plain line (type 1) or a
 * paragraph wrapped to the menu's width (type 2).
 */
public class MenuItem {
    int type;
    // The lines drawn; an option's single line shows its label and value.
    String[] lines;
    // An option's values, cycled through; null for every other item.
    String[] values;
    String label;
    boolean visible = true;
    private int selectedIndex;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        // Rewrites the drawn line from label and value, so lines and values must be set before the
        // first call.
        this.lines[0] = this.label + ": " + this.values[index];
    }
}
