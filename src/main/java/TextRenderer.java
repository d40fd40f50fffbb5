/*
 * Loads a table of five shorts per entry from a resource into parallel arrays, and draws white
 * text with the small proportional system font. The header holds five shorts, and only the second,
 * the entry count, is kept. Drawing always goes through drawLeft or drawCentered, which set the
 * font and colour first. drawText and drawCenteredText clip to a 128 by 149 area before drawing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    public Font font;
    public short lineHeight;
    public short[] ids;
    public short[] xs;
    public short[] widths;
    public short[] heights;
    public short[] durations;
    private short index;

    public TextRenderer() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public final void load(Image image, String filename) {
        try {
            DataInputStream din = new DataInputStream(getClass().getResourceAsStream(filename));
            // The line height is fixed at 16 and is not read from the file.
            lineHeight = 16;
            din.readShort();
            short glyphCount = din.readShort();
            din.readShort();
            din.readShort();
            din.readShort();
            // The arrays are sized from the count in the header, and entries are read in the same
            // order as the fields.
            ids = new short[glyphCount];
            xs = new short[glyphCount];
            widths = new short[glyphCount];
            heights = new short[glyphCount];
            durations = new short[glyphCount];
            index = 0;
            while (index < glyphCount) {
                ids[index] = din.readShort();
                xs[index] = din.readShort();
                widths[index] = din.readShort();
                heights[index] = din.readShort();
                durations[index] = din.readShort();
                index++;
            }
            din.close();
        } catch (Exception ex) {}
    }

    // 左對齊繪製文字 說明：在指定坐標以左對齊方式繪製文字。
    private void drawLeft(Graphics g, String txt, int x, int y) {
        g.setFont(font);
        g.setColor(16777215);
        g.drawString(txt, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // 置中對齊繪製文字 說明：在指定坐標以中心對齊方式繪製文字。
    private void drawCentered(Graphics g, String txt, int centerX, int y) {
        g.setFont(font);
        g.setColor(16777215);
        g.drawString(txt, centerX, y, Graphics.TOP | Graphics.HCENTER);
    }

    // 繪製文字 說明：對外文字繪製入口，固定為左對齊。
    public final void drawText(String txt, int x, int y, Graphics g) {
        g.setClip(0, 0, 128, 149);
        drawLeft(g, txt, x, y);
    }

    // 計算文字左對齊起始 X 說明：計算字串中心對齊所需的左起始 X 坐標。
    public final int centerX(String txt, int areaWidth, int y) {
        // Subtraction binds tighter than the shift. For "AB" in a 128 area, (128 - 24) >> 1 gives
        // 52.
        return areaWidth - measureWidth(txt) >> 1;
    }

    // 繪製置中文字 說明：繪製畫面置中的文字。
    public final void drawCenteredText(String txt, int y, Graphics g) {
        g.setClip(0, 0, 128, 149);
        // 64 is the middle of the 128-pixel clip width.
        drawCentered(g, txt, 64, y);
    }

    // 計算文字寬度 說明：計算字串繪製寬度。
    public static int measureWidth(String txt) {
        // Width is estimated at 12 pixels per character rather than taken from font metrics, so
        // "abc" gives 36.
        return txt.length() * 12;
    }

    // 繪製數字 說明：將數字轉換成字串並繪製。
    public final void drawNumber(int n, int x, int y, Graphics g) {
        // No clip is set here, so the number is drawn within whatever clip the Graphics already
        // has.
        drawLeft(g, "" + n, x, y);
    }
}
