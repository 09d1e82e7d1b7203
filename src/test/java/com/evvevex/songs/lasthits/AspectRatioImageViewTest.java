/*
 * Checks how the aspect-ratio image view sizes itself under exact measure specs. Depending on
 * aspectAdjust, it changes the height, the width or both to follow a 2:1 drawable. It keeps the
 * given size when it has no drawable. A 0.5 width ratio of an ancestor with the recycler id caps
 * the drawn size.
 */
package com.evvevex.songs.lasthits;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

   /** A view made with its four attributes, holding a 200x100 drawable unless drawable is false. */
   private static AspectRatioImageView view(String adjust, String widthRatio, boolean drawable) {
      // The height ratio is fixed at 1.0, so only the width ratio and aspectAdjust vary between
      // cases.
      AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
         Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectAdjust, adjust)
            .addAttribute(R.attr.aspectHeightRatio, "1.0")
            .addAttribute(R.attr.aspectReferenceView, "@id/recycler")
            .addAttribute(R.attr.aspectWidthRatio, widthRatio)
            .build());
      if (drawable) {
         ShapeDrawable shape = new ShapeDrawable();
         shape.setIntrinsicWidth(200);
         shape.setIntrinsicHeight(100);
         view.setImageDrawable(shape);
      }
      return view;
   }

   /**
    * Both dimensions are given as EXACTLY, and the result is returned as "WxH".
    */
   private static String measure(View view, int width, int height) {
      view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
         View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
      return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
   }

   @Test
   public void followsTheDrawablesRatio() {
      // The drawable is 2:1, so a width of 300 gives a height of 150. In the "width only" case a
      // height of 300 gives a width of 600.
      assertEquals("both", "300x150", measure(view("3", "1.0", true), 300, 300));
      assertEquals("height only", "300x150", measure(view("1", "1.0", true), 300, 400));
      assertEquals("width only", "600x300", measure(view("2", "1.0", true), 100, 300));
      // Without a drawable there is no ratio, so the given 300x200 is kept.
      assertEquals("no drawable", "300x200", measure(view("3", "1.0", false), 300, 200));
   }

   @Test
   public void capsTheSpaceToAFractionOfTheAncestor() {
      FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
      // The id matches aspectReferenceView, which makes this layout the view's reference.
      ancestor.setId(R.id.recycler);
      ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
      AspectRatioImageView view = view("3", "0.5", true);
      // Padding of 10 on each side is added back to the drawn size, which turns 180x90 into
      // 200x110.
      view.setPadding(10, 10, 10, 10);
      ancestor.addView(view);
      // Width 400, ratio 0.5 and padding 20 give a limit of 180: the drawable is drawn 180x90.
      assertEquals("200x110", measure(view, 1000, 1000));
   }
}
