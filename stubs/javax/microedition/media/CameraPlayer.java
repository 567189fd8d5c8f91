// Stand-in for the phone's camera: a player whose VideoControl shows a viewfinder frame
// and takes a picture that it draws itself, written with javax.imageio.
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

final class CameraPlayer extends BasicPlayer implements VideoControl {
    private ImageItem viewfinder;
    private int width = 160;
    private int height = 120;

    public Control getControl(String type)
    {
        // Only the bare name "VideoControl" gives this control; JSR-135 also accepts the full name
        // javax.microedition.media.control.VideoControl, which gives null in this stub.
        return "VideoControl".equals(type) ? this : null;
    }

    public Control[] getControls()
    {
        return new Control[] { this };
    }

    public String getContentType()
    {
        return "image/jpeg";
    }

    public void close()
    {
        setState(CLOSED);
    }

    public Object initDisplayMode(int mode, Object arg)
    {
        // Mode and arg are ignored and a second call goes through; in JSR-135 a second successful
        // call throws IllegalStateException, and USE_DIRECT_VIDEO returns null rather than an
        // Item.
        this.viewfinder = new ImageItem(null, viewfinderFrame(), ImageItem.LAYOUT_CENTER, null);
        return this.viewfinder;
    }

    public void setDisplaySize(int width, int height)
    {
        this.width = width;
        this.height = height;
        if (this.viewfinder != null)
            this.viewfinder.setImage(viewfinderFrame());
    }

    private Image viewfinderFrame()
    {
        Image image = Image.createImage(this.width, this.height);
        Graphics g = image.getGraphics();
        g.setColor(0x203040);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(0xFFFFFF);
        g.drawRect(4, 4, this.width - 9, this.height - 9);
        g.drawLine(this.width / 2 - 6, this.height / 2, this.width / 2 + 6, this.height / 2);
        g.drawLine(this.width / 2, this.height / 2 - 6, this.width / 2, this.height / 2 + 6);
        return image;
    }

    // type: null for the default (PNG, 160x120), else "encoding=jpeg&width=640&height=480" and the like
    public byte[] getSnapshot(String type) throws MediaException
    {
        String encoding = "png";
        int w = 160;
        int h = 120;
        if (type != null) {
            for (String param : type.split("&")) {
                String[] pair = param.split("=", 2);
                if (pair[0].equals("encoding"))
                    encoding = pair[1];
                else if (pair[0].equals("width"))
                    w = Integer.parseInt(pair[1]);
                else if (pair[0].equals("height"))
                    h = Integer.parseInt(pair[1]);
            }
        }
        BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        for (int y = 0; y < h; y++) {
            g.setColor(new Color(60, 120 + 100 * y / h, 220 - 120 * y / h));
            g.drawLine(0, y, w, y);
        }
        g.setColor(Color.YELLOW);
        g.fillOval(w / 8, h / 8, w / 4, w / 4);
        g.setColor(new Color(40, 120, 40));
        g.fillRect(0, 2 * h / 3, w, h - 2 * h / 3);
        g.setColor(Color.WHITE);
        g.drawString(w + "x" + h, 4, h - 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(picture, encoding, out))
                throw new MediaException("Unsupported encoding: " + encoding);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }
}
