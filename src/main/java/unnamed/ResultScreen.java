/*
 * Shows screens described as "key=value" lines and turns keys and taps into stage changes through
 * Main. showScreen parses the lines into its fields, paint draws from them, and keyPressed and
 * pointerPressed move the highlight or open a url: a number goes to main.setStage and a "j2me:"
 * name runs an action that first records the chosen row. postData and loadUrl run one HTTP request
 * on a worker thread, and the result comes back either as a stage change or as a list fed through
 * showScreen. While the worker field is set, keys are ignored and no soft labels are drawn.
 */
package unnamed;

import de.drarotia.Main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that shows what Main describes as "key=value" lines: a list, an item, a
 * form or a calendar, with an options menu on the left soft key and a back link on the right one.
 * Urls are stage numbers or "j2me:" actions.
 */
public class ResultScreen extends Canvas implements Runnable
{

	/**
	 * Used for stage changes, logging, the layout and the waiting screen.
	 */
	private final Main main;
	/**
	 * Gives the fonts, soft key tests, display and account used by this screen.
	 */
	private final TwitterApp app;

	/**
	 * Template, timed tweet and row chosen by the last action.
	 */
	public int templateIndex = -1;
	public int timerIndex = -1;
	public int selectedIndex = 0;

	/**
	 * Form rows as {title, value, name}.
	 */
	public String[][] formFields = new String[0][];

	private String screen = "";
	private String screenTitle = "";
	private String itemTitle = "";
	private String itemText = "";
	private String backLabel = "";
	private String backUrl = "";
	/**
	 * List rows as {title, desc, url, highlighted}.
	 */
	private String[][] rows = new String[0][];
	/**
	 * Options menu entries as {label, url}.
	 */
	private String[][] options = new String[0][];
	/**
	 * Highlighted row of a list or form.
	 */
	private int index = 0;
	/**
	 * First visible row of a list or form, or the number of thin-font lines scrolled on an item
	 * screen.
	 */
	private int scroll = 0;
	private boolean optionsOpen = false;
	private int optionIndex = 0;

	/**
	 * While not null, a popup is drawn and takes every key.
	 */
	private String message = null;
	/**
	 * A value of 0 or more turns the popup into a yes/no question leading to that stage.
	 */
	private int questionStage = -1;

	// Timer: the chosen day and time, and whether the time is being chosen (timeField 0 = hour).
	private int year;
	/**
	 * Runs from 1 to 12, one more than Calendar.MONTH.
	 */
	private int month;
	private int day;
	private int hour;
	private int minute;
	private boolean choosingTime = false;
	private int timeField = 0;

	// Request run on the worker thread: a GET when postBody is null.
	private Thread worker = null;
	private String requestUrl = "";
	private String postBody = null;

	public ResultScreen(Main main, TwitterApp app)
	{
		setFullScreenMode(true);
		this.main = main;
		this.app = app;
		// Starts the timer fields at the current time.
		resetTimer();
	}

	public void showScreen(Vector lines)
	{
		// Lines without '=' or starting with it are skipped, and only the first '=' splits, so
		// "url_0=j2me:x=y" keeps "j2me:x=y" as the value; a repeated key keeps its last value.
		Hashtable values = new Hashtable();
		for (int i = 0 ; i < lines.size() ; i++)
		{
			String line = (String)lines.elementAt(i);
			int eq = line.indexOf('=');
			if (eq > 0) values.put(line.substring(0, eq), line.substring(eq + 1));
		}
		screen = value(values, "screen");
		screenTitle = value(values, "screentitle");
		itemTitle = value(values, "title");
		itemText = value(values, "desc");
		backLabel = value(values, "back_label");
		backUrl = value(values, "back_url");

		// A missing or non-numeric "total" gives 0 rows.
		int total = number(values, "total");
		// Non-list screens get no rows, while formFields is replaced only by a form screen and
		// otherwise keeps the last form's values.
		rows = new String[screen.equals("list") ? total : 0][];
		for (int i = 0 ; i < rows.length ; i++)
		{
			rows[i] = new String[] {value(values, "title_" + i), value(values, "desc_" + i),
				value(values, "url_" + i), value(values, "h_" + i)};
		}
		if (screen.equals("form"))
		{
			formFields = new String[total][];
			for (int i = 0 ; i < total ; i++)
			{
				formFields[i] = new String[] {value(values, "title_" + i), value(values, "value_" + i),
					value(values, "name_" + i)};
			}
		}
		options = new String[number(values, "options_total")][];
		for (int i = 0 ; i < options.length ; i++)
		{
			options[i] = new String[] {value(values, "option_label_" + i), value(values, "option_url_" + i)};
		}

		// Each new screen starts at the top with no menu, time selector or popup; a running
		// request is left alone.
		index = 0;
		scroll = 0;
		optionsOpen = false;
		optionIndex = 0;
		choosingTime = false;
		message = null;
		questionStage = -1;
		repaint();
	}

