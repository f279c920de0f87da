/*
 * Chooses which video formats the app offers, with one list for the non-DRM case and one for the
 * DRM case, and keeps the user's chosen format per case in the default shared preferences.
 * selectProfile() first tries the two lists cached there as JSON. When the cache is unusable, it
 * parses profiles from a raw resource, picks the first that fits this device, and caches that
 * profile's lists. Profile selection falls back to FALLBACK. Saved format ids are resolved against
 * a profile's lists, with the first format used as the default.
 */
package se.evtetra.util.format;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

import se.evtetra.R;
import se.evtetra.api.json.Mapper;
import se.evtetra.util.format.model.BuildConfig;
import se.evrato.droidkit.app.ApplicationContextHelper;
import se.evrato.droidkit.util.Logger;

public class FormatProfile {
    
    private static final boolean UPDATE_PROFILES = false;
    
    public static final FormatProfile FALLBACK;
    
    /**
     * Twelve hours: 1000 ms × 60 × 60 × 12 = 43,200,000 ms. Cached lists older than this are still
     * returned, but their age triggers fetchProfiles().
     */
    private static final long FORMAT_PROFILE_MAX_AGE_MILLIS = 1000L * 60 * 60 * 12;
    
    private static String PROFILE_URL;
    
    /**
     * Fetch time in epoch milliseconds. The read default of 0 counts as no cached data in
     * selectProfile().
     */
    private static final String PREF_LAST_FORMAT_PROFILE_FETCH_TIMESTAMP_MILLIS = "pref_format_profile_timestamp_millis";
    
    /**
     * Holds the id of the format chosen for the non-DRM case. setFormatDefault writes it and
     * getTargetFormatDefault reads it.
     */
    private static final String PREF_FORMAT_CHOSEN_DEFAULT = "pref_format_chosen_default_v2";
    
    private static final String PREF_FORMAT_CHOSEN_DRM = "pref_format_chosen_drm_v2";
    
    /**
     * Holds the non-DRM list as JSON from formatsListToJson. ProfileListResponseListener writes
     * the same literal key, so the two must stay equal.
     */
    private static final String PREF_FORMATS_AVAILABLE_DEFAULT = "pref_formats_available_default_v2";
    
    private static final String PREF_FORMATS_AVAILABLE_DRM = "pref_formats_available_drm_v2";
    
    static {
        
        // This runs when the class loads, so the application context must already be available;
        // context is dereferenced without a check.
        final Context context = ApplicationContextHelper.getApplicationContextDontThrow();
        
        // Each list holds one Format whose id and name are the resource string, and its config is
        // the current device's.
        FALLBACK = new FormatProfile(context.getString(R.string.target_video_format_fallback_default), context.getString(R.string.target_video_format_fallback_drm));
        
        PROFILE_URL = null;
        
    }
    
    /**
     * Set by Jackson when profiles are parsed. It stays null if the JSON omits it, and the getters
     * then return null.
     */
    @JsonProperty
    private List<Format> availableFormatsDefault;
    
    @JsonProperty
    private List<Format> availableFormatsDRM;
    
    /**
     * Device criteria for this profile. Null means it applies to every device in
     * selectProfile(List). Profiles built in code get the current device's configuration.
     */
    @JsonProperty
    private BuildConfig config;
    
    /**
     * Leaves every field null. It is the only no-argument constructor, which Jackson's data
     * binding uses to create profiles from JSON.
     */
    private FormatProfile() {
        
        super();
    }
    
    /**
     * Builds a profile with exactly one format per case. Within this class it is used only to
     * build FALLBACK.
     */
    private FormatProfile(final String formatDefault, final String formatDRM) {
        
        this(Arrays.asList(new Format(formatDefault)), Arrays.asList(new Format(formatDRM)));
    }
    
    /**
     * Keeps the given lists by reference and sets config to the current device's configuration.
     */
    private FormatProfile(final List<Format> formatsDefault, final List<Format> formatsDRM) {
        
        super();
        this.availableFormatsDefault = formatsDefault;
        this.availableFormatsDRM = formatsDRM;
        this.config = BuildConfig.build();
    }
    
    /**
     * @return a list of available formats for the no DRM case
     */
    public List<Format> getAvailableFormatsDefault() {
        
        // Includes hidden formats. The result is a read-only view of the profile's own list.
        return getAvailableFormatsDefault(true);
    }
    
