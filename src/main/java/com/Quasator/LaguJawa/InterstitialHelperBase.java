/*
 * Base for interstitial ad helpers: show stores a caller's runnable and runs it at the point the
 * subclass's timing picks (before showing, after showing, on close, or on close or failure), then
 * reports the interstitial as handled to AdManager. Subclasses supply loading, readiness and
 * display through tryShow, and call onClosed or onClosedOrFailed from their ad callbacks. Static
 * fields hold shared playback state, updated by a broadcast receiver.
 */
package com.Quasator.LaguJawa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	protected abstract boolean isReady(Activity activity);

	protected abstract void load();

	protected abstract InterstitialTiming getTiming();

	protected void onShown() {
	}

	/**
	 * Closing runs the action for both close-based timings; AdManager is notified whatever the
	 * timing.
	 */
	protected final void onClosed() {
		if (getTiming() == InterstitialTiming.RUN_ON_CLOSED || getTiming() == InterstitialTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}
		AdManager.onInterstitialHandled();
	}

	/**
	 * Only RUN_ON_CLOSED_OR_FAILED runs the action here, so a failure leaves a RUN_ON_CLOSED
	 * action pending.
	 */
	protected final void onClosedOrFailed() {
		if (getTiming() == InterstitialTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}
		AdManager.onInterstitialHandled();
	}

	private Runnable pendingAction;
	static boolean awaitingItem;
	static Context appContext;
	static boolean audioPaused;
	boolean enabled = true;
	static AudioItem currentItem;

	/**
	 * The null check keeps repeated calls from registering a second receiver.
	 */
	static void registerReceiver(Context context) {
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.Quasator.LaguJawa.broadcast.STATE_CHANGED");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, audioFilter);
		}
	}

	/**
	 * Resetting the field afterwards lets a later registerReceiver call register again, even if
	 * unregistering threw.
	 */
	static void unregisterReceiver(Context context) {
		if (audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			audioReceiver = null;
		}
	}

	private static AudioServiceReceiver audioReceiver;

	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.Quasator.LaguJawa.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				final String stateName = intent.getStringExtra("com.Quasator.LaguJawa.extra.STATE");

				// valueOf throws if the state extra is missing or names no PlayerState constant.
				switch (AudioService.PlayerState.valueOf(stateName)) {
				case Paused:
					// Remember the item that was playing when playback paused
					if (awaitingItem) {
						InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.Quasator.LaguJawa.extra.CURRENT_ITEM");
						awaitingItem = false;
					}
					break;

				}
			}
		}
	}

	/**
	 * Clearing the field after running makes each stored action run at most once, so later calls
	 * on the same path do nothing.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	/**
	 * If tryShow fails, the action runs at once whatever the timing and false is returned; with
	 * RUN_ON_CLOSED and a successful show, it waits for onClosed.
	 */
	public final boolean show(final Activity activity, final Runnable runAfterClosing) {
		pendingAction = runAfterClosing;
		if (getTiming() == InterstitialTiming.RUN_BEFORE_SHOWING) {
			runPendingAction();
			AdManager.onInterstitialHandled();
		}
		if (tryShow(activity)) {
			if (getTiming() == InterstitialTiming.RUN_AFTER_SHOWING) {
				runPendingAction();
				AdManager.onInterstitialHandled();
			}
			return true;
		}
		runPendingAction();
		AdManager.onInterstitialHandled();
		return false;
	}

	protected abstract boolean isLoaded();

	protected abstract boolean tryShow(Activity activity);
}
