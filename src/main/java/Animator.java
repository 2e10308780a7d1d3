import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The /FL12 font: the file holds the platform font's face, style and size as 16-bit values. */
public class Animator {
    Font font;

    void load(InputStream in) {
        try {
            DataInputStream d = new DataInputStream(in);
            // Face, style and size are read in the order fl12 writes them. If the read or getFont
            // fails, font stays null and drawCharAt uses the default font.
            font = Font.getFont(d.readShort(), d.readShort(), d.readShort());
        } catch (Exception e) {
            ErrorLogger.log(e, "FL12");
        }
    }

    void drawCharAt(Graphics g, char c, int x, int y) {
        g.setColor(UiStyle.color & 0xffffff);
        g.setFont(font != null ? font : Font.getDefaultFont());
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