	private static String value(Hashtable values, String key)
	{
		String v = (String)values.get(key);
		// Missing keys read as "", so callers never see null.
		return v == null ? "" : v;
	}

	private static int number(Hashtable values, String key)
	{
		try
		{
			// Gives 0 when the key is missing or not a number.
			return Integer.parseInt(value(values, key));
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Shows a popup until a key is pressed.
	 */
	public void showMessage(String text)
	{
		message = text;
		questionStage = -1;
		repaint();
	}

	/**
	 * Asks a question: yes goes to the stage, no stays.
	 */
	public void showQuestion(String text, int stage)
	{
		message = text;
		questionStage = stage;
		repaint();
	}

	/**
	 * Stops a running request: its result is dropped.
	 */
	public void stop()
	{
		// run compares worker with its own thread and drops the result once they differ; keys also
		// work again at once.
		worker = null;
	}

	public void setFieldValue(int idx, String value)
	{
		// An out-of-range index changes nothing, but the screen is still repainted.
		if (idx >= 0 && idx < formFields.length)
		{
			formFields[idx][1] = value;
		}
		repaint();
	}

	// ---- Timer -------------------------------------------------------------------------------

	private void resetTimer()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
	}

	/**
	 * The chosen time as "year-month-day hour:minute".
	 */
	public String getTimerDate()
	{
		return year + "-" + month + "-" + day + " " + twoDigits(hour) + ":" + twoDigits(minute);
	}

	public void setTimerDate(String date)
	{
		try
		{
			// Expects the form getTimerDate writes; a missing part or non-number throws and the
			// timer falls back to now. Parsed values are not range-checked.
			String[] dateTime = TextRenderer.split(" ", date);
			String[] ymd = TextRenderer.split("-", dateTime[0]);
			String[] hm = TextRenderer.split(":", dateTime[1]);
			year = Integer.parseInt(ymd[0]);
			month = Integer.parseInt(ymd[1]);
			day = Integer.parseInt(ymd[2]);
			hour = Integer.parseInt(hm[0]);
			minute = Integer.parseInt(hm[1]);
		}
		catch (Exception e)
		{
			resetTimer();
		}
	}

	private static String twoDigits(int n)
	{
		// Pads single digits only: 5 gives "05", 12 stays "12".
		return (n < 10 ? "0" : "") + n;
	}

	private static int daysInMonth(int y, int m)
	{
		// Leap years are divisible by 4, except centuries not divisible by 400: 1900 gives 28,
		// 2000 gives 29.
		if (m == 2) return (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) ? 29 : 28;
		return (m == 4 || m == 6 || m == 9 || m == 11) ? 30 : 31;
	}

	/**
	 * Moves the chosen day, rolling over into the months before and after.
	 */
	private void moveDay(int days)
	{
		// The loops carry the overflow across months and years: day 31 of January plus 7 is 38,
		// minus 31 gives day 7 of February; day 3 minus 7 is -4, plus 28 for a non-leap February
		// gives day 24.
		day += days;
		while (day < 1)
		{
			if (--month < 1)
			{
				month = 12;
				year--;
			}
			day += daysInMonth(year, month);
		}
		while (day > daysInMonth(year, month))
		{
			day -= daysInMonth(year, month);
			if (++month > 12)
			{
				month = 1;
				year++;
			}
		}
	}

	// ---- Actions -----------------------------------------------------------------------------

	/**
	 * Runs a url: a stage number or a "j2me:" action.
	 */
	private void open(String url)
	{
		if (url.startsWith("j2me:"))
		{
			// Strips the five characters of "j2me:".
			action(url.substring(5));
			return;
		}
		try
		{
			main.setStage(Integer.parseInt(url));
		}
		catch (NumberFormatException e)
		{
			// A url that is neither an action nor a number is only logged and the screen stays.
			main.log("no stage: " + url);
		}
	}

	private void action(String name)
	{
		if (name.equals("selectItem"))
		{
			if (index < rows.length)
			{
				// Recorded before opening so the next stage can read which row was chosen.
				selectedIndex = index;
				open(rows[index][2]);
			}
		}
		else if (name.equals("editTweet"))
		{
			// Row 0 gives -1 and row n gives n - 1.
			templateIndex = index - 1;
			timerIndex = -1;
			resetTimer();
			main.setStage(42);
		}
		else if (name.equals("reeditTweet"))
		{
			main.setStage(424);
		}
		else if (name.equals("addTemplate"))
		{
			templateIndex = -1;
			main.setStage(461);
		}
		else if (name.equals("editTemplate"))
		{
			templateIndex = index;
			main.setStage(461);
		}
		else if (name.equals("deleteTemplate"))
		{
			templateIndex = index;
			main.setStage(462);
		}
		else if (name.equals("editFormfield"))
		{
			if (index < formFields.length)
			{
				// Passes the current stage, the field index and the field's title and value to the
				// editor.
				main.showTextBox(main.stage, index, formFields[index][0], formFields[index][1]);
			}
		}
		else if (name.equals("showAbout"))
		{
			showMessage(main.layout.widgetName + "\nVersion " + main.layout.version);
		}
		else if (name.equals("showTimeSelector"))
		{
			// The time selector starts on the hour field and closes the options menu it was chosen
			// from.
			choosingTime = true;
			optionsOpen = false;
			timeField = 0;
			repaint();
		}
		else if (name.equals("addTimedTweet"))
		{
			main.timedMode = true;
			timerIndex = -1;
			main.setStage(41);
		}
		else if (name.equals("sendTimedTweet"))
		{
			timerIndex = index;
			main.tweetText = "";
			main.setStage(31);
		}
		else if (name.equals("editTimedTweet"))
		{
			main.timedMode = true;
			timerIndex = index;
			main.setStage(42);
		}
		else if (name.equals("deleteTimedTweet"))
		{
			timerIndex = index;
			main.setStage(421);
		}
	}

	// ---- Keys --------------------------------------------------------------------------------

	public void keyPressed(int keyCode)
	{
		int action = 0;
		try
		{
			// getGameAction may throw for a key code it does not know; the action then stays 0.
			action = getGameAction(keyCode);
		}
		catch (Exception e)
		{}
		boolean left = app.isLeftKey(keyCode);
		boolean right = app.isRightKey(keyCode);
		// A soft key is never also read as FIRE, even if the handset maps it to that game action.
		boolean fire = !left && !right && action == FIRE;

		// Keys are dropped until the request finishes or stop() is called.
		if (worker != null)
		{
			return;
		}
		if (message != null)
		{
			// The stage is copied before questionStage is cleared. A plain message closes on any
			// key; a question closes only on a soft key or FIRE, and only "No" (right) stays on
			// this screen.
			int stage = questionStage;
			if (stage < 0 || left || right || fire)
			{
				message = null;
				questionStage = -1;
				repaint();
				if (stage >= 0 && !right) main.setStage(stage);
			}
			return;
		}
		if (optionsOpen)
		{
			if (right)
			{
				optionsOpen = false;
			}
			else if (left || fire)
			{
				optionsOpen = false;
				open(options[optionIndex][1]);
			}
			else if (action == UP || action == DOWN)
			{
				// Adding length - 1 steps back with wrap-around: with three options, UP from 0
				// gives 2. The menu only opens when options is not empty, so the modulo never
				// divides by zero.
				optionIndex = (optionIndex + (action == UP ? options.length - 1 : 1)) % options.length;
			}
			repaint();
			return;
		}
		if (choosingTime)
		{
			if (left || fire)
			{
				main.setStage(452);
			}
			else if (right)
			{
				choosingTime = false;
			}
			else if (action == LEFT || action == RIGHT)
			{
				// Switches between hour (0) and minute (1).
				timeField = 1 - timeField;
			}
			else if (action == UP || action == DOWN)
			{
				int step = action == UP ? 1 : -1;
				// Adding 24 or 60 keeps the result non-negative: hour 0 down gives 23 and minute
				// 59 up gives 0.
				if (timeField == 0) hour = (hour + step + 24) % 24;
				else minute = (minute + step + 60) % 60;
			}
			repaint();
			return;
		}
		if (left)
		{
			if (options.length > 0)
			{
				optionsOpen = true;
				optionIndex = 0;
			}
		}
		else if (right)
		{
			if (backUrl.length() > 0) open(backUrl);
		}
		else if (screen.equals("calendar"))
		{
			// FIRE on the calendar opens the first option; left/right move a day and up/down a
			// week.
			if (fire && options.length > 0) open(options[0][1]);
			else if (action == LEFT || action == RIGHT) moveDay(action == LEFT ? -1 : 1);
			else if (action == UP || action == DOWN) moveDay(action == UP ? -7 : 7);
		}
		else if (screen.equals("item"))
		{
			if (action == UP && scroll > 0) scroll--;
			else if (action == DOWN) scroll++;
		}
		else
		{
			// Up and down wrap around the list; count > 0 keeps the modulo from dividing by zero.
			int count = screen.equals("form") ? formFields.length : rows.length;
			if (action == UP && count > 0) index = (index + count - 1) % count;
			else if (action == DOWN && count > 0) index = (index + 1) % count;
			else if (fire && index < count)
			{
				if (screen.equals("form"))
				{
					action("editFormfield");
				}
				else
				{
					selectedIndex = index;
					open(rows[index][2]);
				}
			}
		}
		repaint();
	}

	public void pointerPressed(int x, int y)
	{
		int w = getWidth();
		int h = getHeight();
		ImageLayout layout = main.layout;
		// A tap on the footer acts as the left soft key in its left third and the right soft key
		// in its right third; the middle does nothing.
		if (y > h - layout.footerHeight)
		{
			if (x < w / 3) keyPressed(app.leftSoftKey);
			else if (x > w - w / 3) keyPressed(app.rightSoftKey);
			return;
		}
		if (message != null || choosingTime || worker != null)
		{
			// A tap closes a plain popup as FIRE does, but a question needs a tap on the footer.
			if (questionStage < 0) keyPressed(getKeyCode(FIRE));
			return;
		}
		if (optionsOpen)
		{
			// The menu's top is worked out from the footer, the margins and the option count; a
			// tap above it or past the last option closes the menu.
			int itemHeight = app.regularFont.getHeight() + 4;
			int top = h - layout.footerHeight - 3 - (options.length * (app.regularFont.getHeight() + 3) + layout.margin * 2) + layout.margin;
			int o = (y - top) / itemHeight;
			if (y >= top && o < options.length)
			{
				optionIndex = o;
				keyPressed(getKeyCode(FIRE));
			}
			else
			{
				optionsOpen = false;
				repaint();
			}
			return;
		}
		int count = screen.equals("form") ? formFields.length : rows.length;
		if (count > 0 && (screen.equals("list") || screen.equals("form")))
		{
			// Maps a tap to a row: with contentTop 50, rowHeight 30, scroll 0 and y 115, (115 -
			// 50) / 30 gives row 2, which is highlighted and fired.
			int row = scroll + (y - contentTop()) / rowHeight();
			if (y >= contentTop() && row < count)
			{
				index = row;
				keyPressed(getKeyCode(FIRE));
			}
		}
	}

	// ---- Network -----------------------------------------------------------------------------

	/**
	 * POSTs the form body on its own thread, signed in with the account from the settings.
	 */
	public void postData(String url, String body)
	{
		// The fields are set before the thread starts so run reads this request; the popup and the
		// set worker hold off keys until it ends.
		requestUrl = url;
		postBody = body;
		showMessage("Sending...");
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * GETs a list on its own thread and shows it. The waiting screen stays up meanwhile.
	 */
	public void loadUrl(String url)
	{
		requestUrl = url;
		postBody = null;
		// The waiting screen stays until run shows the list.
		app.display.setCurrent(main.waitingScreen);
		main.waitingScreen.start();
		worker = new Thread(this);
		worker.start();
	}

	public void run()
	{
		// Kept so the result can be dropped if stop() or a newer request replaces worker.
		Thread me = Thread.currentThread();
		// Read once, so a later call cannot change whether this run posts.
		String body = postBody;
		String response = null;
		HttpConnection conn = null;
		try
		{
			// The last argument asks for timeout exceptions.
			conn = (HttpConnection)Connector.open(requestUrl, body != null ? Connector.READ_WRITE : Connector.READ, true);
			if (body != null)
			{
				ByteArrayOutputStream account = new ByteArrayOutputStream();
				// Basic authentication: the trimmed "user:password", as UTF-8 and base64-encoded.
				byte[] pair = (app.username.trim() + ":" + app.password.trim()).getBytes("UTF-8");
				TweetPoster.encodeBase64(pair, 0, pair.length, account);
				byte[] data = body.getBytes("UTF-8");
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("Authorization", "Basic " + new String(account.toByteArray()));
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The length is in UTF-8 bytes, not characters, so it matches what is written.
				conn.setRequestProperty("Content-Length", Integer.toString(data.length));
				OutputStream os = conn.openOutputStream();
				os.write(data);
				os.close();
			}
			// Only a 200 reply is read; any other code leaves response null, which counts as a
			// failure.
			if (conn.getResponseCode() == HttpConnection.HTTP_OK)
			{
				InputStream is = conn.openInputStream();
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				int c;
				while ((c = is.read()) != -1) data.write(c);
				is.close();
				response = new String(data.toByteArray(), "UTF-8");
			}
		}
		catch (Exception e)
		{
			// On any exception response stays null and the result is handled as a failure.
			main.log("request failed: " + e);
		}
		finally
		{
			try
			{
				if (conn != null) conn.close();
			}
			catch (Exception e)
			{}
		}
		// A request that was stopped or replaced leaves the screen alone.
		if (worker != me)
		{
			return;
		}
		worker = null;
		// A POST that got a 200 reply deletes the timed tweet and moves to stage 4 with the sent
		// message; any other result moves to stage 422 with the failure message.
		if (body != null)
		{
			message = null;
			if (response != null)
			{
				main.deleteTimedTweet();
				main.pendingMessage = "Your tweet has been sent.";
				main.setStage(4);
			}
			else
			{
				main.pendingMessage = "Your tweet could not be sent. Check your settings.";
				main.setStage(422);
			}
			return;
		}
		// A failed GET still builds a list, with total 0, so the no-data text is shown.
		showScreen(listOf(response));
		app.display.setCurrent(this);
		main.waitingScreen.stop();
	}

	/**
	 * Turns trends JSON or a statuses XML timeline into list lines.
	 */
	private Vector listOf(String response)
	{
		Vector result = new Vector();
		result.addElement("screen=list");
		int n = 0;
		// A url containing "trends" is read as JSON names, any other as an XML status list.
		if (requestUrl.indexOf("trends") != -1)
		{
			result.addElement("screentitle=Twitter trends");
			for (int pos = 0 ; response != null && (pos = response.indexOf("\"name\"", pos)) != -1 ; n++)
			{
				// Jumps past the colon after "name" and the quote opening its value, then copies
				// up to the next unescaped quote, leaving pos after it for the next search.
				pos = response.indexOf('"', response.indexOf(':', pos)) + 1;
				StringBuffer name = new StringBuffer();
				for (char c ; (c = response.charAt(pos++)) != '"' ; )
				{
					if (c == '\\')
					{
						c = response.charAt(pos++);
						if (c == 'u')
						{
							c = (char)Integer.parseInt(response.substring(pos, pos + 4), 16);
							pos += 4;
						}
						else if (c == 'n')
						{
							c = '\n';
						}
					}
					name.append(c);
				}
				result.addElement("title_" + n + "=" + name.toString());
				result.addElement("desc_" + n + "=");
			}
		}
		else
		{
			result.addElement("screentitle=My Tweets");
			for (int pos = 0 ; response != null && (pos = response.indexOf("<status>", pos)) != -1 ; n++)
			{
				// Text and time are looked up only inside this status, up to its closing tag.
				int end = response.indexOf("</status>", pos);
				result.addElement("title_" + n + "=" + element(response, "text", pos, end));
				result.addElement("desc_" + n + "=" + element(response, "created_at", pos, end));
				pos = end;
			}
		}
		// Every generated list has no options and a back link to stage 4.
		result.addElement("total=" + n);
		result.addElement("options_total=0");
		result.addElement("back_label=Back");
		result.addElement("back_url=4");
		return result;
	}

	private static String element(String xml, String tag, int from, int to)
	{
		int start = xml.indexOf("<" + tag + ">", from);
		// A tag that is missing, or found past this status, gives "".
		if (start == -1 || start > to) return "";
		start += tag.length() + 2;
		String text = xml.substring(start, xml.indexOf("</" + tag + ">", start));
		// "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and is not decoded a second time
		// into "<".
		String[][] entities = {{"&lt;", "<"}, {"&gt;", ">"}, {"&quot;", "\""}, {"&apos;", "'"}, {"&amp;", "&"}};
		for (int e = 0 ; e < entities.length ; e++)
		{
			int at;
			while ((at = text.indexOf(entities[e][0])) != -1)
			{
				text = text.substring(0, at) + entities[e][1] + text.substring(at + entities[e][0].length());
			}
		}
		return text;
	}

	// ---- Painting ----------------------------------------------------------------------------

	private int contentTop()
	{
		// Content starts one pixel below the header and navigation bar.
		return main.layout.headerHeight + main.layout.navBarHeight + 1;
	}

	private int rowHeight()
	{
		// Room for a regular line, a thin line and 4 pixels of padding.
		return app.regularFont.getHeight() + app.thinFont.getHeight() + 4;
	}

	private void fill(Graphics g, int[] rgb, int x, int y, int w, int h)
	{
		g.setColor(rgb[0], rgb[1], rgb[2]);
		g.fillRect(x, y, w, h);
	}

	public void paint(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		ImageLayout layout = main.layout;
		TextRenderer regular = app.regularFont;
		TextRenderer thin = app.thinFont;
		// The clip is reset first, since a previous paint may have left it set to the content
		// area.
		g.setClip(0, 0, w, h);
		fill(g, layout.backgroundColor, 0, 0, w, h);
		layout.drawHeader(g, w, h);
		String title = choosingTime ? "Select time" : screenTitle;
		regular.drawString(g, title, (w - regular.stringWidth(title)) / 2,
			layout.headerHeight + (layout.navBarHeight - regular.getHeight()) / 2);

		int top = contentTop();
		int bottom = h - layout.footerHeight;
		int x = layout.margin;
		int width = w - 2 * layout.margin;
		// Keeps list, item and calendar drawing out of the header and footer.
		g.setClip(0, top, w, bottom - top);

		if (choosingTime)
		{
			paintTime(g, w, top, bottom);
		}
		else if (screen.equals("calendar"))
		{
			paintCalendar(g, w, top);
		}
		else if (screen.equals("item"))
		{
			// Scrolling moves the item text up by one thin line per step.
			int y = top + layout.margin - scroll * thin.getHeight();
			String[] lines = TextRenderer.split("\n", regular.wrapText(itemTitle, width));
			for (int i = 0 ; i < lines.length ; i++, y += regular.getHeight())
			{
				regular.drawString(g, lines[i], x, y);
			}
			lines = TextRenderer.split("\n", thin.wrapText(itemText, width));
			for (int i = 0 ; i < lines.length ; i++, y += thin.getHeight())
			{
				thin.drawString(g, lines[i], x, y);
			}
			if (app.preview != null)
			{
				g.drawImage(app.preview, w / 2, y + layout.margin, Graphics.TOP | Graphics.HCENTER);
			}
		}
		else
		{
			boolean form = screen.equals("form");
			int count = form ? formFields.length : rows.length;
			// At least one row counts as visible. Scroll follows the highlight: with 4 visible
			// rows, index 5 and scroll 0, scroll becomes 2.
			int visible = Math.max(1, (bottom - top) / rowHeight());
			if (index < scroll) scroll = index;
			if (index >= scroll + visible) scroll = index - visible + 1;
			if (count == 0)
			{
				String[] lines = TextRenderer.split("\n", thin.wrapText(TwitterApp.noDataMessage, width));
				for (int i = 0 ; i < lines.length ; i++)
				{
					thin.drawString(g, lines[i], x, top + layout.margin + i * thin.getHeight());
				}
			}
			for (int i = scroll ; i < count ; i++)
			{
				int y = top + (i - scroll) * rowHeight();
				// The highlighted row gets the selection colour, and the others alternate between
				// the two item colours.
				fill(g, i == index ? layout.menuSelectionColor : (i % 2 == 0 ? layout.menuItemColor : layout.menuItemColor2),
					0, y, w, rowHeight());
				// A one-pixel grid line at the bottom of each row.
				fill(g, layout.gridColor, 0, y + rowHeight() - 1, w, 1);
				String first = form ? formFields[i][0] : rows[i][0];
				String second = form ? formFields[i][1] : rows[i][1];
				if (form && first.equals("Password"))
				{
					// A password shows one star per character, at most 8: "abc" shows "***".
					second = "********".substring(0, Math.min(8, second.length()));
				}
				regular.drawString(g, first, x, y + 2);
				thin.drawString(g, second, x, y + 2 + regular.getHeight());
				// List rows whose h_ value is "1" get a side bar, a star image if there is one,
				// and the "due" label.
				if (!form && rows[i][3].equals("1"))
				{
					fill(g, layout.navActiveColor, 0, y, 3, rowHeight());
					String due = "due";
					if (layout.starImage != null) g.drawImage(layout.starImage, w - x, y + 2, Graphics.TOP | Graphics.RIGHT);
					thin.drawString(g, due, w - x - thin.stringWidth(due), y + 2);
				}
			}
		}

		// Drawn unclipped in this order, so the options menu covers the footer and a popup covers
		// everything.
		g.setClip(0, 0, w, h);
		layout.drawFooter(g, w, h);
		if (optionsOpen)
		{
			layout.drawOptionsMenu(g, w, h, options, optionIndex);
		}
		if (message != null)
		{
			layout.drawMessagePopup(g, w, h, message);
		}
		String leftLabel = "";
		String rightLabel = "";
		// No soft labels are drawn while a request runs.
		if (worker != null)
		{
			// Keys wait for the request.
		}
		else if (message != null)
		{
			leftLabel = questionStage >= 0 ? "Yes" : "";
			rightLabel = questionStage >= 0 ? "No" : "OK";
		}
		else if (optionsOpen || choosingTime)
		{
			leftLabel = "Select";
			rightLabel = "Back";
		}
		else
		{
			leftLabel = options.length > 0 ? "Options" : "";
			rightLabel = backLabel;
		}
		app.drawLeftLabel(g, this, leftLabel);
		app.drawRightLabel(g, this, rightLabel);
	}

	private void paintCalendar(Graphics g, int w, int top)
	{
		ImageLayout layout = main.layout;
		TextRenderer thin = app.thinFont;
		String[] months = {"January", "February", "March", "April", "May", "June", "July",
			"August", "September", "October", "November", "December"};
		// month is 1-based, so one is subtracted to index the array.
		String caption = months[month - 1] + " " + year;
		app.regularFont.drawString(g, caption, (w - app.regularFont.stringWidth(caption)) / 2, top + 2);

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// Weeks start on Monday: column 0 is Monday.
		int first = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int cell = (w - 2 * layout.margin) / 7;
		int lineHeight = thin.getHeight() + 1;
		int y = top + app.regularFont.getHeight() + 4;
		String[] weekdays = {"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"};
		for (int c = 0 ; c < 7 ; c++)
		{
			thin.drawString(g, weekdays[c], layout.margin + c * cell + (cell - thin.stringWidth(weekdays[c])) / 2, y);
		}
		y += lineHeight;
		fill(g, layout.gridColor, layout.margin, y - 1, cell * 7, 1);
		for (int d = 1 ; d <= daysInMonth(year, month) ; d++)
		{
			// Grid slot of day d: if the 1st falls in column 2, day 6 lands in slot 7, column 0 of
			// the second row.
			int slot = first + d - 1;
			int cx = layout.margin + (slot % 7) * cell;
			int cy = y + (slot / 7) * lineHeight;
			if (d == day)
			{
				fill(g, layout.menuSelectionColor, cx, cy, cell, lineHeight);
			}
			String text = "" + d;
			thin.drawString(g, text, cx + (cell - thin.stringWidth(text)) / 2, cy);
		}
	}

	private void paintTime(Graphics g, int w, int top, int bottom)
	{
		ImageLayout layout = main.layout;
		TextRenderer regular = app.regularFont;
		// Shown as day/month/year.
		String date = day + "/" + month + "/" + year;
		regular.drawString(g, date, (w - regular.stringWidth(date)) / 2, top + layout.margin);
		String hh = twoDigits(hour);
		String mm = twoDigits(minute);
		int x = (w - regular.stringWidth(hh + " : " + mm)) / 2;
		int y = (top + bottom - regular.getHeight()) / 2;
		// The highlight sits behind the hour or, from the width of "hh : ", behind the minutes.
		int fieldX = timeField == 0 ? x : x + regular.stringWidth(hh + " : ");
		fill(g, layout.menuSelectionColor, fieldX - 2, y - 2, regular.stringWidth(timeField == 0 ? hh : mm) + 4, regular.getHeight() + 4);
		regular.drawString(g, hh + " : " + mm, x, y);
	}
}
