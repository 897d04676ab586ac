/*
 * Runs a phone Twitter client as a state machine driven by stage numbers. setStage records the old
 * stage in previousStage, stores the new one, shows the waiting screen and starts a fresh thread
 * on run(). That thread branches on the stage to do one of three things: build a Vector of
 * "key=value" strings that ResultScreen renders, open the shared edit box or the camera, or save
 * data and chain to another stage. Tweet text, image id, the pending message and the timed-tweet
 * and template lists are shared across these threads through fields here and in TwitterApp.
 * commandAction feeds edit box results back into the same cycle, and most runs end by saving all
 * data and showing any pending message.
 */
package de.drarotia;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ResultScreen;
import unnamed.TwitterApp;
import unnamed.CameraCanvas;
import unnamed.TweetPoster;
import unnamed.SplashScreen;
import unnamed.AppConfig;
import unnamed.ImageLayout;
import unnamed.RecordStoreHelper;
import unnamed.ImageStore;
import unnamed.TweetEncoder;
import unnamed.TextRenderer;

/**
 * Acts as the MIDlet, as the Runnable that every stage thread executes, and as the listener for
 * the shared edit box's commands.
 */
public class Main extends MIDlet implements Runnable, CommandListener{

    public String statusText = "";
    /**
     * Starts true and is cleared in stage 0 when the VideoControl class cannot be loaded. While
     * false, the photo stage returns to the main menu and the tweet preview offers no photo
     * option.
     */
    public boolean videoSupported = true;
    public TwitterApp appState;
    /**
     * Shown as a popup when the next run() reaches its end, then reset to empty. Only while it is
     * empty may the main menu ask a setup or due-tweet question.
     */
    public String pendingMessage = "";
    /**
     * Selects the timed-tweet paths: stage 41's Cancel goes to 44 instead of 4, and stage 42 loads
     * from the timed list instead of a template. The main menu and help stages reset it.
     */
    public boolean timedMode = false;
    /**
     * Set when the camera stage opens; cleared by the main menu and help stages.
     */
    public boolean cameraMode = false;

        /**
         * Filled from appState.loadAndCountDue() at startup and zeroed once the main menu has
         * asked about due tweets.
         */
        private int dueTimerCount = 0;
    /**
     * The stage of the process the app is currently.
     * Possible steps:
     * 0 = startup
     * 411 = photo capture with camera
     */
    public int stage = 0;
    
    /**
     * Built in stage 0 from the waiting screen's size, and its configuration is loaded right away.
     */
    public ImageLayout 	layout = null;

    public SplashScreen 	splashScreen = null;
    /**
     * setStage shows this screen during every stage change, and each stage stops it once its own
     * screen is up.
     */
    public SplashScreen 	waitingScreen = null;
    /**
     * Renders every list, form, item, calendar and imagemap screen from the Vector descriptions
     * built in run(). It also carries the selected template, timer, help and field indexes back to
     * the stages.
     */
    public ResultScreen 	resultScreen = null;
    /**
     * Created in the photo stage and dropped again by stopActiveScreens.
     */
    public CameraCanvas 	cameraScreen = null;

    public TweetEncoder		encoder = null;
    public TweetPoster		tweetPoster = null;
    public RecordStoreHelper cipher = new RecordStoreHelper();

    /**
     * A single TextBox reused for tweet text, template fields and account fields. It is created at
     * the end of stage 0 with a 140-character limit.
     */
    private TextBox 		editBox = null;
    /**
     * Stage that stage 431 hands control back to after a restricted edit (stage 43).
     */
    private int 			returnStage = 0;
    private int 			editIndex = -1;		// reference to the ResultScreen field which is edit by this field
    /**
     * Original field text, written back into the form field when the edit is cancelled.
     */
    private String 			editText = "";
    /**
     * Also picks the input mode: the title "Password" switches the edit box to password entry.
     */
    private String 			editTitle = "";
    public int 				previousStage = 0;
    /**
     * Stage that the tweet editor's OK command moves to; stages 42 and 424 set it to 422, the
     * tweet preview.
     */
    public int				editReturnStage = 0;
    /**
     * Set by commandAction before the next stage starts, and read by stage 431 to choose between
     * the typed text and editText.
     */
    private boolean 		editConfirmed = false;

    /**
     * Copied from appState during stage 0.
     */
    private String 			initUrl = "";

    /**
     * Text of the tweet being edited, previewed, saved or sent. Stage 31 reloads it from the timed
     * list only when it is empty and a timed record is selected.
     */
    public String tweetText = "";
    /**
     * Id of the tweet's photo in appState.imagesStore, or -1 when the tweet has no photo.
     */
    public int imageId = -1;
 	/**
 	 * Size of the current photo, written into the timed-tweet record by stage 452. A tweet saved
 	 * without a photo keeps the last values.
 	 */
 	private int imageWidth=0;
 	private int imageHeight=0;

 	/**
 	 * Time in milliseconds before which commandAction ignores commands. Each run() sets it 500 ms
 	 * ahead, so a key press meant for the previous screen does not act on the new one.
 	 */
 	private long 	inputLockUntil	= 0;

    /**
     * Text displayed by error stage 5.
     */
    public String errorMsg = "";

  	/**
  	 * Shows the waiting screen, sets stage 0 and starts the first stage thread, which loads all
  	 * settings and screens.
  	 */
  	public Main() {
		// Init settings
    	AppConfig.loadAppProperties(this);
		appState = new TwitterApp(this);
		appState.display = Display.getDisplay(this);

		// Waiting image
		waitingScreen = new SplashScreen(this, "/waiting.png", true);
		appState.display.setCurrent(waitingScreen);
		waitingScreen.start();

 		stage = 0;

		new Thread(this).start();
	}

