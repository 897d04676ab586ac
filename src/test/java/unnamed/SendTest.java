package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import standin.TwitterStandIn;

public class SendTest {

	@Rule
	public final MidletHarness m = new MidletHarness();

	@Test
	public void writesPreviewsReeditsAndSends() {
		m.startToMenu();
		m.setAccount("alice", "secret");
		m.writeTweet("hello world");
		assertEquals("hello world", MidletHarness.field(m.main.resultScreen, "itemText"));
		m.option("Edit");
		m.waitForStage(424);
		// The ü and the & check that the text survives form encoding: an unescaped & would split
		// the posted body into another field.
		m.type("hello there, würld & co", true);
		m.waitForStage(422);
		assertEquals("hello there, würld & co", MidletHarness.field(m.main.resultScreen, "itemText"));
		m.option("Send now");
		m.waitForStage(4);
		m.dismiss("Your tweet has been sent.");
		List<TwitterStandIn.Status> sent = MidletHarness.standIn.statuses("alice");
		assertEquals(1, sent.size());
		assertEquals("hello there, würld & co", sent.get(0).text);
	}

	@Test
	public void withoutAnAccountTheSendFailsBackToThePreview() {
		m.startToMenu();
		m.key(MidletHarness.RIGHT_SOFT);
		m.writeTweet("nobody hears");
		m.option("Send now");
		m.waitForStage(422);
		m.dismiss("Your tweet could not be sent. Check your settings.");
		assertEquals("nobody hears", MidletHarness.field(m.main.resultScreen, "itemText"));
		// With no account nothing may be kept, and this is checked under the empty user name.
		assertTrue(MidletHarness.standIn.statuses("").isEmpty());
	}
}
