/*
 * Drives HannyaMain under Robolectric through a whole session: pre script, main script, post
 * script, then finishing. It also checks timings, images, sounds and lifecycle behaviour. play
 * launches HannyaMain with the intent Start's button sent and hooks a watcher on the reading text
 * that records shownCount and shownAt. Later helpers step the main looper in 10 ms slices and
 * compare shownAt between characters with a 20 ms tolerance. Players are gathered in players by a
 * create listener, and sound pools are read from HannyaMain's private fields by name, so those
 * names must match.
 */
package com.landano.pockethannya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HannyaMainTest {
	/**
	 * Holds every player created during the test, in creation order; isPlaying relies on that
	 * order to pick the newest player for a sound.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
	private Resources res;
	/**
	 * Kept so a test can bring Start back after HannyaMain finishes and check its buttons.
	 */
	private ActivityController<Start> startController;
	private ActivityController<HannyaMain> controller;
	private HannyaMain main;
	/** How many characters the screen has shown, and the host's clock when it showed the last. */
	private int shownCount;
	private long shownAt;

	@Before
	public void setUp() {
		// The host's stand-in for the device's decoder: every sound lasts half a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Records each player's shadow as it is created; isPlaying searches this list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		res = RuntimeEnvironment.getApplication().getResources();
	}

	/**
	 * Writes both options through the Preferences key constants with commit(), so they are stored
	 * before HannyaMain is built and reads them.
	 */
	private void setOptions(boolean readOut, boolean chineseWood) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(Preferences.OPT_READOUT, readOut)
				.putBoolean(Preferences.OPT_CHINESEWOOD, chineseWood).commit();
	}

	/** Taps Start's button and starts HannyaMain with the intent that it sends. */
	private void play(int buttonId) throws Exception {
		startController = Robolectric.buildActivity(Start.class).setup();
		startController.get().findViewById(buttonId).performClick();
		// getNextStartedActivity returns the intent the click sent, so HannyaMain gets the same
		// extras as in the app.
		controller = Robolectric.buildActivity(HannyaMain.class,
				shadowOf(startController.get()).getNextStartedActivity()).setup();
		// Start is paused and stopped as the system does when HannyaMain covers it.
		startController.pause().stop();
		main = controller.get();
		((TextView) main.findViewById(R.id.ReadingText)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A character counts as shown when its reading text changes, so nextCharacter
				// waits on this counter.
				shownCount++;
				// Uses the uptime clock that idleFor advances, so the difference between two
				// shownAt values is the delay between two characters.
				shownAt = SystemClock.uptimeMillis();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		waitForLoad();
	}

	/** The load task runs on AsyncTask's serial executor: a task queued after it runs once it is done. */
	private void waitForLoad() throws Exception {
		waitForBackgroundLoad();
		// Running the main looper then delivers the load task's result to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the loading itself, leaving its result undelivered on the main looper. */
	private void waitForBackgroundLoad() throws Exception {
		// An empty task queued behind the load. The serial executor runs one task at a time, so
		// once this task completes the load has finished.
		FutureTask<Void> afterLoad = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(afterLoad);
		// Fails after 30 s instead of hanging if the load never ends.
		afterLoad.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Runs the main looper in 10 ms steps until done, and returns the host's clock at the start of
	 * the last step. Steps are used because each character's fade-in moves the clock on by itself.
	 */
	private long waitUntil(BooleanSupplier done) {
		long stepStart = SystemClock.uptimeMillis();
		// The cap of 2000 steps is 20 s of host time; beyond that the assertion below fails.
		for (int step = 0; step < 2000 && !done.getAsBoolean(); step++) {
			// Set before each idle, so the result is the start of the step in which done became
			// true. If done is already true, the result is the starting time.
			stepStart = SystemClock.uptimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(done.getAsBoolean());
		return stepStart;
	}

	/**
	 * Waits for the next character and returns the time since the one before it was shown. The host
	 * moves its clock on by a frame (15 ms) as each character starts its fade-in, hence the
	 * tolerance of the assertions on it.
	 */
	private long nextCharacter() {
		long last = shownAt;
		int seen = shownCount;
		waitUntil(() -> shownCount > seen);
		// For example, characters shown at 1000 and 1700 ms give 700.
		return shownAt - last;
	}

	private void touch() {
		// Aims at the centre of the decor view, but the event goes to the activity's own dispatch.
		View screen = main.getWindow().getDecorView();
		// Arguments are downTime 0, eventTime 0, ACTION_DOWN, x, y and metaState 0: a single press
		// with no ACTION_UP after it.
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				screen.getWidth() / 2, screen.getHeight() / 2, 0));
	}

	private boolean isPlaying(int resId) {
		// Keeps the last match, because a sound can get a new player after a restart and only the
		// newest one counts. If no player was ever made for resId, the state read throws
		// NullPointerException.
		ShadowMediaPlayer last = null;
		for (ShadowMediaPlayer player : players) {
			if (player.getSourceResId() == resId) {
				last = player;
			}
		}
		return last.getState() == ShadowMediaPlayer.State.STARTED;
	}

	private ShadowSoundPool pool(String field) {
		// Reads HannyaMain's private field by name; renaming that field breaks these tests.
		return shadowOf((SoundPool) ReflectionHelpers.getField(main, field));
	}

	/** Checks that the screen shows character i of a script: its reading and its image. */
	private void assertShows(int readingsId, int imagesId, int i) {
		TextView reading = main.findViewById(R.id.ReadingText);
		assertEquals(res.getStringArray(readingsId)[i], reading.getText().toString());
		TypedArray images = res.obtainTypedArray(imagesId);
		// getCreatedFromResId gives the drawable resource the KanjiImage background was built
		// from.
		assertEquals(images.getResourceId(i, 0),
				shadowOf(main.findViewById(R.id.KanjiImage).getBackground()).getCreatedFromResId());
		// Recycled because obtained TypedArrays are pooled.
		images.recycle();
	}

	/** Runs the pre script, one character every 700 ms, with touches doing nothing, to the bell. */
	private void runPreScript() {
		// The pre script has 12 characters. The touch before each one must not hurry it, since the
		// delay is still checked at 700 ms.
		for (int i = 0; i < 12; i++) {
			touch();
			long delay = nextCharacter();
			// In this loop the first character has no earlier one, so its delay is not checked.
			if (i > 0) {
				assertEquals(700, delay, 20);
			}
			assertShows(R.array.pre_script_reading, R.array.pre_script_images, i);
		}
		assertTrue(isPlaying(R.raw.b48796));
	}

	/** After the last main character, the post script comes by timer, then the bell, then finish. */
	private void runPostScriptToFinish(long firstDelay) {
		// firstDelay is the gap after the last main character: 700 ms when played by hand, 1500 ms
		// in auto play.
		assertEquals(firstDelay, nextCharacter(), 20);
		assertShows(R.array.post_script_reading, R.array.post_script_images, 0);
		for (int i = 1; i < 4; i++) {
			// R.raw.b48796 must not start before the last post character.
			assertFalse(isPlaying(R.raw.b48796));
			assertEquals(700, nextCharacter(), 20);
			assertShows(R.array.post_script_reading, R.array.post_script_images, i);
		}
		assertTrue(isPlaying(R.raw.b48796));
		// The activity must start finishing 14000 ms after the last post character is shown.
		assertEquals(14000, waitUntil(main::isFinishing) - shownAt, 20);
	}

	@Test
	public void manualPlayShowsEachMainCharacterOnTouchThenFinishes() throws Exception {
		play(R.id.ManualPlayButton);
		Dialog loading = ShadowDialog.getLatestDialog();
		// The loading dialog is a ProgressDialog and is already dismissed once the load has been
		// delivered.
		assertTrue(loading instanceof ProgressDialog);
		assertFalse(loading.isShowing());
		assertTrue(isPlaying(R.raw.b35045m));
		// With no options set, neither sound pool is built.
		assertNull(ReflectionHelpers.getField(main, "readingSoundPool"));
		assertNull(ReflectionHelpers.getField(main, "chineseWoodSoundPool"));

		runPreScript();
		// The main script has 260 characters. In manual play each touch shows the next one at
		// once, without running the looper.
		for (int i = 0; i < 260; i++) {
			touch();
			assertShows(R.array.main_script_reading, R.array.main_script_images, i);
		}
		// One touch after the last main character moves on to the post script.
		touch();
		runPostScriptToFinish(700);

		// Start was stopped in play; bringing it back must enable the button that launched
		// HannyaMain again.
		startController.restart().resume();
		assertTrue(startController.get().findViewById(R.id.ManualPlayButton).isEnabled());
	}

	@Test
	public void autoPlayRunsTheMainScriptByTimerWithTheScreenKeptOn() throws Exception {
		play(R.id.AutoPlayButton);
		runPreScript();
		// Auto play sets the keep-screen-on window flag.
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The first main character waits 1500 ms, longer than the 700 ms between the others.
		assertEquals(1500, nextCharacter(), 20);
		assertShows(R.array.main_script_reading, R.array.main_script_images, 0);
		for (int i = 1; i < 260; i++) {
			assertEquals(700, nextCharacter(), 20);
			assertShows(R.array.main_script_reading, R.array.main_script_images, i);
		}
		runPostScriptToFinish(1500);
	}

	@Test
	public void readOutPlaysEachSyllableAndWoodenBlockBeatsTheMainScript() throws Exception {
		setOptions(true, true);
		play(R.id.ManualPlayButton);
		touch();
		nextCharacter();
		// The first pre character plays R.raw.bu, and R.raw.setsu has not played yet, so syllables
		// sound as their characters appear.
		assertTrue(pool("readingSoundPool").wasResourcePlayed(R.raw.bu));
		assertFalse(pool("readingSoundPool").wasResourcePlayed(R.raw.setsu));
		for (int i = 1; i < 12; i++) {
			nextCharacter();
		}
		// The pre script plays neither R.raw.b78063 nor R.raw.kan; the first main touch plays kan
		// and exactly one b78063.
		assertFalse(pool("chineseWoodSoundPool").wasResourcePlayed(R.raw.b78063));
		assertFalse(pool("readingSoundPool").wasResourcePlayed(R.raw.kan));
		touch();
		assertTrue(pool("readingSoundPool").wasResourcePlayed(R.raw.kan));
		assertEquals(1, pool("chineseWoodSoundPool").getResourcePlaybacks(R.raw.b78063).size());
		for (int i = 1; i < 260; i++) {
			touch();
		}
		// The four post characters come by timer and add no b78063, so its count matches the 260
		// main characters.
		for (int i = 0; i < 4; i++) {
			nextCharacter();
		}
		assertEquals(260, pool("chineseWoodSoundPool").getResourcePlaybacks(R.raw.b78063).size());
	}

	@Test
	public void comingBackMidSutraStartsAgainFromThePreScriptWithAllSounds() throws Exception {
		setOptions(true, true);
		play(R.id.ManualPlayButton);
		runPreScript();
		touch();
		touch();
		// Stopping mid-sutra releases both pools and the bell player, leaving those fields null.
		controller.pause().stop();
		assertNull(ReflectionHelpers.getField(main, "readingSoundPool"));
		assertNull(ReflectionHelpers.getField(main, "chineseWoodSoundPool"));
		assertNull(ReflectionHelpers.getField(main, "bellPlayer"));

		// Returning loads again, so the load must be awaited once more, and the session restarts
		// at the pre script.
		controller.restart().resume();
		waitForLoad();
		assertTrue(isPlaying(R.raw.b35045m));
		runPreScript();
		assertTrue(pool("readingSoundPool").wasResourcePlayed(R.raw.bu));
		touch();
		assertShows(R.array.main_script_reading, R.array.main_script_images, 0);
		assertTrue(pool("chineseWoodSoundPool").wasResourcePlayed(R.raw.b78063));
	}

	@Test
	public void turningOrLeavingWhileLoadingStartsCleanlyOnReturn() throws Exception {
		setOptions(true, true);
		// This task runs first on the serial executor and blocks until the latch opens. It holds
		// back the load queued by setup, so recreate happens while loading.
		CountDownLatch loadHeld = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new FutureTask<>(() -> loadHeld.await(30, TimeUnit.SECONDS)));
		// Built directly with the isAutoPlay extra that Start would send.
		controller = Robolectric.buildActivity(HannyaMain.class,
				new Intent().putExtra("isAutoPlay", false)).setup();
		// recreate destroys the activity and builds a new one while the first load is still held.
		controller.recreate();
		loadHeld.countDown();
		waitForBackgroundLoad();
		// The load has finished, but the activity is stopped before its result is delivered.
		// Idling 10 s then lets any pending results and timers run while it is stopped.
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		controller.restart().resume();
		main = controller.get();
		waitForLoad();
		// No loading dialog from either activity instance may stay on screen.
		for (Dialog loading : ShadowDialog.getShownDialogs()) {
			assertFalse(loading.isShowing());
		}
		TextView reading = main.findViewById(R.id.ReadingText);
		// The first character may appear after a delay, so wait until any reading text is shown.
		waitUntil(() -> reading.getText().length() > 0);
		assertShows(R.array.pre_script_reading, R.array.pre_script_images, 0);
		assertTrue(pool("readingSoundPool").wasResourcePlayed(R.raw.bu));
	}

	@Test
	public void lowMemoryShowsAToast() throws Exception {
		play(R.id.ManualPlayButton);
		main.onLowMemory();
		assertEquals("low memory", ShadowToast.getTextOfLatestToast());
	}

	/** Each Pronunciation value indexes R.array.pronunciation at the raw sound of its name. */
	@Test
	public void pronunciationArrayAndScriptsLineUp() throws Exception {
		// Each public constant of Pronunciation is an index into R.array.pronunciation, and its
		// lowercased name is the raw resource's name.
		TypedArray sounds = res.obtainTypedArray(R.array.pronunciation);
		Field[] constants = Pronunciation.class.getFields();
		assertEquals(constants.length, sounds.length());
		for (Field constant : constants) {
			String name = constant.getName().toLowerCase();
			// do cannot be a Java field name, so R.raw names that sound do_.
			int raw = R.raw.class.getField(name.equals("do") ? "do_" : name).getInt(null);
			assertEquals(name, raw, sounds.getResourceId(constant.getInt(null), 0));
		}
		sounds.recycle();

		// Built but not created: only field initialisers have run, which is enough to read the
		// pronunciation arrays.
		HannyaMain unstarted = Robolectric.buildActivity(HannyaMain.class).get();
		int[][] scripts = {
				{R.array.pre_script_reading, R.array.pre_script_images},
				{R.array.main_script_reading, R.array.main_script_images},
				{R.array.post_script_reading, R.array.post_script_images}};
		String[] pronunciations = {"prePronunciations", "mainPronunciations", "postPronunciations"};
		// For each script, the pronunciation, reading and image arrays must have equal lengths,
		// since they are paired by index.
		for (int s = 0; s < 3; s++) {
			int length = ((int[]) ReflectionHelpers.getField(unstarted, pronunciations[s])).length;
			assertEquals(length, res.getStringArray(scripts[s][0]).length);
			TypedArray images = res.obtainTypedArray(scripts[s][1]);
			assertEquals(length, images.length());
			images.recycle();
		}
	}
}
