/*
 * Holds the colors, sizes and images that style the widget's screens, and draws the shared parts:
 * header, footer, message popup and options menu. The constructor sizes the header, footer,
 * sidebar and content width from the app's layout mode, regular font and pointer support.
 * loadConfig must then run. It reads key=value lines from /config/config.dat, replaces every color
 * triple, sets the widget strings and the app's start URL, and loads the images. The draw methods
 * read these fields and the fonts held by appState, so they depend on both steps having run.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Contains the application layout settings, used for drawing the widget in a
 * specific style.
 */
public class ImageLayout
{

	/**
	 * Supplies the layout mode, fonts, pointer support and image loading, and receives initUrl
	 * from loadConfig.
	 */
	public TwitterApp appState = null;

	public String widgetName = "";
	public String version = "";
	public String appID = "";

	/**
	 * Background color.
	 */
	public int[] backgroundColor =
	{
		0, 0, 0
	};

	/**
	 * Each color field is an {red, green, blue} triple of 0 to 255, passed straight to
	 * Graphics.setColor; loadConfig replaces all of them.
	 */
	public int[] headerColor =
	{
		0, 0, 0
	};

	public int[] navBarColor =
	{
		0, 0, 0
	};

	public int[] footerColor =
	{
		0, 0, 0
	};

	/**
	 * Background color for the popup dialogs
	 */
	public int[] popupColor =
	{
		255, 0, 0
	};

	/**
	 * Popup frame color.
	 */
	public int[] popupBorderColor =
	{
		0, 0, 0
	};

	/**
	 * Default grid lines color.
	 */
	public int[] gridColor =
	{
		221, 221, 221
	};

	/**
	 * Menu item hightlight color.
	 */
	public int[] menuSelectionColor =
	{
		203, 242, 255
	};

	public int[] menuItemColor =
	{
		68, 68, 68
	};

	public int[] menuItemColor2 =
	{
		88, 88, 88
	};

	/**
	 * Background color for the pop-up options menu.
	 */
	public int[] optionsMenuColor =
	{
		135, 31, 51
	};

	public int[] optionsMenuBorderColor =
	{
		255, 255, 255
	};

	/**
	 * Selected option color in pop-up options menu.
	 */
	public int[] optionsMenuSelection =
	{
		203, 242, 255
	};

	/**
	 * Color used for the navigation path if inactive.
	 */
	public int[] navInactiveColor =
	{
		85, 85, 85
	};

	/**
	 * Color used for the navigation path if active.
	 */
	public int[] navActiveColor =
	{
		255, 255, 255
	};

	/**
	 * Layer image.
	 */
	public Image layerImage = null;

	/**
	 * Title bar image.
	 */
	public Image titleImage = null;

	/**
	 * Star image.
	 */
	public Image starImage = null;

	/**
	 * Page image.
	 */
	public Image pageImage = null;

	/**
	 * Header height in pixels.
	 */
	public int headerHeight = 35;

	public int navBarHeight = 20;

	public int footerHeight = 30;

	public int contentWidth = 130;

	public int margin = 5;

	/**
	 * Border width.
	 */
	public int borderWidth = 3;

	public int defaultWidth = 160;

	public int defaultHeight = 120;

	/**
	 * Sidebar width.
	 */
	public int sidebarWidth = 25;

	public ImageLayout(TwitterApp appState, int screenWidth, int screenHeight)
	{
		this.appState = appState;

		// Layout mode 1 gets a shorter header, but loadConfig later sets headerHeight to 0 for any
		// mode of 1 or less.
		if(appState.layoutMode == 1)
		{
			headerHeight = 20;
		}

		// Without pointer input the footer fits one line of the regular font with 3 pixels above
		// and below it; touch devices use a fixed 40 pixels instead.
		footerHeight = appState.regularFont.getHeight() + 6;
		if (!appState.hasPointerEvents)
		{
			sidebarWidth = 0;
		}
		else
		{
			footerHeight = 40;
		}

		// Three margins and the sidebar are subtracted. A 240-pixel touch screen gives 240 - 25 -
		// 15 = 200; without pointer input it gives 240 - 0 - 15 = 225.
		contentWidth = screenWidth - sidebarWidth - margin * 3;
	}

