package com.Quasator.LaguJawa;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: it holds a reference to the service itself.
 */
public class ServiceBinder<S extends Service> extends Binder {
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		// Weak, so a client holding the binder does not keep the service alive. get() can give
		// null.
		serviceReference = new WeakReference<>(service);
	}
}
