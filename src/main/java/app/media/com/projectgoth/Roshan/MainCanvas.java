/*
 * Runs the app's screens from one command listener: picks from the home list start the file
 * browser, open the camera form, choose a photo size or exit, and back commands lead home again.
 * The file browser runs on its own thread, which this class resets and wakes by changing its task
 * and mode fields under its monitor; a new SnapshotCapture is made for each camera visit. The
 * screen painted and the handling of keys follow screenState, while a pending message draws over
 * any screen and takes the next key. Screen size, fonts, state and settings are static, so other
 * classes read them without a reference.
 */
package app.media.com.projectgoth.Roshan;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import app.media.FileBrowser;
import app.media.SnapshotCapture;

// the one canvas of the app: shows the home list, the file browser and the camera, and the messages they report
public final class MainCanvas extends Canvas implements CommandListener {
    public static Graphics graphics;
    public static int lineHeight;
    public static Font boldFont;
    public static int screenWidth;
    public static int screenHeight;
    // the home list entry now running, and the screen shown: 0 home, 1 files, 2 camera
    public static int commandCode;
    public static int screenState;
    public static int videoMode;
    public static String deviceModel;
    // settings by index; 8 is the photo size
    private static int[] settings = new int[9];
    public Display display;
    public Form form;
    private MainMidlet midlet;
    private List home;
    private List photoSizes;
    private Command back;
    private Command capture;
    private FileBrowser fileBrowser;
    private SnapshotCapture snapshotCapture;
    private String messageText;
    private String messageTitle;
    private int messageState;

    public MainCanvas(MainMidlet midlet)
    {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The off-screen image is sized to the canvas as measured here, at construction.
        graphics = Image.createImage(screenWidth, screenHeight).getGraphics();
        lineHeight = Font.getDefaultFont().getHeight();
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Only the exact application property "1" gives mode 1; a missing property is null, and
        // "1".equals(null) is false, so it gives 0.
        videoMode = "1".equals(midlet.getAppProperty("Video-Mode")) ? 1 : 0;
        deviceModel = System.getProperty("microedition.platform");
        this.back = new Command(Resources.getString(405), Command.BACK, 1);
        this.capture = new Command(Resources.getString(406), Command.OK, 1);
        this.home = new List(Resources.getString(400), List.IMPLICIT);
        // Ids 401 to 404 go in order, so list index 0 is Files, 1 Camera, 2 Photo size and 3 Exit,
        // the indexes commandAction tests.
        for (int i = 401; i <= 404; i++)
            this.home.append(Resources.getString(i), null);
        this.home.setCommandListener(this);
        this.photoSizes = new List(Resources.getString(403), List.IMPLICIT);
        // Index 0 is the device default and 1 to 8 are sizes, portrait then landscape; settings[8]
        // keeps the chosen index and starts at 0, as a new int array holds zeros.
        String[] sizes = { Resources.getString(407), "120x160", "240x320", "288x352", "480x640", "160x120", "320x240", "352x288", "640x480" };
        for (int i = 0; i < sizes.length; i++)
            this.photoSizes.append(sizes[i], null);
        this.photoSizes.setCommandListener(this);
        this.form = new Form(Resources.getString(402));
        // Back goes on both the form and the canvas, so commandAction can get it from either;
        // capture is only on the form.
        this.form.addCommand(this.capture);
        this.form.addCommand(this.back);
        this.form.setCommandListener(this);
        addCommand(this.back);
        setCommandListener(this);
    }

    public static int getSetting(int index)
    {
        // No range check: an index outside 0 to 8 throws ArrayIndexOutOfBoundsException.
        return settings[index];
    }

    public static int getLineHeight(Graphics graphics)
    {
        // Reads the font currently set on the given graphics, so it can differ from lineHeight,
        // which is the default font's height.
        return graphics.getFont().getHeight();
    }

    public final void requestRepaint(int delay)
    {
        // The delay takes no part; repaint() only queues a paint request.
        repaint();
    }

    // shows a message over the current screen; the next key closes it and leaves the canvas on screen state
    public final void showMessage(String text, int command, String title, int state, int kind, int timeout)
    {
        // Command, kind and timeout are not kept. A null text, such as from an exception with no
        // message, shows no box, since paint and keyPressed test messageText for null.
        this.messageText = text;
        this.messageTitle = title;
        this.messageState = state;
        repaint();
    }

