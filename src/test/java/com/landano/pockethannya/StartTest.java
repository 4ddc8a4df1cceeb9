/*
 * Launches Start from the package's launcher intent and checks its button labels and the ad URL
 * loaded into its webView. It also checks the intents its buttons and menu send. After either play
 * click both buttons stay disabled until Start is stopped and comes back.
 */
package com.landano.pockethannya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.widget.Button;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private ActivityController<Start> controller;
	private Start start;

	/** Launches Start as the launcher does, from the manifest's launcher intent. */
	@Before
	public void launch() {
		// Gives each media player a known length of 1000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Also proves the manifest names Start as the launcher activity.
		assertEquals(Start.class.getName(), launcher.getComponent().getClassName());
		controller = Robolectric.buildActivity(Start.class, launcher).setup();
		start = controller.get();
	}

	private Button button(int id) {
		return start.findViewById(id);
	}

	@Test
	public void showsBothButtonsAndLoadsTheAd() {
		assertEquals(start.getString(R.string.manualplay_start_label), button(R.id.ManualPlayButton).getText().toString());
		assertEquals(start.getString(R.string.autoplay_start_label), button(R.id.AutoPlayButton).getText().toString());
		// Reads the webView field directly, so it must stay visible to this package.
		assertEquals(start.getString(R.string.adsense_url), shadowOf(start.webView).getLastLoadedUrl());
	}

	private void assertPlayStarts(int buttonId, boolean isAutoPlay) {
		button(buttonId).performClick();
		Intent started = shadowOf(start).getNextStartedActivity();
		assertEquals(HannyaMain.class.getName(), started.getComponent().getClassName());
		// The default passed is the opposite of the expected value, so a missing extra fails.
		assertEquals(isAutoPlay, started.getBooleanExtra("isAutoPlay", !isAutoPlay));
		assertFalse(button(R.id.ManualPlayButton).isEnabled());
		assertFalse(button(R.id.AutoPlayButton).isEnabled());

		// restart() starts the activity too, as the system does when it comes back.
		controller.pause().stop().restart().resume();
		assertTrue(button(R.id.ManualPlayButton).isEnabled());
		assertTrue(button(R.id.AutoPlayButton).isEnabled());
	}

	@Test
	public void manualAndAutoStartPlayAndDisableTheButtonsUntilReturn() {
		// Both calls run on the same Start, so re-enabling is checked to work more than once.
		assertPlayStarts(R.id.ManualPlayButton, false);
		assertPlayStarts(R.id.AutoPlayButton, true);
	}

	@Test
	public void menuOpensPreferencesAndAboutAndLeavesOtherItemsToTheSystem() {
		Menu menu = new RoboMenu(start);
		// onOptionsItemSelected returns true for the two items it handles, and the next started
		// intent names the screen each one opens.
		assertTrue(start.onCreateOptionsMenu(menu));
		assertTrue(start.onOptionsItemSelected(menu.findItem(R.id.preferences_menu)));
		assertEquals(Preferences.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(start.onOptionsItemSelected(menu.findItem(R.id.about)));
		assertEquals(About.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		// An item it does not handle, such as home, gives false and is left to the system.
		assertFalse(start.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
	}
}
