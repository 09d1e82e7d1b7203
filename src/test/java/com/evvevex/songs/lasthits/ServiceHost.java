package com.evvevex.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric: creates each service once, hands
 * it each started intent, connects binds to the service's real binder, waits for IntentServices'
 * workers and runs the main looper so that local broadcasts arrive. MediaPlayer is the device:
 * Robolectric's shadow plays every data source for {@link #TRACK_MILLIS}.
 */
public final class ServiceHost {
   static final int TRACK_MILLIS = 3000;

   private final Application app = RuntimeEnvironment.getApplication();
   private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
   private int startId;

   public ServiceHost() {
      // A new process: no cache maps registered yet, and no receivers of earlier tests' services.
      ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
      ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
      // AsyncTasks run at once where they are executed; their results still come on the main looper.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
      bindable(AudioService.class, "com.evvevex.songs.lasthits.audio.action.START",
         "com.evvevex.songs.lasthits.audio.action.PLAY");
      bindable(AudioCacheService.class, (String) null);
   }

   /** Connects binds of cls with these actions to the service's own binder. */
   private void bindable(Class<? extends Service> cls, String... actions) {
      Service service = service(cls);
      ComponentName name = new ComponentName(app, cls);
      IBinder binder = service.onBind(new Intent(app, cls));
      for (String action : actions) {
         shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(action, null, app, cls), name, binder);
      }
   }

   /** The running instance of cls, created when there is none. */
   @SuppressWarnings("unchecked")
   public <T extends Service> T service(Class<T> cls) {
      ServiceController<? extends Service> controller = running.get(cls);
      if (controller == null) {
         controller = Robolectric.buildService(cls).create();
         running.put(cls, controller);
      }
      return (T) controller.get();
   }

   /** Does what Android would until nothing is left to do. */
   public void run() {
      for (int round = 0; round < 200; round++) {
         shadowOf(Looper.getMainLooper()).idle();
         boolean delivered = false;
         Intent intent;
         while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            delivered = true;
         }
         idleWorkers();
         shadowOf(Looper.getMainLooper()).idle();
         if (!delivered && shadowOf(app).peekNextStartedService() == null
            && shadowOf(Looper.getMainLooper()).isIdle()) {
            return;
         }
      }
   }

   /** Lets time pass on the main looper (playback, blinking), doing Android's part as it goes. */
   public void idleFor(Duration duration) {
      long end = android.os.SystemClock.uptimeMillis() + duration.toMillis();
      while (android.os.SystemClock.uptimeMillis() < end) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
            Math.min(100, end - android.os.SystemClock.uptimeMillis())));
         run();
      }
   }

   @SuppressWarnings("unchecked")
   private void deliver(Intent intent) {
      try {
         Class<? extends Service> cls =
            (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
         // Robolectric lists binds among started services; the cache service's bind has no action.
         if (cls == AudioCacheService.class && intent.getAction() == null) {
            return;
         }
         service(cls).onStartCommand(intent, 0, ++startId);
      } catch (ClassNotFoundException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Waits for each IntentService's worker; a worker that stopped its service ends it. */
   private void idleWorkers() {
      for (Class<?> cls : running.keySet().toArray(new Class<?>[0])) {
         Service service = running.get(cls).get();
         if (service instanceof IntentService) {
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
            if (shadowOf(service).isStoppedBySelf()) {
               running.remove(cls).destroy();
            }
         }
      }
   }
}
