/*
 * Keeps the signed-in session in private SharedPreferences and talks to the login and logout
 * endpoints. signIn posts the credentials with the device's configuration and, on success, stores
 * the email, token, password and names. getSession reads them back, and newSignedParams turns the
 * stored token into the starting parameter map that the other helpers post. signOut clears the
 * stored session before telling the server, and refreshPushToken repeats signIn with the stored
 * credentials. An onboarding flag lives in the same preferences file but is not touched by
 * deleteSession.
 */
package com.rennelix.gripper.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.rennelix.gripper.BuildConfig;
import com.rennelix.gripper.model.DeviceConfiguration;
import com.rennelix.gripper.model.Session;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionHelper {

	private static final String TAG = "SessionHelper";
	/**
	 * All keys below live in this one preferences file; the session keys are written together by
	 * saveSession and removed together by deleteSession.
	 */
	private static final String PREFS_NAME = "Gripper_SessionHelper_PREFS";
	private static final String PREFS_EMAIL_KEY = "Gripper_SessionHelper_EMAIL_KEY";
	private static final String PREFS_TOKEN_KEY = "Gripper_SessionHelper_TOKEN_KEY";
    private static final String PREFS_PASSWORD_KEY = "Gripper_SessionHelper_PASSWORD_KEY";
    private static final String PREFS_FIRST_NAME_KEY = "Gripper_SessionHelper_FIRST_NAME_KEY";
    private static final String PREFS_LAST_NAME_KEY = "Gripper_SessionHelper_LAST_NAME_KEY";
    private static final String ONBOARDING_SEEN_KEY = "Gripper_SessionHelper_ONBOARDING_SEEN_KEY";

	/**
	 * Outcomes: a null response or non-200 status gives CONNECTION_ERROR. A parsed body lacking
	 * error 0, a non-empty token or a "usuario" object gives CREDENTIALS_ERROR. A body that is not
	 * JSON, or lacks nombre or apellido, gives UNKNOWN_ERROR. Only OK stores a session,
	 * overwriting any previous one.
	 */
	public static SignInResult signIn(Context context, String email, String password) {
		BasicHttpClient httpClient = new BasicHttpClient(BuildConfig.BASE_URL);
        DeviceConfiguration deviceConfiguration = DeviceConfigurationHelper.getDeviceConfiguration(context);
		Log.d(TAG, "Dispositivo ID " + deviceConfiguration.getGcmToken());
        // Built from the client's own newParams rather than newSignedParams, so no stored token is
        // sent; the GCM token goes out as dispositivo_id.
        ParameterMap parameters = httpClient.newParams()
                .add("email", email)
                .add("password", password)
                .add("sistema_operativo", deviceConfiguration.getOs())
                .add("version_sistema_operativo", deviceConfiguration.getVersion())
                .add("nombre_dispositivo", deviceConfiguration.getName())
                .add("fabricante", deviceConfiguration.getManufacturer())
                .add("modelo", deviceConfiguration.getModel())
                .add("idioma", deviceConfiguration.getLanguage())
                .add("dispositivo_id", deviceConfiguration.getGcmToken());

        LogHelper.LOGD(TAG, String.format("Parameters: %s", parameters.keySet()));

		HttpResponse response = httpClient.post("/login", parameters);
		if (null != response) {
			if (HttpURLConnection.HTTP_OK == response.getStatus()) {
				try {
					JSONObject json = new JSONObject(response.getBodyAsString());
					int error = json.optInt("error", -1);
					String token = json.optString("token");
                    JSONObject userJson = json.optJSONObject("usuario");

					// TextUtils.isEmpty treats both null and "" as missing, and optString returns
					// "" when "token" is absent, so a body without a token counts as a credentials
					// error.
					if (0 == error && !TextUtils.isEmpty(token) && null != userJson) {
                        String firstName = userJson.getString("nombre");
                        String lastName = userJson.getString("apellido");

                        saveSession(context, new Session(email, token, password, firstName, lastName));
						return SignInResult.OK;
					} else {
						return SignInResult.CREDENTIALS_ERROR;
					}
				} catch (JSONException exception) {
					return SignInResult.UNKNOWN_ERROR;
				}
			} else {
				return SignInResult.CONNECTION_ERROR;
			}
		}
		return SignInResult.CONNECTION_ERROR;
	}

	/**
	 * Returns true at once when nothing is stored.
	 */
	public static boolean signOut(Context context) {
		Session session = getSession(context);
		if (null == session) {
			return true;
		}

        // The local session is cleared before the request, so the device is signed out locally
        // even when the server call fails and this method returns false. The token the request
        // needs was already read into session.
        deleteSession(context);

		BasicHttpClient httpClient = new BasicHttpClient(BuildConfig.BASE_URL);
		DeviceConfiguration deviceConfiguration = DeviceConfigurationHelper.getDeviceConfiguration(context);
        ParameterMap parameters = httpClient.newParams()
                .add("token", session.getToken())
                .add("dispositivo_id", deviceConfiguration.getGcmToken())
                .add("sistema_operativo", deviceConfiguration.getOs());

        LogHelper.LOGD(TAG, String.format("Parameters: %s", parameters.keySet()));

        HttpResponse response = httpClient.post("/logout", parameters);
		if (null != response
				&& HttpURLConnection.HTTP_OK == response.getStatus()) {
			try {
				JSONObject json = new JSONObject(response.getBodyAsString());
				int error = json.optInt("error", -1);
				// A missing "error" reads as -1 and gives false.
				if (0 != error) {
					return false;
				}
				return true;
			} catch (JSONException exception) {
                LogHelper.LOGE(TAG, "Exception while parsing response", exception);
			}
		}

		return false;
	}

	/**
	 * Signs in again with the stored email and password. This resends the current dispositivo_id
	 * and, on OK, overwrites the stored token. The SignInResult is discarded, so a failed refresh
	 * leaves the old session in place.
	 */
	public static void refreshPushToken(Context context) {
        Session session = getSession(context);
        if (null == session) {
            return;
        }

        signIn(context, session.getEmail(), session.getPassword());
    }

    public static Session getSession(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (null == preferences) {
            return null;
        }
        String email = preferences.getString(PREFS_EMAIL_KEY, null);
        String token = preferences.getString(PREFS_TOKEN_KEY, null);
        String password = preferences.getString(PREFS_PASSWORD_KEY, null);
        String firstName = preferences.getString(PREFS_FIRST_NAME_KEY, null);
        String lastName = preferences.getString(PREFS_LAST_NAME_KEY, null);
        // A session needs both email and token. If either is null or empty, all stored session
        // fields are removed so later reads also see no session. Password and names may still be
        // null in a returned Session.
        if (TextUtils.isEmpty(email)
                || TextUtils.isEmpty(token)) {
            SessionHelper.deleteSession(context);
            return null;
        }
        return new Session(email, token, password, firstName, lastName);
    }

    public static void deleteSession(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (null == preferences) {
            Log.w(TAG, "Session could not be deleted");
            return;
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getSession right after already sees the removal. The onboarding flag is kept.
        preferences.edit()
                .remove(PREFS_EMAIL_KEY)
                .remove(PREFS_TOKEN_KEY)
                .remove(PREFS_PASSWORD_KEY)
                .remove(PREFS_FIRST_NAME_KEY)
                .remove(PREFS_LAST_NAME_KEY)
                .apply();
        Log.i(TAG, "Session deleted");
    }

    public static void completedOnboarding(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (null == preferences) {
            return;
        }
        preferences.edit().putBoolean(ONBOARDING_SEEN_KEY, true).apply();
    }

    /**
     * Defaults to false when the flag was never written or the context is null.
     */
    public static boolean userCompletedOnboarding(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (null == preferences) {
            return false;
        }
        return preferences.getBoolean(ONBOARDING_SEEN_KEY, false);
    }

    /**
     * Starting map for authenticated requests: it holds only "token" when a session exists and is
     * empty otherwise, in which case callers still post without a token. The getSession call can
     * also clear a half-stored session.
     */
    protected static ParameterMap newSignedParams(Context context) {
		ParameterMap parameters = new ParameterMap();
        Session session = SessionHelper.getSession(context);
        if (null == session) {
            return parameters;
        }
		parameters.add("token", session.getToken());
		return parameters;
	}

	private static void saveSession(Context context, Session session) {
        SharedPreferences preferences = getSharedPreferences(context);
        if (null == preferences) {
            return;
        }
        preferences.edit()
                .putString(PREFS_EMAIL_KEY, session.getEmail())
                .putString(PREFS_TOKEN_KEY, session.getToken())
                .putString(PREFS_PASSWORD_KEY, session.getPassword())
                .putString(PREFS_FIRST_NAME_KEY, session.getFirstName())
                .putString(PREFS_LAST_NAME_KEY, session.getLastName())
                .apply();
        LogHelper.LOGI(TAG, String.format("Signed in user with email=%s", session.getEmail()));
	}

    /**
     * A null context yields null, which every caller here treats as no storage and returns early.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        if (null == context) {
            return null;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

	public enum SignInResult {
		CONNECTION_ERROR,
		CREDENTIALS_ERROR,
		UNKNOWN_ERROR,
		OK,
	}
}
