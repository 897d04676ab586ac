package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import standin.TwitterStandIn;

public class PhotoTest {

	@Rule
	public final MidletHarness m = new MidletHarness();

	@Test
	public void takesAPhotoAndSendsItThroughTheGateway() {
		m.startToMenu();
		m.setAccount("bob", "pw");
		m.writeTweet("my view \u20ac5");
		m.option("Add Foto");
		m.waitForStage(411);
		m.key(MidletHarness.LEFT_SOFT); // Take
		m.waitFor("the photo", () -> m.main.appState.preview != null);
		m.waitForStage(422);
		assertNotNull(m.main.appState.preview);
		String[][] options = MidletHarness.field(m.main.resultScreen, "options");
		assertEquals("Change Foto", options[0][0]);
		m.option("Send now");
		m.waitForStage(4);
		m.dismiss("Your tweet has been sent.");
		List<TwitterStandIn.Status> sent = MidletHarness.standIn.statuses("bob");
		assertEquals(1, sent.size());
		// The gateway takes Latin-1: a character beyond it is sent as '?'.
		assertEquals("my view ?5", sent.get(0).text);
		// 320 by 240 matches the picture CapturePlayer draws itself when the camera.image property
		// names no file.
		assertEquals(320, sent.get(0).picture.getWidth());
		assertEquals(240, sent.get(0).picture.getHeight());
	}
}
