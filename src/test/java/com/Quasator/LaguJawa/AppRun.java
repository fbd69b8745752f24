package com.Quasator.LaguJawa;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the system would: the activity the manifest marks
 * MAIN/LAUNCHER. Prints the texts on each screen and saves a PNG of it under target/. Each text
 * given in -Dtap (separated by |) is tapped in turn, and a screen it starts is shown next.
 * Not part of the test run: mvn -q test -Dtest=AppRun [-Dtap="Lagu Jawa 1"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	// the device: its media decodes, and the services the app binds and starts run
	private final ScreenTestSupport phone = new ScreenTestSupport();

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits the query to this app's launcher activities.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
		// Takes the first match. With no launcher activity in the manifest, get(0) throws.
		Activity activity = start(main.setClassName(app, launchers.get(0).activityInfo.name));
		int screen = 0;
		show(activity, screen);

		// With no -Dtap, split gives one empty text, which the check below skips. Empty texts
		// between two | are skipped the same way.
		String taps = System.getProperty("tap", "");
		for (String text : taps.split("\\|")) {
			if (text.length() == 0) {
				continue;
			}
			System.out.println("== tap \"" + text + "\"");
			tap(activity.getWindow().getDecorView(), text);
			// Lets started services and posted work run before the next screen is read.
			phone.settle();
			// Only an intent into this app's package is built as the next screen. Any other intent
			// is printed with its action and data.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				activity = start(next);
			} else if (next != null) {
				System.out.println("== started " + next.getAction() + " " + next.getDataString());
			}
			// The count goes up even when no screen was started, so every tap gets its own PNG.
			show(activity, ++screen);
		}
	}

	private Activity start(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views are laid out before they are read.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		phone.settle();
		return activity;
	}

	private static void show(Activity activity, int screen) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName());
		printTexts(root);
		// createBitmap throws on a zero width or height, which a view that was never laid out has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory. Writing fails if target/ is missing
		// there.
		File png = new File("target/screen-" + screen + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== saved " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Hidden or gone views are skipped along with everything under them.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	/** Taps the view showing text as a finger would: the clickable view or list row holding it. */
	private static void tap(View root, String text) {
		// find only sees views that exist. A list row out of sight has none, so it is looked up
		// through its adapter.
		View target = find(root, text);
		if (target == null) {
			tapListEntry(root, text);
			return;
		}
		// Walks up from the text. Inside a list it sends an item click for that row; otherwise it
		// clicks the first view with a click listener. Only when neither is found is the text view
		// itself clicked.
		for (View view = target; view != null; ) {
			ViewParent parent = view.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
				return;
			}
			if (view.hasOnClickListeners()) {
				view.performClick();
				return;
			}
			view = parent instanceof View ? (View) parent : null;
		}
		target.performClick();
	}

	/** A list entry scrolled out of sight: tapped through its list. */
	private static void tapListEntry(View view, String text) {
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
					// No view is passed because the row is not on screen. The listener gets only
					// the position and id.
					list.performItemClick(null, i, list.getItemIdAtPosition(i));
					return;
				}
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// A subtree with no match throws, and catching that moves the search on to the
				// next child. The error reaches the caller only when no child matched.
				try {
					tapListEntry(group.getChildAt(i), text);
					return;
				} catch (AssertionError notHere) {
					// look on
				}
			}
		}
		throw new AssertionError("nothing shows \"" + text + "\"");
	}

	private static View find(View view, String text) {
		// contentEquals compares characters, so styled text matches too. The first match in
		// depth-first order wins.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
