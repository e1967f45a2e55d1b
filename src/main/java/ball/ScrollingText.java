/*
 * Holds text inside a fixed rectangle, wraps it into lines that fit the width, and keeps a scroll
 * position as the index of the first shown line. setText wraps the text and resets the scroll
 * position; scrollUp and scrollDown move that index within the line count. paintText draws the
 * wrapped lines from that index, while paintScores draws the first five values of
 * HighScores.scores, shifted by the same index. Both paint methods clip to the panel bounds,
 * restore a full-screen clip, and add up and down arrows when the area is scrollable.
 */
package ball;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class ScrollingText implements GameConstants {
    public static final char    NEWLINE         = '\n';
    
    protected int left, top, width, height;
    
    public static final int     WHITE           = 0xFFFFFF, DARK_COLOR = 0x3333FF, 
                                ACCENT_COLOR = 0x004488;
    
    private static final int    ARROW_COLOR     = 0x777799, NO_OFFSET = 0, 
                                ARROW_SIZE = 8, ARROW_GAP = 2;
    
    private Font                font;
    private Vector              lines; // String
    private boolean             scrollable;
    private int                 yOffset, firstLine, lineCount, visibleLines;
    private boolean             focused;
    
    
    /**
     * visibleLines is the whole number of font lines that fit; e.g. height 100 with a 16-pixel
     * font gives 6. A null text leaves lineCount at 0, so nothing is drawn.
     */
    ScrollingText(Font font, String txt, boolean scrollable, 
                    int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.font = font;
        if (txt != null)
            setText(txt);
        this.scrollable = scrollable;
        this.visibleLines = height / font.getHeight();
    }
    
    
    /**
     * Edges are inclusive, so rectangles that only touch count as intersecting: a at x 0 with
     * width 10 and b at x 10 give 10 <= 10, which is true.
     */
    public static boolean intersects(int ax, int ay, int awidth, int aheight, 
                                      int bx, int by,
                                        int bwidth, int bheight) {
        if ( (by + bheight) >= ay && by <= (ay + aheight) )
            if ( (bx + bwidth) >= ax && bx <= (ax + awidth) )
                return true;
        return false;
    }
    
    
    void setText(String txt) {
        if (txt != null) {
            // Lines wrap at 17 pixels less than the box width. Resetting firstLine below makes
            // every new text start from the top.
            lines = wrapText(txt, font, width - 17);
        } else {
            lines = null;
        }
        firstLine = 0;
        lineCount = (lines != null) ? lines.size() : 0;
    }
    
    void setYOffset(int y) {
        yOffset = y;
    }
    
    void focus() {
        focused = true;
    }
    
    void unfocus() {
        focused = false;
    }
    
    
    void scrollUp() {
        if (--firstLine < 0) 
            firstLine = 0;
    }
    
    
    void scrollDown() {
        // The increment is undone when the last visible line would pass the end. With 8 lines and
        // 6 visible, firstLine stops at 2. When all lines fit, it stays at 0.
        if (++firstLine + visibleLines > lineCount)
            firstLine--;
    }
    
    
    void paintScores(Graphics g) {
        if (focused) {
            g.setColor(DARK_COLOR);
        } else {
            g.setColor(WHITE);
        }
        g.setClip(0, 0, panelBounds[0] + panelBounds[2], panelBounds[1] + panelBounds[3]);
        int y;
        if (lineCount > 0) {
            // Scores start one line below the top. Wrapped lines only gate drawing through
            // lineCount, and the scroll index moves them up one font height per step.
            y = top + 1 + font.getHeight();
            for (int i = 0; i < 5; i++) {
                UiStrings.drawText(font, g, "" + HighScores.scores[i], left + 1 + 80,
                        y + yOffset - firstLine * font.getHeight(), g.TOP | g.LEFT);
                y += font.getHeight();
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (scrollable) {
                paintArrows(g);
            }
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }
    
    
    void paintText(Graphics g) {
        if (focused) {
            g.setColor(DARK_COLOR);
        } else {
            g.setColor(WHITE);
        }
        g.setClip(0, 0, panelBounds[0] + panelBounds[2], panelBounds[1] + panelBounds[3]);
        int y;
        if (lineCount > 0) {
            int dropLines = firstLine;
            y = top + 1;
            Enumeration e = lines.elements();
            // Lines above firstLine are used up without drawing. Drawing stops once y is within 2
            // pixels of the bottom edge.
            while (e.hasMoreElements() && y < top + height - 2) {
                if (dropLines > 0) {
                    e.nextElement();
                    dropLines--;
                } else {
                    UiStrings.drawText(font, g, (String) e.nextElement(), left + 1, y + yOffset,
                            g.TOP | g.LEFT);
                    y += font.getHeight();
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (scrollable) {
                paintArrows(g);
            }
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }
    
    
    private void paintArrows(Graphics g) {
        int xStart;
        // Both arrows share this x. Each is drawn first in black, 2 pixels left and 1 pixel
        // further out, then in the arrow colour, which leaves a shadow.
        xStart = left + width + ARROW_GAP - ARROW_SIZE / 2 - 4;
        if (firstLine > 0) {
            g.setColor(0x000000);
            drawArrow(g, xStart - 2, top + ARROW_GAP - 1, ARROW_SIZE, ARROW_SIZE);
            g.setColor(ARROW_COLOR);
            drawArrow(g, xStart, top + ARROW_GAP, ARROW_SIZE, ARROW_SIZE);
        }
        // The down arrow shows only while lines remain below the visible window.
        if ((firstLine + visibleLines) < lineCount) {
            g.setColor(0x000000);
            drawArrow(g, xStart - 2, top + height - ARROW_GAP + 1, ARROW_SIZE,
                    -ARROW_SIZE);
            g.setColor(ARROW_COLOR);
            drawArrow(g, xStart, top + height - ARROW_GAP, ARROW_SIZE, -ARROW_SIZE);
        }
    }
    
    
    /**
     * The sign of dy picks the direction in which rows are drawn away from y, so a positive dy
     * points the tip up. Widths grow every two rows: size 8 and dy 8 give rows of width 1, 1, 3,
     * 3, 5, 5, 7, 7, each centred on x.
     */
    private void drawArrow(Graphics g, int x, int y, int size, int dy) {
        int len = Math.abs(dy);
        for (int i = 0; i < len; i++) {
            int t = ((size * ((i / 2) * 2)) / len) + 1;
            int x0 = x - t / 2;
            int y0 = (dy > 0) ? y + i : y - i;
            g.drawLine(x0, y0, x0 + t, y0);
        }
    }
    
    /**
     * Split string by newlines and by text width into a vector of lines
     * 
     * @param s
     *            String to split
     * @param f
     *            Font
     * @param textWidth
     *            int Text width
     * @return Vector : (Object) of String
     */
    public static Vector wrapText(String s, Font f, int textWidth) {
        if (f == null)
            f = Font.getDefaultFont();
        try {
            final Vector lines = new Vector(); 
            int lineWidth = textWidth;

            int offset = 0, startOffset = offset;
            int linePixels = 0, length = s.length();
            char[] data = s.toCharArray();
            StringBuffer buf = new StringBuffer();
            while (offset < length) {
                char next = data[offset];
                // Each newline closes the current line, so two newlines in a row produce an empty
                // line.
                if (next == NEWLINE) {
                    linePixels = 0;
                    lines.addElement(buf.toString());
                    buf.setLength(0);
                } else {
                    int charWidth = f.charWidth(next);
                    linePixels += charWidth;
                    // The character that overflows opens the next line. If even the first
                    // character is wider than the limit, an empty line is added before it.
                    if (linePixels > lineWidth) {
                        linePixels = charWidth;
                        lines.addElement(buf.toString());
                        buf.setLength(0);
                        buf.append(next);
                    } else {
                        buf.append(next);
                    }
                }
                offset++;
            }
            // Text after the last newline is kept, but a trailing newline adds no empty line.
            if (buf.length() > 0) {
                lines.addElement(buf.toString());
                buf.setLength(0);
            }
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