	/**
	 * Load layout settings from config file.
	 */
	public void loadConfig()
	{
		StringBuffer line = new StringBuffer();
		Vector props = new Vector();

		try
		{
			int i = -1;
			InputStream is = null;

			// If the file is missing, props stays empty, so every color below becomes 0,0,0 and
			// every string becomes empty.
			if ((is = this.getClass().getResourceAsStream("/config/config.dat")) != null)
			{
				// The end of the file ends its last line too.
				while ((i = is.read()) != -1 || line.length() > 0)
				{
					// Each byte becomes one char, with no multi-byte decoding. End of stream is
					// turned into '\n' so that a last line without a newline is still stored.
					char c = (i == -1) ? '\n' : (char)i;
					if(c == '\n')
					{
						String item = line.toString();
						int delimiter = item.indexOf("=");
						// Only lines with a non-empty key before the first '=' are kept. The value
						// keeps any later '=' signs and a trailing '\r', which findConfigValue
						// trims away.
						if (delimiter > 0)
						{
							try
							{
								props.addElement(new String[]
								{
									item.substring(0, delimiter),
									item.substring(delimiter + 1)
								});
							}
							catch(Exception err)
							{
								err.printStackTrace();
							}
						}
						line = new StringBuffer();
					}
					else
					{
						line.append(c);
					}
				}
				is.close();
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}

		// Apply color settings
		backgroundColor = parseColor(props, "backgroundColor");
		headerColor = parseColor(props, "headerColor");
		navBarColor = parseColor(props, "navBarColor");
		footerColor = parseColor(props, "footerColor");
		popupColor = parseColor(props, "popupColor");
		popupBorderColor = parseColor(props, "popupBorderColor");
		gridColor = parseColor(props, "gridColor");
		menuSelectionColor = parseColor(props, "menuSelectionColor");
		menuItemColor = parseColor(props, "menuItemColor");
		menuItemColor2 = parseColor(props, "menuItemColor2");
		optionsMenuColor = parseColor(props, "optionsMenuColor");
		optionsMenuBorderColor = parseColor(props, "optionsMenuBorderColor");
		optionsMenuSelection = parseColor(props, "optionsMenuSelection");
		navInactiveColor = parseColor(props, "navInactiveColor");
		navActiveColor = parseColor(props, "navActiveColor");

		// Apply widget settings.
		widgetName = findConfigValue(props, "widgetName");
		version = findConfigValue(props, "version");
		appState.initUrl = findConfigValue(props, "initURL");
		appID = findConfigValue(props, "appID");

		// Load the layout images.
		if (appState.layoutMode > 1)
		{
			// Only modes above 1 show a title image; otherwise the header is dropped entirely,
			// overriding the height set in the constructor.
			titleImage = appState.loadImage("/title.png");
		}
		else
		{
			headerHeight = 0;
		}

		layerImage = appState.loadImage("/layer.png");
		starImage = appState.loadImage("/star.png");
		pageImage = appState.loadImage("/page.png");
	}

	/**
	 * Returns the trimmed value of the first entry whose key matches exactly, so later duplicates
	 * are ignored; keys themselves are not trimmed. A missing key gives "".
	 */
	public String findConfigValue(Vector props, String key)
	{
		for (int p = 0 ; p < props.size() ; p++)
		{
			String[] prop = (String[])props.elementAt(p);
			if (prop[0].equals(key))
			{
				return prop[1].trim();
			}
		}

		return "";
	}

	/**
	 * Splits an "r,g,b" value on commas. "255,128,0" gives {255,128,0}. "1,2" gives {1,0,0}: the
	 * second substring ends at -1 and throws, and the third restarts at 0 and fails to parse
	 * "1,2". parseInt does not trim, so " 128" after a comma also gives 0.
	 */
	public int[] parseColor(Vector props, String key)
	{
		String rgb = findConfigValue(props, key);
		int[] value =
		{
			0, 0, 0
		};
		int startPos = 0;
		int endPos = 0;

		for (int i = 0 ; i < value.length ; i++)
		{
			endPos = rgb.indexOf(",", startPos);

			// A missing key or part gives 0 rather than an exception.
			try
			{
				String segment = rgb.substring(startPos);
				if (i < 2)
				{
					segment = rgb.substring(startPos, endPos);
				}

				value[i] = Integer.parseInt(segment);
			}
			catch(Exception err)
			{}

			// When no comma was found endPos is -1, so the next segment restarts at position 0.
			startPos = endPos + 1;
		}

		return value;
	}

	public void drawHeader(Graphics g, int screenWidth, int screenHeight)
	{
		g.setColor(headerColor[0], headerColor[1], headerColor[2]);
		g.fillRect(0, 0, screenWidth, headerHeight);

		if(titleImage != null)
		{
			// Centers the title horizontally, 3 pixels below the top.
			g.drawImage(titleImage, screenWidth / 2 - titleImage.getWidth() / 2, 3, g.TOP | g.LEFT);
		}

		g.setColor(navBarColor[0], navBarColor[1], navBarColor[2]);
		g.fillRect(0, headerHeight, screenWidth, navBarHeight);

		// Draw separator on page header
		g.setColor(gridColor[0], gridColor[1], gridColor[2]);
		// The separator runs along the bottom edge of the nav bar.
		g.drawLine(0, headerHeight + navBarHeight, screenWidth, headerHeight + navBarHeight);
	}

	/**
	 * Draws a pop-up screen with the specified message.
	 */
	public void drawMessagePopup(Graphics g, int screenWidth, int screenHeight, String text)
	{
		// The box is clamped to at least 124 by 140. For a 176x208 screen, w = 156 and h = 69 * 2
		// = 138, which rises to 140, so the box sits at y = margin instead of being centered.
		int w = screenWidth - 20;
		int h = screenHeight / 3 * 2;
		if (w <= 124)
		{
			w = 124;
		}
		if (h <= 140)
		{
			h = 140;
		}
		int x = (screenWidth - w) / 2;
		int y = (screenHeight - h) / 2;

		// Move message to top edge on very small windows.
		if (h <= 140)
		{
			y = margin;
		}

		// Draw popup box
		g.setColor(popupColor[0], popupColor[1], popupColor[2]);
		g.fillRoundRect(x, y, w, h, 10, 10);
		g.setColor(gridColor[0], gridColor[1], gridColor[2]);
		g.drawRoundRect(x, y, w, h, 10, 10);

		// Draw popup text
		String[] message = TextRenderer.split("\n", appState.thinFont.wrapText(text, w - 10));

		// Centers the block of wrapped lines vertically inside the box; each line is centered on
		// the screen width, which is also the box's center.
		int startY = y + (h - message.length * appState.thinFont.getHeight()) / 2;

		for (int m = 0 ; m < message.length ; m++)
		{
			appState.thinFont.drawString(g, message[m], screenWidth / 2 - appState.thinFont.stringWidth(message[m]) / 2, startY);

			startY += appState.thinFont.getHeight();
		}
	}

	public void drawOptionsMenu(Graphics g, int screenWidth, int screenHeight, String[][] items, int index)
	{
		if (items == null || items.length < 1)
		{
			return;
		}

		// Each row takes the font height plus 4, plus a margin above and below. Three items with a
		// 12-pixel font give 3 * 16 + 10 = 58.
		int h = items.length * (appState.regularFont.getHeight() + 4) + margin * 2;
		int w = screenWidth / 4 * 3;
		// The menu's bottom sits 3 pixels above the footer, with its left edge 3 pixels from the
		// screen edge.
		int y = screenHeight - footerHeight - h - 3;
		int x = 3;

		g.setColor(optionsMenuBorderColor[0], optionsMenuBorderColor[1], optionsMenuBorderColor[2]);
		// The border is a slightly larger rounded rectangle filled first; the body drawn over it
		// leaves a thin edge showing.
		g.fillRoundRect(x - 1, y - 1, w + 3, h + 3, 8, 8);

		g.setColor(optionsMenuColor[0], optionsMenuColor[1], optionsMenuColor[2]);
		g.fillRoundRect(x, y, w + 1, h + 1, 8, 8);

		// Draw menu items;
		int optionY = y + margin;

		for (int o = 0 ; o < items.length ; o++)
		{
			// Highlight selected option if index is set.
			if (o == index)
			{
				g.setColor(optionsMenuSelection[0], optionsMenuSelection[1], optionsMenuSelection[2]);
				g.fillRect(x + margin, optionY - 1, w - margin * 2, appState.regularFont.getHeight() + 2);

				appState.regularFont.drawString(g, items[o][0], x + margin * 2, optionY);
			}
			else
			{
				appState.regularFont.drawString(g, items[o][0], x + margin * 2, optionY);
			}

			optionY += 4 + appState.regularFont.getHeight();
		}
	}

	public void drawFooter(Graphics g, int screenWidth, int screenHeight)
	{
		// Draw footer
		g.setColor(footerColor[0], footerColor[1], footerColor[2]);
		// The footer band and its top line use the same footerHeight that drawOptionsMenu measures
		// from.
		g.fillRect(0, screenHeight - footerHeight, screenWidth, footerHeight);
		g.setColor(gridColor[0], gridColor[1], gridColor[2]);
		g.drawLine(0, screenHeight - footerHeight, screenWidth, screenHeight - footerHeight);
	}
}
