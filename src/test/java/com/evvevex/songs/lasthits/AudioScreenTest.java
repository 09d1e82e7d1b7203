/*
 * Checks the screen's first state and its unbinding. After setup the toolbar, track title, both
 * times and the control bar show their defaults. An activity stopped right after its start leaves
 * no service connection bound.
 */
package com.evvevex.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

   @Test
   public void screenOpensWithTitleAndControls() {
      ServiceHost host = new ServiceHost();
      Audio581098 activity = Robolectric.buildActivity(Audio581098.class).setup().get();
      host.run();

      Toolbar toolbar = activity.findViewById(R.id.toolbar);
      assertEquals("Playlist", toolbar.getTitle().toString());
      // With nothing playing, the title reads "no track" and both times read "0:00".
      assertEquals("no track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
      assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
      assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
      int primary = activity.getResources().getColor(R.color.colorPrimary);
      // The control bar's background must be a ColorDrawable of colorPrimary, or the cast fails.
      assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
   }

   @Test
   public void stoppedBeforeTheServicesConnectItStillUnbindsThem() {
      new ServiceHost();
      // No host.run() comes between start and stop, and every binding must be gone after stop.
      Robolectric.buildActivity(Audio581098.class).create().start().stop();
      assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
   }
}
