/*
 * Shows a sutra one character at a time, each with its reading as text and, when the options are
 * on, a spoken syllable and a wooden-block knock. onStart launches ResourceLoadTask, which loads
 * the sounds and the pre script off the main thread and then posts scriptTask. scriptTask calls
 * transferKanji every KANJI_DISPLAY_TIME and, at the end of each script, moves currentScript from
 * pre to main to post, ringing the bell at the end of pre and of post. In manual mode, taps
 * handled by onTouchEvent advance the main script instead. onStop halts the posting and releases
 * the sound pools and the bell.
 */
package com.landano.pockethannya;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class HannyaMain extends Activity {

	static final String TAG = "Hannya";
	/**
	 * Values of currentScript; scriptTask and onTouchEvent switch on them to pick the next script.
	 */
	private static final int PRE_SCRIPT = 0;
	private static final int POST_SCRIPT = 1;
	private static final int MAIN_SCRIPT = 2;
	/**
	 * Delays in milliseconds: between characters, between two scripts in auto play, and from the
	 * closing bell to finish().
	 */
	private static final int KANJI_DISPLAY_TIME = 700;
	private static final int MAIN_BLANK_TIME = 1500;
	private static final int DELAY_TO_FINISH = 14000;
	
	private Context context;
	private SoundPool readingSoundPool;
	private MediaPlayer bellPlayer;
	private MediaPlayer ringPlayer;
	private SoundPool chineseWoodSoundPool;
	/**
	 * Sound id returned by chineseWoodSoundPool.load, and the id passed to play for every knock.
	 */
	private int mokugyoId;
	
	/**
	 * Created on the main thread in onCreate, so scriptTask and the post-script start run on the
	 * UI thread and may touch the views.
	 */
	private Handler handler;
	private int currentScript;
	/**
	 * True only in manual mode while the main script is running; onTouchEvent ignores taps at all
	 * other times.
	 */
	private boolean touchEnabled;
	/**
	 * Overwritten in onCreate from the launching intent's extra; the two flags below are likewise
	 * overwritten from Preferences.
	 */
	private boolean isAutoPlay = true;
	private boolean enableReadOut = true;
	private boolean enableChineseWood = true;

	/**
	 * Index of the next character to show. transferKanji advances it, and it is reset to 0
	 * whenever the script changes and on each start.
	 */
	private int kanji_pointer;

	// 読み方の文字列
	private String[] readings;
	// 画像IDの配列
	private TypedArray scriptImages;
	// 音声リソースIDの配列
	private TypedArray pronunciationResources;
	/**
	 * Sound ids indexed by Pronunciation constants, because slot i holds the sound loaded from
	 * entry i of R.array.pronunciation.
	 */
	private int pronunciationIds[];

	// 読み方のID
	private int[] prePronunciations = {
			Pronunciation.BU,
			Pronunciation.SETSU,
			Pronunciation.MA,
			Pronunciation.KA,
			Pronunciation.HAN,
			Pronunciation.NYA,
			Pronunciation.HA,
			Pronunciation.RA,
			Pronunciation.MI,
			Pronunciation.TA,
			Pronunciation.SHIN,
			Pronunciation.GYO,
	};
	private int[] currentPronunciations;
	/**
	 * Pronunciations for the main script, one per image in R.array.main_script_images, in display
	 * order.
	 */
	private int[] mainPronunciations = {
			Pronunciation.KAN,
			Pronunciation.JI,
			Pronunciation.ZAI,
			Pronunciation.BO,
			Pronunciation.SA,
			Pronunciation.GYO,
			Pronunciation.JIN,
			Pronunciation.HAN,
			Pronunciation.NYA,
			Pronunciation.HA,
			Pronunciation.RA,
			Pronunciation.MI,
			Pronunciation.TA,
			
			Pronunciation.JI,
			Pronunciation.SHO,
			Pronunciation.KEN,
			Pronunciation.GO,
			Pronunciation.UN,
			Pronunciation.KAI,
			Pronunciation.KU,
			Pronunciation.DO,
			Pronunciation.I,
			Pronunciation.SAI,
			Pronunciation.KU,
			Pronunciation.YAKU,
			Pronunciation.SHA,
			Pronunciation.RI,
			Pronunciation.SHI,
			Pronunciation.SHIKI,
			Pronunciation.FU,
			Pronunciation.I,
			Pronunciation.KU,
			Pronunciation.KU,
			Pronunciation.FU,
			Pronunciation.I,
			Pronunciation.SHIKI,
			Pronunciation.SHIKI,
			Pronunciation.SOKU,
			Pronunciation.ZE,
			Pronunciation.KU,
			Pronunciation.KU,
			Pronunciation.SOKU,
			Pronunciation.ZE,
			Pronunciation.SHIKI,
			Pronunciation.JU,
			Pronunciation.SO,
			Pronunciation.GYO,
			Pronunciation.SHIKI,
			Pronunciation.YAKU,
			Pronunciation.BU,
			Pronunciation.NYO,
			Pronunciation.ZE,
			Pronunciation.SHA,
			Pronunciation.RI,
			Pronunciation.SHI,
			Pronunciation.ZE,
			Pronunciation.SHO,
			Pronunciation.HO,
			Pronunciation.KU,
			Pronunciation.SO,
			Pronunciation.FU,
			Pronunciation.SHO,
			Pronunciation.FU,
			Pronunciation.METSU,
			Pronunciation.FU,
			Pronunciation.KU,
			Pronunciation.FU,
			Pronunciation.JO,
			Pronunciation.FU,
			Pronunciation.ZO,
			Pronunciation.FU,
			Pronunciation.GEN,
			Pronunciation.ZE,
			Pronunciation.KO,
			Pronunciation.KU,
			Pronunciation.CHU,
			Pronunciation.MU,
			Pronunciation.SHIKI,
			Pronunciation.MU,
			Pronunciation.JU,
			Pronunciation.SO,
			Pronunciation.GYO,
			Pronunciation.SHIKI,
			Pronunciation.MU,
			Pronunciation.GEN,
			Pronunciation.NI,
			Pronunciation.BI,
			Pronunciation.ZETSU,
			Pronunciation.SHIN,
			Pronunciation.I,
			Pronunciation.MU,
			Pronunciation.SHIKI,
			Pronunciation.SHO,
			Pronunciation.KO,
			Pronunciation.MI,
			Pronunciation.SOKU,
			Pronunciation.HO,
			Pronunciation.MU,
			Pronunciation.GEN,
			Pronunciation.KAI,
			Pronunciation.NAI,
			Pronunciation.SHI,
			Pronunciation.MU,
			Pronunciation.I,
			Pronunciation.SHIKI,
			Pronunciation.KAI,
			Pronunciation.MU,
			Pronunciation.MU,
			Pronunciation.MYO,
			Pronunciation.YAKU,
			Pronunciation.MU,
			Pronunciation.MU,
			Pronunciation.MYO,
			Pronunciation.JIN,
			Pronunciation.NAI,
			Pronunciation.SHI,
			Pronunciation.MU,
			Pronunciation.RO,
			Pronunciation.SHI,
			Pronunciation.YAKU,
			Pronunciation.MU,
			Pronunciation.RO,
			Pronunciation.SHI,
			Pronunciation.JIN,
			Pronunciation.MU,
			Pronunciation.KU,
			Pronunciation.SHU,
			Pronunciation.METSU,
			Pronunciation.DO,
			Pronunciation.MU,
			Pronunciation.CHI,
			Pronunciation.YAKU,
			Pronunciation.MU,
			Pronunciation.TOKU,
			Pronunciation.I,
			Pronunciation.MU,
			Pronunciation.SHO,
			Pronunciation.TOKU,
			Pronunciation.KO,
			Pronunciation.BO,
			Pronunciation.DAI,
			Pronunciation.SA,
			Pronunciation.TA,
			Pronunciation.E,
			Pronunciation.HAN,
			Pronunciation.NYA,
			Pronunciation.HA,
			Pronunciation.RA,
			Pronunciation.MI,
			Pronunciation.TA,
			Pronunciation.KO,
			Pronunciation.SHIN,
			Pronunciation.MU,
			Pronunciation.KE,
			Pronunciation.GE,
			Pronunciation.MU,
			Pronunciation.KE,
			Pronunciation.GE,
			Pronunciation.KO,
			Pronunciation.MU,
			Pronunciation.U,
			Pronunciation.KU,
			Pronunciation.FU,
			Pronunciation.ON,
			Pronunciation.RI,
			Pronunciation.I,
			Pronunciation.SAI,
			Pronunciation.TEN,
			Pronunciation.DO,
			Pronunciation.MU,
			Pronunciation.SO,
			Pronunciation.KU,
			Pronunciation.KYO,
			Pronunciation.NE,
			Pronunciation.HAN,
			Pronunciation.SAN,
			Pronunciation.ZE,
			Pronunciation.SHO,
			Pronunciation.BUTSU,
			Pronunciation.E,
			Pronunciation.HAN,
			Pronunciation.NYA,
			Pronunciation.HA,
			Pronunciation.RA,
			Pronunciation.MI,
			Pronunciation.TA,
			Pronunciation.KO,
			Pronunciation.TOKU,
			Pronunciation.A,
			Pronunciation.NOKU,
			Pronunciation.TA,
			Pronunciation.RA,
			Pronunciation.SAN,
			Pronunciation.MYAKU,
			Pronunciation.SAN,
			Pronunciation.BO,
			Pronunciation.DAI,
			Pronunciation.KO,
			Pronunciation.CHI,
			Pronunciation.HAN,
			Pronunciation.NYA,
			Pronunciation.HA,
			Pronunciation.RA,
			Pronunciation.MI,
			Pronunciation.TA,
			Pronunciation.ZE,
			Pronunciation.DAI,
			Pronunciation.JIN,
			Pronunciation.SHU,
			Pronunciation.ZE,
			Pronunciation.DAI,
			Pronunciation.MYO,
			Pronunciation.SHU,
			Pronunciation.ZE,
			Pronunciation.MU,
			Pronunciation.JO,
			Pronunciation.SHU,
			Pronunciation.ZE,
			Pronunciation.MU,
			Pronunciation.TO,
			Pronunciation.DO,
			Pronunciation.SHU,
			Pronunciation.NO,
			Pronunciation.JO,
			Pronunciation.I,
			Pronunciation.SAI,
			Pronunciation.KU,
			Pronunciation.SHIN,
			Pronunciation.JITSU,
			Pronunciation.FU,
			Pronunciation.KO,
			Pronunciation.KO,
			Pronunciation.SETSU,
			Pronunciation.HAN,
			Pronunciation.NYA,
			Pronunciation.HA,
			Pronunciation.RA,
			Pronunciation.MI,
			Pronunciation.TA,
			Pronunciation.SHU,
			Pronunciation.SOKU,
			Pronunciation.SETSU,
			Pronunciation.SHU,
			Pronunciation.WATSU,
			Pronunciation.GYA,
			Pronunciation.TEI,
			Pronunciation.GYA,
			Pronunciation.TEI,
			Pronunciation.HA,
			Pronunciation.RA,
			Pronunciation.GYA,
			Pronunciation.TEI,
			Pronunciation.HARA,
			Pronunciation.SO,
			Pronunciation.GYA,
			Pronunciation.TEI,
			Pronunciation.BO,
			Pronunciation.JI,
			Pronunciation.SOWA,
			Pronunciation.KA,
	};
	/**
	 * Pronunciations for the four post-script characters.
	 */
	private int[] postPronunciations = {
			Pronunciation.HAN,
			Pronunciation.NYA,
			Pronunciation.SHIN,
			Pronunciation.GYO
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		context = this;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The extra chooses between timed play and tap-to-advance for the main script.
		isAutoPlay = getIntent().getExtras().getBoolean("isAutoPlay");

		kanjiImage = findViewById(R.id.KanjiImage);
		readingText = findViewById(R.id.ReadingText);
		handler = new Handler();

		enableReadOut = Preferences.isReadOutOn(context);
		enableChineseWood = Preferences.isChineseWoodOn(context);
	}

	// リソースの読み込み
	public class ResourceLoadTask extends AsyncTask<String, String, String> {
		ProgressDialog Progress;

		@Override
		protected void onPreExecute() {
			try {
				Progress = new ProgressDialog(context);
				Progress.setTitle(context.getString(R.string.load_resources_title));
				Progress.setMessage(context.getString(R.string.load_resources_msg));
				Progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				Progress.setCancelable(false);
				Progress.show();
			} catch (Exception e) {
				Progress = null;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// The null checks skip reloading objects that are still held from a previous start.
			if (bellPlayer == null) {
				bellPlayer = MediaPlayer.create(context, R.raw.b48796);
			}
			if (enableChineseWood) {
				if (chineseWoodSoundPool == null) {
					// Holds up to 10 streams at once.
					chineseWoodSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
					mokugyoId = chineseWoodSoundPool.load(context, R.raw.b78063, 1);
				}
			}
			if (enableReadOut) {
				if (readingSoundPool == null) {
					long startTime = System.currentTimeMillis();
					pronunciationResources = context.getResources().obtainTypedArray(R.array.pronunciation);
					pronunciationIds = new int[pronunciationResources.length()];
					readingSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
					// Loads one sound per resource entry, so the time logged below grows with the
					// number of syllables.
					for (int i=0; i < pronunciationResources.length(); i++) {
						pronunciationIds[i] = readingSoundPool.load(context, pronunciationResources.getResourceId(i, 0), 1);
					}
					Log.v(TAG, "SoundPool load time = " + (System.currentTimeMillis()-startTime));
				}
			}
			// Each run restarts from the pre script, since scriptTask may have left later script
			// arrays in these fields.
			currentScript = PRE_SCRIPT;
			scriptImages = context.getResources().obtainTypedArray(R.array.pre_script_images);
			readings = context.getResources().getStringArray(R.array.pre_script_reading);
			// With read-out off, currentPronunciations is left as it is; transferKanji never reads
			// it in that case.
			if (enableReadOut) {
				currentPronunciations = prePronunciations;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			Progress.cancel();
			// The first character appears KANJI_DISPLAY_TIME after loading ends, while the ring
			// sound starts at once.
			handler.postDelayed(scriptTask, KANJI_DISPLAY_TIME);
			ringPlayer = MediaPlayer.create(context, R.raw.b35045m);
			ringPlayer.seekTo(0);
			ringPlayer.start();
		}

		@Override
		protected void onCancelled() {
			Progress.cancel();
		}

	}

	// リソースの解放
	@Override
	protected void onDestroy() {
		// Both are still null when the activity goes before loading ends, as when the screen turns.
		if (scriptImages != null) {
			scriptImages.recycle();
		}
		if (ringPlayer != null) {
			ringPlayer.release();
			ringPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start plays the sutra again from the pre script, with a new task: an AsyncTask
		// runs only once.
		kanji_pointer = 0;
		touchEnabled = false;
		resourceLoadTask = new ResourceLoadTask();
		resourceLoadTask.execute("");
	}

	@Override
	protected void onStop() {
		// Removing the callbacks stops the script before the sound objects it uses are released,
		// and cancelling the load keeps one still under way from starting it.
		// ringPlayer is released only in onDestroy.
		handler.removeCallbacks(scriptTask);
		resourceLoadTask.cancel(false);
		if (readingSoundPool != null) {
			readingSoundPool.release();
			readingSoundPool = null;
		}
		if (bellPlayer != null) {
			bellPlayer.release();
			bellPlayer = null;
		}
		if (chineseWoodSoundPool != null) {
			chineseWoodSoundPool.release();
			chineseWoodSoundPool = null;
		}
		super.onStop();
	}

	private ImageView kanjiImage;
	private TextView readingText;


	// 表示と読み上げ
	private void transferKanji() {
		// The knock plays only during the main script, not the pre or post script.
		if (currentScript == MAIN_SCRIPT && enableChineseWood) {
			chineseWoodSoundPool.play(mokugyoId, 100, 100, 1, 0, 1.0f);
		}
		if (enableReadOut) {
			// Two lookups: in the pre script at pointer 0, currentPronunciations[0] is BU, which
			// is 3, so this plays pronunciationIds[3], the sound from the fourth entry of
			// R.array.pronunciation.
			readingSoundPool.play(pronunciationIds[currentPronunciations[kanji_pointer]], 100, 100, 1, 0, 1.0f);
		}
		readingText.setText(readings[kanji_pointer]);
		// The post-increment runs after the drawable is fetched, so after showing the last of n
		// images the pointer equals n, which is what both callers test.
		kanjiImage.setBackgroundDrawable(scriptImages.getDrawable(kanji_pointer++));
		// Fades each new character in from 30% to full opacity over 300 ms.
		AlphaAnimation alpha = new AlphaAnimation(0.3f, 1.0f);
		alpha.setDuration(300);
		kanjiImage.startAnimation(alpha);
	}

	private ResourceLoadTask resourceLoadTask;

	private Runnable scriptTask = new Runnable() {

		@Override
		public void run() {
			transferKanji();
			// With 12 pre-script images, characters appear at 700 ms intervals, and the run that
			// shows the 12th also rings the bell and switches scripts.
			if (kanji_pointer < scriptImages.length()) {
				handler.postDelayed(this, KANJI_DISPLAY_TIME);
			} else {
				switch (currentScript) {
				case PRE_SCRIPT :
					bellPlayer.seekTo(0);
					bellPlayer.start();
					kanji_pointer = 0;
					readings = context.getResources().getStringArray(R.array.main_script_reading);
					scriptImages = context.getResources().obtainTypedArray(R.array.main_script_images);
					currentPronunciations = mainPronunciations;
					currentScript = MAIN_SCRIPT;
					// Auto play keeps the screen on and shows the first main character 1500 ms
					// after the bell; manual mode waits for the first tap.
					if (isAutoPlay) {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						handler.postDelayed(scriptTask, MAIN_BLANK_TIME);
					} else {
						touchEnabled = true;
					}
					break;
				case POST_SCRIPT :
					bellPlayer.seekTo(0);
					bellPlayer.start();
					// finish() runs 14 seconds after the closing bell, leaving the last character
					// on screen while the bell sounds.
					new Handler().postDelayed(
							new Runnable() {
								@Override
								public void run() {
									finish();						
								}}
							, DELAY_TO_FINISH);
					
					break;
				case MAIN_SCRIPT :
					kanji_pointer = 0;
					readings = context.getResources().getStringArray(R.array.post_script_reading);
					scriptImages = context.getResources().obtainTypedArray(R.array.post_script_images);
					currentPronunciations = postPronunciations;
					currentScript = POST_SCRIPT;
					// In manual mode the end of the main script is handled in onTouchEvent
					// instead, which starts the post script after KANJI_DISPLAY_TIME rather than
					// MAIN_BLANK_TIME.
					handler.postDelayed(this, MAIN_BLANK_TIME);
					break;
				}				
			}
			// Asks the runtime for a collection after every character shown.
			Runtime.getRuntime().gc();
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchEnabled) {
			// Returning true consumes taps while they are disabled, so they do nothing during the
			// pre and post scripts or in auto play.
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN :
			Log.d(TAG, "Down Event");
			transferKanji();
			// Once the tap that shows the last main character has been handled, taps are turned
			// off and the post script is queued the same way scriptTask would start it.
			if (kanji_pointer >= scriptImages.length()) {
				touchEnabled = false;
				kanji_pointer = 0;
				readings = context.getResources().getStringArray(R.array.post_script_reading);
				scriptImages = context.getResources().obtainTypedArray(R.array.post_script_images);
				currentPronunciations = postPronunciations;
				currentScript = POST_SCRIPT;
				handler.postDelayed(scriptTask, KANJI_DISPLAY_TIME);
			}
			break;
		}
		return false;
	}
	
	@Override
	public void onLowMemory() {
		// Only shows a short notice; nothing is released here.
		Toast.makeText(context, "low memory", Toast.LENGTH_SHORT).show();
		super.onLowMemory();
	}
}
