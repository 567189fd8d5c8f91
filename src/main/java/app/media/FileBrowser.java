/*
 * Runs as a background thread that lets the user walk the device file system and open a picture.
 * The UI thread calls activateSelected, moveUp, moveDown, scrollLeft and scrollRight, which change
 * the shared fields under this object's lock. activateSelected also wakes the worker with notify.
 * run then acts on the task code: 0 lists the filesystem roots, 1 lists the folder in currentPath,
 * and 2 reads the file at currentPath into image and imageBytes. After each task it sets task back
 * to -1, waits, and requests a repaint. paint draws either the list, centred on the selection
 * (mode 0), or the loaded picture with scroll arrows (mode 1).
 */
package app.media;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.media.com.projectgoth.Roshan.MainCanvas;
import app.media.com.projectgoth.Roshan.Resources;

public final class FileBrowser extends Thread {
    private Image image;
    /**
     * Index into entries of the highlighted row; reset to 0 each time a listing is rebuilt.
     */
    private int selectedIndex;
    /**
     * Text shown in image mode while imageBytes is null; starts as string 238 and is replaced by
     * the error message when a load fails.
     */
    public String statusMessage;
    /**
     * Vertical offset of the picture in pixels, changed in steps of at most 20 and never below 0.
     */
    private int scrollY;
    private int scrollX;
    private MainCanvas host;
    /**
     * 0 shows the list, 1 shows the picture; activateSelected sets 1 when an image entry is
     * chosen.
     */
    public int mode;
    private int headerHeight;
    /**
     * One ListItem per visible row, rebuilt by task 0 and task 1.
     */
    private Vector entries;
    /**
     * Folders entered so far, newest last; its top is the folder being listed, and task 0 empties
     * it.
     */
    private Vector pathStack;
    public byte[] imageBytes;
    private String currentPath;
    /**
     * Work request read by run; its default of 0 makes the first pass list the roots, and -1 means
     * idle.
     */
    public int task;
    private int[] gradientColors;
    private int itemHeight;
    /**
     * Default font height, used as the row height for unselected entries and as the height of the
     * header band.
     */
    private int lineHeight;
    /**
     * Screen width minus one line height, leaving a column on the right for the scroll arrows.
     */
    private int viewWidth;

    public FileBrowser(MainCanvas host)
    {
        this.mode = 0;
        this.host = host;
        this.lineHeight = MainCanvas.graphics.getFont().getHeight();
        this.headerHeight = (MainCanvas.lineHeight + 6);
        this.itemHeight = (MainCanvas.boldFont.getHeight() + 4);
        this.viewWidth = (MainCanvas.screenWidth - this.lineHeight);
        this.statusMessage = Resources.getString(238);
        this.entries = new Vector();
        this.pathStack = new Vector();
    }

