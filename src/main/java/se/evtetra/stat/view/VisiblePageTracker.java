/*
 * Keeps a registry of views paired with the page they represent, and reports a page view for each
 * registered view that is currently on screen. All three addPage overloads end in one synchronized
 * map insert; trackPage walks the map and sends each shown page's name to Tracker.DEFAULT.
 */
package se.evtetra.stat.view;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

import se.evtetra.stat.ComScore;
import se.evtetra.stat.ComScore.StatsPage;
import se.evtetra.stat.Tracker;

public class VisiblePageTracker {
    /**
     * Weak keys let an entry disappear once its view is no longer referenced elsewhere, so no
     * explicit removal is needed.
     */
    public static final Map<View, StatsPage> VIEWS = new WeakHashMap<>();

    /**
     * The view acts as its own page, so its name is read from the view each time trackPage runs.
     */
    public static final <T extends View & StatsPage> void addPage(T view) {
        addPage(view, view);
    }

    public static final void addPage(View view, final String pageName) {
        addPage(view, new StatsPage() {
            @Override
            public String getPageName() {
                return pageName;
            }
        });
    }

    public static final void addPage(View view, StatsPage page) {
        synchronized (VIEWS) {
            VIEWS.put(view, page);
        }
    }

    public static final void trackPage() {
        for (Map.Entry<View, ComScore.StatsPage> entry : VIEWS.entrySet()) {
            View view = entry.getKey();

            StatsPage page = entry.getValue();

            // A null page comes from addPage(View, null); a view that itself implements StatsPage
            // then stands in.
            if (page == null)
                if (view instanceof StatsPage)
                    page = (StatsPage) view;

            // Hidden views and pages without a name are skipped; several shown views send several
            // page views.
            if (view != null && page != null && view.isShown() && page.getPageName() != null) {
                Tracker.DEFAULT.trackPageView(page.getPageName());
            }
        }
    }
}
