/*
 * Adds, edits, deletes and reloads tweet templates through the menu, then starts a tweet from one.
 * Each template has an intro and an outro, and the list shows both. The stop and restart show that
 * templates are stored, and a tweet started from a template begins with the two joined.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import org.junit.Rule;
import org.junit.Test;

public class TemplatesTest {

	@Rule
	public final MidletHarness m = new MidletHarness();

	/**
	 * Fills the template form from the template list: FIRE opens the first field, DOWN then FIRE
	 * opens the second, and true accepts each typed text. Save returns to the list with a
	 * confirmation to dismiss.
	 */
	private static void addTemplate(MidletHarness m, String intro, String outro) {
		m.option("Add Template");
		m.waitForStage(461);
		m.key(MidletHarness.FIRE);
		m.waitForStage(43);
		m.type(intro, true);
		m.waitForStage(461);
		m.key(MidletHarness.DOWN);
		m.key(MidletHarness.FIRE);
		m.waitForStage(43);
		m.type(outro, true);
		m.waitForStage(461);
		m.option("Save");
		m.waitForStage(46);
		m.dismiss("The template has been saved.");
	}

	@Test
	public void templatesAreKeptAcrossARestartAndStartATweet() {
		m.startToMenu();
		m.key(MidletHarness.RIGHT_SOFT); // no account now
		m.row(2);
		m.key(MidletHarness.FIRE);
		m.waitForStage(46);
		addTemplate(m, "Race results:", "more tomorrow");
		// An empty outro is kept as an empty string, as the row check below shows.
		addTemplate(m, "Just this", "");
		assertEquals(2, m.rows().length);
		assertArrayEquals(new String[] { "Just this", "" }, new String[] { m.rows()[1][0], m.rows()[1][1] });

		// Edit the first: its values are in the form, Cancel keeps the old one.
		m.option("Edit");
		m.waitForStage(461);
		assertEquals("Race results:", m.main.resultScreen.formFields[0][1]);
		m.key(MidletHarness.FIRE);
		m.waitForStage(43);
		m.type("Results:", true);
		m.waitForStage(461);
		m.key(MidletHarness.DOWN);
		m.key(MidletHarness.FIRE);
		m.waitForStage(43);
		m.type("ignored", false);
		m.waitForStage(461);
		assertEquals("more tomorrow", m.main.resultScreen.formFields[1][1]);
		m.option("Save");
		m.waitForStage(46);
		m.dismiss("The template has been saved.");

		// Delete the second.
		m.row(1);
		m.option("Delete");
		m.waitForStage(46);
		m.dismiss("The template has been deleted.");

		m.stop();
		m.startToMenu();
		m.key(MidletHarness.RIGHT_SOFT);
		m.row(2);
		m.key(MidletHarness.FIRE);
		m.waitForStage(46);
		assertEquals(1, m.rows().length);
		assertArrayEquals(new String[] { "Results:", "more tomorrow" }, new String[] { m.rows()[0][0], m.rows()[0][1] });

		// New Tweet: row 0 is "Create new tweet", the template follows.
		m.key(MidletHarness.RIGHT_SOFT);
		m.waitForStage(4);
		m.key(MidletHarness.RIGHT_SOFT);
		m.key(MidletHarness.FIRE);
		m.waitForStage(41);
		assertEquals("Results:", m.rows()[1][0]);
		m.row(1);
		m.key(MidletHarness.FIRE);
		m.waitForStage(42);
		// The tweet text is the intro, a space and the outro: "Results:" and "more tomorrow" give
		// "Results: more tomorrow".
		assertEquals("Results: more tomorrow", ((TextBox) m.main.appState.display.getCurrent()).getString());
	}
}
