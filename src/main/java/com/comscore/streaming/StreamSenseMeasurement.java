/*
 * Builds a hidden-type measurement whose labels describe the app, visitor, device and platform,
 * using values from the DAx instance and Build. Caller-supplied labels are set last, after all the
 * fixed ones, and a c2 or C2 key among them stops the customer c2 label from being set.
 */
package com.comscore.streaming;

import android.os.Build;

import com.comscore.analytics.DAx;
import com.comscore.measurement.Measurement;
import com.comscore.measurement.PrivilegedLabel;
import com.comscore.metrics.EventType;

import java.util.HashMap;

/**
 * This class represents a StreamSense Measurement. 
 */
public class StreamSenseMeasurement
  extends Measurement
{
  public StreamSenseMeasurement(DAx dax, HashMap<String, String> overridePersistentClientLabels, String pixelURL)
  {
    super(dax);
    
    dax.validateCurrentSession();
    
    if (pixelURL != null) {
      setPixelURL(pixelURL);
    }
    setLabel(new PrivilegedLabel("ns_type", EventType.Hidden.toString(), false));
    setLabel(new PrivilegedLabel("c1", "19", false));
    
    // Both spellings of the key are checked. A null map throws NullPointerException here.
    if ((!overridePersistentClientLabels.containsKey("c2")) && (!overridePersistentClientLabels.containsKey("C2"))) {
      setLabel(new PrivilegedLabel("c2", dax.getCustomerC2(), false));
    }
    setLabel(new PrivilegedLabel("c4", dax.getAppName(), false));
    setLabel(new PrivilegedLabel("c10", "android", false));
    setLabel(new PrivilegedLabel("c12", dax.getVisitorId(), false));
    
    // When storage lacks "vid", ns_ap_c12m is left out entirely rather than set to another value.
    if (dax.getStorage().has("vid")) {
      setLabel(new PrivilegedLabel("ns_ap_c12m", "1", false));
    }
    setLabel(new PrivilegedLabel("ns_ap_device", Build.DEVICE, false));
    setLabel(new PrivilegedLabel("ns_ap_as", Long.toString(dax.getGenesis()), false));
    setLabel(new PrivilegedLabel("ns_nc", "1", false));
    setLabel(new PrivilegedLabel("ns_st_sv", "4.1303.05", false));
    setLabel(new PrivilegedLabel("ns_ap_pfv", Build.VERSION.RELEASE, false));
    setLabel(new PrivilegedLabel("ns_ap_pfm", "android", false));
    setLabel(new PrivilegedLabel("ns_ap_sv", dax.getVersion(), false));
    
    // Overrides are applied in the map's iteration order.
    for (String name : overridePersistentClientLabels.keySet()) {
      setLabel(name, overridePersistentClientLabels.get(name));
    }
  }
}
