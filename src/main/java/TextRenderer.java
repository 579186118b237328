import javax.microedition.lcdui.Graphics;

/**
 * 描边文字
 */
public final class TextRenderer {

    /**
     * The text is drawn one pixel off in each direction in the outline colour, then on top in its
     * own colour.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int rgb, int outlineRgb) {
        g.setColor(outlineRgb);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(rgb);
        g.drawString(text, x, y, anchor);
    }
}
