/*
 * Checks that the account survives a stop and restart, both in the form and in the settings store.
 * It also checks that help opens a topic by its row and goes back to the topic list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

public class SettingsTest {

	@Rule
	public final MidletHarness m = new MidletHarness();

	@Test
	public void theAccountIsKeptAcrossARestartWithThePasswordEncoded() {
		m.startToMenu();
		m.setAccount("ivy", "Open Sesame");
		m.stop();
		m.startToMenu();
		m.row(5);
		m.key(MidletHarness.FIRE);
		m.waitForStage(47);
		assertEquals("ivy", m.main.resultScreen.formFields[0][1]);
		assertEquals("Open Sesame", m.main.resultScreen.formFields[1][1]);
		// The store holds the user, a newline, then the password as RecordStoreHelper.encode gives
		// it, while the form shows the password as typed.
		assertEquals("ivy\n" + new RecordStoreHelper().encode("Open Sesame"), Storage.load(m.main.appState.settingsStore));
	}

	@Test
	public void helpShowsATopicAndGoesBackToTheList() {
		m.startToMenu();
		m.key(MidletHarness.RIGHT_SOFT);
		m.row(6);
		m.key(MidletHarness.FIRE);
		m.waitForStage(887);
		m.row(2);
		m.option("Select");
		m.waitForStage(888);
		assertEquals("Add Foto/Send Foto", MidletHarness.field(m.main.resultScreen, "screenTitle"));
		assertEquals(m.main.appState.helpTexts[2], MidletHarness.field(m.main.resultScreen, "itemText"));
		m.key(MidletHarness.RIGHT_SOFT);
		m.waitForStage(887);
		assertEquals("Getting started", m.rows()[0][0]);
	}
}
