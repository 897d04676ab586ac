/*
 * Holds the app-wide state for a tweeting client: menu and help tables, stored templates, timed
 * tweets, account credentials, screen and platform facts, camera settings and the current photo
 * preview. loadAndCountDue() loads the fonts and reads the template, timer and settings stores,
 * and returns how many timers are already past their time. saveAll() writes the same three stores
 * back in the same newline-joined format. isTimerDue compares against the date that refresh()
 * caches, and the soft-key checks depend on the platform that refresh() detects, so refresh() has
 * to run before either. The camera screen records here the locator and encoding that worked, and
 * setPhoto and scaleImage hold the captured image.
 */
package unnamed;

import de.drarotia.Main;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TwitterApp {
	
	/* Resources */
	
	public String initUrl = "";
	public String storeBase = "twitterbytes";
	public String templatesStore = "twitterbytes_tpls";
	public String timersStore = "twitterbytes_timers";
	public String settingsStore = "twitterbytes_settings";
	public String imagesStore = "twitterbytes_imgs";
	
	public String twitterUrl = "http://www.twitter.com";
	
	public String[] defaultTemplates = new String[0];
	
	/**
	 * Each row is a label and a target string; loadAndCountDue may overwrite the last row.
	 */
	public String[][] mainMenu = {
			{"New Tweet", "41"},
			{"Manage timed tweets", "44"},
			{"Manage templates", "46"},
			{"View trends", "48"},
			{"My Tweets", "49"},
			{"Twitter settings", "47"},
			{"Help", "887"},
			{"About", "j2me:showAbout"},
			{"Exit", "1000"},
	};
	
	public String[][] helpMenu = {
			{"Getting started", "888"},
			{"New Tweet", "888"},
			{"Add Foto/Send Foto", "888"},
			{"Manage Times Tweets", "888"},
			{"Manage Templates", "888"},
			{"View Trends", "888"},
			{"My Tweets", "888"},
			{"Twitter Settings", "888"},
	};
	
	/**
	 * One text for each helpMenu row, in the same order; both have eight entries.
	 */
	public String[] helpTexts = new String[] {
			"Send messages and pictures from anywhere. You must have a free twitter account to use this application www.twitter.com.\n\nYour privacy is important and none of your Twitter login details will be stored remotely after a tweet has been sent.",
			"Create new tweet or use current templates. Type in your message and press OK. In options you can Add a foto or send now. If you want to delay the send or do it as a timed event choose setup timer. Edit allows you to go into your tweet for editing.",
			"This allows you to take and attach Foto to your tweet. Pictures are sent via TwitPics for live picture tweeting. To use the camera you need to type the message in your tweet then go to take foto. Point the camera then hit take. A message to allow to use the camera might come up. Hit yes. The picture will take a second to save and then you will be presented with your message and picture. In options you can retake the photo. Send the tweet with picture or setup a timer to send it at a time of your choice.",
			"Schedule tweets and keep your Twitter and lifestreaming ticking over with new tweets even when you're not in front of your computer.",
			"You can set up templates for speed tweeting. On selecting Manage Templates you can have a selection of templates for everyday tweets. The start of message is your header for example 'today's race results are' and the footer template could be 'For more results visit my tweet tomorrow' The templates you create will come up under the new tweet category.",
			"Topics that are hot in twitter! A hot topic is a subject that has recently become very popular, a word or phrase that is used a lot on Twitter.\n\nYour privacy is important and none of your Twitter login details will be stored remotely after a tweet has been sent.",
			"Tweets including tweets from my phone app to my registered Twitter.",
			"You must put your twitter ID and Password in here. You must have a twitter account already setup.",
	};
	
	public String username = "";
	public String password = "";
	/**
	 * preview may be a scaled copy, while previewBytes keeps the original encoded bytes.
	 */
	public Image preview;
	public byte[] previewBytes;
	
	public boolean enabled = true;
	public int maxWidth = 160;
	public int maxHeight = 120;
	
	private Main main;
	
	// Settings
	public String videoLocator = "";
	public String imageEncoding = "";
	
	// Templates
	public Vector templates;
	
	// Timer
	public int year;
	public int month;
	public int day;
	public Vector timerList;
	/**
	 * Holds the indexes of due entries in timerList, stored as strings.
	 */
	public Vector dueTimers;
	public String statusMessage = "";
	public Command exitCommand = new Command("Exit", Command.EXIT, 1);
	public Command cancelCommand = new Command("Cancel", Command.EXIT, 1);
	public Command okCommand = new Command("OK", Command.OK, 1);
	public static String noDataMessage = "No data available.";
	
	// Flags
	public boolean autoRefresh = true;
	public boolean showHints = true;
	public boolean hasPointerEvents = false; // supports pointer events (pointerPressed)
	
	// Screen/state
	public int softkeyMargin = 50;
	public int screenWidth = 0;
	public int screenHeight = 0;
	public String platform = "";
	/**
	 * Default soft-key codes, the same ones that the default branches of isLeftKey and isRightKey
	 * accept.
	 */
	public int leftSoftKey = -6;
	public int rightSoftKey = -7;
	/**
	 * Mode 1 uses the thin font for both fonts, and the camera screen uses the small photo size in
	 * this mode.
	 */
	public int layoutMode = 2;
	
	// Display
	public Display display = null;
	public TextRenderer regularFont = null;
	public TextRenderer thinFont = null;
	
	// Utils
	private Random random = new Random();
	/**
	 * Encodes the password before it is stored and decodes it after loading.
	 */
	private RecordStoreHelper cipher = new RecordStoreHelper();
	public StringBuffer textBuffer = new StringBuffer();
	
	private Runtime runtime = Runtime.getRuntime();
	
	private int barHeight = 20; // default size
	
	public TwitterApp(Main main) {
		this.main = main;
	}
	
	/**
	 * Refresh date and time.
	 */
	public void refresh(Canvas canvas) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(new Date());
	    year = calendar.get(Calendar.YEAR);
	    // Calendar months are 0-based, so 1 is added to match the stored timer months.
	    month = calendar.get(Calendar.MONTH) + 1;
	    day = calendar.get(Calendar.DAY_OF_MONTH);
		
		// Detect special features
		hasPointerEvents = canvas.hasPointerEvents();
		// Runs on every refresh, so platform and softkeyMargin follow the latest detection.
		platform = detectPlatform(canvas);
	}
	
	/**
	 * Count the <b>due</b> timered tweets. 
	 * Also loads other content (state).
	 * @return number of due timers
	 */
	public int loadAndCountDue() {
		// The last menu row, "Exit" by default, is replaced by the configured label and target
		// "999".
		if(AppConfig.gmgEnabled) {
			mainMenu[mainMenu.length-1][0] = AppConfig.gmgLabel;
			mainMenu[mainMenu.length-1][1] = "999";
		}
		
		thinFont = new TextRenderer("/fonts/komik_thin");
		
		if(layoutMode != 1) regularFont = new TextRenderer("/fonts/komik");
		else regularFont = thinFont;
		
		// Templates
		templates = new Vector();
		String templateText = Storage.load(templatesStore);
		// An empty store is seeded from defaultTemplates joined by newlines and saved back.
		if(templateText.equals("")) {
			for(int i = 0; i<defaultTemplates.length; i++) {
				if(i>0) templateText += "\n";
				templateText += defaultTemplates[i];
			}
			Storage.save(templatesStore, templateText);
		}
		String[] templateList = TextRenderer.split("\n", templateText);
		for(int i = 0; i<templateList.length; i++)
			templates.addElement(templateList[i]);
		
		// Timers
		timerList = new Vector();
		dueTimers = new Vector();
		String timerText = Storage.load(timersStore);
		// One timer per line; fields are separated by "|", and field 1 holds "date time".
		String[] timers = TextRenderer.split("\n", timerText);
		for(int i = 0; i<timers.length; i++)
			timerList.addElement(timers[i]);
		
		// Check for due timers
		for(int i = 0; i<timerList.size(); i++) {
			String timer = (String)timerList.elementAt(i);
			String[] text = TextRenderer.split("|", timer);
			// A line without field 1 throws; the error is only printed and the timer is not
			// counted.
			try {
				// Field 1 holds the date and the time, as isTimerDue needs.
				if(isTimerDue(text[1])) {
					dueTimers.addElement(""+i);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Twitter account settings
		String settingsText = Storage.load(settingsStore);
		// The settings store is the username line followed by the encoded password; a store
		// without a newline leaves the current credentials as they are.
		if(settingsText.indexOf("\n") != -1) {
			String[] info = TextRenderer.split("\n", settingsText);
			if(info.length > 1) {
				username = info[0];
				password = cipher.decode(info[1]);
			}
		}
		
		log("ft: "+dueTimers.size());
		return dueTimers.size();
	}
	
	/**
	 * Determine if some timer is over its set time/date.
	 */
	public boolean hasDueTimer() {
		// Same test as the loop in loadAndCountDue, but it stops at the first due timer and leaves
		// dueTimers unchanged.
		for(int i = 0; i<timerList.size(); i++) {
			String timer = (String)timerList.elementAt(i);
			String[] text = TextRenderer.split("|", timer);
			try {
				// The whole field 1 is passed, so a "yyyy-m-d hh:mm" value is compared in full here.
				if(isTimerDue(text[1])) {
					return true;
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Determine if a timer is due at the set time/date.
	 */
	public boolean isTimerDue(String dt) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			// The stored hour is on the 24-hour clock, as HOUR_OF_DAY is.
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			// Expects "year-month-day hour:minute", split on the space, the colon and the dashes.
			String[] dateTime = TextRenderer.split(" ", dt);
			String[] hourSplit = TextRenderer.split(":", dateTime[1]);
			String[] dateSplit = TextRenderer.split("-", dateTime[0]);
			int iyear = Integer.parseInt(dateSplit[0]);
			int imonth = Integer.parseInt(dateSplit[1]);
			int iday = Integer.parseInt(dateSplit[2]);
			int ihour = Integer.parseInt(hourSplit[0]);
			int iminute = Integer.parseInt(hourSplit[1]);
			
			// System out: current date & timer date
			log(year+"-"+month+"-"+day+
					" / "+iyear+"-"+imonth+"-"+iday);
			// The fields are compared from year down to minute; a timer only counts as due once
			// the current minute is strictly past the stored minute.
			if((year > iyear) ||
					(year == iyear && month > imonth) ||
					(year == iyear && month == imonth && day > iday) ||
					(year == iyear && month == imonth && day == iday && hour > ihour) ||
					(year == iyear && month == imonth && day == iday && hour == ihour && minute > iminute)) {
				return true;
			}
			return false;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Input that can't be parsed counts as due.
		return true;
	}
	
	/**
	 * Release photo.
	 */
	public void clearPreview() {
		preview = null;
		previewBytes = null;
		System.gc();
	}
	
	/**
	 * Set photo.
	 * @param bytes
	 */
	public boolean setPhoto(byte[] bytes, int width, int height, int x, int y) {
		try {
			preview = Image.createImage(bytes, 0, bytes.length);
			log("taken: "+preview.getWidth()+" / "+preview.getHeight());
			// The image is only scaled when a side exceeds its bound; smaller images are kept at
			// their size.
			if((preview.getWidth() > width) || (preview.getHeight() > height)) {
				// Resize, if too large
				log("resizing image ("+preview.getWidth()+"/"+preview.getHeight()+") to "+width+" / "+height);
				preview = scaleImage(preview, width, height);
			}
			// The original bytes are kept even when the preview was scaled.
			previewBytes = bytes;
		}
		catch(Exception e) {
			log("preview exc: "+e);
			return false;
		}
		return true;
	}
	
	/**
	 * Load photo.
	 * @param bytes
	 */
	public void loadPreview(byte[] bytes) {
		try {
			preview = Image.createImage(bytes, 0, bytes.length);
		}
		catch(Exception e) {
			log("preview exc: "+e);
		}
	}
	
	/**
	 * Resize image to fit preview canvas.
	 * @param image
	 * @param targetWidth
	 * @param targetHeight
	 * @return the scaled image
	 */
	public Image scaleImage(Image image, int targetWidth, int targetHeight) {
		if(image == null) return null;
		int w = image. getWidth();
		int h = image. getHeight();
		
		// Respect aspect-ratio
		int width = targetWidth;
		int height = targetHeight;
		// Ratio in hundredths: portrait images fill the target height and the rest fill the target
		// width. Example: 640x480 gives 133 and, for a 160x120 target, 160 by 16000/133 = 120.
		int ratio = w*100/h;
		if(ratio < 100) {
			height = targetHeight;
			width = (targetHeight*ratio)/100;
		}
		else {
			width = targetWidth;
			height = (targetWidth*100)/ratio;
		}
		
		Image scaled = Image.createImage(width, height);
		Graphics g = scaled.getGraphics();
		// Nearest-neighbour scaling: each target pixel is clipped to 1x1 and the whole source is
		// drawn offset so that source pixel j*w/width lands on column j. Example: w=640,
		// width=160, j=10 gives xd=-30, so source column 40 shows at 10.
		for (int i =0; i< height; i++) {
			for (int j =0; j< width; j++) {
				g. setClip( j, i, 1, 1);
				int xd = j -j* w/ width;
				int yd = (i -i* h/ height);
				g.drawImage( image, xd, yd, Graphics. LEFT | Graphics. TOP);
			}
		}
		// Returns an immutable copy of the drawn image.
		return Image.createImage(scaled);
	}
	
	/**
	 * Helper to save all current settings (invisible state).
	 */
	public void saveAll() {
		// Templates
		String templateText = "";
		// Null entries are skipped; the others are joined by newlines, the format loadAndCountDue
		// splits on.
		for(int i = 0; i<templates.size(); i++) {
			String template = (String)templates.elementAt(i);
			if(template != null) {
				if(i>0) templateText += "\n";
				templateText += template;
			}
		}
		Storage.save(templatesStore, templateText);
		
		// Timers
		String timerText = "";
		for(int i = 0; i<timerList.size(); i++) {
			String timer = (String)timerList.elementAt(i);
			if(timer != null) {
				if(i>0) timerText += "\n";
				timerText += timer;
			}
		}
		Storage.save(timersStore, timerText);
		
		// Account info
		String settingsText = username+"\n"+cipher.encode(password);
		Storage.save(settingsStore, settingsText);
	}
	
	public Image loadImage(String file) {
		Image image = null;
		try {
			// Returns null when the resource can't be loaded.
			image = Image.createImage(file);
		}
		catch(Exception e) {
			System.out.println("Unable to load image: "+file);
		}
		return image;
	}
	
	/**
	 * Draw a label in the right bottom corner (UI).
	 * @param g
	 * @param caption
	 */
	public void drawRightLabel(Graphics g, Canvas canvas, String caption) {
		// barHeight follows the footer height whenever a layout exists, and the label is centred
		// vertically in that bar.
		if(main.layout != null)
			barHeight = main.layout.footerHeight;
		if(regularFont != null) {
			// On "BB" an arrow is added, pointing outwards on each side.
			if(platform.equals("BB")) caption += " >";
			regularFont.drawString(g, caption, screenWidth-3-regularFont.stringWidth(caption),
					screenHeight-barHeight/2-regularFont.getHeight()/2);
		}
	}
	
	/**
	 * Draw a label in the left bottom corner (UI).
	 * @param g
	 * @param caption
	 */
	public void drawLeftLabel(Graphics g, Canvas canvas, String caption) {
		if(main.layout != null)
			barHeight = main.layout.footerHeight;
		if(regularFont != null) {
			if(platform.equals("BB")) caption = "< " + caption;
			regularFont.drawString(g, caption, 3,
					screenHeight-barHeight/2-regularFont.getHeight()/2);
		}
	}
	
	/**
	 * Determine platform.
	 */
	public String detectPlatform(Canvas canvas) {
		try {
			// The platform property is lowercased and matched by substring; Sony Ericsson also
			// widens softkeyMargin to 70.
			String platform = System.getProperty("microedition.platform");
			if (platform != null) {
				platform = platform.toLowerCase();
				if (platform.indexOf("nokia") != -1)
					return "nokia";
				if (this.platform.indexOf("rim") != -1)
					return "BB";
				if (platform.indexOf("jbed") != -1)
					return "LG";
				if (platform.indexOf("sonyericsson") != -1) {
					softkeyMargin = 70;
					return "SE";
				}
			}
		}
		catch(Throwable t) { t.printStackTrace(); }
		
		// Without a property match, vendor classes are probed in order and the first one found
		// decides; "NA" if none loads.
		try {
			Class.forName("net.rim.device.api.system.Alert");
			return "BB";
		}
		catch(Throwable t) {
			try {
				Class.forName("com.motorola.pim.Contact");
				return "motorola";
			}
			catch(Throwable t1) {
				t1.printStackTrace();
				try {
					Class.forName("com.motorola.multimedia.Vibrator");
					return "motorola";
				}
				catch(Throwable t2) {
					t2.printStackTrace();
					try {
						Class.forName("com.motorola.graphics.j3d.Effect3D");
						return "motorola";
					}
					catch(Throwable t3) {
						t3.printStackTrace();
						try {
							Class.forName("com.motorola.multimedia.Lighting");
							return "motorola";
						}
						catch(Throwable t4) {
							t4.printStackTrace();
							try {
								Class.forName("com.motorola.multimedia.FunLight");
								return "motorola";
							}
							catch(Throwable t5) {
								t5.printStackTrace();
								try {
									Class.forName("com.siemens.mp.io.File");
									return "siemens";
								}
								catch(Throwable t6) {
									t6.printStackTrace();
									return "NA";
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Check if key is left key.
	 */
	public boolean isLeftKey(int keyCode) {
		// Soft-key codes differ by platform; AppConfig.flipSoftkeys mirrors left and right, and
		// isRightKey must stay the exact mirror of this method.
		if(!AppConfig.flipSoftkeys) {
			// In the flipped branch the left key takes the codes that isRightKey accepts when
			// unflipped.
			if(platform.equals("motorola")) {
				if(keyCode == -21 || keyCode == 21) return true;
			}
			else if(platform.equals("BB")) {
				if(keyCode == -21) return true;
			}
			else if(platform.equals("siemens")) {
				if(keyCode == -1) return true;
			}
			else if(keyCode == -6 || keyCode == -202) {
				return true;
			}
		}
		else {
			if(platform.equals("motorola")) {
				if(keyCode == -22 || keyCode == 22) return true;
			}
			else if(platform.equals("BB")) {
				if(keyCode == -19) return true;
			}
			else if(platform.equals("siemens")) {
				if(keyCode == -4) return true;
			}
			else if(keyCode == -7 || keyCode == -203) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Check if key is right key.
	 */
	public boolean isRightKey(int keyCode) {
		if(!AppConfig.flipSoftkeys) {
			if(platform.equals("motorola")) {
				if(keyCode == -22 || keyCode == 22) return true;
			}
			else if(platform.equals("BB")) {
				if(keyCode == -19) return true;
			}
			else if(platform.equals("siemens")) {
				if(keyCode == -4) return true;
			}
			else if(keyCode == -7 || keyCode == -203 || (platform.equals("SE") && keyCode == -8)) {
				return true;
			}
		}
		else {
			if(platform.equals("motorola")) {
				if(keyCode == -21 || keyCode == 21) return true;
			}
			else if(platform.equals("BB")) {
				if(keyCode == -21) return true;
			}
			else if(platform.equals("siemens")) {
				if(keyCode == -1) return true;
			}
			else if(keyCode == -6 || keyCode == -202 || (platform.equals("SE") && keyCode == -8)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Central log/trace method. Mainly used for debugging.
	 */
	public void log(String text) {
		// Writes to standard output only.
		System.out.println(text);
	}
	
}
