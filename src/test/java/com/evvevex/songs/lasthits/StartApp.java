/*
 * Starts Audio581098 through the full Robolectric lifecycle, runs a ServiceHost, and fixes the
 * window at 480 by 800 pixels before reading it. It prints the toolbar title, one line per list
 * row, the track title, the current and total time and whether play is visible. It then draws the
 * same window into a PNG, whose path comes from the "screenshot" system property.
 */
package com.evvevex.songs.lasthits;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start command (see README): launches Audio581098 under Robolectric as Android's
 * launcher would, prints what the screen shows and writes a screenshot. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

   @Test
   public void start() throws IOException {
      ServiceHost host = new ServiceHost();
      Audio581098 activity = Robolectric.buildActivity(Audio581098.class).setup().get();
      host.run();

      View decor = activity.getWindow().getDecorView();
      // Without an explicit measure and layout the views keep zero size, so no rows would print
      // and the screenshot would be blank; EXACTLY pins the window to the bitmap's size.
      decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
         View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      decor.layout(0, 0, 480, 800);

      System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
      RecyclerView list = activity.findViewById(R.id.recycler);
      // A RecyclerView only holds children for rows laid out in its visible area, so rows below
      // the 800 pixel height are not printed.
      for (int i = 0; i < list.getChildCount(); i++) {
         View row = list.getChildAt(i);
         System.out.println("Row " + (i + 1) + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
      }
      System.out.println("Track: " + text(activity.getWindow().getDecorView(), R.id.track_title));
      System.out.println("Time: " + text(decor, R.id.time_current) + " / " + text(decor, R.id.time_total));
      System.out.println("Play shown: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE));

      // Same size as the layout above, so the whole window fits the bitmap.
      Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
      decor.draw(new Canvas(bitmap));
      String path = System.getProperty("screenshot", "target/screenshot.png");
      try (FileOutputStream out = new FileOutputStream(path)) {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screenshot: " + path);
   }

   /**
    * Throws if the id is missing or is not a TextView.
    */
   private static String text(View parent, int id) {
      return ((TextView) parent.findViewById(id)).getText().toString();
   }
}
