/*
 * Tests Market235057's link opening under the "google", "amazon" and "alternate" store settings.
 * Each open() swaps in the sublink string and reports the URI of the activity that was started.
 * browserOnly() lets only the given web pages resolve, so a store-app link fails and the web
 * fallback is used.
 */
package com.Quasator.LaguJawa;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void plainStore() {
		// store is static and outlives each test, so it is reset to the default here.
		MarketUtils.store = "google";
	}

	/** Runs Market235057's link with the given sublink and answers the page it opened, or null. */
	private String open(final String sublink) {
		final Resources real = app.getResources();
		@SuppressWarnings("deprecation")
		final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.Market235057_sublink ? sublink : real.getString(id);
			}
		};
		// Only the application context carries the swapped resources, so runIntent must read the
		// sublink through getApplicationContext().
		Context context = new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				return new ContextWrapper(app) {
					@Override
					public Resources getResources() {
						return resources;
					}
				};
			}
		};
		new Market235057().runIntent(context);
		// null when nothing was started, as happens when a link is refused.
		Intent started = shadowOf(app).getNextStartedActivity();
		return started == null ? null : started.getDataString();
	}

	/** A device with a browser and no store app: only http and https links open. */
	private void browserOnly(String... urls) {
		// With checking on, starting an intent that nothing resolves fails, so the store-app link
		// cannot open.
		shadowOf(app).checkActivities(true);
		for (String url : urls) {
			ResolveInfo browser = new ResolveInfo();
			browser.activityInfo = new ActivityInfo();
			browser.activityInfo.packageName = "browser";
			browser.activityInfo.name = "Browser";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), browser);
		}
	}

	@Test
	public void plainStoreOpensTheStoreAppElseTheWebPageOfEachKindOfLink() {
		assertEquals("market://details?id=a.b", open("details?id=a.b"));

		String[][] fallbacks = {
				{"details?id=a.b", "http://play.google.com/store/apps/details?id=a.b"},
				{"developer?id=Dev", "http://play.google.com/store/apps/developer?id=Dev"},
				{"dev?id=123", "https://play.google.com/store/apps/dev?id=123"},
				{"search?q=lagu", "http://play.google.com/store/search?q=lagu"}};
		// Each kind of link has its own web page; "dev?id=" is the only one that uses https.
		for (String[] link : fallbacks) {
			browserOnly(link[1]);
			assertEquals(link[0], link[1], open(link[0]));
		}
	}

	@Test
	public void amazonOpensItsAppLinkAndToastsWhenTheLinkHasNoAmazonForm() {
		MarketUtils.store = "amazon";
		// Amazon gives details links as ?p= and developer links as ?s=...&showAll=1.
		assertEquals("amzn://apps/android?p=a.b", open("details?id=a.b"));
		assertEquals("amzn://apps/android?s=Dev&showAll=1", open("developer?id=Dev"));

		browserOnly("http://www.amazon.com/gp/mas/dl/android?p=a.b");
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=a.b", open("details?id=a.b"));

		// Amazon has no form for search links, so nothing opens and a toast explains it.
		assertNull(open("search?q=lagu"));
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alternateStoreOpensAnAppsPageAndNothingForOtherLinks() {
		MarketUtils.store = "alternate";
		assertEquals("market://details?id=a.b", open("details?id=a.b"));
		// Under the alternate store only details links open, and no toast is shown.
		assertNull(open("developer?id=Dev"));
		assertNull(ShadowToast.getLatestToast());
	}
}
