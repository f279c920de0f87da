/*
 * Chooses a ribbon drawable from an item's premium and preview flags and the user's premium
 * status, then shows it in an ImageView or hides the view when there is none.
 */
package se.evtetra.util;

import android.view.View;
import android.widget.ImageView;

import se.evtetra.R;
import se.evtetra.manager.UserManager;

public class RibbonHelper {
    public static int getRibbonResource(RibbonedItem item) {
        boolean userIsPremium = UserManager.isPremiumSubscriber();
        // 0 means no ribbon; setRibbon hides the view for it.
        int ribbon = 0;
        if (item.isPremium() && item.isPreview()) {
            if (userIsPremium) {
                ribbon = R.drawable.ic_preview_ribbon_thick;
            } else {
                ribbon = R.drawable.ic_premium_preview_ribbon;
            }
        }
        else if (item.isPremium() && !userIsPremium) {
            // A premium non-preview item gets a ribbon only for non-premium users; non-premium
            // items never get one.
            ribbon = R.drawable.ic_premium_ribbon_dark_text;
        }
        return ribbon;
    }

    public static void setRibbon(ImageView view, RibbonedItem item) {
        int ribbon = getRibbonResource(item);

        if (ribbon == 0)
            view.setVisibility(View.GONE);
        else {
            view.setVisibility(View.VISIBLE);
            view.setImageResource(ribbon);
            view.requestLayout();
        }
    }
}
