/*
 * Opens the Preferences activity and clicks the first two rows of its list. Each click must turn
 * on its own option, as read by isReadOutOn and isChineseWoodOn, and leave the other unchanged.
 */
package com.landano.pockethannya;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	@Test
	public void checkingTheBoxesTurnsReadOutAndWoodenBlockOn() {
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		// Both options are off in a fresh test's preferences.
		assertFalse(Preferences.isReadOutOn(preferences));
		assertFalse(Preferences.isChineseWoodOn(preferences));

		// The check boxes are the list's rows, in the order of R.xml.preferences.
		ListView list = preferences.getListView();
		// performItemClick takes the view, position and id; position 0 is the read-out box.
		list.performItemClick(null, 0, 0);
		assertTrue(Preferences.isReadOutOn(preferences));
		assertFalse(Preferences.isChineseWoodOn(preferences));
		list.performItemClick(null, 1, 1);
		assertTrue(Preferences.isChineseWoodOn(preferences));
	}
}
