package com.Quasator.LaguJawa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service that the playlist screens bind and send actions to.
 */
public class AudioService extends Service {
	public enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