    /**
     * @return a list of available formats for the DRM case
     */
    public List<Format> getAvailableFormatsDRM() {
        
        return getAvailableFormatsDRM(true);
    }
    
    /**
     * @param includeHidden
     * @return a list of available formats for the no DRM case. If <code>includeHidden</code> is set to <code>false</code>, hidden formats will NOT be included in the result.
     */
    public List<Format> getAvailableFormatsDefault(final boolean includeHidden) {
        
        final List<Format> formats;
        
        // A missing list gives null, not an empty list, so callers must check before iterating.
        if (this.availableFormatsDefault == null) {
            
            formats = null;
            
        } else if (includeHidden) {
            
            // Collections.unmodifiableList wraps rather than copies, so later changes to the
            // field's list show through this view.
            formats = Collections.unmodifiableList(this.availableFormatsDefault);
            
        } else {
            
            // A new mutable list in the original order. For example, [A, B(hidden), C] yields [A,
            // C].
            formats = new ArrayList<Format>();
            
            for (final Format format : this.availableFormatsDefault) {
                
                if (!format.isHidden()) {
                    
                    formats.add(format);
                }
            }
        }
        
        return formats;
    }
    
    /**
     * @param includeHidden
     * @return a list of available formats for the DRM case. If <code>includeHidden</code> is set to <code>false</code>, hidden formats will NOT be included in the result.
     */
    public List<Format> getAvailableFormatsDRM(final boolean includeHidden) {
        
        final List<Format> formats;
        
        // Same null, view and filtering rules as the non-DRM getter, applied to the DRM list.
        if (this.availableFormatsDRM == null) {
            
            formats = null;
            
        } else if (includeHidden) {
            
            formats = Collections.unmodifiableList(this.availableFormatsDRM);
            
        } else {
            
            formats = new ArrayList<Format>();
            
            for (final Format format : this.availableFormatsDRM) {
                
                if (!format.isHidden()) {
                    
                    formats.add(format);
                }
            }
        }
        
        return formats;
    }
    
    public BuildConfig getConfig() {
        
        return this.config;
    }
    
    private static final synchronized void fetchProfiles() {
    }
    
    /**
     * Serializes with the shared Mapper. A null list gives null, and so does a failure, which is
     * logged. The method is package-private so ProfileListResponseListener can cache lists in the
     * same form.
     */
    static final String formatsListToJson(final List<Format> formats) {
        
        String ret = null;
        
        if (formats != null) {
            
            try {
                
                ret = Mapper.INSTANCE.get().writeValueAsString(formats);
                
            } catch (final Exception e) {
                
                Logger.e(FormatProfile.class, "Unable to convert formats to string", e);
            }
        }
        
        return ret;
    }
    
    private static final List<Format> jsonToFormatsList(final String json) {
        
        List<Format> ret;
        
        try {
            
            // Parsing into the concrete FormatsList subclass tells Jackson the element type, which
            // List.class alone would lose to erasure. A null input and a parse error both give
            // null.
            ret = (json == null) ? null : Mapper.INSTANCE.get().readValue(json, Format.FormatsList.class);
            
        } catch (final Exception e) {
            
            ret = null;

            Logger.e(FormatProfile.class, "Unable to convert string to formats", e);
        }
        
        return ret;
    }
    
    /**
     * Returns the first profile that has no build configuration or whose build configuration
     * matches the current device, or {@link #FALLBACK} if there is none.
     */
    public static final FormatProfile selectProfile(final List<FormatProfile> formatProfiles) {
        
        FormatProfile ret;
        
        // A null list goes straight to FALLBACK. An empty list, or a list with no match, leaves
        // ret null and reaches the same fallback below.
        if (formatProfiles == null) {
            
            ret = FormatProfile.FALLBACK;
            
        } else {
            
            ret = null;
            
            // Read once per call. Matching is one-way, with each profile's config as the
            // reference, so null fields in that config match any device.
            final BuildConfig current = BuildConfig.build();
            
            // The first hit wins. For example, a config-less profile placed first shadows every
            // more specific profile after it.
            for (final FormatProfile profile : formatProfiles) {
                
                if (profile.getConfig() == null) {
                    
                    ret = profile;
                    break;
                    
                } else if (current.matches(profile.getConfig())) {
                    
                    ret = profile;
                    break;
                }
            }
        }
        
        if (ret == null) {
            
            ret = FormatProfile.FALLBACK;
        }
        
        return ret;
    }
    
