package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;

public class TimedTest {

	@Rule
	public final MidletHarness m = new MidletHarness();

	/** From the preview: Setup timer, move the day, choose the time; gives the date chosen. */
	private String setTimer(int dayKey) {
		m.option("Setup timer");
		m.waitForStage(451);
		m.key(dayKey);
		m.option("Select");
		m.key(MidletHarness.UP);
		m.key(MidletHarness.LEFT_SOFT);
		m.waitForStage(44);
		m.dismiss("The tweet has been saved. The TwitterBytes application must be running to send Timed Tweets.");
		return m.main.resultScreen.getTimerDate();
	}

	/** How many photos the image store holds. */
	private int images() throws Exception {
		RecordStore rs = RecordStore.openRecordStore(m.main.appState.imagesStore, true);
		try {
			return rs.getNumRecords();
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Turns a timer date "Y-M-D hh:mm" into the list's "D/M/Y hh:mm" form. It splits on the one
	 * space and the dashes.
	 */
	private static String shown(String date) {
		String[] dt = date.split(" ");
		String[] ymd = dt[0].split("-");
		return ymd[2] + "/" + ymd[1] + "/" + ymd[0] + " " + dt[1];
	}

	@Test
	public void setsListsEditsSendsAndDeletesTimedTweets() throws Exception {
		m.startToMenu();
		m.setAccount("carol", "pw");
		m.writeTweet("later today");
		String tomorrow = setTimer(MidletHarness.RIGHT);
		// Timer dates carry no leading zero in month or day, so "-0" is dropped from the ISO date
		// before comparing.
		assertTrue(tomorrow.startsWith(java.time.LocalDate.now().plusDays(1).toString().replaceAll("-0", "-")));
		assertEquals("later today", m.rows()[0][0]);
		assertEquals(shown(tomorrow), m.rows()[0][1]);
		// Column 3 is empty for a tweet without a photo and "1" for one with a photo.
		assertEquals("", m.rows()[0][3]);

		// Edit it: the editor holds its text, Save overwrites it.
		m.option("Edit");
		m.waitForStage(42);
		m.type("tomorrow then", true);
		m.waitForStage(422);
		m.option("Save");
		m.waitForStage(44);
		m.dismiss("The tweet has been saved. The TwitterBytes application must be running to send Timed Tweets.");
		assertEquals(1, m.rows().length);
		assertEquals("tomorrow then", m.rows()[0][0]);
		assertEquals(shown(tomorrow), m.rows()[0][1]);

		// One with a photo, set in the past: marked due.
		m.option("Add tweet");
		m.waitForStage(41);
		m.key(MidletHarness.FIRE);
		m.waitForStage(42);
		m.type("from yesterday", true);
		m.waitForStage(422);
		m.option("Add Foto");
		m.waitForStage(411);
		m.key(MidletHarness.FIRE);
		m.waitFor("the photo", () -> m.main.appState.preview != null);
		m.waitForStage(422);
		// LEFT moves the day back, so this timer is already past and due.
		setTimer(MidletHarness.LEFT);
		assertEquals("from yesterday", m.rows()[1][0]);
		assertEquals("1", m.rows()[1][3]);

		// After that, one without a photo opens without it, and Send now posts it as text.
		m.option("Edit");
		m.waitForStage(42);
		assertEquals(null, m.main.appState.preview);
		// Cancelling leaves the editor and goes back to the timer list unchanged.
		m.type(null, false);
		m.waitForStage(44);
		m.row(1);
		m.option("Edit");
		m.waitForStage(42);
		m.type(null, false);
		m.waitForStage(44);
		m.option("Send now");
		m.waitForStage(4);
		m.dismiss("Your tweet has been sent.");
		assertEquals("tomorrow then", MidletHarness.standIn.statuses("carol").get(0).text);
		// Sent without a picture, although a photo tweet was opened just before. The preview must
		// not carry over between edits.
		assertEquals(null, MidletHarness.standIn.statuses("carol").get(0).picture);

		// Editing the photo one loads its photo, and saving it keeps one copy of the photo; a new
		// tweet after that starts without it.
		m.row(1);
		m.key(MidletHarness.FIRE);
		m.waitForStage(44);
		m.option("Edit");
		m.waitForStage(42);
		assertNotNull(m.main.appState.preview);
		m.type(null, true);
		m.waitForStage(422);
		m.option("Save");
		m.waitForStage(44);
		m.dismiss("The tweet has been saved. The TwitterBytes application must be running to send Timed Tweets.");
		// One record: saving the edited photo tweet must replace its photo, not store a second
		// copy.
		assertEquals(1, images());
		m.key(MidletHarness.RIGHT_SOFT);
		m.waitForStage(4);
		m.waitFor("the due question", () -> m.message() != null && m.message().endsWith("Do you want to send them now?"));
		// Declines for now; the due tweet stays for the check further down.
		m.key(MidletHarness.RIGHT_SOFT);
		m.writeTweet("plain");
		// A new tweet starts with no preview, even after a photo tweet was edited.
		assertEquals(null, m.main.appState.preview);
		m.option("Add Foto");
		m.waitForStage(411);
		m.key(MidletHarness.FIRE);
		m.waitFor("the photo", () -> m.main.appState.preview != null);
		m.waitForStage(422);
		setTimer(MidletHarness.RIGHT);
		m.key(MidletHarness.RIGHT_SOFT);
		m.waitForStage(4);

		// The menu asks to send the due one; yes opens the list, Send now sends and removes it.
		m.waitFor("the due question", () -> m.message() != null && m.message().endsWith("Do you want to send them now?"));
		m.key(MidletHarness.LEFT_SOFT);
		m.waitForStage(44);
		m.option("Send now");
		m.waitForStage(4);
		m.dismiss("Your tweet has been sent.");
		assertEquals("from yesterday", MidletHarness.standIn.statuses("carol").get(0).text);
		assertNotNull(MidletHarness.standIn.statuses("carol").get(0).picture);
		// The sent tweet leaves the list; only the one set for tomorrow stays.
		assertEquals(1, m.main.appState.timerList.size());

		// Delete the other: its photo goes with it.
		m.row(1);
		m.key(MidletHarness.FIRE);
		m.waitForStage(44);
		m.option("Delete");
		m.waitForStage(44);
		m.dismiss("The tweet has been deleted.");
		assertEquals(0, m.rows().length);
		// Deleting a photo tweet also removes its record from the image store.
		assertEquals(0, images());
	}

	@Test
	public void anAfternoonTimerIsDueAnHourLater() {
		// A zone where it is now 15:xx, whatever the clock says.
		ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
		int offset = 15 - utc.getHour();
		if (offset < -12) {
			offset += 24;
		}
		// The default zone is set too, so the zone of now and the JVM's local time agree on 15:xx.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
		ZonedDateTime now = utc.withZoneSameInstant(ZoneOffset.ofHours(offset));
		// The date fields are set by hand, in the same unpadded form the timer strings use.
		TwitterApp app = new TwitterApp(null);
		app.year = now.getYear();
		app.month = now.getMonthValue();
		app.day = now.getDayOfMonth();
		String today = app.year + "-" + app.month + "-" + app.day;
		// At 15:xx, a 14:00 timer for today has passed and is due; 16:00 is not yet.
		assertTrue(app.isTimerDue(today + " 14:00"));
		assertFalse(app.isTimerDue(today + " 16:00"));
	}
}
