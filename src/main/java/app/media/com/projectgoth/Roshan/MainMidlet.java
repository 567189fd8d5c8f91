/*
 * Builds the canvas on the first startApp and shows the home list; a later startApp, as after a
 * pause, keeps that canvas.
 */
package app.media.com.projectgoth.Roshan;

import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    private MainCanvas canvas;

    protected void startApp()
    {
        if (this.canvas == null) {
            this.canvas = new MainCanvas(this);
            this.canvas.show(0);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
