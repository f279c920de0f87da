/*
 * Wraps the Widevine WVPlayback library behind IWidevine. initialize creates the playback object
 * from the shared settings in Widevine.getSettings and registers this object as its event
 * listener. play stops any current playback, can layer per-call credentials over those settings,
 * and returns the URL the library hands back. stop and terminate pass straight through to the
 * library. Each library event is turned into a multi-line text report, logged at debug level and
 * answered with OK. Every method except initialize works through the one mPlayback field and does
 * nothing, or returns null, until initialize has set it.
 */
package se.evtetra.api.drm;

import com.widevine.drmapi.android.WVEvent;
import com.widevine.drmapi.android.WVEventListener;
import com.widevine.drmapi.android.WVPlayback;
import com.widevine.drmapi.android.WVStatus;

import java.util.HashMap;

import se.evrato.droidkit.app.ApplicationContextHelper;
import se.evrato.droidkit.util.Logger;

public class ImplWidevineSupport implements IWidevine, WVEventListener{
    /**
     * Set only by initialize. Each other instance method copies it into a local and skips its work
     * while it is still null.
     */
    private WVPlayback mPlayback = null;

    @Override
    public void initialize(){
        // The new object is stored in the field only after its initialize call returns, so a
        // throwing call leaves mPlayback unchanged. Passing this makes onEvent the receiver of
        // library events.
        WVPlayback playback = new WVPlayback();
        playback.initialize(ApplicationContextHelper.getApplicationContextDontThrow(), Widevine.getSettings(), this);
        mPlayback = playback;
    }

    @Override
    public void terminate(){
        // terminate leaves mPlayback set, so later calls still reach the terminated object.
        final WVPlayback widevine = mPlayback;
        if(widevine!=null){
            widevine.terminate();
        }
    }

    /**
     * A failure to stop the current playback is logged and swallowed so the new asset can still
     * start. portal and emmUrl take effect only when userData is non-null. Otherwise no
     * credentials are set on this call.
     */
    @Override
    public String play(String assetUrl, String userData, String portal, String emmUrl){
        final WVPlayback widevine = mPlayback;
        if(widevine!=null){
            try{
                widevine.stop();
            }catch(Exception ignore){
                Logger.w(this, "Failed to stop Widevine", ignore);
            }
            
            if(userData!=null){
                // Works on a copy, so the shared map from Widevine.getSettings keeps its defaults
                // across calls. For example, with portal null the copy keeps the resource
                // WVPortalKey and only gains WVCAUserDataKey.
                final HashMap<String, Object> settings = new HashMap<String, Object>(Widevine.getSettings());
                settings.put("WVCAUserDataKey", userData);
                
                if(portal!=null){
                    settings.put("WVPortalKey", portal);
                }
                
                if(emmUrl!=null){
                    // emmUrl is written under both server keys, just as getSettings fills both
                    // from one resource.
                    settings.put("WVDRMServer", emmUrl);
                    settings.put("WVDRMServerKey", emmUrl);
                }
                
                widevine.setCredentials(settings);
            }
            // The returned URL is logged and passed to the caller unchanged, including a null one.
            final String widevineUrl = widevine.play(assetUrl);
            Logger.d("EVTETRA", "Widevine url: " + widevineUrl);
            return widevineUrl;
        }
        // Reached only before initialize has run.
        return null;
    }

    /**
     * Event callback
     * 
     * This is called by the Widevine to pass back events such as when the
     * license has been successfully received or when a playback error occurs
     * 
     * @param eventType       -- indicates which event has happened
     * @param attributes      -- dictionary containing attributes relevant to the event
     * 
     * @return WVStatus.OK -- this is returned for all events
     * 
    */
    @Override
    public WVStatus onEvent (WVEvent eventType, HashMap<String, Object> attributes){
        // Events are only logged. Returning OK for every event means none of them alters state in
        // this class.
        logEvent(eventType, attributes);
        return WVStatus.OK;
    }
    
