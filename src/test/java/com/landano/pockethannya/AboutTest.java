/*
 * Starts the About activity under Robolectric and checks that its title shows about_title and its
 * about_text view shows about_msg.
 */
package com.landano.pockethannya;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void showsTheMessageUnderItsTitle() {
		// setup() creates, starts and resumes the activity, so the layout is inflated before the
		// views are read.
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals(about.getString(R.string.about_title), about.getTitle().toString());
		TextView text = about.findViewById(R.id.about_text);
		assertEquals(about.getString(R.string.about_msg), text.getText().toString());
	}
}