    public final void run() {
        while (true) {
            // task 0: list the roots, 1: list currentPath, 2: load the image at currentPath
            if (this.task == 0) {
                // Going back to the roots discards the folder history, so a root chosen next
                // becomes the only element and its listing gets a back entry with a null path.
                this.pathStack.removeAllElements();
                this.selectedIndex = 0;
                try {
                    // A denied file-system permission surfaces as SecurityException and gets its
                    // own message (25), separate from other failures (316).
                    Enumeration roots = FileSystemRegistry.listRoots();
                    this.entries.removeAllElements();
                    while (roots.hasMoreElements()) {
                        String root = (String) roots.nextElement();
                        // Only root names shorter than 5 characters are kept; for example, "E:/"
                        // (3 characters) is listed, while a name like "Memory card/" is dropped.
                        if (root.length() < 5) {
                            this.entries.addElement(new ListItem(32, 0, root, root));
                        }
                    }
                } catch (SecurityException e) {
                    this.host.showMessage(Resources.getString(25), MainCanvas.commandCode, Resources.getString(120), MainCanvas.screenState, 2, -1);
                } catch (Exception e) {
                    this.host.showMessage(Resources.getString(316), MainCanvas.commandCode, Resources.getString(120), MainCanvas.screenState, 2, -1);
                }

                // Clearing the task sends the next loop pass into the timed wait instead of
                // repeating the listing.
                this.task = -1;
            }
            else {
                if (this.task == 1) {
                    FileConnection connection = null;
                    String path = this.currentPath;
                    this.selectedIndex = 0;
                    try {
                        connection = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(path).toString(), Connector.READ);
                        Enumeration names = connection.list();
                        // entries is cleared only after open and list succeed, so a failure keeps
                        // the previous rows while selectedIndex is already 0.
                        this.entries.removeAllElements();
                        // first entry leads back to the parent folder, or to the roots
                        if (this.pathStack.size() != 1)
                            this.entries.addElement(new ListItem(36, 0, this.pathStack.elementAt(this.pathStack.size() - 1).toString(), "..."));
                        else {
                            // A stack of one element means a root is being listed; the null path
                            // tells activateSelected to return to the root list. A non-null path
                            // only marks "go to parent", because the parent itself is taken from
                            // pathStack.
                            this.entries.addElement(new ListItem(36, 0, null, "..."));
                        }
                        while (names.hasMoreElements()) {
                            String name = (String)names.nextElement();
                            int type = 0;
                            String lower = name.toLowerCase();
                            // 32 folder, 34 audio, 33 image, 35 other file, 36 back entry
                            if (lower.endsWith("/"))
                                type = 32;
                            else if (lower.endsWith(".mp3"))
                                type = 34;
                            else if ((lower.endsWith(".gif")) || (lower.endsWith(".jpeg")) || (lower.endsWith(".jpg")) || (lower.endsWith(".png")))
                                type = 33;
                            else if (!lower.endsWith("..."))
                                type = 35;
                            else {
                                type = 36;
                            }

                            // The full path is the folder path plus the child name; for example,
                            // "E:/Images/" plus "cat.jpg" gives "E:/Images/cat.jpg".
                            this.entries.addElement(new ListItem(type, 0, new StringBuffer().append(path).append(name).toString(), name));
                        }
                    }
                    catch (Exception e)
                    {
                        // Listing errors are shown with the exception's own text rather than a
                        // resource string.
                        this.host.showMessage(e.toString(), MainCanvas.commandCode, Resources.getString(120), MainCanvas.screenState, 2, -1);
                    }
                    finally
                    {
                        // The connection is closed on both the success and the error path; errors
                        // from close are ignored so they cannot hide the listing result.
                        if (connection != null) {
                            try {
                                connection.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    this.task = -1;
                }
                else if (this.task == 2) {
                    try {
                        FileConnection connection = null;
                        ByteArrayOutputStream buffer = null;
                        String path = this.currentPath;
                        int size = 0;
                        try {
                            connection = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(path).toString(), Connector.READ);

                            // The 153600-byte limit equals 150 × 1024; files above it are not read
                            // at all.
                            size = (int)connection.fileSize();

                            // larger files are refused
                            if (size <= 153600) {
                                InputStream input = connection.openInputStream();
                                buffer = new ByteArrayOutputStream();
                                int n;
                                // The file is copied one byte at a time into the buffer before
                                // decoding.
                                while ((n = input.read()) != -1) {
                                    buffer.write(n);
                                }
                                byte[] bytes = buffer.toByteArray();
                                // The bytes are decoded first, and imageBytes is assigned only if
                                // createImage does not throw.
                                this.image = Image.createImage(bytes, 0, bytes.length);

                                this.imageBytes = bytes;
                            } else {
                                // This message, like any other failure, reaches statusMessage
                                // through the two catch blocks below.
                                throw new Exception(Resources.getString(125));
                            }
                        }
                        catch (Exception e)
                        {
                            // Only the message is carried on, and the outer catch stores it in
                            // statusMessage for paint to show.
                            throw new Exception(e.getMessage());
                        } finally {
                            if (connection != null) {
                                try {
                                    connection.close();
                                } catch (Exception e) {
                                }
                            }
                            if (buffer != null)
                                try {
                                    buffer.close();
                                }
                                catch (Exception e)
                                {
                                }
                        }
                    }
                    catch (Exception e)
                    {
                        this.statusMessage = e.getMessage();
                    }
                    this.task = -1;
                    // Scrolling is reset so the new picture starts at its top-left corner.
                    this.scrollY = 0;
                    this.scrollX = 0;
                }
                else {
                    // The wait is on this object's monitor, which activateSelected's notify uses.
                    // Without a notify, the thread wakes after 30 seconds, sees task -1 again and
                    // waits again.
                    synchronized (this) {
                        try {
                            wait(30000L);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // A repaint is requested after every pass, including idle timeouts, so the screen
            // shows the results of any finished task.
            this.host.requestRepaint(Integer.MAX_VALUE);
        }
    }

    /**
     * Acts on the highlighted entry: a folder (32) is pushed and listed, a back entry (36) pops a
     * level or returns to the roots, and an image (33) switches to image mode and loads it. Other
     * types change nothing, though the worker is still notified.
     */
    public final void activateSelected()
    {
        synchronized (this)
        {
            // An empty list, for example when no root passed the length filter, shows message 316
            // and returns without waking the worker.
            if (this.entries.size() == 0) {
                this.host.showMessage(Resources.getString(316), 43, Resources.getString(152), MainCanvas.screenState, 1, -1);
                this.host.requestRepaint(Integer.MAX_VALUE);
                return;
            }
            switch (((ListItem)this.entries.elementAt(this.selectedIndex)).type) {
                case 32:
                    this.currentPath = ((ListItem)this.entries.elementAt(this.selectedIndex)).path;
                    this.pathStack.addElement(this.currentPath);
                    this.task = 1;
                    break;
                case 36:
                    if (((ListItem)this.entries.elementAt(this.selectedIndex)).path != null) {
                        // The current folder is popped and the new top becomes the folder to list;
                        // for example, ["E:/", "E:/Images/"] becomes ["E:/"] with currentPath
                        // "E:/".
                        this.pathStack.removeElementAt(this.pathStack.size() - 1);
                        this.currentPath = this.pathStack.elementAt(this.pathStack.size() - 1).toString();
                        this.task = 1;
                    } else {
                        this.task = 0;
                    }
                    break;
                case 33:
                    // The mode changes at once, so paint switches to image mode before run has
                    // loaded the file.
                    this.mode = 1;
                    this.task = 2;
                    this.currentPath = ((ListItem)this.entries.elementAt(this.selectedIndex)).path;
            }

            try
            {
                // notify needs this object's monitor, which the enclosing synchronized block
                // holds; it ends run's wait early.
                notify();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * In list mode this moves the selection up, stopping at 0. In image mode it scrolls up 20
     * pixels, stopping at 0; for example, scrollY 15 becomes 0 and 50 becomes 30.
     */
    public final void moveUp() {
        synchronized (this)
        {
            if (this.mode == 0) {
                if (this.selectedIndex > 0)
                    this.selectedIndex -= 1;
            }
            else if ((this.mode == 1) && 
                (this.scrollY > 0))
                if (this.scrollY <= 20) {
                    this.scrollY = 0;
                } else
                    this.scrollY -= 20;
        }
    }

    public final void moveDown()
    {
        synchronized (this) {
            if (this.mode == 0) {
                if (this.selectedIndex < this.entries.size() - 1)
                    this.selectedIndex += 1;
            }
            else if (this.mode == 1) {
                // i is the picture row at the bottom of the visible area: the scroll offset plus
                // the screen height minus two line heights. For example, with screenHeight 320,
                // lineHeight 16 and scrollY 0, i is 288; a 300-pixel-tall image leaves 12 < 20, so
                // scrollY grows by exactly 12.
                int i = this.scrollY + MainCanvas.screenHeight - 2 * this.lineHeight;
                if ((this.image != null) && (this.image.getHeight() > i)) {
                    if (this.image.getHeight() - i < 20)
                        this.scrollY += this.image.getHeight() - i;
                    else
                        this.scrollY += 20;
                }
            }
        }
    }

    public final void paint(Graphics graphics)
    {
        Resources.drawBackground(graphics, 0, 0, 2, MainCanvas.screenWidth, MainCanvas.screenHeight, false, false);
        // Drawing is clipped to a 2-pixel inset inside the background border.
        graphics.setClip(2, 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - 4);
        graphics.setColor(Resources.getColor(47));
        int i = 0;
        if ((this.mode == 0) && (this.entries.size() > 0)) {
            // selected entry in the middle, the others above and below it
            i = MainCanvas.screenHeight / 2 - this.itemHeight / 2;
            Resources.drawSelectionBar(graphics, 2, this.viewWidth + 2, i, i + this.itemHeight, Resources.getColor(66), 
                Resources.getColor(67), Resources.getColor(68));

            // The entry's type code selects the icon.
            Resources.drawIcon(graphics, ((ListItem)this.entries.elementAt(this.selectedIndex)).type, 4, MainCanvas.screenHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);

            graphics.setFont(MainCanvas.boldFont);
            graphics.setColor(Resources.getColor(83));
            // The label is cut to fit the space right of the icon, which starts at x = 20.
            graphics.drawString(Resources.truncate(((ListItem)this.entries.elementAt(this.selectedIndex)).label, this.viewWidth - 8 - 12, graphics), 20, MainCanvas.screenHeight / 2 - graphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(MainCanvas.graphics.getFont());
            if (this.selectedIndex > 0) {
                // Rows above the selection are drawn upward, one line height apart, nearest first,
                // until a row reaches the header band.
                i -= this.lineHeight;
                for (int j = this.selectedIndex - 1; j >= 0; j--) {
                    Resources.drawIcon(graphics, ((ListItem)this.entries.elementAt(j)).type, 4, i, Graphics.TOP | Graphics.LEFT);

                    graphics.setColor(Resources.getColor(84));
                    graphics.drawString(Resources.truncate(((ListItem)this.entries.elementAt(j)).label, this.viewWidth - 8 - 12, graphics), 20, i, Graphics.TOP | Graphics.LEFT);

                    if (i <= this.lineHeight) break;
                    i -= this.lineHeight;
                }

                Resources.drawUpArrow(graphics, MainCanvas.screenWidth - this.lineHeight / 2 - 4, MainCanvas.screenHeight / 2 - this.itemHeight / 2 - 4);
            }

            // Rows below start at the bottom edge of the selection bar and go down until they
            // reach the bottom line.
            i = MainCanvas.screenHeight / 2 + this.itemHeight / 2;

            if (this.selectedIndex < this.entries.size() - 1) {
                for (int k = this.selectedIndex + 1; k < this.entries.size(); k++) {
                    Resources.drawIcon(graphics, ((ListItem)this.entries.elementAt(k)).type, 4, i, Graphics.TOP | Graphics.LEFT);

                    graphics.setColor(Resources.getColor(84));
                    graphics.drawString(Resources.truncate(((ListItem)this.entries.elementAt(k)).label, this.viewWidth - 8 - 12, graphics), 20, i, Graphics.TOP | Graphics.LEFT);

                    if (i >= MainCanvas.screenHeight - this.lineHeight) break;
                    i += this.lineHeight;
                }

                Resources.drawDownArrow(graphics, MainCanvas.screenWidth - this.lineHeight / 2 - 4, MainCanvas.screenHeight / 2 + this.itemHeight / 2 + 4);
            }

            // The header is drawn after the rows so it covers any row that reached the top band.
            drawHeader(graphics, Resources.getString(280));
        } else if (this.mode == 1) {
            if (this.imageBytes == null) {
                graphics.setColor(Resources.getColor(48));
                graphics.drawString(this.statusMessage, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - (graphics.getFont().getHeight() + 4) / 2, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                // The picture sits just below the header and is shifted left and up by the scroll
                // offsets.
                graphics.drawImage(this.image, -this.scrollX, this.lineHeight - this.scrollY, Graphics.TOP | Graphics.LEFT);
            }

            drawHeader(graphics, Resources.getString(292));
            if (this.imageBytes != null) {
                if (this.scrollY != 0)
                    Resources.drawUpArrow(graphics, this.viewWidth + this.lineHeight / 2, this.lineHeight + 4);
                // This is the same bottom-edge test moveDown uses, so the down arrow appears
                // exactly when moveDown would scroll.
                if (this.scrollY + MainCanvas.screenHeight - 2 * this.lineHeight < this.image.getHeight())
                    Resources.drawDownArrow(graphics, MainCanvas.screenWidth - this.lineHeight / 2, MainCanvas.screenHeight - 2 * this.lineHeight);
                if (this.scrollX > 0)
                    Resources.drawLeftArrow(graphics, true, 2, MainCanvas.screenHeight - 2 * this.lineHeight + 6);
                if (this.scrollX + this.viewWidth < this.image.getWidth())
                    Resources.drawRightArrow(graphics, true, this.viewWidth, MainCanvas.screenHeight - 2 * this.lineHeight + 6);
            }
        }
        Resources.drawFrame(graphics, 0, this.headerHeight, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - this.headerHeight);
    }

    private void drawHeader(Graphics graphics, String title) {
        // The gradient has one color per pixel row of the header and is rebuilt on every paint.
        this.gradientColors = Resources.createGradient(Resources.getColor(62), Resources.getColor(63), this.lineHeight);
        for (int i = 0; i < this.lineHeight; i++) {
            graphics.setColor(this.gradientColors[i]);
            graphics.drawLine(0, i, MainCanvas.screenWidth + 1, i);
        }
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(Resources.getColor(64));
        graphics.drawString(title, MainCanvas.screenWidth / 2, this.lineHeight / 2 - MainCanvas.getLineHeight(graphics) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Returns true only when the view actually scrolled, so the caller can tell whether the key
     * did anything; in list mode it always returns false.
     */
    public final boolean scrollLeft()
    {
        synchronized (this) {
            if ((this.mode == 1) && 
                (this.scrollX > 0)) {
                if (this.scrollX <= 20)
                    this.scrollX = 0;
                else
                    this.scrollX -= 20;
                return true;
            }
        }

        return false;
    }

    public final boolean scrollRight() {
        synchronized (this) {
            if ((this.mode == 1) && (this.image != null) && 
                (this.scrollX + this.viewWidth < this.image.getWidth())) {
                // The last step is cut short so the right edge of the picture lines up with
                // viewWidth; for example, 13 pixels left gives a step of 13 instead of 20.
                if (this.image.getWidth() - this.scrollX - this.viewWidth <= 20)
                    this.scrollX += this.image.getWidth() - this.scrollX - this.viewWidth;
                else
                    this.scrollX += 20;
                return true;
            }
        }

        return false;
    }
}