  	public void run(){
 		try {
 			// Make sure we display waiting screen first
	 		while (appState.display.getCurrent() != waitingScreen){
	 			try {
	 				Thread.sleep(10);
	 			} catch (Exception e){}
	 		}
			// Ignore commands for the next 500 ms
 			inputLockUntil = System.currentTimeMillis() + 500;

 			if (stage == 0){	 						// Initial Load

 				try {
	 			// Detect video support
	 			try {
	 				// Loading the class by name detects the optional media API; if the class is
	 				// missing, the call throws and videoSupported is cleared.
	 				Class.forName("javax.microedition.media.control.VideoControl");
	 			} catch (Exception e){
	 				videoSupported = false;
	 			}

				// Load config
				// Available screen size
				int sw = waitingScreen.getWidth();
				// A 128-pixel-wide screen gives layout mode 1 and a 240-pixel one gives mode 2.
				// Mode 1 also selects /splash2.png below instead of /splash.png.
				int sh = waitingScreen.getHeight();

				// Use the small layout on screens narrower than 176 pixels
		    	appState.layoutMode = (sw < 176) ? 1 : 2;
				log(sw+" / "+appState.layoutMode);


				appState.refresh(waitingScreen);
				// Counts the due timed tweets while the stored data is loaded.
				dueTimerCount = appState.loadAndCountDue();
				layout = new ImageLayout(appState, sw, sh);
				layout.loadConfig();

				// Initialize encoder
				initUrl = appState.initUrl;
				encoder = new TweetEncoder(this);

	    		// Splash screen
	    		splashScreen = new SplashScreen(this, "/splash"+(appState.layoutMode == 1 ? "2" : "")+".png", true);
	    		// Result screen
	            resultScreen = new ResultScreen(this, appState);

 				// Switch to splash screen
 				appState.display.setCurrent(splashScreen);
				waitingScreen.stop();
 				} catch (Exception e){
 					e.printStackTrace();
 				}

				// Edit box for all TextBox purposes
				editBox = new TextBox("Edit tweet", tweetText, 140, TextField.ANY);
				editBox.addCommand(appState.okCommand);
				editBox.addCommand(appState.cancelCommand);
				editBox.setCommandListener(this);

 			} else if (stage == 4){		// Main menu

 				// Returning to the main menu discards any photo and resets both modes.
 				appState.previewBytes = null;
 				appState.preview = null;
 				timedMode = false;
 				cameraMode = false;
 				appState.clearPreview();

 				// Make sure no other form has an active camera
 				stopActiveScreens();

 	 			// A "screen=list" description holds title_i, desc_i and url_i for each row, the
 	 			// row count in total, and the soft-key options as option_label_n/option_url_n with
 	 			// options_total.
 	 			Vector result = new Vector();

 	 			result.addElement("screen=list");
 	 			result.addElement("screentitle=Main Menu");

 	 			for (int i = 0; i < appState.mainMenu.length; i++){
 	 				result.addElement("title_" + i + "=" + appState.mainMenu[i][0]);
 	 				result.addElement("desc_" + i + "=");
 	 				result.addElement("url_"  + i + "=" + appState.mainMenu[i][1]);
 	 			}
 	 			result.addElement("total=" + appState.mainMenu.length);
 	 			result.addElement("option_label_0=Select");
 	 			result.addElement("option_url_0=j2me:selectItem");
 	 			result.addElement("options_total=1");

 	 			appState.display.setCurrent(resultScreen);
 	 			resultScreen.showScreen(result);

 	 			// Questions are asked only when no message is pending, so they do not clash with
 	 			// the popup shown at the end of this run. Due tweets take priority; the account
 	 			// question appears only when the username or password is empty.
 	 			if (pendingMessage != null && pendingMessage.length()==0){
 	 				if (appState.hasDueTimer()){
	 	 	 			pendingMessage = "";
	 	 		 		resultScreen.showQuestion("There are "+" tweets scheduled for today.\nDo you want to send them now?", 44);
	 	 		 		dueTimerCount = 0;
	 	 			} else if (appState.username.equals("") || appState.password.equals("")){
	 	 	 			pendingMessage = "";
	 	 		 		resultScreen.showQuestion("Do you want to setup your twitter account now?", 47);
	 	 			}
 	 			}

 	 			waitingScreen.stop();

 			} else if (stage == 411){	// Photo Capture

 				/* Opens the camera screen if the device supports video capture,
 				 * otherwise returns to the main menu with a message.
 				 */

 				if (!videoSupported){
 					// On a device without video support, the photo stage turns into the main menu
 					// with this message.
 					pendingMessage = "This function is not supported by your device.";
 					setStage(4);
 				} else {
	 				stopActiveScreens();

 					cameraMode = true;

 					appState.previewBytes = null;
 					appState.preview = null;

 					// stopActiveScreens has just set cameraScreen to null, so a new CameraCanvas
 					// is built on every visit to this stage.
 					if (cameraScreen == null){
 						cameraScreen = new CameraCanvas(this, appState.username);
 					}
 					cameraScreen.init();
 					cameraScreen.start();

 			    	appState.display.setCurrent(cameraScreen);
 					waitingScreen.stop();
 				}

 			} else if (stage == 412){	// Preview Image

 				stopActiveScreens();
 				Vector result = new Vector();

 	 			result.addElement("screen=imagemap");
 	 			result.addElement("screentitle=Preview");

 				result.addElement("option_label_0=Continue");
 				// Continue moves on to template selection (41); Back retakes the photo (411).
 				result.addElement("option_url_0=" + 41);
 				result.addElement("options_total=1");
 				result.addElement("back_label=Back");
 				result.addElement("back_url=" + 411);

 	 			appState.display.setCurrent(resultScreen);
 	 			resultScreen.showScreen(result);
 	 			waitingScreen.stop();

 			} else if (stage == 41){	// Option Preview / Twitter Template Select

 				stopActiveScreens();
 				TwitterApp.noDataMessage = "<Empty Tweet>";

 				Vector result = new Vector();
 	 			result.addElement("screen=list");
 	 			result.addElement("screentitle=Select template");
 	 			result.addElement("title_0=Create new tweet");
 	 			result.addElement("desc_0=Creates an empty tweet");
 	 			result.addElement("url_0=j2me:editTweet");

 	 			// Row 0 is the fixed "Create new tweet" entry, so template i becomes row i+1. Each
 	 			// template is stored as "intro|outro" and shown as title and description.
 	 			for (int i = 0; i < appState.templates.size(); i++){
 					String str = (String) appState.templates.elementAt(i);
 					String pt[] = TextRenderer.split("|", str);
 	 				result.addElement("title_" + (i+1) + "=" + pt[0]);
 	 				result.addElement("desc_" + (i+1) + "=" + pt[1]);
 	 				result.addElement("url_"  + (i+1) + "=j2me:editTweet");
 	 			}
 	 			result.addElement("total=" + (appState.templates.size()+1));
 	 			result.addElement("option_label_0=Select");
 	 			result.addElement("option_url_0=j2me:editTweet");
 	 			result.addElement("options_total=1");
 	 			result.addElement("back_label=Cancel");
 	 			// Cancel leads back to the timed tweet list in timed mode and to the main menu
 	 			// otherwise.
 	 			if (!timedMode) result.addElement("back_url=4");
 	 			else result.addElement("back_url=44");

 	 			appState.display.setCurrent(resultScreen);
 	 			resultScreen.showScreen(result);
 	 			waitingScreen.stop();

 			} else if (stage == 42){	// Edit Twitter: Open Textbox in clean mode

 				stopActiveScreens();
 				// In clean mode the photo is dropped first and reloaded below only for an existing
 				// timed tweet.
 				imageId = -1;
 				appState.clearPreview();

 				if (!timedMode){
 					// A valid templateIndex loads that template with its '|' separator turned into
 					// a space, so "Hi|#tag" becomes "Hi #tag". An out-of-range index gives an
 					// empty tweet.
 					if (resultScreen.templateIndex > -1 && resultScreen.templateIndex < appState.templates.size()){
 						tweetText = (String) appState.templates.elementAt(resultScreen.templateIndex);
 						tweetText = tweetText.replace('|', ' ');
 					} else {
 						tweetText = "";
 					}
 				} else {

 					if (resultScreen.timerIndex > -1 && resultScreen.timerIndex < appState.timerList.size()){
 						// Edit existing
 						log("edit existing timed tweet");
 						// Timed records are "text|date|imageId|width|height". The date is handed
 						// to the result screen so that saving later reuses it, and the image
 						// fields are read only when all five parts are present.
 						tweetText = (String) appState.timerList.elementAt(resultScreen.timerIndex);
 						String pt[] = TextRenderer.split("|", tweetText);
 						tweetText = pt[0];
 						resultScreen.setTimerDate(pt[1]);

						if (pt.length >= 5)
						{
	 						imageId = Integer.parseInt(pt[2]);
 							imageWidth = Integer.parseInt(pt[3]);
 							imageHeight = Integer.parseInt(pt[4]);
 						}
 					} else {
 						// Create new timed tweet
 						log("edit new timed tweet " + resultScreen.templateIndex);
 						if (resultScreen.templateIndex > -1 && resultScreen.templateIndex < appState.templates.size()){
 	 						tweetText = (String) appState.templates.elementAt(resultScreen.templateIndex);
 	 						tweetText = tweetText.replace('|', ' ');
 	 					} else {
 	 						tweetText = "";
 	 					}
 					}
 				}
				log("loading img with id "+imageId);
				// The editor opens without a photo, unless the existing timed tweet set above has one.
				if (imageId > -1)
				{
					// ImageStore.load fetches the stored bytes, and loadPreview builds the preview
					// image from them.
					appState.previewBytes = ImageStore.load(appState.imagesStore, imageId);
					appState.loadPreview(appState.previewBytes);
				}

 				editBox.setTitle("Edit tweet");
 				editBox.setString(tweetText);
 				// Pressing OK in the edit box then leads to the tweet preview.
 				editReturnStage = 422;

 				appState.display.setCurrent(editBox);

 				waitingScreen.stop();


 			} else if (stage == 424){	// Edit Twitter: Open Textbox existing data

 				// Reopens the editor with the text already entered, unlike stage 42, which reloads
 				// the text.
 				stopActiveScreens();

 				editBox.setTitle("Edit tweet");
 				editBox.setString(tweetText);
 				editReturnStage = 422;

 				appState.display.setCurrent(editBox);

 				waitingScreen.stop();


 			} else if (stage == 422){	// Preview Twitter

 				stopActiveScreens();

 				// Reads the edited text back on every visit, including returns from the photo and
 				// timer stages.
 				if (editBox != null) tweetText = editBox.getString();

 				Vector result = new Vector();

 	 			result.addElement("screen=item");
 	 			result.addElement("screentitle=Preview tweet");
 	 			result.addElement("title=");
 	 			result.addElement("desc=" + tweetText);

 	 			result.addElement("total=1");	// only one item
 	 			// Options are numbered in the order they are added. With video support and an
 	 			// existing timed tweet the indexes are 0 photo, 1 Save, 2 Send now, 3 Setup timer
 	 			// and 4 Edit, giving options_total=5. Without both of the first two, the list is
 	 			// Send now, Setup timer, Edit, with options_total=3.
 	 			int ix = 0;
 	 			if (videoSupported){
 	 				// The label reads "Change Foto" once a preview image exists; both labels lead
 	 				// to camera stage 411.
 	 				result.addElement("option_label_" + ix + "=" + (appState.preview != null ? "Change Foto" : "Add Foto"));
 					result.addElement("option_url_" + ix + "=" + 411);
 					ix++;
 	 			}
 				if (resultScreen.timerIndex != -1){
 					// Only display this option if we have editing an existing tweet
					result.addElement("option_label_" + ix + "=Save");
					result.addElement("option_url_" + ix + "=" + 452);
					ix++;
 				}
				result.addElement("option_label_" + ix + "=Send now");
				result.addElement("option_url_" + ix + "=" + 31);
				ix++;
				result.addElement("option_label_" + ix + "=Setup timer");
				result.addElement("option_url_" + ix + "=" + 451);
				ix++;
				result.addElement("option_label_" + ix + "=Edit");
				result.addElement("option_url_" + ix + "=j2me:reeditTweet");
				ix++;
				result.addElement("options_total=" + ix);

 				// Recorded so that commandAction can send Cancel in the clean editor back to
 				// template selection (41) instead of this preview.
 				previousStage = stage;

 				result.addElement("back_label=Cancel");
 	 			result.addElement("back_url=4");

 	 			appState.display.setCurrent(resultScreen);
 	 			resultScreen.showScreen(result);
 	 			waitingScreen.stop();

 			} else if (stage == 31){	// Upload Eval (Send Tweet)

 				stopActiveScreens();

 				// Sending from the timed list arrives with no text yet, so the text and image id
 				// are read from the selected record, and only its own photo is sent.
 				if (tweetText.equals("") && resultScreen.timerIndex > -1 && resultScreen.timerIndex < appState.timerList.size()){
 					// Edit existing
 					tweetText = (String) appState.timerList.elementAt(resultScreen.timerIndex);
 					String pt[] = TextRenderer.split("|", tweetText);
 					tweetText = pt[0];

					// The third record field holds the image id. A missing or non-numeric field
					// leaves -1 and no image is loaded, and clearPreview first drops any photo
					// left from an earlier tweet.
					imageId = -1;
					appState.clearPreview();
					try
					{
	 					imageId = Integer.parseInt(pt[2]);
 					}
 					catch (Exception e){}
					if (imageId > -1)
						appState.previewBytes = ImageStore.load(appState.imagesStore, imageId);
	 			}

 				// A tweet with image bytes goes through TweetPoster. Plain text is sent by the
 				// result screen as the form body "status=" plus the encoded text to the update
 				// URL.
 				if (appState.previewBytes != null){
 					new TweetPoster(this, 0);
 				} else {
	 	 	 		String str = "status=" +  encoder.encode(tweetText);
	 	 	 		String updateUrl = "http://twitter.com/statuses/update.xml";
	 				resultScreen.postData(updateUrl, str);
	 				appState.display.setCurrent(resultScreen);
 				}
 				waitingScreen.stop();

 			} else if (stage == 44){	// Manage timed tweets
 				stopActiveScreens();

 				TwitterApp.noDataMessage = "You do not have any timed tweets.\n\nTo create one select 'Add Tweet'";

 				Vector result = new Vector();
 	 			result.addElement("screen=list");

 				// Twitter list screen
				result.addElement("screentitle=Manage timed tweets");
				// Rebuilt here as the string indexes of due records, which stage 453 later takes
				// from the front.
				appState.dueTimers = new Vector();
				for (int i = 0; i < appState.timerList.size(); i++) {
					String str = (String)appState.timerList.elementAt(i);
					String pt[] = TextRenderer.split("|", str);

 					result.addElement("title_" + i + "=" + pt[0]);
 					result.addElement("url_"  + i + "=j2me:editTimedTweet");

 					try
 					{
	 					if (appState.isTimerDue(pt[1]))
	 					{
	 						appState.dueTimers.addElement(""+i);
	 						result.addElement("h_"+i+"=1");
	 					}

	 	 					// A date field "Y-M-D hh:mm" is shown as "D/M/Y hh:mm". The due check
	 	 					// and this split share one try, so a malformed date can leave the row
	 	 					// without a description.
	 	 					String ptd[] = TextRenderer.split(" ", pt[1]);
	 	 					String time = ptd[1];
	 	 					ptd = TextRenderer.split("-", ptd[0]);
	 	 					result.addElement("desc_" + i + "=" + ptd[2] + "/" + ptd[1] + "/" + ptd[0] + " "+time);
	 				} catch (Exception dateex)
	 				{
	 					dateex.printStackTrace();
	 				}
 				}
 				result.addElement("total=" + appState.timerList.size());

 				// "Add tweet" is always option 0. Send now, Edit and Delete follow only when the
 				// list has records, so options_total is 1 for an empty list and 4 otherwise.
 				int ix = 0;
 				result.addElement("option_label_" + ix + "=Add tweet");
				result.addElement("option_url_" + ix + "=j2me:addTimedTweet");

				if (appState.timerList.size() > 0){
					ix++;
					result.addElement("option_label_" + ix + "=Send now");
					result.addElement("option_url_" + ix + "=j2me:sendTimedTweet");
					ix++;
					result.addElement("option_label_" + ix + "=Edit");
					result.addElement("option_url_" + ix + "=j2me:editTimedTweet");
					ix++;
					result.addElement("option_label_" + ix + "=Delete");
					result.addElement("option_url_" + ix + "=j2me:deleteTimedTweet");
				}
				ix++;
				result.addElement("options_total=" + ix);

				result.addElement("back_label=Back");
 	 			result.addElement("back_url=4");	//  Goto main menu

				appState.display.setCurrent(resultScreen);
 	 			resultScreen.showScreen(result);
	 			waitingScreen.stop();
 			} else if (stage == 451){	// Select time for timed tweet
 				stopActiveScreens();
 				Vector result = new Vector();
 	 			result.addElement("screen=calendar");
 				int ix = 0;
 				result.addElement("option_label_" + ix + "=Select");
				result.addElement("option_url_" + ix + "=j2me:showTimeSelector");
				ix++;
				result.addElement("options_total=" + ix);
				result.addElement("back_label=Back");
 	 			// Back returns to the tweet preview.
 	 			result.addElement("back_url=422");	//  Goto tweet preview screen

				appState.display.setCurrent(resultScreen);
 	 			resultScreen.showScreen(result);
	 			waitingScreen.stop();

 			} else if (stage == 452){	// Save timed tweet
				// Save data to timed tweets category


				int imgIdx = -1;
				// An existing timed tweet's photo is stored anew below, so its old copy goes.
				if (imageId > -1 && resultScreen.timerIndex >= 0 && resultScreen.timerIndex < appState.timerList.size())
					ImageStore.delete(appState.imagesStore, imageId);
				// The photo is saved only when both its bytes and the decoded preview exist. Its
				// new store id goes into the record; otherwise the record gets -1.
				if ((appState.previewBytes != null) && (appState.preview != null)){
					imageWidth = appState.preview.getWidth();
					imageHeight = appState.preview.getHeight();

					imgIdx = ImageStore.save(appState.imagesStore, appState.previewBytes);
					log("image saved with id "+imgIdx);
				}
				try
				{
					String data = tweetText+"|"+resultScreen.getTimerDate()+"|"+imgIdx+"|"+imageWidth+"|"+imageHeight;
					// A valid timerIndex overwrites that record in place; otherwise the tweet is
					// appended as a new record.
					if (resultScreen.timerIndex >= 0 && resultScreen.timerIndex < appState.timerList.size())
					{
						appState.timerList.setElementAt(data, resultScreen.timerIndex);
					}
					else
					{
						appState.timerList.addElement(data);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

 				pendingMessage = "The tweet has been saved. The TwitterBytes application must be running to send Timed Tweets.";
 				setStage(44);
	 			waitingScreen.stop();
	 			// setStage has already started the stage 44 thread, so this thread leaves at once
	 			// and skips its own closing save and popup.
	 			return;
 			} else if (stage == 453){	// Load next due timed tweet
 				/* Takes the next due timed tweet from the queue */

 				if (appState.dueTimers.size() > 0){
 					int ix = -1;
 					try {
 						ix = Integer.parseInt((String) appState.dueTimers.elementAt(0));
 					} catch (Exception e){}
 					appState.dueTimers.removeElementAt(0);

 					if (ix >= 0 && ix < appState.timerList.size()){
 						tweetText = (String) appState.timerList.elementAt(ix);
 						String pt[] = TextRenderer.split("|", tweetText);
 						tweetText = pt[0];


						imageId = -1;
						appState.clearPreview();
						try
						{
		 					 imageId = Integer.parseInt(pt[2]);
 						} catch (Exception e){}

						if (imageId > -1)
							appState.previewBytes = ImageStore.load(appState.imagesStore, imageId);
						// Sends it; once sent, this record is the one deleted.
						resultScreen.timerIndex = ix;
						setStage(31);
 					} else {
 						setStage(453);
 					}
 				} else {
 					setStage(4);
 				}
 				return;

 			} else if (stage == 421){	// Delete timed tweet
 				try {
 					// An invalid index is skipped, so the list stays unchanged.
 					deleteTimedTweet();
 				} catch (Exception e){
 					e.printStackTrace();
 				}
	 			pendingMessage = "The tweet has been deleted.";
 				setStage(44);
 	 			waitingScreen.stop();
 	 			return;
 			} else if (stage == 46){	// Manage tweet templates
 				stopActiveScreens();

 				TwitterApp.noDataMessage = "You do not have any tweet templates.\n\nTo create one select 'Add Template'";

 				Vector result = new Vector();
 	 			result.addElement("screen=list");
 				result.addElement("screentitle=Manage templates");
 				for (int i = 0; i < appState.templates.size(); i++){
 					String str = (String) appState.templates.elementAt(i);
 					String pt[] = TextRenderer.split("|", str);
 					result.addElement("title_" + i + "=" + pt[0]);
 					result.addElement("desc_" + i + "=" + pt[1]);
 					result.addElement("url_"  + i + "=j2me:editTemplate");
 				}
 				result.addElement("total=" + appState.templates.size());

 				int ix = 0;
 				result.addElement("option_label_" + ix + "=Add Template");
				result.addElement("option_url_" + ix + "=j2me:addTemplate");
				if (appState.templates.size() > 0){
					ix++;
					result.addElement("option_label_" + ix + "=Edit");
					result.addElement("option_url_" + ix + "=j2me:editTemplate");
					ix++;
					result.addElement("option_label_" + ix + "=Delete");
					result.addElement("option_url_" + ix + "=j2me:deleteTemplate");
				}
				ix++;
				result.addElement("options_total=" + ix);

				result.addElement("back_label=Back");
 	 			result.addElement("back_url=" + 4);	//  Goto main menu

				appState.display.setCurrent(resultScreen);
 	 			resultScreen.showScreen(result);
	 			waitingScreen.stop();

 			} else if (stage == 461){	// Edit/Add template
 				stopActiveScreens();
 				String pt[] = {"",""};
 				String str = "";
 				// Only a template containing '|' fills the form; otherwise both fields start
 				// empty.
 				if (resultScreen.templateIndex > -1 && resultScreen.templateIndex < appState.templates.size()){
 					str = (String) appState.templates.elementAt(resultScreen.templateIndex);
 					if (str.indexOf("|") != -1) pt = TextRenderer.split("|", str);
 				}
 				log("tpl: " + str);
 				log("pt.length = " + pt.length);

 	 			Vector result = new Vector();
 				// Each "screen=form" row carries a field name, an initial value, type 0 and a
 				// 64-character limit. The row order fixes the formFields indexes, 0 for intro and
 				// 1 for outro, which stage 463 reads.
 				result.addElement("screen=form");
 				result.addElement("screentitle=Edit tweet");
 				int ix = 0;
 				// Intro text
 				result.addElement("title_" + ix + "=Tweet intro");
 				result.addElement("name_" + ix + "=intro");
 				result.addElement("value_" + ix + "=" + pt[0]);
 				result.addElement("type_" + ix + "=0");
 				result.addElement("chars_" + ix + "=64");
 				ix++;
 				// Outro text
 				result.addElement("title_" + ix + "=Tweet outro");
 				result.addElement("name_" + ix + "=outro");
 				result.addElement("value_" + ix + "=" + pt[1]);
 				result.addElement("type_" + ix + "=0");
 				result.addElement("chars_" + ix + "=64");
 				ix++;

 				result.addElement("total=" + ix);
 				int to = 0;
 				result.addElement("option_label_" + to + "=Edit");
 				result.addElement("option_url_" + to + "=j2me:editFormfield");
 				to++;
 				result.addElement("option_label_" + to + "=Save");
 				result.addElement("option_url_" + to + "=" + 463);
 				to++;
 				result.addElement("options_total=" + to);
 				result.addElement("back_label=Cancel");
 	 			result.addElement("back_url=46");	//  Goto manage tweet templates screen

				appState.display.setCurrent(resultScreen);
 	 			resultScreen.showScreen(result);
	 			waitingScreen.stop();

 			} else if (stage == 463){	// Save template
				try {
					String data = resultScreen.formFields[0][1] + "|" +
					resultScreen.formFields[1][1];
					// Same rule as for timed tweets: a valid index replaces the template, anything
					// else appends a new one.
					if (resultScreen.templateIndex >= 0 && resultScreen.templateIndex < appState.templates.size()){
						appState.templates.setElementAt(data, resultScreen.templateIndex);
					} else {
						appState.templates.addElement(data);
					}
				} catch (Exception e){
					e.printStackTrace();
				}
	 			pendingMessage = "The template has been saved.";
 				setStage(46);
	 			waitingScreen.stop();
	 			return;
 			} else if (stage == 462){	// Delete template
				// Delete only template category entry
				try {
					// An out-of-range index throws from removeElementAt and is only printed, so
					// the list is unchanged.
					appState.templates.removeElementAt(resultScreen.templateIndex);
				} catch (Exception e){
					e.printStackTrace();
				}
				pendingMessage = "The template has been deleted.";
 				setStage(46);
 	 			waitingScreen.stop();
 	 			return;
 			} else if (stage == 48){	// Twitter trends

 				stopActiveScreens();
 				TwitterApp.noDataMessage = "Sorry, unable to obtain twitter trends.";
 				appState.display.setCurrent(resultScreen);
 				resultScreen.loadUrl("http://search.twitter.com/trends.json");
 				waitingScreen.stop();

 			} else if (stage == 49){	// Twitter history

 				stopActiveScreens();
 				TwitterApp.noDataMessage = "Sorry, unable to obtain twitter history.";
 				// The timeline is requested for the stored username, which is empty until the
 				// account is set up.
 				String u = "http://twitter.com/statuses/user_timeline.xml?screen_name=" + appState.username;
 				appState.display.setCurrent(resultScreen);
				resultScreen.loadUrl(u);
	 			waitingScreen.stop();

 			} else if (stage == 47){	// Twitter Account

 				stopActiveScreens();

 	 			Vector result = new Vector();
 				result.addElement("screen=form");
 				result.addElement("screentitle=Twitter settings");
 				int ix = 0;
 				// Username
 				result.addElement("title_" + ix + "=Username");
 				result.addElement("name_" + ix + "=username");
 				result.addElement("value_" + ix + "=" + appState.username);
 				result.addElement("type_" + ix + "=0");
 				result.addElement("chars_" + ix + "=64");
 				ix++;
 				// Password
 				result.addElement("title_" + ix + "=Password");
 				result.addElement("name_" + ix + "=password");
 				result.addElement("value_" + ix + "=" + appState.password);
 				result.addElement("type_" + ix + "=0");
 				result.addElement("chars_" + ix + "=64");
 				ix++;

 				result.addElement("total=" + ix);
 				int ox = 0;
 				result.addElement("option_label_" + ox + "=Edit");
 				result.addElement("option_url_" + ox + "=j2me:editFormfield");
 				ox++;
 				result.addElement("options_total=" + ox);
 				// The Back key is labelled Save and leads to stage 471, so leaving this form
 				// stores both fields.
 				result.addElement("back_label=Save");
 	 			result.addElement("back_url=471");

				appState.display.setCurrent(resultScreen);
 	 			resultScreen.showScreen(result);
	 			waitingScreen.stop();
 			} else if (stage == 471){	// Save account settings

 				// formFields rows follow the form order above: 0 is the username, 1 the password.
 				appState.username = resultScreen.formFields[0][1];
 				appState.password = resultScreen.formFields[1][1];

	 			pendingMessage = "Your account settings have been saved.";
 				setStage(4);
 				// As for the other saves, the new stage 4 thread shows the message and saves all.
 				return;
 			} else if (stage == 43){	// Open Textbox in restricted mode

 				editBox.setTitle(editTitle);
 				editBox.setString(editText);

 				// Each call sits in its own try, so a device that rejects one setting still gets
 				// the other.
 				if (editTitle.equals("Password")){
 					try {
 						editBox.setConstraints(TextField.PASSWORD);
 					} catch (Exception e){}
 					try {
 						editBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
 					} catch (Exception e){}
 				} else {
 					// Default
 					try {
 						editBox.setConstraints(TextField.ANY);
 					} catch (Exception e){}
 					try {
 						editBox.setInitialInputMode(null);
 					} catch (Exception e){}
 				}

 				appState.display.setCurrent(editBox);
 	 			waitingScreen.stop();

 			} else if (stage == 431){	// Set textbox response

 				// On Cancel the original text is written back, so the field is unchanged.
 				if (editConfirmed){
 					resultScreen.setFieldValue(editIndex, editBox.getString());
 				} else {
 					resultScreen.setFieldValue(editIndex, editText);
 				}
 				// The constraints are reset so the next tweet edit does not open in password mode.
 				try {
 					editBox.setConstraints(TextField.ANY);
 				} catch (Exception e){}
 				try {
 					editBox.setInitialInputMode(null);
 				} catch (Exception e){}
 				// The stage is set directly rather than through setStage, so no new thread starts;
 				// the result screen with the updated field is simply shown again.
 				stage = returnStage;
 	 			appState.display.setCurrent(resultScreen);
 	 			waitingScreen.stop();

 			} else if (stage == 887){	// Help

 				appState.previewBytes = null;
 				appState.preview = null;
 				timedMode = false;
 				cameraMode = false;
 				appState.clearPreview();

 				// Make sure no other form has an active camera
 				stopActiveScreens();

 				Vector result = new Vector();
 	 			result.addElement("screen=list");
 	 			result.addElement("screentitle=Help");

 	 			for (int i = 0; i < appState.helpMenu.length; i++){
 	 				result.addElement("title_" + i + "=" + appState.helpMenu[i][0]);
 	 				result.addElement("desc_" + i + "=");
 					result.addElement("url_"  + i + "=" + appState.helpMenu[i][1]);
 	 			}
 	 			result.addElement("total=" + appState.helpMenu.length);
 	 			result.addElement("option_label_0=Select");
 	 			result.addElement("option_url_0=j2me:selectItem");
 	 			result.addElement("options_total=1");
 	 			result.addElement("back_label=Cancel");
 	 			result.addElement("back_url="+ 4);

 	 			appState.display.setCurrent(resultScreen);
 	 			resultScreen.showScreen(result);
 	 			waitingScreen.stop();

 			} else if (stage == 888){	// Help item

 				stopActiveScreens();

				// selectedIndex indexes both helpMenu and helpTexts, so the two arrays must stay
				// parallel.
				int ix = resultScreen.selectedIndex;
				Vector result = new Vector();

 	 			result.addElement("screen=item");
 				result.addElement("screentitle=" + appState.helpMenu[ix][0]);
 				result.addElement("total=1");
 				result.addElement("title=");
 	 			result.addElement("desc=" + appState.helpTexts[ix]);
 				result.addElement("options_total=0");
 				result.addElement("back_label=Back");
 	 			result.addElement("back_url="+ 887);

 				appState.display.setCurrent(resultScreen);
 	 			resultScreen.showScreen(result);
 	 			waitingScreen.stop();


 			} else if (stage == 999){	// Open external link

 				try {
 					if (AppConfig.gmgEnabled){
 						// platformRequest returns true when the MIDlet must exit before the
 						// request can be served. In that case the app exits unless configured to
 						// ignore the exit request.
 						if (this.platformRequest(AppConfig.gmgUrl)
 							&& !AppConfig.ignoreExitRequest
 						){
 							exitApp();
 						} else {
 							setStage(4);
 						}
 					}
				} catch (Exception e){
					// A failed request returns to the main menu with the configured connection
					// error message.
					pendingMessage = AppConfig.connectionErrorMessage;
					setStage(4);
				}


 			} else if (stage == 5){	// Error screen

 				stopActiveScreens();

				Vector result = new Vector();

 	 			result.addElement("screen=item");
 				result.addElement("screentitle=Error");
 				result.addElement("total=1");
 				result.addElement("title=");
 	 			result.addElement("desc=" + errorMsg);
 				result.addElement("options_total=0");
 				result.addElement("back_label=Back");
 	 			result.addElement("back_url="+ 4);

 				appState.display.setCurrent(resultScreen);
 	 			resultScreen.showScreen(result);
 	 			waitingScreen.stop();

 			} else if (stage == 1000){	// Exit

 				// Stage 1000 exits through the same cleanup as destroyApp.
 				exitApp();

 			}


 		}catch (Exception e) {
 			e.printStackTrace();
			// Any exception that escapes a stage is shown on the error screen. showError starts a
			// stage 5 thread while this thread goes on to save.
			showError(e.getMessage()+"\"\""+e.toString());
 		}

		// Make sure all data is saved / stored etc.
		appState.saveAll();


 		// For popups to make them disappear after being shown
 		if (!pendingMessage.equals("")){
 			// The message is shown only if the result screen exists, which it may not if start-up
 			// failed; it is cleared either way.
 			if (resultScreen != null) resultScreen.showMessage(pendingMessage);
 			pendingMessage = "";
 		}

 	}
 	
 	/**
 	 * Deletes the stored image of the selected record, then the record.
 	 * Nothing happens if the index is out of range.
 	 */
 	public void deleteTimedTweet()
 	{
		if (resultScreen.timerIndex >= 0 && resultScreen.timerIndex < appState.timerList.size())
		{
			// Records are "text|date|imageId|width|height".
			imageId = -1;
			try
			{
				// A record whose third field is missing or not a number leaves imageId at -1, so
				// only the record is removed.
				imageId = Integer.parseInt(TextRenderer.split("|", (String) appState.timerList.elementAt(resultScreen.timerIndex))[2]);
			}
			catch (Exception e){}
			if (imageId!=-1)
				ImageStore.delete(appState.imagesStore, imageId);
			appState.timerList.removeElementAt(resultScreen.timerIndex);
		}
 	}

 	/**
 	 * Null image data returns to the main menu. Otherwise appState stores the photo, and a
 	 * successful store leads to the tweet preview, whose option then reads "Change Foto". The
 	 * closing gc call frees memory used by the captured data.
 	 */
 	public void onPhotoTaken(byte[] imageData, int width, int height, int x, int y){
 		if (imageData != null){
 			if (appState.setPhoto(imageData, width, height, x, y)){
 				setStage(422);
 			} else {
 				showError("The picture could not been taken. Please try again.");
 			}
 		} else {
 			setStage(4);
 		}

 		System.gc();
	}

 	/**
 	 * Starts the edit of a form field. commandAction's fallback branch later leads to stage 431,
 	 * which writes the result into field idx and returns to returnId.
 	 */
 	public void showTextBox(int returnId, int idx, String title, String text){

 		log("showTextBox");
 		// Open Textbox with "title" and "text" content, return value is brought back to "returnId" stage
 		this.returnStage = returnId;  		// Go to this screen once editing is done
 		this.editIndex = idx;				// This is the index of the field in the previous Canvas which is paired with this editor
 		this.editText = text;
 		this.editTitle = title;

 		setStage(43);

 	}

	/**
	 * The splash image is kept during stage 0, which ends by showing the splash, and freed in
	 * later stages. The camera is stopped and released so it does not keep running behind another
	 * screen.
	 */
	private void stopActiveScreens(){
		// Make sure no other form has an active camera
		if (stage != 0 && splashScreen != null && !splashScreen.hasNoImage()) splashScreen.clearImage();
		if (cameraScreen != null){
			cameraScreen.stop();
			cameraScreen = null;
		}
	}

	public void setStage(int value){

		System.out.println("Starting loading stage: "+value+" ("+previousStage+")");

		// previousStage must be taken before stage changes, because commandAction's Cancel paths
		// return to it.
		previousStage = stage;
		stage = value;
		// Each call shows the waiting screen and starts a separate thread running run() for the
		// new stage. The calling thread keeps running, which is why stages that chain to another
		// one return right after this call.
		appState.display.setCurrent(waitingScreen);
		resultScreen.stop();
		waitingScreen.start();
		new Thread(this).start();
	}

	/**
	 * Platform shutdown goes through the same cleanup as the exit stage.
	 */
	public void destroyApp(boolean x) throws MIDletStateChangeException {
		exitApp();
	}

	public void exitApp(){
		// Make sure no other screen uses the camera
		stopActiveScreens();
		waitingScreen.clearImage();
		System.gc();
		notifyDestroyed();
	}

	/**
	 * Only the splash screen's skip leads to the main menu; calls from other canvases do nothing.
	 */
	public void skipSplash(Canvas c){
		if (c == splashScreen) setStage(4);
	}

    /**
     * All start-up work happens in the constructor and the first stage thread, so startApp does
     * nothing.
     */
    public void startApp() {
    }
    
    public void pauseApp() {
    }
    
	public void commandAction(Command command, Displayable d) {

		// Ignore commands shortly after a stage has started
		if (inputLockUntil > System.currentTimeMillis()) return;

		// Commands from any displayable other than the shared edit box are ignored here.
		if (d == editBox){
			// Deal with edit screen
	 		if (stage == 42){
	 			// In the clean editor, Cancel after coming from the preview goes to template
	 			// selection (41) rather than back to the preview. OK goes to editReturnStage,
	 			// normally 422.
	 			if (previousStage == 422) previousStage = 41;
				if (command == appState.okCommand){
					editConfirmed = true;
					setStage(editReturnStage);
				} else {
					editConfirmed = false;
					setStage(previousStage);
				}
			} else if (stage == 424){
				// In the re-edit stage, OK and Cancel both return to the preview; only
				// editConfirmed differs.
				if (command == appState.okCommand){
					editConfirmed = true;
					setStage(422);
				} else {
					editConfirmed = false;
					setStage(422);
				}

 			} else if (stage == 461){
				if (previousStage == 422) previousStage = 41;
				if (command == appState.okCommand){
					editConfirmed = true;
					setStage(editReturnStage);
				} else {
					editConfirmed = false;
					setStage(previousStage);
				}

			} else {
				// Any other stage, normally restricted edit 43, passes the result to stage 431,
				// which writes it into the form field.
				if (command == appState.okCommand){
					editConfirmed = true;
				} else {
					editConfirmed = false;
				}
				setStage(431);
			}
		}
	}

	/**
	 * Only the message is used: it is shown as a popup once the main menu stage finishes.
	 */
	public void showPopupMessage(String title, String message, boolean random){
		System.out.println("showPopupMessage: "+title+" / "+ message);
		pendingMessage = message;
		setStage(4);
	}

	public void log(String str){
		System.out.println(str);
	}

	/**
	 * Stores the text for error stage 5 and starts that stage.
	 */
	public void showError(String str){
		errorMsg = str;
		setStage(5);
	}
}
