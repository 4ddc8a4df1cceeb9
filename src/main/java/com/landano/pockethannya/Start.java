/*
 * Start screen: either button opens HannyaMain with a boolean isAutoPlay extra chosen by which
 * button was tapped, then disables both buttons until onStart runs again. onStart also loads a URL
 * from a string resource into a JavaScript-enabled WebView and creates the bell MediaPlayer if
 * absent. onStop releases that player and clears the field, so each start gets a fresh one. The
 * options menu opens Preferences or About.
 */
package com.landano.pockethannya;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class Start extends Activity implements View.OnClickListener {
	MediaPlayer bellPlayer;
	WebView webView;
	Button manualPlayButton;
	Button autoPlayButton;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);

		manualPlayButton = findViewById(R.id.ManualPlayButton);
		manualPlayButton.setOnClickListener(this);
		autoPlayButton = findViewById(R.id.AutoPlayButton);
		autoPlayButton.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		webView = findViewById(R.id.adview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getString(R.string.adsense_url));

		// Re-enables the buttons that onClick disabled before leaving this screen.
		manualPlayButton.setEnabled(true);
		autoPlayButton.setEnabled(true);

		// The field is null on the first start and after every onStop.
		if (null == bellPlayer) {
			bellPlayer = MediaPlayer.create(this, R.raw.b35045m);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		bellPlayer.release();
		// Clearing the field makes the next onStart create a new player instead of reusing a
		// released one.
		bellPlayer = null;
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		boolean isAutoPlay;

		switch (v.getId()) {
		case R.id.AutoPlayButton:
			isAutoPlay = true;
			break;

		// Any id other than the auto button, including the manual button, gives isAutoPlay false.
		case R.id.ManualPlayButton:
		default:
			isAutoPlay = false;
			break;
		}

		Intent i = new Intent(this, HannyaMain.class);
		i.putExtra("isAutoPlay", isAutoPlay);
		startActivity(i);

		// Disabled buttons ignore further taps, so no second HannyaMain starts before this screen
		// is shown again.
		manualPlayButton.setEnabled(false);
		autoPlayButton.setEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.preferences_menu:
			i = new Intent(this, Preferences.class);
			startActivity(i);
			break;
		case R.id.about:
			i = new Intent(this, About.class);
			startActivity(i);
			break;
		default:
			// Returning false reports that the item was not handled here.
			ret = false;
			break;
		}
		return ret;
	}
}
