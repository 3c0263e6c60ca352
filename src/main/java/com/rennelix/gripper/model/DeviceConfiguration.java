/*
 * Holds device details fixed at construction; there are no setters. Several getters rename their
 * field: getId returns deviceId, getVersion returns osVersion, getManufacturer returns brand and
 * getGcmToken returns token. getName joins brand and model with one space, so brand B and model M
 * give "B M".
 */
package com.rennelix.gripper.model;

/**
 * The device fields sent with /login and /logout.
 */
public class DeviceConfiguration {
    /**
     * Every instance reports this same OS string; it is not a constructor argument.
     */
    private static final String OS = "Android";

    private String deviceId;
    private String osVersion;
    private String appVersion;
    private String brand;
    private String model;
    private String language;
    private String token;

    public DeviceConfiguration(String deviceId, String osVersion, String appVersion, String brand, String model,
                               String language, String token) {
        this.deviceId = deviceId;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.brand = brand;
        this.model = model;
        this.language = language;
        this.token = token;
    }

    public String getId() {
        return deviceId;
    }

    public String getOs() {
        return OS;
    }

    public String getVersion() {
        return osVersion;
    }

    /**
     * A null brand or model is concatenated as the text "null".
     */
    public String getName() {
        return brand + " " + model;
    }

    public String getManufacturer() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getLanguage() {
        return language;
    }

    public String getGcmToken() {
        return token;
    }
}
