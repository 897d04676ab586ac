package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;

public class TrendsTest {

	@Rule
	public final MidletHarness m = new MidletHarness();

	/** Sends a tweet to the stand-in the way any client does. */
	private static void tweet(String user, String text) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://twitter.com/statuses/update.xml").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = c.getOutputStream()) {
			out.write(("status=" + URLEncoder.encode(text, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
	}

	/** From the main menu, opens the entry and waits for the list with that title. */
	private void open(int entry, String title) {
		m.row(entry);
		m.key(MidletHarness.FIRE);
		MidletHarness.waitFor(title, () -> title.equals(MidletHarness.field(m.main.resultScreen, "screenTitle"))
			&& MidletHarness.current() == m.main.resultScreen);
	}

	@Test
	public void trendsListTheMostUsedHashtagFirst() throws Exception {
		// Trace: #midp is counted twice and #java once, while "Coding" and "coding" are lowercased
		// to one word counted twice. Hashtags rank before words, so the rows start #midp, #java,
		// coding.
		tweet("erin", "Coding for #midp phones");
		tweet("frank", "Still coding #midp and #java today");
		m.startToMenu();
		m.key(MidletHarness.RIGHT_SOFT);
		open(3, "Twitter trends");
		assertEquals("#midp", m.rows()[0][0]);
		assertEquals("#java", m.rows()[1][0]);
		assertEquals("coding", m.rows()[2][0]);
	}

	@Test
	public void myTweetsListTheUsersStatusesNewestFirst() throws Exception {
		tweet("gina", "first <one> & #midp");
		// The tweets are more than a second apart, so their two created_at times, which carry
		// whole seconds, differ.
		Thread.sleep(1100);
		tweet("gina", "second #midp");
		tweet("hank", "not mine");
		m.startToMenu();
		m.setAccount("gina", "pw");
		open(4, "My Tweets");
		assertEquals(2, m.rows().length);
		assertEquals("second #midp", m.rows()[0][0]);
		assertEquals("first <one> & #midp", m.rows()[1][0]);
	}

	@Test
	public void withoutTheServerBothSaySorry() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// A port taken from a socket that is then closed has no listener, so each request through
		// the proxy fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
		try {
			m.startToMenu();
			m.key(MidletHarness.RIGHT_SOFT);
			open(3, "Twitter trends");
			assertEquals(0, m.rows().length);
			assertEquals("Sorry, unable to obtain twitter trends.", TwitterApp.noDataMessage);
			m.key(MidletHarness.RIGHT_SOFT);
			m.waitForStage(4);
			// Back at the menu, the account question comes up again, and the RIGHT_SOFT below
			// declines it before the next list opens.
			MidletHarness.waitFor("the account question", () -> m.message() != null);
			m.key(MidletHarness.RIGHT_SOFT);
			open(4, "My Tweets");
			assertEquals(0, m.rows().length);
			assertEquals("Sorry, unable to obtain twitter history.", TwitterApp.noDataMessage);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
