package com.Quasator.LaguJawa;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a phone would for the screens' tests and AppRun. Robolectric decodes no media
 * and starts no service by itself, so this stands in for the device and the system:
 * every track decodes as TRACK_MILLIS long; the media store takes the sounds that are set; the services the screens bind (AudioService,
 * AudioCacheService) are created and handed to whoever binds them; settle() runs what the app
 * left queued (the main looper, AsyncTasks, IntentServices) and hands each intent given to
 * startService to its service, until nothing is left. Each intent so handled is in started().
 */
public class ScreenTestSupport {
	public static final int TRACK_MILLIS = 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> bound = new HashMap<>();
	private final ArrayDeque<Runnable> background = new ArrayDeque<>();
	private final List<Intent.FilterComparison> binds = new ArrayList<>();
	private final List<Intent> started = new ArrayList<>();
	private int startId;

	public ScreenTestSupport() {
		// Every source reports TRACK_MILLIS as its length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// AsyncTasks wait in background instead of running, so only settle() runs them.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// Registered under the media store's authority so that rows a screen inserts there have
		// somewhere to go.
		Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
		bindable(AudioService.class, "com.Quasator.LaguJawa.audio.action.START");
		bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
	}

	/**
	 * Creates the service and hands its binder to whoever binds it with the intent the screens bind
	 * with (bindAction or none); Robolectric lists those intents among the started ones too.
	 */
	private void bindable(Class<? extends Service> type, String bindAction) {
		ComponentName name = new ComponentName(app, type);
		ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
		bound.put(name.getClassName(), controller);
		IBinder binder = controller.get().onBind(new Intent(bindAction).setComponent(name));
		// Screens bind either with the action or with the bare component, so both intents get the
		// same binder.
		for (Intent intent : new Intent[]{new Intent(bindAction).setComponent(name), new Intent().setComponent(name)}) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
			// Kept so that start() can tell a bind from a real startService.
			binds.add(new Intent.FilterComparison(intent));
		}
	}

	/**
	 * Taps the screen's title on the launcher and starts the screen from the intent that tap gives,
	 * settled.
	 */
	public <T extends Activity> ActivityController<T> launch(Class<T> screen) {
		StartActivity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// Each screen's title string is named after its class, as in "Audio277552_activity_title".
		String title = app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", app.getPackageName()));
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
			}
		}
		// The screen gets the very intent the launcher started, so its extras are those of a real
		// launch.
		ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
		settle();
		return controller;
	}

	/** The running instance of a service the screens bind. */
	@SuppressWarnings("unchecked")
	public <S extends Service> S service(Class<S> type) {
		return (S) bound.get(type.getName()).get();
	}

	/** Every intent given to startService so far, in order. */
	public List<Intent> started() {
		return started;
	}

	public void settle() {
		Looper main = Looper.getMainLooper();
		boolean busy;
		do {
			shadowOf(main).idle();
			busy = false;
			// busy turns true only after a task has run. Any step may queue work for another, so
			// the passes repeat until one does nothing and the main looper is idle.
			for (Runnable task; (task = background.poll()) != null; busy = true) {
				task.run();
			}
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
				start(intent);
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != main) {
					shadowOf(looper).idle();
				}
			}
		} while (busy || !shadowOf(main).isIdle());
	}

	private void start(Intent intent) {
		// Robolectric reports bind intents as started services too. They are dropped here, so they
		// are neither listed nor started.
		if (binds.contains(new Intent.FilterComparison(intent))) {
			return;
		}
		ServiceController<? extends Service> controller = bound.get(intent.getComponent().getClassName());
		started.add(intent);
		if (controller == null) {
			try {
				// A service the screens don't bind is created anew for each intent, so it keeps no
				// state between starts.
				controller = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		// Start ids count up from 1 across all services.
		controller.withIntent(intent).startCommand(0, ++startId);
	}
}
