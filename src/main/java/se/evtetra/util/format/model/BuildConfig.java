package se.evtetra.util.format.model;

import android.os.Build;

import org.codehaus.jackson.annotate.JsonProperty;

public final class BuildConfig {
    
    @JsonProperty
    private String BOARD;
    
    @JsonProperty
    private String BOOTLOADER;
    
    @JsonProperty
    private String BRAND;
    
    @JsonProperty
    private String CPU_ABI;
    
    @JsonProperty
    private String CPU_ABI2;
    
    @JsonProperty
    private String DEVICE;
    
    @JsonProperty
    private String DISPLAY;
    
    @JsonProperty
    private String FINGERPRINT;
    
    @JsonProperty
    private String HARDWARE;
    
    @JsonProperty
    private String HOST;
    
    @JsonProperty
    private String ID;
    
    @JsonProperty
    private String MANUFACTURER;
    
    @JsonProperty
    private String MODEL;
    
    @JsonProperty
    private String PRODUCT;
    
    @JsonProperty
    private String RADIO;
    
    @JsonProperty
    private String TAGS;
    
    @JsonProperty
    private BuildConfig.VersionConfig VERSION;
    
    @JsonProperty
    private String TYPE;
    
    @JsonProperty
    private String USER;
    
    private BuildConfig() {
        
        super();
    }
    
    /**
     * @return the build configuration for the current device
     */
    public static final BuildConfig build() {
        
        final BuildConfig config = new BuildConfig();
        
        config.BOARD = Build.BOARD;
        config.BOOTLOADER = Build.BOOTLOADER;
        config.BRAND = Build.BRAND;
        config.CPU_ABI = Build.CPU_ABI;
        config.CPU_ABI2 = Build.CPU_ABI2;
        config.DEVICE = Build.DEVICE;
        config.DISPLAY = Build.DISPLAY;
        config.FINGERPRINT = Build.FINGERPRINT;
        config.HARDWARE = Build.HARDWARE;
        config.HOST = Build.HOST;
        config.ID = Build.ID;
        config.MANUFACTURER = Build.MANUFACTURER;
        config.MODEL = Build.MODEL;
        config.PRODUCT = Build.PRODUCT;
        config.RADIO = Build.RADIO;
        config.TAGS = Build.TAGS;
        config.TYPE = Build.TYPE;
        config.USER = Build.USER;
        
        config.VERSION = new BuildConfig.VersionConfig();
        
        config.VERSION.CODENAME = Build.VERSION.CODENAME;
        config.VERSION.INCREMENTAL = Build.VERSION.INCREMENTAL;
        config.VERSION.RELEASE = Build.VERSION.RELEASE;
        config.VERSION.SDK = Build.VERSION.SDK;
        config.VERSION.SDK_INT = Build.VERSION.SDK_INT;
        
        return config;
    }
    
    /**
     * Compares two build configurations, and returns <code>true</code> if they match. Note that matching is a one-way operation, where the <code>other</code> object is considered to be a 'reference', and 'this' object is
     * considered to be the one being matched to a reference. <br/>
     * In other words, if the reference object contains a fingerprint only, then the method will return <code>true</code> if 'this' build configuration has that same fingerprint, regardless of the other properties.
     * 
     * @param other
     */
    public boolean matches(final BuildConfig other) {
        
        boolean matches = (other != null);
        
        if (!matches) {
            
            return false;
        }
        
        matches &= (other.VERSION == null) || (this.VERSION == null) || (((other.VERSION.CODENAME == null) || other.VERSION.CODENAME.equalsIgnoreCase(this.VERSION.CODENAME)) && ((other.VERSION.INCREMENTAL == null) || other.VERSION.INCREMENTAL.equalsIgnoreCase(this.VERSION.INCREMENTAL)) && ((other.VERSION.RELEASE == null) || other.VERSION.RELEASE.equalsIgnoreCase(this.VERSION.RELEASE)) && ((other.VERSION.SDK == null) || other.VERSION.SDK.equalsIgnoreCase(this.VERSION.SDK)) && (other.VERSION.SDK_INT <= this.VERSION.SDK_INT));
        
        matches &= ((other.BOARD == null) || other.BOARD.equalsIgnoreCase(this.BOARD));
        matches &= ((other.BOOTLOADER == null) || other.BOOTLOADER.equalsIgnoreCase(this.BOOTLOADER));
        matches &= ((other.BRAND == null) || other.BRAND.equalsIgnoreCase(this.BRAND));
        matches &= ((other.CPU_ABI == null) || other.CPU_ABI.equalsIgnoreCase(this.CPU_ABI));
        matches &= ((other.CPU_ABI2 == null) || other.CPU_ABI2.equalsIgnoreCase(this.CPU_ABI2));
        matches &= ((other.DEVICE == null) || other.DEVICE.equalsIgnoreCase(this.DEVICE));
        matches &= ((other.DISPLAY == null) || other.DISPLAY.equalsIgnoreCase(this.DISPLAY));
        matches &= ((other.FINGERPRINT == null) || other.FINGERPRINT.equalsIgnoreCase(this.FINGERPRINT));
        matches &= ((other.HARDWARE == null) || other.HARDWARE.equalsIgnoreCase(this.HARDWARE));
        matches &= ((other.HOST == null) || other.HOST.equalsIgnoreCase(this.HOST));
        matches &= ((other.ID == null) || other.ID.equalsIgnoreCase(this.ID));
        matches &= ((other.MANUFACTURER == null) || other.MANUFACTURER.equalsIgnoreCase(this.MANUFACTURER));
        matches &= ((other.MODEL == null) || other.MODEL.equalsIgnoreCase(this.MODEL));
        matches &= ((other.PRODUCT == null) || other.PRODUCT.equalsIgnoreCase(this.PRODUCT));
        matches &= ((other.RADIO == null) || other.RADIO.equalsIgnoreCase(this.RADIO));
        matches &= ((other.TAGS == null) || other.TAGS.equalsIgnoreCase(this.TAGS));
        matches &= ((other.TYPE == null) || other.TYPE.equalsIgnoreCase(this.TYPE));
        matches &= ((other.USER == null) || other.USER.equalsIgnoreCase(this.USER));
        
        return matches;
    }
    
    public static class VersionConfig {
        
        @JsonProperty
        private String CODENAME;
        
        @JsonProperty
        private String INCREMENTAL;
        
        @JsonProperty
        private String RELEASE;
        
        @JsonProperty
        private String SDK;
        
        @JsonProperty
        private int SDK_INT;
    }
}