    /**
     * Prefers the cached lists. It can return null when the cache is unusable and the raw resource
     * cannot be read or parsed.
     */
    public static final FormatProfile selectProfile() {
        
        FormatProfile ret = null;
        FormatProfile fetched = null;
        
        final Context context = ApplicationContextHelper.getApplicationContextDontThrow();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        final String storedDefault = prefs.getString(PREF_FORMATS_AVAILABLE_DEFAULT, null);
        final String storedDRM = prefs.getString(PREF_FORMATS_AVAILABLE_DRM, null);
        
        // An absent key becomes an empty list and unreadable JSON becomes null. Both make the
        // check below reject the cache.
        final List<Format> fDefault = storedDefault == null ? new ArrayList<FormatProfile.Format>(0) : jsonToFormatsList(storedDefault);
        final List<Format> fDRM = storedDRM == null ? new ArrayList<FormatProfile.Format>(0) : jsonToFormatsList(storedDRM);
        
        final long lastUpdate = prefs.getLong(PREF_LAST_FORMAT_PROFILE_FETCH_TIMESTAMP_MILLIS, 0);
        
        // The cache is used only when both lists are non-null and non-empty and a positive
        // timestamp was stored. For example, a stored non-DRM list with an empty DRM list takes
        // the resource path.
        if (!((fDefault == null) || (fDRM == null) || fDefault.isEmpty() || fDRM.isEmpty()) && (lastUpdate > 0)) {
            
            // We have formats in the local storage. Return them.
            ret = new FormatProfile(fDefault, fDRM);
            
            // Example: lastUpdate 13 hours ago gives 46,800,000 > 43,200,000, so a fetch is
            // requested while the stale lists are returned.
            if ((System.currentTimeMillis() - lastUpdate) > FORMAT_PROFILE_MAX_AGE_MILLIS) {
                
                fetchProfiles();
            }
            
        } else {
            
            // No formats in the local storage. Select one from 
            // the ones embedded in the raw resource, and fallback
            // if nothing can be found.
            
            final Resources res = context.getResources();
            
            // selectProfile(List) never returns null, so null here means reading or parsing the
            // resource threw.
            fetched = FormatProfile.selectProfile(res.openRawResource(R.raw.formatprofiles));
            
            if (fetched != null) {
                
                // Save the profile we got
                final Editor editor = prefs.edit();
                
                // Saves the full lists, hidden formats included. If serialization fails, putString
                // stores null, which reads back as the null default.
                editor.putString(PREF_FORMATS_AVAILABLE_DEFAULT, formatsListToJson(fetched.getAvailableFormatsDefault()));
                editor.putString(PREF_FORMATS_AVAILABLE_DRM, formatsListToJson(fetched.getAvailableFormatsDRM()));
                editor.putLong(PREF_LAST_FORMAT_PROFILE_FETCH_TIMESTAMP_MILLIS, lastUpdate);
                
                // apply() writes asynchronously and exists from Gingerbread (API 9) on. Older
                // devices use the synchronous commit().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    
                    editor.apply();
                    
                } else {
                    
                    editor.commit();
                }
            }
            
            fetchProfiles();
            ret = fetched;
        }
        
