package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.helpers.AppUtils;

/** The README's start command: the first run picks the given country, the second goes straight to the tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Test
	public void firstRunPicksTheCountryAndShowsTheRechargeTab() throws Exception {
		String screen = StartApp.run("刚果布");
		assertEquals("刚果布", AppUtils.getPreference(RuntimeEnvironment.getApplication(), "country"));
		assertTrue(screen, screen.contains("刚果布\n") && screen.contains("非郎") && screen.contains("快捷拨号\n关于"));
	}

	@Test
	public void secondRunGoesStraightToTheTabs() throws Exception {
		AppUtils.putPreference(RuntimeEnvironment.getApplication(), "country", "加纳");
		String screen = StartApp.run("刚果布");
		assertFalse(screen, screen.contains("同意"));
		assertTrue(screen, screen.contains("加纳\n") && screen.contains("快捷拨号\n关于"));
	}
}
