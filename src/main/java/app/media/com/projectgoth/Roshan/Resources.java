/*
 * Maps numeric ids to texts and RGB colours by switch, and draws the app's shared shapes from
 * them: plain backgrounds, nested frame rectangles, gradient selection bars, icons coloured by
 * entry type and small arrow triangles. Unknown ids fall through to an empty string or 0, which is
 * black.
 */
package app.media.com.projectgoth.Roshan;

import javax.microedition.lcdui.Graphics;

// the texts and colours of the app by id, and the drawing helpers of its screens
public final class Resources {

    public static String getString(int id)
    {
        switch (id) {
            case 25: return "File system access denied";
            case 120: return "Error";
            case 125: return "File too large";
            case 152: return "Notice";
            case 238: return "Please wait...";
            case 280: return "Files";
            case 292: return "Photo";
            case 316: return "No files found";
            case 353: return "Camera access denied";
            case 400: return "Media";
            case 401: return "Files";
            case 402: return "Camera";
            case 403: return "Photo size";
            case 404: return "Exit";
            case 405: return "Back";
            case 406: return "Capture";
            case 407: return "Device default";
        }
        return "";
    }

    public static int getColor(int id)
    {
        switch (id) {
            case 32: return 0xE0A000; // folder
            case 33: return 0x20A020; // picture
            case 34: return 0x8040C0; // audio
            case 35: return 0x808080; // other file
            case 36: return 0x2060C0; // back
            case 47: return 0x000000; // text
            case 48: return 0x404040; // status text
            case 62: return 0x3070C0; // header gradient, top
            case 63: return 0x103060; // header gradient, bottom
            case 64: return 0xFFFFFF; // header text
            case 66: return 0xC0D8F0; // selection bar, top
            case 67: return 0x80A8D8; // selection bar, bottom
            case 68: return 0x305080; // selection bar edge
            case 83: return 0x000000; // selected entry
            case 84: return 0x303030; // other entries
            case 85: return 0xF4F4F4; // background
            case 86: return 0x103060; // frame
        }
        return 0;
    }

    public static int[] createGradient(int from, int to, int steps)
    {
        // Red, green and blue (shifts 16, 8, 0) are interpolated separately, entry i being from +
        // (to - from) * i / (steps - 1); the top byte is dropped. The first entry is from and the
        // last is to, and max(..., 1) keeps a single step from dividing by zero. Example: 0x000000
        // to 0x0000FF in 3 steps gives blue 0, 127, 255; zero steps give an empty array.
        int[] colors = new int[steps];
        for (int i = 0; i < steps; i++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (from >> shift) & 0xFF;
                int b = (to >> shift) & 0xFF;
                color |= (a + (b - a) * i / Math.max(steps - 1, 1)) << shift;
            }
            colors[i] = color;
        }
        return colors;
    }

    public static String truncate(String text, int width, Graphics graphics)
    {
        // Shortens from the end until the prefix plus "..." fits; if even "..." is wider than
        // width the loop stops at length 0 and "..." alone comes back.
        if (graphics.getFont().stringWidth(text) <= width)
            return text;
        int length = text.length();
        while ((length > 0) && (graphics.getFont().stringWidth(text.substring(0, length) + "...") > width))
            length--;
        return new StringBuffer().append(text.substring(0, length)).append("...").toString();
    }

    public static void drawBackground(Graphics graphics, int x, int y, int border, int width, int height, boolean top, boolean bottom)
    {
        // One colour fills the area; border, top and bottom take no part.
        graphics.setColor(getColor(85));
        graphics.fillRect(x, y, width, height);
    }

    public static void drawFrame(Graphics graphics, int x, int y, int border, int width, int height)
    {
        // The clip is reset to the whole screen so an earlier clip can't cut the frame; each of
        // the border rectangles sits 1 px inside the last, and drawRect with width - 1 covers
        // exactly width pixels.
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setColor(getColor(86));
        for (int i = 0; i < border; i++)
            graphics.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
    }

    public static void drawSelectionBar(Graphics graphics, int x1, int x2, int y1, int y2, int from, int to, int edge)
    {
        // One line per row from y1 to y2 - 1, with y2 - y1 gradient colours; the edge rectangle
        // covers those rows and columns x1 to x2.
        int[] colors = createGradient(from, to, y2 - y1);
        for (int i = 0; i < colors.length; i++) {
            graphics.setColor(colors[i]);
            graphics.drawLine(x1, y1 + i, x2, y1 + i);
        }
        graphics.setColor(edge);
        graphics.drawRect(x1, y1, x2 - x1, y2 - y1 - 1);
    }

    public static void drawIcon(Graphics graphics, int type, int x, int y, int anchor)
    {
        // The entry type serves as a colour id, so ListItem types 32 to 36 give the list colours;
        // anchor takes no part.
        graphics.setColor(getColor(type));
        graphics.fillRect(x + 1, y + 2, 10, 9);
    }

    public static void drawUpArrow(Graphics graphics, int x, int y)
    {
        graphics.setColor(getColor(86));
        // Arrows are 4 px triangles: up and down put the tip 4 px above or below (x, y), left has
        // its tip at x and right at x + 4; filled takes no part.
        graphics.fillTriangle(x, y - 4, x - 4, y, x + 4, y);
    }

    public static void drawDownArrow(Graphics graphics, int x, int y)
    {
        graphics.setColor(getColor(86));
        graphics.fillTriangle(x, y + 4, x - 4, y, x + 4, y);
    }

    public static void drawLeftArrow(Graphics graphics, boolean filled, int x, int y)
    {
        graphics.setColor(getColor(86));
        graphics.fillTriangle(x, y, x + 4, y - 4, x + 4, y + 4);
    }

    public static void drawRightArrow(Graphics graphics, boolean filled, int x, int y)
    {
        graphics.setColor(getColor(86));
        graphics.fillTriangle(x + 4, y, x, y - 4, x, y + 4);
    }
}
