package com.evvevex.songs.lasthits;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resource ids out of themes.
 */
final class ThemeUtil {

   private ThemeUtil() {
   }

   /** The colour an attribute of the context's theme resolves to, or 0 when it has none. */
   static int resolveColor(Context context, int attr) {
      TypedArray values = context.obtainStyledAttributes(new int[]{attr});
      try {
         return values.getColor(0, 0);
      } finally {
         values.recycle();
      }
   }

   /** The resource id an attribute of the context's theme names, or 0 when it names none. */
   static int resolveResourceId(Context context, int attr) {
      TypedValue value = new TypedValue();
      if (!context.getTheme().resolveAttribute(attr, value, false)) {
         return 0;
      }
      return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
   }

   /** The context's theme with the given theme laid over it. */
   static Resources.Theme obtainTheme(Context context, int themeResId) {
      Resources.Theme theme = context.getResources().newTheme();
      theme.setTo(context.getTheme());
      theme.applyStyle(themeResId, true);
      return theme;
   }

   static int primaryTextColor(Resources.Theme theme) {
      return textColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
   }

   /** The theme's secondary text colour; without one, the primary colour at half strength. */
   static int secondaryTextColor(Resources.Theme theme, int primaryColor) {
      int fallback = (primaryColor & 0x00FFFFFF) | ((Color.alpha(primaryColor) / 2) << 24);
      return textColor(theme, android.R.attr.textColorSecondary, fallback);
   }

   private static int textColor(Resources.Theme theme, int attr, int fallback) {
      TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
      try {
         return values.getColor(0, fallback);
      } finally {
         values.recycle();
      }
   }
}
