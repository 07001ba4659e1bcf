package app.midlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's texts in the colour the caller set on the Graphics. It holds its own font, so
 * the line height is known before the first paint lays out a screen.
 */
public class TextRenderer
{
    /**
     * The large size: the screens are laid out for lines of about 16 px, which the stats screen
     * needs to scroll.
     */
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /**
     * The anchor is MIDP's, which reads 0 as top-left.
     */
    public void drawString(Graphics graphics, String text, int x, int y, int anchor)
    {
        graphics.setFont(this.font);
        graphics.drawString(text, x, y, anchor);
    }

    public int getLineHeight()
    {
        return this.font.getHeight();
    }

    /**
     * The width of the first length characters of text.
     */
    public int stringWidth(String text, int length)
    {
        return this.font.substringWidth(text, 0, length);
    }
}
