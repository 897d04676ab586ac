/*
 * A canvas used in two roles, told apart by comparing itself with app.waitingScreen: the splash
 * image with a "Press any key." prompt, or the waiting screen with a blinking "Loading..." text.
 * While the canvas is shown, a thread repaints about every 50 ms; showNotify starts that thread
 * and hideNotify stops it by clearing animThread. Key presses and taps skip the splash. On the
 * waiting screen, only the right key in stages 48 and 49 has an effect, moving the app to stage 4.
 */
package unnamed;

import de.drarotia.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas implements Runnable
{
	/**
	 * Splash image.
	 */
	public Image image = null;

	/**
	 * Frame index for the loading animation.
	 */
	public int loadingFrame = 0;

	/**
	 * Main class reference.
	 */
	public Main app = null;

	/**
	 * Timer thread for screen animations.
	 */
	public Thread animThread = null;

	public SplashScreen(Main _app, String fileName, boolean fullScreen)
	{
		setFullScreenMode(fullScreen);
		app = _app;

		try
		{
			// If loading fails, image stays null; hasNoImage then reports true and paint draws
			// only the background.
			image = Image.createImage(fileName);
		}
		catch(Exception e)
		{}
	}

	public boolean hasNoImage()
	{
		return image == null;
	}

	public void clearImage()
	{
		image = null;
		System.gc();
	}

	public void paint(Graphics g)
	{
		// While landscape is not allowed and the canvas is wider than tall, only this notice is
		// drawn.
		if (!AppConfig.allowLandscape && getWidth() > getHeight())
		{
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			Font msgFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setFont(msgFont);
			String msg = "Return handset to portrait mode to continue.";
			g.drawString(msg, (getWidth() - msgFont.stringWidth(msg)) / 2, (getHeight() - msgFont.getHeight()) / 2, g.TOP | g.LEFT);
			return;
		}
	
		// The stored screen size only grows, keeping the largest height this canvas has reported.
		if (getHeight() > app.appState.screenHeight)
		{
			app.appState.screenHeight = getHeight();
			app.appState.screenWidth = getWidth();
		}
	
		if (app.layout != null)
		{
			g.setColor(app.layout.backgroundColor[0], app.layout.backgroundColor[1], app.layout.backgroundColor[2]);
		}
		else
		{
			g.setColor(0xffffff);
		}
	
		g.fillRect(0, 0, app.appState.screenWidth, app.appState.screenHeight);
	
		if (this == app.waitingScreen)
		{
			g.setClip(0, 0, app.appState.screenWidth, app.appState.screenHeight);
			if (app.layout != null)
			{
				app.layout.drawHeader(g, app.appState.screenWidth, app.appState.screenHeight);
		
				// Draw text items
				int y = app.appState.screenHeight / 2 - app.appState.thinFont.getHeight() / 2;
		
				String text = "Loading...";
		
				// loadingFrame cycles from 0 to 5 and the text shows on frames 3, 4 and 5, so it
				// blinks: on for three repaints, off for three.
				if (loadingFrame > 2)
				{
					app.appState.thinFont.drawString(g, text, app.appState.screenWidth / 2 - app.appState.thinFont.stringWidth(text) / 2, y);
				}
				
				app.layout.drawFooter(g, app.appState.screenWidth, app.appState.screenHeight);
			}

			loadingFrame++;
			if (loadingFrame > 5)
			{
				loadingFrame = 0;
			}
		}
		else
		{
			g.setColor(app.layout.backgroundColor[0], app.layout.backgroundColor[1], app.layout.backgroundColor[2]);
			g.fillRect(0, 0, app.appState.screenWidth, app.appState.screenHeight);
			
			if (image != null)
			{
				int imageX = app.appState.screenWidth / 2 - image.getWidth() / 2;
				int imageY = app.appState.screenHeight / 2 - image.getHeight() / 2;
	
				g.drawImage(image, imageX, imageY, g.TOP | g.LEFT);
				
				int y = imageY + image.getHeight() + 3;
				
				String msg = "Press any key.";
				app.appState.thinFont.drawString(g, msg, (app.appState.screenWidth - app.appState.thinFont.stringWidth(msg)) / 2, y);
			}
		}
	}

	public void pointerPressed(int x, int y)
	{
		// A tap is handled as the 5 key, so touch input follows the same path as key presses.
		keyPressed(KEY_NUM5);
	}

	public void keyPressed(int keyCode)
	{
		if (this == app.waitingScreen)
		{
			if (app.stage == 48 || app.stage == 49)
			{
				if (app.appState.isRightKey(keyCode))
				{
					app.setStage(4);
				}
			}
		}
		else
		{
			app.skipSplash(this);
		}
	}

	public void start()
	{
		if (animThread == null)
		{
			animThread = new Thread(this);
			animThread.start();
		}
	}

	public void stop()
	{
		animThread = null;
	}

	public void run()
	{
		try
		{
			Thread currentThread = Thread.currentThread();
	
			// The loop ends once stop clears animThread. A later start creates a new thread, which
			// also makes any old loop see a mismatch and exit.
			while (animThread == currentThread)
			{
				try
				{
					repaint();
					serviceRepaints();
					try
					{
						Thread.sleep(50);
					}
					catch(Exception sleepEx)
					{}
				}
				catch(Exception ex)
				{}
			}
		}
		catch(Exception ex)
		{}
	}

	public void showNotify()
	{
		start();
	}

	public void hideNotify()
	{
		stop();
	}
}
