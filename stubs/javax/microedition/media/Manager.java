/*
 * Camera stand-in: takes the place of MicroEmulator's own Manager (it comes first on the class
 * path), whose createPlayer gives no capture player. "capture://" locators give a CapturePlayer.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator != null && locator.startsWith("capture://")) {
			return new CapturePlayer();
		}
		// Null gives MediaException here; JSR-135 throws IllegalArgumentException.
		throw new MediaException("No player for " + locator);
	}
}