    /**
     * Produces "WVStatus." followed by the constant's name for each listed constant, and "Unknown"
     * for any constant not listed. A null argument makes the switch throw NullPointerException.
     */
    public static String statusToString(final WVStatus aStatus){
        String status = "Unknown";
        switch(aStatus){
            case OK: status = "WVStatus.OK"; break;
            case NotInitialized: status = "WVStatus.NotInitialized"; break;
            case AlreadyInitialized: status = "WVStatus.AlreadyInitialized"; break;
            case CantConnectToMediaServer: status = "WVStatus.CantConnectToMediaServer"; break;
            case BadMedia: status = "WVStatus.BadMedia"; break;
            case CantConnectToDrmServer: status = "WVStatus.CantConnectToDrmServer"; break;
            case NotLicensed: status = "WVStatus.NotLicensed"; break;
            case LicenseDenied: status = "WVStatus.LicenseDenied"; break;
            case LostConnection: status = "WVStatus.LostConnection"; break;
            case LicenseExpired: status = "WVStatus.LicenseExpired"; break;
            case AssetExpired: status = "WVStatus.AssetExpired"; break;
            case NotLicensedByRegion: status = "WVStatus.NotLicensedByRegion"; break;
            case LicenseRequestLimitReached: status = "WVStatus.LicenseRequestLimitReached"; break;
            case BadURL: status = "WVStatus.BadURL"; break;
            case FileNotPresent: status = "WVStatus.FileNotPresent"; break;
            case NotRegistered: status = "WVStatus.NotRegistered"; break;
            case AlreadyRegistered: status = "WVStatus.AlreadyRegistered"; break;
            case NotPlaying: status = "WVStatus.NotPlaying"; break;
            case AlreadyPlaying: status = "WVStatus.AlreadyPlaying"; break;
            case FileSystemError: status = "WVStatus.FileSystemError"; break;
            case AssetDBWasCorrupted: status = "WVStatus.AssetDBWasCorrupted"; break;
            case ClockTamperDetected: status = "WVStatus.ClockTamperDetected"; break;
            case MandatorySettingAbsent: status = "WVStatus.MandatorySettingAbsent"; break;
            case SystemCallError: status = "WVStatus.SystemCallError"; break;
            case OutOfMemoryError: status = "WVStatus.OutOfMemoryError"; break;
            case TamperDetected: status = "WVStatus.TamperDetected"; break;
            case PendingServerNotification: status = "WVStatus.PendingServerNotification"; break;
            case HardwareIDAbsent: status = "WVStatus.HardwareIDAbsent"; break;
            case OutOfRange: status = "WVStatus.OutOfRange"; break;
            case HeartbeatError: status = "WVStatus.HeartbeatError"; break;
        }
        return status;
    }

