/*
 * Widevine DRM backend built on Android's DrmManagerClient. initialize creates the client and
 * registers this object for its error, event and info callbacks. play sends an asynchronous
 * rights-acquisition request for the asset and remembers its URL, and terminate releases the
 * client. Events and info are only logged. Errors are logged with a readable type name, and for
 * processing failures this includes the last error found in the remembered asset's constraints.
 */
package se.evtetra.api.drm;

import android.content.ContentValues;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;

import java.util.Map;

import se.evrato.droidkit.app.ApplicationContextHelper;
import se.evrato.droidkit.util.Logger;

class ImplWidevineNative implements IWidevine, DrmManagerClient.OnErrorListener, DrmManagerClient.OnInfoListener, DrmManagerClient.OnEventListener {
    private static String WIDEVINE_MIME_TYPE = "video/wvm";

    private DrmManagerClient mDrmManagerClient;

    /**
     * Set by play and read by onError to look up constraints for the most recently played asset.
     */
    private String mLastPlayedUrl = null;

    @Override
    public String play(String url, String userData, String portal, String emmUrl) {
        // Before initialize or after terminate there is no client, so nothing is requested, yet
        // the URL is still returned unchanged.
        if (mDrmManagerClient != null) {
            mLastPlayedUrl = url;
            // Rights-acquisition request for the Widevine MIME type; the asset URL goes under
            // WVAssetURIKey, and the optional values below are added only when non-null.
            DrmInfoRequest widevineRequest = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, WIDEVINE_MIME_TYPE);
            widevineRequest.put("WVAssetURIKey", url);

            if (userData != null) {
                widevineRequest.put("WVCAUserDataKey", userData);
            }

            // Appends any additional settings
            for (Map.Entry<String, Object> e : Widevine.getSettings().entrySet()) {
                widevineRequest.put(e.getKey(), e.getValue());
            }

            if (portal != null) {
                widevineRequest.put("WVPortalKey", portal);
            }

            if (emmUrl != null) {
                // The same EMM URL is stored under both server keys.
                widevineRequest.put("WVDRMServer", emmUrl);
                widevineRequest.put("WVDRMServerKey", emmUrl);
            }

            //async
            mDrmManagerClient.acquireRights(widevineRequest);
        }
        return url;
    }

    @Override
    public void initialize() {
        // Releases any earlier client first, so calling initialize again doesn't leave a second
        // client registered.
        terminate();
        mDrmManagerClient = new DrmManagerClient(ApplicationContextHelper.getApplicationContextDontThrow());
        mDrmManagerClient.setOnErrorListener(this);
        mDrmManagerClient.setOnEventListener(this);
        mDrmManagerClient.setOnInfoListener(this);
    }

    @Override
    public void terminate() {
        // Releases the client, and with it the listeners set on it.
        if (mDrmManagerClient != null) {
            mDrmManagerClient.release();
        }
        mDrmManagerClient = null;
    }

    @Override
    public void onEvent(DrmManagerClient client, DrmEvent event) {
        Logger.d("EVTETRA", "WIDEVINE | onEvent: " + client + ", " + event);
    }

    @Override
    public void onInfo(DrmManagerClient client, DrmInfoEvent event) {
        Logger.d("EVTETRA", "WIDEVINE | onInfo: " + client + ", " + event);
    }

    @Override
    public void onError(DrmManagerClient client, DrmErrorEvent event) {
        String msg = "onError: ";
        // Each known type appends its constant name to the message.
        switch (event.getType()) {
            case DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED:
                msg += "TYPE_ACQUIRE_DRM_INFO_FAILED";
                break;
            case DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION:
                msg += "TYPE_NO_INTERNET_CONNECTION";
                break;
            case DrmErrorEvent.TYPE_NOT_SUPPORTED:
                msg += "TYPE_NOT_SUPPORTED";
                break;
            case DrmErrorEvent.TYPE_OUT_OF_MEMORY:
                msg += "TYPE_OUT_OF_MEMORY";
                break;
            case DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED:
                msg += "TYPE_PROCESS_DRM_INFO_FAILED";
                if (client != null) {
                    // For processing failures, the last-played asset's constraints are queried for
                    // WVLastErrorKey and the value is appended in parentheses; a null result adds
                    // empty parentheses.
                    ContentValues result = client.getConstraints(mLastPlayedUrl, DrmStore.Action.DEFAULT);
                    String errorString = "";
                    if (result != null) {
                        errorString = result.getAsString("WVLastErrorKey");
                    }
                    msg += " ( " + errorString + " )";
                }
                break;
            case DrmErrorEvent.TYPE_REMOVE_ALL_RIGHTS_FAILED:
                msg += "TYPE_REMOVE_ALL_RIGHTS_FAILED";
                break;
            case DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED:
                msg += "TYPE_RIGHTS_NOT_INSTALLED";
                break;
            case DrmErrorEvent.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED:
                msg += "TYPE_RIGHTS_RENEWAL_NOT_ALLOWED";
                break;
            default:
                // Unlisted types are logged by their numeric value inside UNKNOWN [ ].
                msg += "UNKNOWN [ " + event.getType() + " ]";
        }
        Logger.w("EVTETRA", "WIDEVINE | " + msg);
    }

    @Override
    public void stop() {
    }
}