    final void show(int state)
    {
        // screenState is set before the display switch, so the canvas paints and handles keys for
        // the new state.
        screenState = state;
        if (state == 0)
            this.display.setCurrent(this.home);
        else
            this.display.setCurrent(this);
        repaint();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // The displayable is tested before the command: picks from the two implicit lists come
        // first, then the capture command, then back on the form, and last back on the canvas.
        if (displayable == this.home) {
            commandCode = this.home.getSelectedIndex();
            if (commandCode == 0) {
                // The first visit creates and starts the browser thread; later visits reuse it,
                // setting task and mode to 0 and calling notify() inside the synchronized block,
                // which notify() needs to avoid IllegalMonitorStateException.
                if (this.fileBrowser == null) {
                    this.fileBrowser = new FileBrowser(this);
                    this.fileBrowser.start();
                } else {
                    synchronized (this.fileBrowser) {
                        this.fileBrowser.task = 0;
                        this.fileBrowser.mode = 0;
                        this.fileBrowser.notify();
                    }
                }
                show(1);
            } else if (commandCode == 1) {
                // The form is cleared before this visit's SnapshotCapture is made. screenState
                // becomes 2 here rather than via show(), which would put up the canvas instead of
                // the form.
                this.form.deleteAll();
                try {
                    this.snapshotCapture = new SnapshotCapture(this);
                    screenState = 2;
                    this.display.setCurrent(this.form);
                } catch (Exception e) {
                    // On failure the capture is dropped so paint falls back to the background, and
                    // the message carries state 0, so the next key shows the home list.
                    this.snapshotCapture = null;
                    showMessage(e.getMessage(), commandCode, Resources.getString(120), 0, 2, -1);
                    this.display.setCurrent(this);
                }
            } else if (commandCode == 2) {
                // Preselects the stored size so the list opens on the current choice.
                this.photoSizes.setSelectedIndex(settings[8], true);
                this.display.setCurrent(this.photoSizes);
            } else {
                this.midlet.notifyDestroyed();
            }
        } else if (displayable == this.photoSizes) {
            // Keeps the picked index, 0 to 8, for getSetting(8), then returns home.
            settings[8] = this.photoSizes.getSelectedIndex();
            show(0);
        } else if (command == this.capture) {
            this.snapshotCapture.start();
        } else if (displayable == this.form) {
            // Back from the camera form closes the player before going home.
            this.snapshotCapture.closePlayer();
            show(0);
        } else if ((screenState == 1) && (this.fileBrowser.mode == 1)) {
            synchronized (this.fileBrowser) {
                this.fileBrowser.mode = 0;
                this.fileBrowser.imageBytes = null;
                this.fileBrowser.statusMessage = Resources.getString(238);
            }
            repaint();
        } else {
            // Any other back, such as from the browser list or from the canvas after a camera
            // error, goes home.
            show(0);
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // An open message takes the key: it is cleared and the screen stored with it is shown, so
        // the key never reaches the browser.
        if (this.messageText != null) {
            this.messageText = null;
            show(this.messageState);
            return;
        }
        if (screenState != 1)
            return;
        // Only the five game actions move the browser; any other key just repaints.
        switch (getGameAction(keyCode)) {
            case UP:
                this.fileBrowser.moveUp();
                break;
            case DOWN:
                this.fileBrowser.moveDown();
                break;
            case LEFT:
                this.fileBrowser.scrollLeft();
                break;
            case RIGHT:
                this.fileBrowser.scrollRight();
                break;
            case FIRE:
                this.fileBrowser.activateSelected();
                break;
        }
        repaint();
    }

    protected final void paint(Graphics graphics)
    {
        // Camera state with no capture, as after a failed start, paints the plain background.
        if (screenState == 1)
            this.fileBrowser.paint(graphics);
        else if ((screenState == 2) && (this.snapshotCapture != null))
            this.snapshotCapture.paint(graphics);
        else
            Resources.drawBackground(graphics, 0, 0, 2, screenWidth, screenHeight, false, false);
        if (this.messageText == null)
            return;
        // the message in a box: the title above the text, the text broken into lines that fit
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(Font.getDefaultFont());
        Vector lines = new Vector();
        String text = this.messageText;
        // Greedy wrap: each line is the longest prefix no wider than screenWidth - 16, leaving 8
        // px each side, and keeps at least one character, so a too-wide character still advances
        // and the loop ends. Words can be split; on a 240 px screen lines are at most 224 px.
        while (text.length() > 0) {
            int n = text.length();
            while ((n > 1) && (graphics.getFont().stringWidth(text.substring(0, n)) > screenWidth - 16))
                n--;
            lines.addElement(text.substring(0, n));
            text = text.substring(n);
        }
        // One line more for the title and 8 px for 4 px padding above and below; with 2 text lines
        // and a line height of 16 the box is 3 * 16 + 8 = 56 high, at y = (320 - 56) / 2 = 132 on
        // a 320 px screen.
        int height = (lines.size() + 1) * lineHeight + 8;
        int y = (screenHeight - height) / 2;
        Resources.drawBackground(graphics, 4, y, 2, screenWidth - 8, height, false, false);
        Resources.drawFrame(graphics, 4, y, 2, screenWidth - 8, height);
        graphics.setFont(boldFont);
        graphics.setColor(Resources.getColor(47));
        graphics.drawString(this.messageTitle, screenWidth / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        graphics.setFont(Font.getDefaultFont());
        for (int i = 0; i < lines.size(); i++)
            graphics.drawString((String) lines.elementAt(i), 8, y + 4 + (i + 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
    }
}
