import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The /FL12 font. The file holds three big-endian 16-bit values: the face, style and size of the
 * platform font (javax.microedition.lcdui.Font constants) that draws the characters.
 */
public class Animator {
    Font font;

    void load(InputStream in) {
        try {
            DataInputStream d = new DataInputStream(in);
            font = Font.getFont(d.readShort(), d.readShort(), d.readShort());
        } catch (Exception e) {
            ErrorLogger.log(e, "FL12");
        }
    }

    /** Draws c with its top-left corner at (x,y) in UiStyle.color. */
    void drawCharAt(Graphics g, char c, int x, int y) {
        g.setColor(UiStyle.color & 0xffffff);
        g.setFont(font != null ? font : Font.getDefaultFont());
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
