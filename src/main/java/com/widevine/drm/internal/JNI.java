package com.widevine.drm.internal;

import com.widevine.drmapi.android.WVStatus;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * <p>The JNI class handles the interfacing with the native Widevine DRM engine.</p>
 * <p>It declares the native methods and wraps each of them in a public method.</p>
 * <p>The callback methods that are part of the interface to the native engine are also
 * declared here.</p>
 * <p><b>NOTE:</b> This implementation is NOT thread safe.</p>
 */
public class JNI {
	
	/**
	 * The native library binds these methods by name and signature. Renaming one or changing its
	 * parameter types breaks the link at call time.
	 */
	private native String[] cs(int actionId, int flags,
			String data, int assetHandle);

	private native String[] d(int sessionId, int actionId,
			ByteBuffer data, int size);
	
	private native void da(String fileName);

	private native void gms(int workItemId, int sessionId,
			int[] data);
	
	/**
	 * sr is overloaded. getDeviceId calls this no-argument form and readStatus calls the
	 * three-argument form.
	 */
	private native String sr();

	private native int gn(int valKey, int path);

	private native int gsid();
	
	private native boolean ir();
	
	private native int qa(int assetId, int type, String retrieve);
	
	private native String[] qra(int assetId, int state, String retrieve);
	
	private native String[] qras(int assetId, int retrieve);
	
	private native int hhr(int handle, String type);
	
	private native int qas(int sessionId, int handle);
	
	private native int sr(int actionId, int fileStatus, int[] data);
	
	private native void hhe(int code, int actionId, String message);
	
	private native int rl(int actionId, int flags, long complete, long setResult, long violation);
	
	private native void rsid(int id);

	private native int ra(int workItemId, int actionId,
			String message);

	private native int ss(String id);
	
	private native int ua(int assetId, int actionId, String updateModule);
	
  private native String [] uc(
		  int nLength, String actionId,
		  String error, String statusCode,
		  String strType, String object,
		  String errors, int id,
		  String txt, String actionId2,
		  String editLabel, String valueId,
		  String textId, String txtView,
		  String itemId);
	
	// Singleton
	private static JNI instance;
	
	/**
	 * The private constructor makes getInstance the only way to get an instance.
	 */
	private JNI() {}
	
	/** 
	 * Obtains a static instance of the JNI class.
	 * @return
	 */
	public static JNI getInstance() {
		// Lazy creation is not synchronized, in line with the class note that this type is not
		// thread safe.
		if (instance == null) {
			instance = new JNI();
		}
		return instance;
	}
	
	public final int  getValue(int id, int count) {
    return gn(id,count);
  }

  /**
   * The wrappers pass arguments by position only. Their parameter names do not match the native
   * ones, so keep the argument order when editing.
   */
  public final int recordLicense(int url, int act, long message, long version, long id) {
    return rl(url,act,message,version,id);
  }

  public final int registerRequest(int licManager, int assetId, String actionId) {
    return ra(licManager,assetId,actionId);
  }

  public final int queryHandle(int actionId, String id) {
    return hhr(actionId,id);
  }

  public final int readStatus(int actionId, int strType, int[] prevHandle) {
    return sr(actionId,strType,prevHandle);
  }

  public final int sessionStatus(String actionId) {
    return ss(actionId);
  }

  public final void releaseSessionId(int result) {
    rsid(result);
  }

  public final String[] collectSessions(int actionId, int tasks, String data, int assetHandle) {
    return cs(actionId,tasks,data,assetHandle);
  }
  
  public final String[] openSession(int queue, int path, String dataId, int type, boolean buffer) {
    return os(queue, path, dataId, type, buffer);
  }
  
  private native String[] os(int data, int length, String url, int type, boolean args);

  public final String[] decrypt(int actionId, int count, ByteBuffer buffer, int size) {
    return d(actionId, count, buffer, size);
  }
  
  public final String[] configure(int encoding, String type, String data, String index, String path, String mime,
  		String assetId, int param, String valKey, String box, String initData, String hash, String sync,
  		String kid, String value) {
  	
    return uc(encoding, type, data, index, path, mime, assetId, param, valKey, box, initData,
    		hash, sync, kid, value);
  }

  public final int getSessionId() {
    return gsid();
  }
 
  public final int querySessionState(int actionId, int handle) {
    return qas(actionId,handle);
  }

