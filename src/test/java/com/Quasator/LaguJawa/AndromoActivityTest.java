/*
 * Robolectric tests of the shared screen base, run through a minimal subclass. One test drives the
 * toolbar colours and the Up action. One checks that the layouts inflate to the expected view
 * types and that the options menu is built. One checks the time and colour helpers with worked
 * values, and one checks Glide's module lookup from the manifest.
 */
package com.Quasator.LaguJawa;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

	/** A screen as the playlist screens are built on the base: the stub's controls, a title, the launcher as parent. */
	public static class Screen extends AndromoActivity {
		/**
		 * Filled by onToolbarSwatchReady, so the first test can check the colours the base handed
		 * over.
		 */
		int swatchBackground;
		int swatchText;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The theme is set before super.onCreate, so the base and its layout are inflated with
			// AudioTheme.
			setTheme(R.style.AudioTheme);
			super.onCreate(savedInstanceState);
			setToolbarTitle(R.string.Audio277552_activity_title);
			// After inflation, findViewById(R.id.music_controls) returns the inflated panel rather
			// than the stub, as the second test checks.
			ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
			controls.setLayoutResource(R.layout.music_controls);
			controls.inflate();
		}

		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
			return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
		}

		@Override
		protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
			swatchBackground = backgroundColor;
			swatchText = textColor;
		}

		@Override
		protected boolean isParentReachable() {
			// The first test expects Up to start the launcher, which depends on this check finding
			// the parent reachable.
			return new ParentReachabilityChecker().isReachable(this, "material");
		}

		@Override
		public String[] getParentClassNamesArray() {
			// The parent candidates come from a string array resource; the first test expects Up
			// to land on StartActivity.
			return getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected String getActivityTitleForAnalytics() {
			// Both analytics names are null; no test here checks analytics.
			return null;
		}

		@Override
		protected String getActivityTypeForAnalytics() {
			return null;
		}
	}

	@Test
	public void theToolbarShowsTheTitleAndUpReturnsToTheLauncher() {
		// setup() creates, starts and resumes the activity and makes it visible, so the toolbar
		// and the swatch callback have already run.
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		assertEquals("Lagu Jawa 1", toolbar.getTitle().toString());
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		int primary = screen.getResources().getColor(R.color.audio_primary);
		assertEquals(primary, screen.swatchBackground);
		// -1 is Color.WHITE as an int: getContrastColor picks white for the audio primary colour,
		// as the colour test also asserts.
		assertEquals(-1, screen.swatchText);

		// android.R.id.home is the Up action; the base must start the launcher with CLEAR_TOP and
		// finish this screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theScreensViewsInflateFromTheirLayouts() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		// Each instanceof check also proves that the id exists, since instanceof is false for
		// null.
		assertTrue(screen.findViewById(R.id.recycler) instanceof RecyclerView);
		assertTrue(screen.findViewById(R.id.music_controls) instanceof SlidingPanel);
		assertTrue(screen.findViewById(R.id.seekbar) instanceof SeekBar);
		for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			assertTrue(screen.findViewById(id) instanceof ImageButton);
		}
		for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
			assertTrue(screen.findViewById(id) instanceof TextView);
		}

		// Inflated with no parent, these layouts are checked apart from any screen that uses them.
		View info = LayoutInflater.from(screen).inflate(R.layout.audio_track_info, null);
		for (int id : new int[]{R.id.scrollview, R.id.title_text, R.id.artist_heading, R.id.artist_line, R.id.artist_text,
				R.id.album_heading, R.id.album_line, R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text,
				R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, R.id.description_heading,
				R.id.description_line, R.id.description_text}) {
			assertNotNull(info.findViewById(id));
		}

		// the state icon of a row shows, in the accent colour, only while the row is the current track's
		View row = LayoutInflater.from(screen).inflate(R.layout.audio_list_row_audio277552, null);
		TintableImageView state = (TintableImageView) row.findViewById(R.id.state_icon);
		assertNotNull(row.findViewById(R.id.title_text));
		assertNotNull(row.findViewById(R.id.description_text));
		// A transparent colour with SRC_IN draws nothing, so the icon of an inactive row is
		// hidden.
		assertEquals(new PorterDuffColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN), state.getColorFilter());
		row.setActivated(true);
		int accent = screen.getResources().getColor(R.color.audio_accent);
		assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), state.getColorFilter());

		// Idling the main looper runs any posted work first, and the toolbar menu is read only
		// after that.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		for (int id : new int[]{R.id.share, R.id.refresh, R.id.goto_current_track, R.id.stop}) {
			assertNotNull(menu.findItem(id));
		}
		SubMenu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
		assertTrue(repeat.findItem(R.id.repeat_mode_single).isCheckable());
		assertNotNull(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on));
	}

	@Test
	public void timesAndControlColoursFollowTheirRules() {
		// format truncates to whole seconds: 59999 ms is 59 s, shown 0:59, and 3725000 ms is 3725
		// s, or 62 min 5 s, since minutes are never folded into hours.
		assertEquals("0:00", TimeFormat.format(0));
		assertEquals("0:59", TimeFormat.format(59999));
		assertEquals("1:01", TimeFormat.format(61000));
		assertEquals("62:05", TimeFormat.format(3725000));

		// Wrapping the application in AudioTheme gives a theme that defines toolbar_theme; the
		// bare application below has none, so its lookup gives 0.
		Context context = new android.view.ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AudioTheme);
		int toolbarTheme = ThemeUtils.getResourceIdAttr(context, R.attr.toolbar_theme);
		assertEquals(R.style.AudioToolbarTheme, toolbarTheme);
		int primary = ThemeUtils.getPrimaryColor(context, toolbarTheme);
		assertEquals(context.getResources().getColor(R.color.audio_primary), primary);
		assertEquals(primary, ThemeUtils.getColorAttr(context, R.attr.colorPrimary));
		assertEquals(0, ThemeUtils.getResourceIdAttr(RuntimeEnvironment.getApplication(), R.attr.toolbar_theme));

		// For Color.YELLOW, (299·255 + 587·255 + 114·0) / 1000 = 225, which is above 160, so black
		// is chosen.
		assertEquals(Color.WHITE, ThemeUtils.getContrastColor(primary));
		assertEquals(Color.BLACK, ThemeUtils.getContrastColor(Color.YELLOW));
		// Each channel is (255 + 0) / 2 = 127, which is 0x7f, because integer division drops the
		// half.
		assertEquals(Color.rgb(0x7f, 0x7f, 0x7f), ThemeUtils.getDimmedColor(Color.BLACK, Color.WHITE));
	}

	@Test
	public void glideFindsTheAppsModuleInTheManifest() {
		// ManifestParser reads the GlideModule entries from the app manifest's meta-data; exactly
		// one must name GlideConfiguration.
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
	}
}
