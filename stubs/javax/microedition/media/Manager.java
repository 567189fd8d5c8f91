// Stand-in for the phone's camera: MicroEmulator has none. This class replaces MicroEmulator's Manager
// (the build's classes come first on every classpath) with the one call the app makes.
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        // Only the two capture locators work.
        if ("capture://image".equals(locator) || "capture://video".equals(locator))
            return new CameraPlayer();
        throw new MediaException("Cannot create a player for " + locator);
    }
}
