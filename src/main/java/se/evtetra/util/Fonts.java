/*
 * Looks up typefaces by name in a static cache, with overloads that first turn a string resource
 * id into that name. Each overload accepts an optional Context and uses the application context
 * when none is given. The three typeface constants are resolved once, when the class loads.
 */
package se.evtetra.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import se.evtetra.R;
import se.evrato.droidkit.app.ApplicationContextHelper;

public final class Fonts {
    private static final Map<String, Typeface> FONTS = new HashMap<>();

    public static final Typeface K5_BOLD = Fonts.getFont(R.string.font_k5_bold);
    public static final Typeface K5_REGULAR = Fonts.getFont(R.string.font_k5_regular);
    public static final Typeface ROBOTO_REGULAR = Fonts.getFont(R.string.font_roboto_regular);

    public static final Typeface getFont(String name) {
        return getFont(name, null);
    }

    public static final Typeface getFont(int stringResId) {
        return getFont(stringResId, null);
    }

    public static final Typeface getFont(int stringResId, Context context) {
        if (context == null)
            context = ApplicationContextHelper.getApplicationContextDontThrow();

        // Resolving the id needs Resources, which is why a null context is replaced first.
        return getFont(context.getResources().getString(stringResId), context);
    }

    public static final Typeface getFont(String name, Context context) {
        if (context == null)
            context = ApplicationContextHelper.getApplicationContextDontThrow();

        // A name absent from the cache yields null; nothing is loaded here.
        return FONTS.containsKey(name) ? FONTS.get(name) : null;
    }
}
