/*
 * Builds StartActivity and checks its single list from top to bottom: nine playlist screens in a
 * fixed order, each shown by the string resource named after it and opened by class name on tap,
 * followed by two entries that open store pages through ACTION_VIEW with market URIs.
 */
package com.Quasator.LaguJawa;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void listsThePlaylistsAndStoreLinksAndATapOpensEach() {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The list is the first child of the content view, since the activity has no layout id to
		// look it up by.
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		String[] screens = {"Audio277552", "Audio277553", "Audio277554", "Audio277555", "Audio277558",
				"Audio277559", "Audio277561", "Audio277562", "Audio277563"};
		// The two store links follow the nine screens, giving eleven rows.
		assertEquals(screens.length + 2, list.getCount());

		for (int i = 0; i < screens.length; i++) {
			// Title looked up by name, e.g. Audio277552 gives Audio277552_activity_title.
			int title = activity.getResources().getIdentifier(screens[i] + "_activity_title", "string", activity.getPackageName());
			assertEquals(activity.getString(title), list.getItemAtPosition(i));
			// A null view is enough; the tap handler is driven by position and id, both i here.
			list.performItemClick(null, i, i);
			assertEquals("com.Quasator.LaguJawa." + screens[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		// Position 9, right after the last screen.
		assertEquals(activity.getString(R.string.Market235057_title), list.getItemAtPosition(screens.length));
		list.performItemClick(null, screens.length, screens.length);
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.Quasator.LaguJawa", rate.getDataString());

		// Position 10, the last row.
		assertEquals(activity.getString(R.string.Market235058_title), list.getItemAtPosition(screens.length + 1));
		list.performItemClick(null, screens.length + 1, screens.length + 1);
		assertEquals("market://developer?id=Quasator", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
