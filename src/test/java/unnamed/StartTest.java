/*
 * Checks the first screen after start: a nine-row main menu from "New Tweet" to "Exit", and the
 * account question, which may come up only after a while.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

public class StartTest {

	@Rule
	public final MidletHarness m = new MidletHarness();

	@Test
	public void startsAtTheMainMenuAndAsksForTheAccount() {
		m.startToMenu();
		String[][] rows = m.rows();
		assertEquals(9, rows.length);
		assertEquals("New Tweet", rows[0][0]);
		assertEquals("Exit", rows[8][0]);
		m.waitFor("the account question", () -> "Do you want to setup your twitter account now?".equals(m.message()));
	}
}
