/*
 * Opens the camera through the Mobile Media API, shows its viewfinder in the host's form, and as a
 * thread takes one still picture and displays it scaled. The constructor picks the snapshot size
 * from setting 8, then creates, realizes and starts a player and adds its VideoControl item to the
 * form. run takes the snapshot, falls back to simpler snapshot arguments when the device rejects
 * them, and in every case closes the player and gives the display back to the host canvas. paint
 * shows a waiting text while state is 1 and the scaled picture once state is 2.
 */
package app.media;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import app.media.com.projectgoth.Roshan.MainCanvas;
import app.media.com.projectgoth.Roshan.Resources;

public final class SnapshotCapture extends Thread {
    private MainCanvas host;
    private Player player;
    private VideoControl videoControl;
    private Image snapshot;
    /**
     * 1 while waiting for a picture, 2 once snapshot holds a scaled image; a failed capture leaves
     * it at 1.
     */
    public int state;
    public byte[] snapshotBytes;
    /**
     * Suffix appended to "encoding=jpeg"; when null, the device's default snapshot format is used.
     */
    private String sizeParams;
    private int headerHeight;
    private int[] gradientColors;
    private int sourceWidth;
    private int sourceHeight;
    private int scaledWidth;
    private int scaledHeight;

    /**
     * Releases the camera. It can be called more than once, because the fields are cleared after
     * close, and any exception from close is ignored.
     */
    public final void closePlayer() {
        try
        {
            if (this.player != null) {
                this.player.close();
            }
            this.player = null;
            this.videoControl = null;
        } catch (Exception e) {
        }
    }

