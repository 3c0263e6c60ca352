/*
 * Gathers a snapshot of the device into a DeviceConfiguration: Android ID, OS release, app version
 * name, manufacturer, model, default-locale language and a GCM registration token. The token comes
 * from InstanceID.getToken, which is a blocking call, so getDeviceConfiguration must not run on
 * the main thread.
 */
package com.rennelix.gripper.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.rennelix.gripper.R;
import com.rennelix.gripper.model.DeviceConfiguration;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.Locale;

public class DeviceConfigurationHelper {

    public static DeviceConfiguration getDeviceConfiguration(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String osVersion = Build.VERSION.RELEASE;

        String appVersion;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the app's own package cannot be found, the version falls back to "?.?" and the
            // configuration is still built.
            appVersion = "?.?";
        }

        String brand = Build.MANUFACTURER;
        String model = Build.MODEL;
        String language = Locale.getDefault().getLanguage();
        String token = getGCMRegistrationToken(context);

        return new DeviceConfiguration(deviceId, osVersion, appVersion, brand, model, language, token);
    }

    private static String getGCMRegistrationToken(Context context) {
        InstanceID instanceID = InstanceID.getInstance(context);

        try {

            String senderKey = context.getString(R.string.gcm_defaultSenderId);
            // The sender ID is read from the gcm_defaultSenderId string resource. On IOException
            // the method returns an empty string, so the configuration is built without a token.
            String token = instanceID.getToken(senderKey, "GCM", null);

            Log.d("DeviceConfiguration", "Registration token received");

            return token;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }
}
