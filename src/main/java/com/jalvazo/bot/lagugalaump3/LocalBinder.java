package com.jalvazo.bot.lagugalaump3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder of a local service: the client gets the service itself through serviceRef. */
public class LocalBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
