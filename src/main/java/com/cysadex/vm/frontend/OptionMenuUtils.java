/*
 * Static helpers for activity menus. One recolours every item title in a menu with the
 * menu_text_color resource. The other routes a menu selection to the activity's options or context
 * handler according to the feature id.
 */
package com.cysadex.vm.frontend;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.cysadex.cp.R;
import com.cysadex.vm.common.Logger;

public class OptionMenuUtils {

  private static final Logger sLog = new Logger("OptionMenuUtils");

  public static void setMenuTextColour(Menu menu, Context appCtx) {
    sLog.debug("setMenuTextColour");

    // Grab the color from resources and set text Color
    final int color = appCtx.getResources().getColor(R.color.menu_text_color);
    // A single span object is applied to every item's title.
    final ForegroundColorSpan cs = new ForegroundColorSpan(color);

    int numItems =  menu.size();
    for (int i = 0; i < numItems; i++) {
      MenuItem item = menu.getItem(i);
      CharSequence currentMenuString = item.getTitle();
      sLog.debug("Converting menu item: ", currentMenuString.toString());
      SpannableStringBuilder builder = new SpannableStringBuilder(currentMenuString);
      // The span covers the whole title, from index 0 to its length. The styled builder then
      // replaces the plain title.
      builder.setSpan(cs, 0, currentMenuString.length(), 0);
      item.setTitle(builder);
    }
  }

  public static boolean onMenuItemSelected(int featureId, MenuItem item, Activity act) {
    boolean retVal = false;
    sLog.debug("onMenuItemSelected");

    // Returns false for any feature other than the options panel or the context menu, which
    // reports the selection as not handled.
    switch (featureId) {
    case Window.FEATURE_OPTIONS_PANEL: // Click on Menu button.
      retVal = act.onOptionsItemSelected(item);
      break;
    case Window.FEATURE_CONTEXT_MENU: // the long-press menu
      retVal = act.onContextItemSelected(item);
      break;
    // Ignore all other cases.
    }
    return retVal;
  }
}
