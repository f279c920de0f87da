/*
 * Handles a profile-list response by picking the profile for this device and caching its two
 * format lists as JSON in the default shared preferences, under the keys
 * FormatProfile.selectProfile() reads. Errors are ignored.
 */
package se.evtetra.util.format;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.preference.PreferenceManager;

import se.evtetra.api.communicator.request.RequestFuture;
import se.evtetra.api.listener.ResponseListener;
import se.evrato.droidkit.app.ApplicationContextHelper;

class ProfileListResponseListener implements ResponseListener<FormatProfile.ProfileList> {
    
    @Override
    public void onResponse(final RequestFuture<?> request, final FormatProfile.ProfileList response) {
        
        final Context context = ApplicationContextHelper.getApplicationContextDontThrow();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final Editor editor = prefs.edit();
        // A null response yields FALLBACK, whose single-format lists then get cached.
        final FormatProfile profile = FormatProfile.selectProfile(response);
        
        if (profile != null) {
            
            // These literal keys must stay equal to the private PREF_FORMATS_AVAILABLE_* constants
            // in FormatProfile. The fetch timestamp key is not written here, so the stored time is
            // kept.
            editor.putString("pref_formats_available_default_v2", FormatProfile.formatsListToJson(profile.getAvailableFormatsDefault()));
            editor.putString("pref_formats_available_drm_v2", FormatProfile.formatsListToJson(profile.getAvailableFormatsDRM()));
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                
                editor.apply();
                
            } else {
                
                editor.commit();
            }
        }
    }
    
    /**
     * Leaves the cached lists and timestamp unchanged, so selectProfile() keeps using what is
     * stored.
     */
    @Override
    public void onError(final RequestFuture<?> request, final Throwable cause) {
        
        // There was a problem fetching the format profile.
        // Ignore it.
    }
}
