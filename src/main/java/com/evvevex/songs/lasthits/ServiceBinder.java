package com.evvevex.songs.lasthits;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients bound to it.
 */
public class ServiceBinder<T> extends Binder {
   public final WeakReference<T> serviceReference;

   public ServiceBinder(T service) {
      serviceReference = new WeakReference<T>(service);
   }
}
