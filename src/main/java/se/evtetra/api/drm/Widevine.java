/*
 * Chooses, when the class loads, the IWidevine implementation for the running Android version, and
 * builds the default settings map that both implementations pass to the library.
 */
package se.evtetra.api.drm;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

import se.evtetra.R;
import se.evtetra.app.PlayApplication;
import se.evtetra.util.Installation;
import se.evrato.droidkit.app.ApplicationContextHelper;

public final class Widevine{
    
    /**
     * Public and non-final, so callers may replace the implementation chosen below.
     */
    public static IWidevine INSTANCE = null;
    
    static{
        // Honeycomb and later use ImplWidevineNative, and earlier versions use
        // ImplWidevineSupport.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
            INSTANCE = new ImplWidevineNative();
        }else{
            INSTANCE = new ImplWidevineSupport();
        }
    }
    
    private static HashMap<String, Object> mSettings = null;
    
    private Widevine(){}

    /**
     * Built on the first call from string resources and the installation id, and then the same map
     * is returned each time. The first call needs the application context.
     */
    static final HashMap<String, Object> getSettings(){
        if(mSettings==null){
            final HashMap<String, Object> settings = new HashMap<String, Object>();
            final Context context = ApplicationContextHelper.getApplicationContextDontThrow();
            settings.put("WVPortalKey", context.getString(R.string.widevine_portal_key));
            settings.put("WVDRMServer", context.getString(R.string.widevine_server_key));
            settings.put("WVDRMServerKey", context.getString(R.string.widevine_server_key));
            settings.put("WVDeviceIDKey", Installation.id(PlayApplication.getInstance()));
            mSettings = settings;
        }
        return mSettings;
    }
}
