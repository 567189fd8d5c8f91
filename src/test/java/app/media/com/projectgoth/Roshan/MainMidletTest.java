/*
 * Starts the MIDlet once in MicroEmulator's Headless with user.home pointed at a temporary folder,
 * so the emulated c/ root holds a Photos folder with a readable, an oversized and an unreadable
 * picture. Tests act as the user through DisplayAccess command and key calls, read private fields
 * by reflection, and poll with waitFor because the display and browser work on other threads. Both
 * tests share the one MIDlet, so each ends on the home list for the next.
 */
package app.media.com.projectgoth.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.media.FileBrowser;
import app.media.ListItem;
import app.media.SnapshotCapture;

// the MIDlet in MicroEmulator's Headless, in this JVM, on a phone file system in a temporary folder
public class MainMidletTest {
    private static File photos;
    private static MIDlet midlet;
    private static DisplayAccess access;
    private static List home;
    private static MainCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        // user.home is set before Headless starts, so the emulator's file system folder under it
        // is the temporary one.
        System.setProperty("user.home", home.getPath());
        photos = new File(home, ".microemulator/filesystem/c/Photos");
        photos.mkdirs();
        // A real 300x400 PNG, 153601 zero bytes that the browser reports as too large, and text
        // that is no picture.
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "png", new File(photos, "small.png"));
        Files.write(new File(photos, "huge.png").toPath(), new byte[153601]);
        Files.write(new File(photos, "bad.png").toPath(), "not a picture".getBytes());
        Headless.main(new String[] { "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", MainMidlet.class.getName() });
        // Waiting until a MainMidlet is current with a List shown confirms startApp has put up the
        // home list before any test runs.
        waitFor("the home list", new Waiter() {
            public boolean done() {
                return MIDletBridge.getCurrentMIDlet() instanceof MainMidlet && current() instanceof List;
            }
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        MainMidletTest.home = (List) current();
        canvas = (MainCanvas) field(midlet, "canvas");
    }

    private static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void choose(List list, int index) {
        // Selecting and then sending SELECT_COMMAND copies a pick on an implicit list; MainCanvas
        // checks the displayable, not the command.
        list.setSelectedIndex(index, true);
        access.commandAction(List.SELECT_COMMAND, list);
    }

    private static void command(String name, Displayable displayable) throws Exception {
        // The canvas's own Command object is fetched by field name, because commandAction compares
        // commands by identity.
        access.commandAction((Command) field(canvas, name), displayable);
    }

    private static void shown(final Displayable displayable) throws Exception {
        waitFor(String.valueOf(displayable), new Waiter() {
            public boolean done() {
                return current() == displayable;
            }
        });
    }

    private static void waitFor(String what, Waiter waiter) throws Exception {
        // Polls every 50 ms for up to 20 s, then fails naming what was awaited.
        long deadline = System.currentTimeMillis() + 20000;
        while (!waiter.done()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    private interface Waiter {
        boolean done() throws Exception;
    }

    // presses DOWN or UP until the entry labelled label is selected, then FIRE, and waits for the browser
    private static void open(final FileBrowser browser, String label) throws Exception {
        Vector entries = (Vector) field(browser, "entries");
        int index = 0;
        // elementAt throws once the index passes the end, so a label that isn't listed fails the
        // test.
        while (!((ListItem) entries.elementAt(index)).label.equals(label))
            index++;
        // One DOWN or UP per step from the current selection to the target; from 0 to 2 sends DOWN
        // twice.
        for (int i = ((Integer) field(browser, "selectedIndex")).intValue(); i != index; i += i < index ? 1 : -1)
            access.keyPressed(canvas.getKeyCode(i < index ? Canvas.DOWN : Canvas.UP));
        access.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        settle(browser);
    }

    // waits until the keys pressed so far are handled and the browser has done its task
    private static void settle(final FileBrowser browser) throws Exception {
        final Vector handled = new Vector();
        // A callSerially runnable runs after events already queued, so once it has run the earlier
        // keys are handled; task -1 is taken as the browser being idle.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                handled.addElement(this);
            }
        });
        waitFor("the keys", new Waiter() {
            public boolean done() {
                return handled.size() == 1 && browser.task == -1;
            }
        });
    }

    @Test
    public void filesBrowsesFoldersAndShowsPictures() throws Exception {
        choose(home, 0);
        shown(canvas);
        final FileBrowser browser = (FileBrowser) field(canvas, "fileBrowser");
        final Vector entries = (Vector) field(browser, "entries");
        settle(browser);
        assertEquals("c/", ((ListItem) entries.elementAt(0)).label);
        open(browser, "c/");
        open(browser, "Photos/");
        open(browser, "small.png");
        // The picture view holds the file's exact bytes, in mode 1.
        assertArrayEquals(Files.readAllBytes(new File(photos, "small.png").toPath()), browser.imageBytes);
        assertEquals(1, browser.mode);

        // Back from a picture returns to the list and drops the bytes.
        command("back", canvas);
        assertEquals(0, browser.mode);
        assertNull(browser.imageBytes);
        // a picture that can't be read shows its error, not the last picture
        open(browser, "bad.png");
        assertNull(browser.imageBytes);
        assertEquals(1, browser.mode);
        command("back", canvas);
        open(browser, "huge.png");
        assertEquals(Resources.getString(125), browser.statusMessage);
        assertNull(browser.imageBytes);

        // home from down the list, and Files again: the roots, with the first selected
        command("back", canvas);
        // Two backs reach home whether or not the last open left a picture view.
        command("back", canvas);
        shown(home);
        choose(home, 0);
        settle(browser);
        // Files again starts at the roots with c/ selected, so FIRE opens c/, where Photos/ is at
        // index 1.
        access.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        settle(browser);
        assertEquals("Photos/", ((ListItem) entries.elementAt(1)).label);
        // The ... entry goes up a level; at the top only c/ is listed.
        open(browser, "...");
        assertEquals(1, entries.size());
        assertEquals("c/", ((ListItem) entries.elementAt(0)).label);

        // a folder that can't be listed is reported, and the next key closes the message instead of moving
        open(browser, "c/");
        // Photos is renamed after c/ is listed, so its entry stays but can't be opened.
        photos.renameTo(new File(photos.getParentFile(), "Gone"));
        open(browser, "Photos/");
        assertNotNull(field(canvas, "messageText"));
        access.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        settle(browser);
        assertNull(field(canvas, "messageText"));
        assertEquals(0, ((Integer) field(browser, "selectedIndex")).intValue());
        command("back", canvas);
        shown(home);
    }

    @Test
    public void cameraTakesPhotoAtChosenSize() throws Exception {
        // Size index 8 is 640x480 in the photo size list.
        BufferedImage photo = takePhoto(8);
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
        // the device default, with videoMode 0
        photo = takePhoto(0);
        assertEquals(320, photo.getWidth());
        assertEquals(240, photo.getHeight());

        // a camera that refuses the photo and the retry: the error is shown, and the capture ends cleanly
        final Throwable[] refusals = { new MediaException("refused"), new IllegalArgumentException("refused") };
        final Vector escaped = new Vector();
        for (int i = 0; i < refusals.length; i++) {
            choose(home, 1);
            shown(canvas.form);
            SnapshotCapture capture = (SnapshotCapture) field(canvas, "snapshotCapture");
            final Throwable refusal = refusals[i];
            Field videoControl = SnapshotCapture.class.getDeclaredField("videoControl");
            videoControl.setAccessible(true);
            // The control is swapped after the capture is built, so the viewfinder came from the
            // stub and only later calls fail.
            videoControl.set(capture, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { VideoControl.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    throw refusal;
                }
            }));
            // Anything escaping the capture thread is collected, so the test can assert none did.
            capture.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable e) {
                    escaped.addElement(e);
                }
            });
            command("capture", canvas.form);
            // join waits up to 20 s for the capture thread to end before its state is checked.
            capture.join(20000);
            shown(canvas);
            assertEquals(0, escaped.size());
            assertEquals(1, capture.state);
            assertEquals(refusal.toString(), field(canvas, "messageText"));
            // FIRE closes the message; back then goes home for the next round.
            access.keyPressed(canvas.getKeyCode(Canvas.FIRE));
            waitFor("the message to close", new Waiter() {
                public boolean done() throws Exception {
                    return field(canvas, "messageText") == null;
                }
            });
            command("back", canvas);
            shown(home);
        }
    }

    /**
     * Sets the size through the photo size list, opens the camera, captures, waits for state 2
     * with the canvas shown, goes back home and decodes the snapshot bytes with ImageIO.
     */
    private BufferedImage takePhoto(int size) throws Exception {
        choose(home, 2);
        List photoSizes = (List) field(canvas, "photoSizes");
        shown(photoSizes);
        choose(photoSizes, size);
        shown(home);
        choose(home, 1);
        shown(canvas.form);
        final SnapshotCapture capture = (SnapshotCapture) field(canvas, "snapshotCapture");
        command("capture", canvas.form);
        waitFor("the photo", new Waiter() {
            public boolean done() {
                return capture.state == 2 && current() == canvas;
            }
        });
        command("back", canvas);
        shown(home);
        return ImageIO.read(new ByteArrayInputStream(capture.snapshotBytes));
    }
}