    private final static void logEvent(final WVEvent aEvent, final HashMap<String, Object> aAttribs){
        final String eventStr = eventToString(aEvent, aAttribs);
        Logger.d("EVTETRA", "WIDEVINE | logEvent: " + eventStr);
    }
    /**
     * Builds a newline-separated report. The first line names the event, using the default branch
     * for any unlisted constant. After it comes one line for each known attribute key present, in
     * the fixed order below. For example, LicenseReceived with WVLicenseDurationRemainingKey
     * mapped to 3600L gives "onEvent: LicenseReceived\nWVLicenseDurationRemaining: 3600\n".
     * aAttribs must be non-null, or containsKey throws.
     */
    private final static String eventToString(final WVEvent aEvent, final HashMap<String, Object> aAttribs){
        String ret = "";
        
        switch(aEvent){
            case NullEvent: ret += "onEvent: NullEvent\n"; break;
            case LicenseReceived: ret += "onEvent: LicenseReceived\n"; break;
            case LicenseRequestFailed: ret += "onEvent: LicenseRequestFailed\n"; break;
            case Playing: ret += "onEvent: Playing\n"; break;
            case PlayFailed: ret += "onEvent: PlayFailed\n"; break;
            case Stopped: ret += "onEvent: Stopped\n"; break;
            case QueryStatus: ret += "onEvent: QueryStatus\n"; break;
            case EndOfList: ret += "onEvent: EndOfList\n"; break;
            case Initialized: ret += "onEvent: Initialized\n"; break;
            case InitializeFailed: ret += "onEvent: InitializeFailed\n"; break;
            case Terminated: ret += "onEvent: Terminated\n"; break;
            case LicenseRemoved: ret += "onEvent: LicenseRemoved\n"; break;
            case Registered: ret += "onEvent: Registered\n"; break;
            case Unregistered: ret += "onEvent: Unregistered\n"; break;
            case SecureStore: ret += "onEvent: SecureStore\n"; break;
            default: ret += "onEvent: Error UNKNOWN\n"; break;
        }
        
        // Each cast fixes the type the attribute must have, and a value of another type throws
        // ClassCastException. A key mapped to null prints as "null", because string concatenation
        // accepts null references.
        if (aAttribs.containsKey("WVLicenseDurationRemainingKey")) { 
            ret += "WVLicenseDurationRemaining: " + (Long) aAttribs.get("WVLicenseDurationRemainingKey") + "\n"; 
        }

        if (aAttribs.containsKey("WVPurchaseDurationRemainingKey")) { 
            ret += "WVPurchaseDurationRemaining: " + (Long) aAttribs.get("WVPurchaseDurationRemainingKey") + "\n"; 
        }

        if (aAttribs.containsKey("WVPlaybackElapsedTimeKey")) { 
            ret += "WVPlaybackElapsedTimeKey: " + (Long) aAttribs.get("WVPlaybackElapsedTimeKey") + "\n"; 
        }

        if (aAttribs.containsKey("WVAssetPathKey")) { 
            ret += "WVAssetPathKey: " + (String) aAttribs.get("WVAssetPathKey") + "\n"; 
        }

        if (aAttribs.containsKey("WVLicenseTypeKey")) { 
            ret += "WVLicenseTypeKey: " + (Integer) aAttribs.get("WVLicenseTypeKey") + "\n"; 
        }

        if (aAttribs.containsKey("WVIsEncryptedKey")) { 
            // Unboxing means a key present with a null value throws NullPointerException here,
            // unlike the other keys.
            if (!(Boolean) aAttribs.get("WVIsEncryptedKey"))
                ret += "WVIsEncryptedKey: False\n"; 
            else 
                ret += "WVIsEncryptedKey: True\n"; 
        }

        if (aAttribs.containsKey("WVStatusKey")) { 
            // A null status value makes the switch throw NullPointerException. Unlisted constants
            // fall to the default text.
            final WVStatus lStatus = (WVStatus)aAttribs.get("WVStatusKey");
            switch (lStatus) {
                case OK: ret += "WVStatusKey: OK\n"; break;
                case NotInitialized: ret += "WVStatusKey: NotInitialized\n"; break;
                case AlreadyInitialized: ret += "WVStatusKey: AlreadyInitialized\n"; break; 
                case CantConnectToMediaServer: ret += "WVStatusKey: CantConnectToMediaServer\n"; break; 
                case BadMedia: ret += "WVStatusKey: BadMedia\n"; break; 
                case CantConnectToDrmServer: ret += "WVStatusKey: CantConnectToDrmServer\n"; break; 
                case NotLicensed: ret += "WVStatusKey: NotLicensed\n"; break; 
                case LicenseDenied: ret += "WVStatusKey: LicenseDenied\n"; break; 
                case LostConnection: ret += "WVStatusKey: LostConnection\n"; break; 
                case LicenseExpired: ret += "WVStatusKey: LicenseExpired\n"; break; 
                case AssetExpired: ret += "WVStatusKey: AssetExpired\n"; break; 
                case NotLicensedByRegion: ret += "WVStatusKey: NotLicensedByRegion\n"; break; 
                case LicenseRequestLimitReached: ret += "WVStatusKey: EntitlenentRequestLimitReached\n"; break; 
                case BadURL: ret += "WVStatusKey: BadURL\n"; break; 
                case FileNotPresent: ret += "WVStatusKey: FileNotPresent\n"; break;
                case NotRegistered: ret += "WVStatusKey: NotRegistered\n"; break; 
                case AlreadyRegistered: ret += "WVStatusKey: AlreadyRegistered\n"; break;
                case NotPlaying: ret += "WVStatusKey: NotPlaying\n"; break;
                case AlreadyPlaying: ret += "WVStatusKey: AlreadyPlaying\n"; break;
                case FileSystemError: ret += "WVStatusKey: FileSystemError\n"; break;
                case AssetDBWasCorrupted: ret += "WVStatusKey: AssetDBWasCorrupted\n"; break;
                case MandatorySettingAbsent: ret += "WVStatusKey: MandatorySettingAbsent\n"; break;
                case SystemCallError: ret += "WVStatusKey: SystemCallError\n"; break;
                case OutOfMemoryError: ret += "WVStatusKey: OutOfMemoryError\n"; break;
                case TamperDetected: ret += "WVStatusKey: TamperDetected\n"; break;
                case PendingServerNotification: ret += "WVStatus: PendingServerNotification\n"; break;
                case HardwareIDAbsent: ret += "WVStatus: HardwareIDAbsent\n"; break;
                case OutOfRange: ret += "WVStatus: OutOfRange\n"; break;
                case HeartbeatError: ret += "WVStatus: HeartbeatError\n"; break;
                default: ret += "WVStatusKey: Unknown Error\n"; break;
            }
        }
       
        if (aAttribs.containsKey("WVVersionKey")) { 
            ret += "WVVersionKey: " + (String) aAttribs.get("WVVersionKey") + "\n"; 
        }

        if (aAttribs.containsKey("WVAssetTypeKey")) {  
            ret += "WVAssetTypeKey: " + (Integer) aAttribs.get("WVAssetTypeKey") + "\n"; 
        }

        // Long identifiers are printed in decimal through string concatenation.
        if (aAttribs.containsKey("WVSystemIDKey")) { 
            ret += "WVSystemIDKey: " + (Long) aAttribs.get("WVSystemIDKey") + "\n";
        }

        if (aAttribs.containsKey("WVAssetIDKey")) { 
            ret += "WVAssetIDKey: " + (Long) aAttribs.get("WVAssetIDKey") + "\n"; 
        }
      
        if (aAttribs.containsKey("WVKeyIDKey")) { 
            ret += "WVKeyID: " + (Long) aAttribs.get("WVKeyIDKey") + "\n"; 
        }

        if (aAttribs.containsKey("WVErrorKey")) { 
            ret += "WVErrorKey: " + (String) aAttribs.get("WVErrorKey") + "\n"; 
        }
        
        // An empty attribute map yields only the event line.
        return ret;
    }
    
    /**
     * Stop the playback of the asset.
     */
    @Override
    public void stop(){
        // Same local-copy guard as the other methods, so a call before initialize does nothing.
        final WVPlayback playback = mPlayback;
        if(playback!=null){
            playback.stop();
        }
    }
}