        return ret;
    }
    
    public static final FormatProfile selectProfile(final InputStream ins) {
        
        FormatProfile ret = null;
        
        try {
            
            // Reads the whole stream as a JSON array of profiles. ProfileList supplies the element
            // type to Jackson.
            final List<FormatProfile> profiles = Mapper.INSTANCE.get().readValue(ins, ProfileList.class);
            
            ret = selectProfile(profiles);
            
            ins.close();
            
        } catch (final Exception e) {
            
            // Any read, parse or close failure is only printed, and the method returns null.
            e.printStackTrace();
        }
        
        return ret;
    }
    
    /**
     * Returns the format in <code>from</code> whose id equals <code>target</code>, the first format
     * if there is no such one, or <code>null</code> if the list is <code>null</code> or empty.
     */
    public final Format getTargetFormatFromList(final String target, final List<Format> from) {
        
        Format ret = null;
        
        if ((from != null) && !from.isEmpty()) {
            
            // Defaults to the first entry, so an unset or unknown saved id still yields a format.
            // For example, target "x" with list [a, b] returns a.
            ret = from.get(0);
            
            if (target != null) {
                
                for (final Format f : from) {
                    
                    // Matches by id only, case-sensitively, and the first equal id wins.
                    if (target.equals(f.id)) {
                        
                        ret = f;
                        break;
                    }
                }
            }
        }
        
        return ret;
    }
    
    /**
     * @return the target format used when NOT using DRM, or <code>null</code> if no target format could be found.
     */
    public final Format getTargetFormatDefault() {
        
        // Reads the saved id on each call and resolves it against the full list, hidden formats
        // included, so a saved hidden format is still returned.
        final Context context = ApplicationContextHelper.getApplicationContextDontThrow();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        final String target = prefs.getString(PREF_FORMAT_CHOSEN_DEFAULT, null);
        
        return this.getTargetFormatFromList(target, this.getAvailableFormatsDefault());
    }
    
    /**
     * @return the target format used when using DRM, or <code>null</code> if no target format could be found.
     */
    public final Format getTargetFormatDRM() {
        
        // Same lookup as getTargetFormatDefault, but with the DRM key and the DRM list.
        final Context context = ApplicationContextHelper.getApplicationContextDontThrow();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        final String target = prefs.getString(PREF_FORMAT_CHOSEN_DRM, null);
        
        return this.getTargetFormatFromList(target, this.getAvailableFormatsDRM());
    }
    
    /**
     * Sets the target format to use when NOT using DRM.
     * 
     * @param format
     */
    public static final void setFormatDefault(final Format format) {
        
        final Context context = ApplicationContextHelper.getApplicationContextDontThrow();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the id is stored, and format must be non-null because getId() is called on it.
        // Later lookups match this id against whatever profile is then current.
        final Editor editor = prefs.edit().putString(PREF_FORMAT_CHOSEN_DEFAULT, format.getId());
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            
            editor.apply();
            
        } else {
            
            editor.commit();
        }
    }
    
    /**
     * Sets the target format to use when using DRM.
     * 
     * @param format
     */
    public static final void setFormatDRM(final Format format) {
        
        final Context context = ApplicationContextHelper.getApplicationContextDontThrow();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final Editor editor = prefs.edit().putString(PREF_FORMAT_CHOSEN_DRM, format.getId());
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            
            editor.apply();
            
        } else {
            
            editor.commit();
        }
    }
    
    /**
     * One selectable format read from JSON. Its id is what gets saved as the user's choice and
     * matched by getTargetFormatFromList.
     */
    public static final class Format {
        
        @JsonProperty
        private boolean hasBitrateOptions;
        
        @JsonProperty
        private String id;
        
        @JsonProperty
        private String name;
        
        @JsonProperty
        private String matchRegex = null;
        
        /**
         * Hidden formats stay in the lists and are dropped only when a getter is called with
         * includeHidden false.
         */
        @JsonProperty
        private boolean hidden = false;
        
        private Format() {
            
            super();
        }
        
        /**
         * Used for the fallback formats. Setting name to the id makes getName and toString show
         * the id.
         */
        private Format(final String id) {
            
            this();
            this.id = id;
            this.name = id;
        }
        
        public String getMatchRegex() {
            
            return this.matchRegex;
        }
        
        public boolean isHidden() {
            
            return this.hidden;
        }
        
        public String getId() {
            
            return this.id;
        }
        
        /**
         * @return the name, or the id if there is no name
         */
        public String getName() {
            
            return (this.name != null) ? this.name : this.getId();
        }
        
        public boolean isHasBitrateOptions() {
            
            return this.hasBitrateOptions;
        }
        
        @Override
        public String toString() {
            
            // Without a name, this gives Object's identity-based string rather than the id.
            return (this.name != null) ? this.getName() : super.toString();
        }
        
        @Override
        public boolean equals(final Object obj) {
            
            boolean isEqual = (obj == null) ? false : (obj instanceof Format);
            
            if (isEqual) {
                
                final Format o = (Format) obj;
                
                isEqual = ((this.id == null) && (o.id == null)) || ((this.id != null) && this.id.equals(o.id) && (this.name == null) && (o.name == null) || ((this.name != null) && this.name.equals(o.name)));
            }
            
            return isEqual;
        }
        
        /**
         * A concrete list type, so Jackson can resolve the element type when parsing stored JSON.
         */
        public static final class FormatsList extends ArrayList<Format> {
            
            private static final long serialVersionUID = 5108775310655784267L;
        }
    }
    
    /**
     * Package-private so ProfileListResponseListener can receive parsed profiles. The concrete
     * subclass names the element type for Jackson.
     */
    static class ProfileList extends ArrayList<FormatProfile> {
        
        private static final long serialVersionUID = 3412183922069363777L;
        
        private ProfileList() {
            
            super();
        }
    }
}
