/*
 * Camera stand-in: a capture Player whose VideoControl takes its pictures from the image file named
 * by the system property "camera.image", or from a picture it draws when none is named. Snapshots
 * are really encoded through javax.imageio (JPEG, BMP, or PNG by default).
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

public class CapturePlayer implements Player, VideoControl {

	private int state = UNREALIZED;
	private final BufferedImage source;

	public CapturePlayer() throws IOException {
		String file = System.getProperty("camera.image");
		source = file != null ? ImageIO.read(new File(file)) : drawPicture(320, 240);
		if (source == null) {
			throw new IOException("Not a picture: " + file);
		}
	}

	private static BufferedImage drawPicture(int width, int height) {
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(90, 160, 230), 0, height, new Color(240, 240, 255)));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(250, 200, 40));
		g.fillOval(width * 3 / 4, height / 10, width / 8, width / 8);
		g.setColor(new Color(60, 140, 60));
		g.fillRect(0, height * 3 / 4, width, height / 4);
		g.dispose();
		return picture;
	}

	/**
	 * Only a plain "encoding=X" is read: any further parameter such as width stays in the format
	 * name and the write fails. The snapshot always has the source's full size, whereas MMAPI also
	 * takes width and height.
	 */
	public byte[] getSnapshot(String imageType) throws MediaException {
		String format = imageType == null ? "png" : imageType.substring(imageType.indexOf('=') + 1);
		BufferedImage picture = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
		picture.createGraphics().drawImage(source, 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (!ImageIO.write(picture, format, out)) {
				throw new MediaException("Unsupported encoding: " + imageType);
			}
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return out.toByteArray();
	}

	public int getSourceWidth() {
		return source.getWidth();
	}

	public int getSourceHeight() {
		return source.getHeight();
	}

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setDisplayLocation(int x, int y) {
	}

	public void setDisplaySize(int width, int height) {
	}

	public void setVisible(boolean visible) {
	}

	public Control getControl(String type) {
		return type.endsWith("VideoControl") ? this : null;
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public void realize() {
		state = REALIZED;
	}

	public void prefetch() {
		state = PREFETCHED;
	}

	public void start() {
		state = STARTED;
	}

	public void stop() {
		state = PREFETCHED;
	}

	public void deallocate() {
		state = REALIZED;
	}

	public void close() {
		state = CLOSED;
	}

	public int getState() {
		return state;
	}

	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "image/jpeg";
	}

	public void setLoopCount(int count) {
	}

	/**
	 * Listeners are dropped, so no PlayerListener event is ever sent, unlike a real Player.
	 */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}
}
