package com.evvevex.songs.lasthits;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the layout through a hook, makes the layout's toolbar the action
 * bar, and tells the subclass the toolbar's colour once its own onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

   protected Toolbar toolbar;

   public abstract String[] getParentClassNamesArray();

   protected abstract boolean isParentReachable();

   protected abstract boolean getHandleCustomWindowColor();

   protected abstract String getActivityTitleForAnalytics();

   protected abstract String getActivityTypeForAnalytics();

   protected abstract void setContentView();

   protected abstract boolean isDetailActivity();

   protected abstract boolean isToolbarEnabled();

   protected abstract void onToolbarSwatchReady(int mainColor, int bodyColor);

   public void onDelayedAdLoad() {
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView();
      if (isToolbarEnabled()) {
         toolbar = (Toolbar) findViewById(R.id.toolbar);
         if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
               actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
         }
      }
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // The subclass's onCreate has run by now, so the views it inflates can take the colour.
      onToolbarSwatchReady(
         ThemeUtil.resolveColor(toolbar != null ? toolbar.getContext() : this, R.attr.colorPrimary), -1);
   }

   protected void setToolbarTitle(int titleResId) {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.setTitle(titleResId);
      } else if (toolbar != null) {
         toolbar.setTitle(titleResId);
      }
   }

   protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
      return true;
   }

   /**
    * Tells whether the screen has a parent to go up to.
    */
   static class ParentChecker {
      /** True when the class-names array lists another class before the activity's own. */
      boolean isReachable(AndromoActivity activity, String theme) {
         String[] classNames = activity.getParentClassNamesArray();
         String ownName = activity.getClass().getName();
         String prefix = activity.getPackageName() + ".";
         for (int i = 0; classNames != null && i < classNames.length; i++) {
            if (ownName.equals(prefix + classNames[i]) || ownName.equals(classNames[i])) {
               return i > 0;
            }
         }
         return false;
      }
   }
}