  public final int updateAsset(int actionId, int queue, String assetId) {
    return ua(actionId,queue,assetId);
  }

  public final void fillSessionInfo(int assetHandle, int sessionId, int[] secondaryId) {
    gms(assetHandle,sessionId,secondaryId);
  }

  public final void deleteAsset(String secondaryId) {
    da(secondaryId);
  }
  
  public final String getDeviceId() {
    return sr();
  }

  public final String[] queryAssetStatus(int type, int url) {
    return qras(type, url);
  }

  public final int queryAsset(int type, int result, String queue) {
    return qa(type, result, queue);
  }
  
  public final boolean isInitialized() {
  	return ir(); 
  }

  public final String[] queryAssetRecords(int type, int result, String queue) {
    return qra(type,result,queue);
  }
  
  public final void reportError(int statusCode, int actionId, String message) {
  	hhe(statusCode,actionId,message);
  }
	
  /**
   * <p>'HTTP Service Request' related callback method.</p>
   */
	public void httpRequestCallback(int assetHandle, String path, String id) {
		new HttpRequestEvent(assetHandle, path, id);
	}

	/**
	 * <p>'Key Received' related callback method</p>
	 */
  public void keyReceivedCallback(int actionId, int handle) {
		LicenseTask task = TaskRegistry.getInstance().findTask(actionId, handle);
		// An event with no registered task is logged and dropped. The toString result is
		// discarded.
		if (task == null) {
			Log2.warn("No task associated with event " + actionId + "-" + handle + " (hd:krc)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      TaskRegistry.getInstance().toString();
			return;
		}
    task.onKeyReceived();
  }
	
  /**
   * <p>Processes any native engine callbacks associated with a 'report event'.</p>
   * <p>Gets the task for the given ids, collects the event data into a map
   * and dispatches the event to that task.</p>
   */
  public void reportEventCallback(int actionId, int secondaryId, int type, int status, String url,
      boolean encrypted, int licenseType, boolean hasIds, long systemId, long assetId, long keyId,
      boolean hasDurations, long opcode, long purchaseDurationRemaining, long licenseDurationRemaining,
      long playbackElapsedTime, String message) {
		// Called from native code, so the parameter list and its order must stay as they are.
		// Unknown task ids are logged and dropped, as in keyReceivedCallback.
		LicenseTask task = TaskRegistry.getInstance().findTask(actionId, secondaryId);
		if (task == null) {
			Log2.warn("No task associated with event " + type + "-" + status + "-" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ actionId + "-" + secondaryId + ", " + message  + " (hd:rec)" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      TaskRegistry.getInstance().toString();
			return;
		}
		
    ReportEventType eventType = ReportEventType.fromValue(type);
		HashMap<String,Object> params = new HashMap<String,Object>();
		
    // hasDurations gates the duration keys and hasIds gates the id keys. The long and boolean
    // values are autoboxed into the map.
    if (hasDurations) {
    	params.put("WVLicenseDurationRemainingKey", licenseDurationRemaining);
    	params.put("WVPurchaseDurationRemainingKey", purchaseDurationRemaining);
    	params.put("WVPlaybackElapsedTimeKey", playbackElapsedTime);
    }
    if (hasIds) {
    	params.put("WVSystemIDKey", systemId);
    	params.put("WVAssetIDKey", assetId);
    	params.put("WVKeyIDKey", keyId);
    	params.put("WVIsEncryptedKey", encrypted);
    }
    // url must not be null. An empty url adds neither path nor type key. Any "http" prefix, https
    // included, gives type 2, and anything else gives type 1.
    if (url.length() > 0) {
    	params.put("WVAssetPathKey", url);
    	if (url.startsWith("http")) { //$NON-NLS-1$
       	params.put("WVAssetTypeKey", 2);
    	} else {
       	params.put("WVAssetTypeKey", 1);
    	}
    }
    // A license type is added only for values 1 to 3.
    if (licenseType > 0 && licenseType <= 3) {
    	params.put("WVLicenseTypeKey", licenseType);
    }

    // This runs on every event, even when hasIds is false and WVIsEncryptedKey was left out of
    // params.
    task.setEncrypted(encrypted);
    WVStatus wvStatus = WVStatus.a(status);
    task.dispatch(task.resolveEvent(eventType,wvStatus), wvStatus, message, params);
  }
}
