import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of rows x cols items with one selected, or a framed box of text lines showing rows of
 * them at a time. Menus draw their own art; the grid keeps the selection and reports a confirm
 * key to listener.
 */
public class ItemGrid {
    public static ItemListener listener;
    /**
     * Text lines are this many pixels apart.
     */
    public static final int lineHeight = 17;
    public String[] lines;
    public int x;
    public int y;
    public int rows;
    public int cols;
    public int width;
    public int height;
    private int selected;
    /**
     * Only an enabled grid takes keys. A scrolling text box moves on through its lines.
     */
    public boolean enabled = true;
    public boolean scrolling;
    public boolean visible;
    private int topLine;
    private int scrollTicks;

    public ItemGrid(Image[] items, int x, int y, int rows, int cols) {
        this(items, null, x, y, rows, cols, 0);
    }

    public ItemGrid(Image[] items, String[] lines, int x, int y, int rows, int cols, int width) {
        this.lines = lines;
        this.x = x;
        this.y = y;
        this.rows = rows;
        this.cols = cols;
        this.width = width;
        height = rows * lineHeight + 12;
    }

    /**
     * Left and right move along the row and up and down between rows, wrapping at the ends. A
     * confirm key reports the selected item.
     */
    public void handleKey(int key) {
        if (!enabled) {
            return;
        }
        int row = selected / cols;
        int col = selected % cols;
        switch (key) {
            case -3:
            case Canvas.KEY_NUM4:
                col = (col + cols - 1) % cols;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                col = (col + 1) % cols;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                row = (row + rows - 1) % rows;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                row = (row + 1) % rows;
                break;
            default:
                if (MainCanvas.isActionKey(key)) {
                    listener.onMenuEvent(this, key, selectedIndex());
                }
                return;
        }
        selected = row * cols + col;
    }

    public int selectedIndex() {
        return selected;
    }

    public void centerX() {
        x = (MainCanvas.screenW - width) / 2;
    }

    public void centerY() {
        y = (MainCanvas.screenH - height) / 2;
    }

    public void focus() {
        enabled = true;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Draws the visible lines in a frame 24 px wider than the text width.
     */
    public void paint(Graphics g) {
        if (!visible || lines == null) {
            return;
        }
        MainCanvas.drawFrame(g, x, y, width + 24, height, 0x102040);
        g.setFont(MainCanvas.textFont);
        g.setColor(16777215);
        for (int i = 0; i < rows && topLine + i < lines.length; i++) {
            g.drawString(lines[topLine + i], x + 10, y + 6 + i * lineHeight, 20);
        }
    }

    /**
     * Called once a frame: a scrolling box shows the next line every ten frames until its last
     * line is in view.
     */
    public void tickScroll() {
        if (scrolling && ++scrollTicks % 10 == 0 && topLine + rows < lines.length) {
            topLine++;
        }
    }
}