    public SnapshotCapture(MainCanvas host) throws Exception {
        this.state = 1;
        this.host = host;
        this.headerHeight = (MainCanvas.lineHeight + 6);

        // snapshot resolution selected in the settings; null means the device default
        switch (MainCanvas.getSetting(8)) {
            case 8:
                this.sizeParams = "&width=640&height=480";
                break;
            case 7:
                this.sizeParams = "&width=352&height=288";
                break;
            case 6:
                this.sizeParams = "&width=320&height=240";
                break;
            case 5:
                this.sizeParams = "&width=160&height=120";
                break;
            case 4:
                this.sizeParams = "&width=480&height=640";
                break;
            case 3:
                this.sizeParams = "&width=288&height=352";
                break;
            case 2:
                this.sizeParams = "&width=240&height=320";
                break;
            case 1:
                this.sizeParams = "&width=120&height=160";
                break;
            case 0:
                // Setting 0 requests 320x240 only when videoMode is 0; otherwise, and for any
                // setting value not listed, sizeParams stays null.
                if (MainCanvas.videoMode == 0) {
                    this.sizeParams = "&width=320&height=240";
                }
                break;
        }

        this.gradientColors = Resources.createGradient(Resources.getColor(62), Resources.getColor(63), this.headerHeight);
        try {
            try {
                this.player = Manager.createPlayer("capture://image");
            } catch (Exception e) {
                // Devices without the image capture locator are tried with the video capture
                // locator instead.
                this.player = Manager.createPlayer("capture://video");
            }
            this.player.realize();
            this.videoControl = (VideoControl) this.player.getControl("VideoControl");

            // With USE_GUI_PRIMITIVE on LCDUI, the control returns an Item, which is appended to
            // the host's form as the viewfinder.
            this.host.form.append((Item) this.videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));

            // In video mode 1 the viewfinder is given a fixed size, with different dimensions for
            // one particular device model string.
            if (MainCanvas.videoMode == 1)
                if (MainCanvas.deviceModel.indexOf("EricssonW300c") >= 0)
                    this.videoControl.setDisplaySize(116, 108);
                else {
                    this.videoControl.setDisplaySize(120, 160);
                }
            this.player.start();
        }
        catch (Exception e)
        {
            // The camera is released before the failure is passed on, and only the message is
            // kept.
            closePlayer();
            throw new Exception(e.getMessage());
        }
    }

    public final void run() {
        try {
            // Cleared first so a failed capture leaves null instead of an earlier picture.
            this.snapshotBytes = null;
            if (this.sizeParams != null)
                this.snapshotBytes = this.videoControl.getSnapshot(new StringBuffer().append("encoding=jpeg").append(this.sizeParams).toString());
            else {
                this.snapshotBytes = this.videoControl.getSnapshot(null);
            }

            this.snapshot = scaleImage(Image.createImage(this.snapshotBytes, 0, this.snapshotBytes.length));

            // state becomes 2 only after decoding and scaling succeed, so paint never draws a null
            // snapshot.
            this.state = 2;
        } catch (SecurityException e) {
            this.host.showMessage(Resources.getString(353), 43, Resources.getString(120), MainCanvas.screenState, 1, -1);
        } catch (MediaException e) {
            // retry without the size parameters
            this.snapshotBytes = null;
            try {
                this.snapshotBytes = this.videoControl.getSnapshot("encoding=jpeg");
                this.snapshot = scaleImage(Image.createImage(this.snapshotBytes, 0, this.snapshotBytes.length));
                this.state = 2;
            } catch (MediaException e1) {
                this.host.showMessage(e1.toString(), MainCanvas.commandCode, Resources.getString(120), MainCanvas.screenState, 2, -1);
            } catch (IllegalArgumentException e1) {
                this.host.showMessage(e1.toString(), MainCanvas.commandCode, Resources.getString(120), MainCanvas.screenState, 2, -1);
            }
        } catch (IllegalArgumentException e) {
            // retry with the default encoding
            this.snapshotBytes = null;
            try {
                this.snapshotBytes = this.videoControl.getSnapshot(null);
                this.snapshot = scaleImage(Image.createImage(this.snapshotBytes, 0, this.snapshotBytes.length));
                this.state = 2;
            } catch (SecurityException e1) {
                this.host.showMessage(Resources.getString(353), 43, Resources.getString(120), MainCanvas.screenState, 1, -1);
            } catch (MediaException e1) {
                this.host.showMessage(e1.toString(), MainCanvas.commandCode, Resources.getString(120), MainCanvas.screenState, 2, -1);
            } catch (IllegalArgumentException e1) {
                this.host.showMessage(e1.toString(), MainCanvas.commandCode, Resources.getString(120), MainCanvas.screenState, 2, -1);
            }
        } finally {
            // This runs on success and failure alike: it frees memory, closes the camera, and puts
            // the host canvas back on screen.
            System.gc();
            closePlayer();
            this.host.display.setCurrent(this.host);
        }
        this.host.requestRepaint(Integer.MAX_VALUE);
    }

    // scales the image to 3/5 of the screen, keeping the aspect ratio, one pixel at a time
    private Image scaleImage(Image image)
    {
        // The longer side is set to 3/5 of the matching screen side. For example, a 640x480
        // picture on a 240-pixel-wide screen gives scaledWidth 144 and scaledHeight 144*480/640 =
        // 108.
        this.sourceWidth = image.getWidth();
        this.sourceHeight = image.getHeight();
        if (this.sourceWidth > this.sourceHeight) {
            this.scaledWidth = (3 * MainCanvas.screenWidth / 5);
            this.scaledHeight = (this.scaledWidth * this.sourceHeight / this.sourceWidth);
        } else {
            this.scaledHeight = (3 * MainCanvas.screenHeight / 5);
            this.scaledWidth = (this.scaledHeight * this.sourceWidth / this.sourceHeight);
        }
        Image scaled = Image.createImage(this.scaledWidth, this.scaledHeight);
        Graphics graphics = scaled.getGraphics();
        for (int i = 0; i < this.scaledHeight; i++) {
            for (int j = 0; j < this.scaledWidth; j++) {
                // Each target pixel is clipped on its own. The source is shifted so that source
                // pixel (j*sourceWidth/scaledWidth, i*sourceHeight/scaledHeight) lands on (j, i),
                // which gives nearest-neighbour sampling. For example, with j = 10, 640 → 144,
                // source x is 44 and the image is drawn at x = -34.
                graphics.setClip(j, i, 1, 1);
                graphics.drawImage(image, j - j * this.sourceWidth / this.scaledWidth, i - 
                    i * this.sourceHeight / this.scaledHeight, Graphics.TOP | Graphics.LEFT);
            }

        }

        // A copy is returned because Image.createImage(Image) gives an immutable image.
        return Image.createImage(scaled);
    }

    public final void paint(Graphics graphics)
    {
        // The background fills only the area below the header, which the gradient loop then
        // covers.
        Resources.drawBackground(graphics, 0, this.headerHeight, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - this.headerHeight, false, false);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        for (int j = 0; j < this.headerHeight; j++) {
            graphics.setColor(this.gradientColors[j]);
            graphics.drawLine(0, j, MainCanvas.screenWidth + 1, j);
        }

        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(Resources.getColor(64));
        graphics.drawString(Resources.getString(292), MainCanvas.screenWidth / 2, this.headerHeight / 2 - MainCanvas.getLineHeight(graphics) / 2, Graphics.TOP | Graphics.HCENTER);
        // In state 1 the same waiting string (238) that FileBrowser uses as its first status text
        // is shown.
        if (this.state == 1) {
            graphics.setColor(Resources.getColor(48));
            graphics.drawString(Resources.getString(238), MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - (graphics.getFont().getHeight() + 4) / 2, Graphics.TOP | Graphics.HCENTER);
        } else if (this.state == 2) {
            // The scaled picture is centred on the screen.
            graphics.drawImage(this.snapshot, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        Resources.drawFrame(graphics, 0, this.headerHeight, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - this.headerHeight);
    }
}
