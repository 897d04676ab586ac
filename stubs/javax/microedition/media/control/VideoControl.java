/*
 * Camera stand-in (MMAPI, JSR-135): no registry serves the video API and the emulator has no
 * camera. Only the members that CameraCanvas calls; CapturePlayer implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setVisible(boolean visible);

	int getSourceWidth();

	int getSourceHeight();

	byte[] getSnapshot(String imageType) throws MediaException;
}
