/*
 * Shows a live camera preview on a full-screen canvas and takes one snapshot from it. The
 * constructor derives the largest preview area from the screen and layout sizes. init() opens a
 * capture player, trying the image locator first and the video locator second, then sizes the
 * photo to the source aspect ratio and centres the video on screen. A Take soft key, FIRE or a tap
 * in the left footer third runs run() on a new thread, which hides the frame and labels, grabs a
 * snapshot, passes the bytes to main.onPhotoTaken or shows an error, and then releases the camera.
 * The working locator and encoding are written back to main.appState, so later calls try them
 * first.
 */
package unnamed;

import de.drarotia.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class CameraCanvas extends Canvas implements Runnable {

	private final Main main;
	public Player player = null;
	private VideoControl videoControl = null;
	/**
	 * Set by start() and cleared by stop(), so start() never calls player.start() twice in a row.
	 */
	private boolean playing = false; // player already playing?
	/**
	 * displayX and displayY are computed in init(), used by paint() for the border, and passed on
	 * to main.onPhotoTaken.
	 */
	private int displayX; // camera view x
	private int displayY; // camera view y
	private String name;
	
	// Display size (hardcoded max)
	public int maxPreviewWidth = 200;
	public int maxPreviewHeight = 160;
	
	// Size of captured image in pixels
	public int photoWidth = 160;
	public int photoHeight = 120;
	
	// Min. image size (photo-thumbs)
	public int minWidth = 160;
	public int minHeight = 120;

	/**
	 * run() sets this before a forced repaint so that one paint leaves out the border and labels;
	 * paint() clears it again.
	 */
	private boolean skipPaint = false; // for capturing
	/**
	 * Nothing here sets it back to false, so one instance starts at most one capture.
	 */
	private boolean captureStarted = false; // one capture per camera screen
	
	public CameraCanvas(Main main, String name) {
		this.setFullScreenMode(true);

		this.main = main;
		this.name = name;

		// Calculate max. view size
		maxPreviewWidth = main.appState.screenWidth-10;
		maxPreviewHeight = main.appState.screenHeight-main.layout.headerHeight -
			main.layout.footerHeight - 50;
		main.log("maxsize: "+maxPreviewWidth+" / "+maxPreviewHeight);
	}

	/**
	 * Start and initialize camera.
	 */
	public void init() {
		// Camera system startup settings
		String videoLocator = main.appState.videoLocator;

		// Any unexpected failure closes the player, so run() later reports "player==null" instead
		// of capturing.
		try {
			// Prefer image capture, fall back to video capture
			if(videoLocator.equals("") ||
					videoLocator.equals("capture://image")) {
				try {
					player = Manager.createPlayer("capture://image");
					main.appState.videoLocator = "capture://image";
				}
				catch(Exception e) {
					player = null;
				}
			}
			if(player == null) {
				try {
					player = Manager.createPlayer("capture://video");
					main.appState.videoLocator = "capture://video";
				}
				catch(Exception e) {
					player = null;
				}
			}
			if(player != null) {
				try {
					// A failed realize is only printed; if getControl then fails, videoControl
					// stays null and the player is closed below.
					player.realize();
				}
				catch(Exception e) {
					e.printStackTrace();
				}

				try {
					videoControl = (VideoControl)player.getControl(
					"VideoControl");
					photoWidth = videoControl.getSourceWidth();
					photoHeight = videoControl.getSourceHeight();
					// A zero source height would divide by zero in the ratio, so the preview
					// maximum is used instead.
					if(photoHeight == 0) {
						photoHeight = maxPreviewHeight;
						photoWidth = maxPreviewWidth;
					}
					// Width-to-height ratio in hundredths, e.g. a 640x480 source gives 133.
					int ratio = photoWidth*100/photoHeight;
					System.out.println("SourceSize:"+videoControl.getSourceWidth()+
							"x"+videoControl.getSourceHeight()+
							" Ratio:"+ratio+":1");

					// Image resize
					if(main.appState.layoutMode == 1) {
						if(photoWidth < minWidth || photoHeight < minHeight) {
							photoWidth = minWidth;
							photoHeight = minHeight;
						}
						// Portrait sources (ratio under 100) are clamped by height and the rest by
						// width; the other side follows from the ratio.
						if(ratio < 100 && photoHeight > minHeight) {
							photoHeight = minHeight;
							photoWidth = (photoHeight*ratio)/100;
						}
						else if(ratio >= 100 && photoWidth > minWidth) {
							photoWidth = minWidth;
							photoHeight = (photoWidth*100)/ratio;
						}
					}
					else {
						// A source smaller than the minimum in either direction is first set to
						// the whole preview area and then clamped by ratio.
						if(photoWidth < minWidth || photoHeight < minHeight) {
							photoWidth = maxPreviewWidth;
							photoHeight = maxPreviewHeight;
						}
						if(ratio < 100 && photoHeight > maxPreviewHeight) {
							photoHeight = maxPreviewHeight;
							photoWidth = (photoHeight*ratio)/100;
						}
						else if(ratio >= 100 && photoWidth > maxPreviewWidth) {
							photoWidth = maxPreviewWidth;
							photoHeight = (photoWidth*100)/ratio;
						}
					}
					// Stored in appState so that other screens know the photo size.
					main.appState.maxWidth = photoWidth;
					main.appState.maxHeight = photoHeight;

					main.log("foto-size: "+photoWidth+" / "+photoHeight);
				}
				catch(Exception e) {
					e.printStackTrace();
				}

				// Failed? Close player
				if(videoControl == null) {
					closePlayer();
				}
				else {
					try {
						// Direct video draws onto this canvas at the location set below; paint()
						// draws only the frame around it.
						videoControl.initDisplayMode(
								VideoControl.USE_DIRECT_VIDEO, this);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					// Centres the video, shifted 10 pixels down; example: on a 240x320 screen a
					// 160x120 photo sits at 40,110.
					displayX = main.appState.screenWidth/2-photoWidth/2;
					displayY = main.appState.screenHeight/2-photoHeight/2+10;
					try {
						videoControl.setDisplayLocation(displayX, displayY);
						videoControl.setDisplaySize(photoWidth, photoHeight);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					try {
						videoControl.setVisible(true);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			else {
				closePlayer();
			}
		}
		catch(Exception e) {
			closePlayer();
		}
	}

	/**
	 * Closes player to release resources.
	 */
	private void closePlayer() {
		// A second call only clears videoControl again, because player is already null.
		if(player != null) {
			player.close();
			player = null;
		}
		videoControl = null;
	}

	/**
	 * Draw title, 'hints' (labels) and border around live stream (UI).
	 */
	public void paint(Graphics g) {

		// Background
		g.setColor(main.layout.backgroundColor[0], main.layout.backgroundColor[1], main.layout.backgroundColor[2]);
		g.fillRect(0, 0, main.appState.screenWidth, main.appState.screenHeight);
		// y starts below the header and nav bar and then moves up by 10 plus half the font height,
		// so the title sits just above that line.
		int y = main.layout.headerHeight+main.layout.navBarHeight;
		main.layout.drawHeader(g, main.appState.screenWidth, main.appState.screenHeight);
		main.layout.drawFooter(g, main.appState.screenWidth, main.appState.screenHeight);

		// Title
		y -= 10+main.appState.thinFont.getHeight()/2;
		String text = "Take a picture";
		main.appState.thinFont.drawString(g, text, main.appState.screenWidth/2-
				main.appState.thinFont.stringWidth(text)/2, y);

		// The background, header, footer and title are still drawn; only the border and soft-key
		// labels are left out for this one frame.
		if(skipPaint==true) {
			// Don't paint anything while taking photo
			skipPaint = false;
		}
		else {
			g.setColor(0xffffff);
			// The border starts 2 pixels outside the video and is photoWidth+3 wide, so it clears
			// the picture on every side.
			g.drawRect(displayX-2, displayY-2, photoWidth+3, photoHeight+3);

			main.appState.drawLeftLabel(g, this, "Take");
			main.appState.drawRightLabel(g, this, "Back");
		}

	}

	/**
	 * Restart preview after interruption.
	 */
	public void start() {
		// Errors from player.start() are swallowed, but playing is still set to true.
		if(player != null && playing == false) {
			try {
				player.start();
			}
			catch(Exception e) {
			}
			playing = true;
		}
	}

	/**
	 * Stops camera preview.
	 */
	public void stop() {
		// stop() closes the player rather than pausing it, so start() afterwards finds no player
		// and init() must run again.
		if(player != null && playing == true) {
			try {
				closePlayer();
			}
			catch(Exception e) {
			}
			playing = false;
		}
	}

	/**
	 * Handle pointer(screen) events.
	 */
	public void pointerPressed(int x, int y) {

		// The footer is split into thirds: the left third acts as the left soft key, the right
		// third as the right one, and the middle is ignored; the strict comparisons exclude the
		// edge pixels.
		if(x > 0 && x < main.appState.screenWidth/3 &&
				y > (main.appState.screenHeight-main.layout.footerHeight) &&
				y < main.appState.screenHeight) {
			// Left soft-key
			keyPressed(main.appState.leftSoftKey);
		}
		else if(x > (main.appState.screenWidth-main.appState.screenWidth/3) &&
				x < main.appState.screenWidth &&
				y > (main.appState.screenHeight-main.layout.footerHeight) &&
				y < main.appState.screenHeight) {
			// Right soft-key
			keyPressed(main.appState.rightSoftKey);
		}
	}

	/**
	 * Key handling.
	 */
	public void keyPressed(int keyCode) {
		// FIRE also takes the picture; the right key leaves for stage 422 without capturing.
		if(main.appState.isLeftKey(keyCode) || getGameAction(keyCode) == Canvas.FIRE) {
			startCapture();
		}
		else if(main.appState.isRightKey(keyCode)) {
			main.setStage(422);
		}
	}

	/**
	 * Capture picture from live stream.
	 */
	public void startCapture() {
		// A second press would wait for the first capture and find the camera released.
		if(captureStarted) return;
		// The flag is set before the thread exists, so a second press made while the thread starts
		// already returns.
		captureStarted = true;
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Take picture (in thread).
	 */
	public void run() {
		try {
			// serviceRepaints() blocks until the pending paint with skipPaint set has finished, so
			// that frame is drawn before the snapshot is taken.
			synchronized(this) {
				// Paint without anything, this is synchronized (thread) and
				// will be executed exactly here and for the first time
				skipPaint = true;
				this.repaint();
				this.serviceRepaints();

				byte[] pictureBytes = null;

				// Video-Capture for JPEG capturing
				if(player != null) {
					try {
						// Capture picture
						String imageEncoding = main.appState.imageEncoding;
						// Encoding order: an empty value tries jpeg, then bmp, then the default
						// (null), which is recorded as "png". A stored "bmp" skips jpeg, and a
						// stored "png" goes straight to the default.
						if(imageEncoding.equals("") || imageEncoding.equals("jpeg")) {
							try {
								pictureBytes = videoControl.getSnapshot("encoding=jpeg");
								main.appState.imageEncoding = "jpeg";
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
						if(pictureBytes == null &&
								(imageEncoding.equals("bmp") || imageEncoding.equals(""))) {
							try {
								pictureBytes = videoControl.getSnapshot("encoding=bmp");
								main.appState.imageEncoding = "bmp";
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
						if(pictureBytes == null) {
							try {
								pictureBytes = videoControl.getSnapshot(null);
								main.appState.imageEncoding = "png";
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}

						main.log(main.appState.imageEncoding);

						// The photo size and video position from init() are passed along with the
						// bytes.
						if(pictureBytes != null) {
							// All done! Go to next step, in this case when
							// we have to attach the image to the message (and send it)
							main.onPhotoTaken(pictureBytes,
									photoWidth, photoHeight,
									displayX, displayY);
						}
						else {
							main.showError(
									"The picture could not been taken. " +
									"Please try again.");
						}

						// Release camera
						stop();
					}
					catch(Exception e) {
						main.showError(
								"The picture could not been taken. " +
								"Please try again."+
								" ("+e+")");
						stop();
					}
				}
				else {
					main.showError(
							"The picture could not been taken. " +
							"Please try again."+
							" (player==null)");
					stop();
				}
				// Cleared again in case no paint consumed the flag.
				skipPaint = false;
			}
		}
		catch(Exception e) { }
	}

}
