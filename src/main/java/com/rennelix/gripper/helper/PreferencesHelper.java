/*
 * Fetches and updates the signed-in user's account settings and push-notification switches over
 * HTTP. Each public method builds a token-signed parameter map through
 * SessionHelper.newSignedParams, posts it to its own endpoint on BuildConfig.BASE_URL, and reads a
 * JSON body whose "error" field must be 0. The read methods turn the body into Preferences or
 * NotificationPreferences objects and return null on any transport, status or parsing failure. The
 * write methods return true only when error is 0. No state is kept between calls, and each call
 * creates its own BasicHttpClient.
 */
package com.rennelix.gripper.helper;

import android.content.Context;

import com.rennelix.gripper.BuildConfig;
import com.rennelix.gripper.model.Card;
import com.rennelix.gripper.model.Department;
import com.rennelix.gripper.model.NotificationPreferences;
import com.rennelix.gripper.model.Preferences;
import com.rennelix.gripper.model.User;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesHelper {

    private static final String TAG = "PreferencesHelper";

    /**
     * Numeric ids the server uses as keys for each push notification kind. They name the keys
     * inside the "push" object on read and the push[n] parameters on write, so both notification
     * methods must use the same constants.
     */
    private static final int DELIVERED_ENABLED_ID = 1;
    private static final int STORED_ENABLED_ID = 7;
    private static final int IN_TRANSIT_ENABLED_ID = 8;
    private static final int SCHEDULED_DELIVERY_ENABLED_ID = 4;

    public static Preferences getPreferences(Context context)
    {
        BasicHttpClient httpClient = new BasicHttpClient(BuildConfig.BASE_URL);
        ParameterMap parameters = SessionHelper.newSignedParams(context);

        // Logs parameter names only, not their values.
        LogHelper.LOGD(TAG, String.format("Parameters: %s", parameters.keySet()));

        HttpResponse response = httpClient.post("/usuario", parameters);
        // A null response or any status other than 200 skips parsing and falls through to the null
        // return.
        if (null != response
                && HttpURLConnection.HTTP_OK == response.getStatus()) {
            try {
                JSONObject json = new JSONObject(response.getBodyAsString());
                // A missing or non-numeric "error" reads as -1, which fails the check below, so
                // only an explicit 0 counts as success.
                int error = json.optInt("error", -1);
                JSONObject userJson = json.optJSONObject("usuario");
                JSONArray scheduleJsonArray = json.optJSONArray("horarios");
                JSONObject cardJsonMap = json.optJSONObject("tarjetas");

                // All three sections must be present; if any is missing the method returns null
                // rather than a partial Preferences.
                if (error == 0
                        && null != userJson
                        && null != scheduleJsonArray
                        && null != cardJsonMap) {
                    ArrayList<String> deliverySchedules = new ArrayList<String>(scheduleJsonArray.length());
                    for (int i = 0; i < scheduleJsonArray.length(); i++) {
                        deliverySchedules.add(scheduleJsonArray.getString(i));
                    }

                    // Cards arrive as a JSON object mapping card id to its last digits, e.g.
                    // {"17":"4821"} gives one Card("17", "4821").
                    ArrayList<Card> cards = new ArrayList<Card>();
                    Iterator<String> cardMapIterator = cardJsonMap.keys();
                    while (cardMapIterator.hasNext()) {
                        String cardId = cardMapIterator.next();
                        String cardLastFour = cardJsonMap.getString(cardId);
                        Card card = new Card(cardId, cardLastFour);
                        cards.add(card);
                    }

                    // Each getX call throws JSONException if the field is absent, which the catch
                    // below turns into a logged error and a null result for the whole call.
                    int id = userJson.getInt("id");
                    String firstName = userJson.getString("nombre");
                    String lastName = userJson.getString("apellido");
                    String email = userJson.getString("email");
                    String address = userJson.getString("direccion");
                    String phone = userJson.getString("telefono");
                    String cellphone = userJson.getString("cel");
                    String deliveryType = userJson.getString("horario");
                    String documentLabel = userJson.getString("documento");
                    int departmentId = userJson.getInt("IDdepartamentos");
                    Department department = Department.withRawValue(departmentId);
                    String cardLastFour = userJson.getString("nroTarjeta");
                    cardLastFour = lastFourDigits(cardLastFour);
                    String cardId = userJson.getString("IDtarjetas");
                    // Matches the user's selected card id against the parsed card list. JSON
                    // object keys are unique, so at most one card matches, and card stays null if
                    // the id is not in the list.
                    Card card = null;
                    for (Card current : cards) {
                        if (current.getId().equals(cardId)) {
                            card = current;
                        }
                    }
                    User user = new User(id, card, cardLastFour, firstName, lastName, email, documentLabel, address, department, phone, cellphone, deliveryType);

                    return new Preferences(user, deliverySchedules, cards);
                }
            } catch (JSONException exception) {
                LogHelper.LOGE(TAG, "Exception while parsing response", exception);
            }
        }

        return null;
    }

    // Left-pads to four digits with zeros; longer or empty values give an empty string
    private static String lastFourDigits(String cardLastFour) {
        if (cardLastFour.length() == 4) {
            return cardLastFour;
        } else if (cardLastFour.length() == 3) {
            return "0" + cardLastFour;
        } else if (cardLastFour.length() == 2) {
            return "00" + cardLastFour;
        } else if (cardLastFour.length() == 1) {
            return "000" + cardLastFour;
        } else {
            return "";
        }
    }

    /**
     * Precondition: parameters.department and parameters.card must be non-null, since rawValue()
     * and getId() are called on them while the map is built.
     */
    public static boolean updatePreferences(Context context, UpdatePreferencesParameters parameters) {
        BasicHttpClient httpClient = new BasicHttpClient(BuildConfig.BASE_URL);
        ParameterMap parameterMap = SessionHelper.newSignedParams(context);
        // Chains add calls onto the signed map, so the token entry from newSignedParams is sent
        // alongside the edited fields.
        parameterMap.add("direccion", parameters.address)
                .add("IDciudades", Integer.toString(parameters.department.rawValue()))
                .add("horario", parameters.deliveryType)
                .add("IDtarjetas", parameters.card.getId())
                .add("nroTarjeta", parameters.lastFourDigits)
                .add("telefono", parameters.phone)
                .add("celular", parameters.cellphone);

        LogHelper.LOGD(TAG, String.format("Parameters: %s", parameterMap.keySet()));

        HttpResponse response = httpClient.post("/mod-usuario", parameterMap);
        if (null != response
                && HttpURLConnection.HTTP_OK == response.getStatus()) {
            try {
                JSONObject json = new JSONObject(response.getBodyAsString());
                int error = json.optInt("error", -1);

                // A missing "error" reads as -1 and reports failure; a body that is not JSON is
                // logged and also ends in false.
                if (error != 0) {
                    return false;
                }
                return true;
            } catch (JSONException exception) {
                LogHelper.LOGE(TAG, "Exception while parsing response", exception);
            }
        }

        return false;
    }

    public static NotificationPreferences getNotificationPreferences(Context context) {
        BasicHttpClient httpClient = new BasicHttpClient(BuildConfig.BASE_URL);
        ParameterMap parameters = SessionHelper.newSignedParams(context);

        LogHelper.LOGD(TAG, String.format("Parameters: %s", parameters.keySet()));

        HttpResponse response = httpClient.post("/get-push-notif", parameters);
        if (null != response
                && HttpURLConnection.HTTP_OK == response.getStatus()) {
            try {
                JSONObject json = new JSONObject(response.getBodyAsString());
                int error = json.optInt("error", -1);
                JSONObject preferencesJson = json.optJSONObject("push");

                if (error == 0
                        && null != preferencesJson) {
                    // The "push" object is keyed by the ids as strings, e.g. "1" and "7". Each
                    // value is read as an int, and any missing key throws, so the whole result
                    // becomes null.
                    int deliveredEnabled = preferencesJson.getInt(Integer.toString(DELIVERED_ENABLED_ID));
                    int storedEnabled = preferencesJson.getInt(Integer.toString(STORED_ENABLED_ID));
                    int inTransitEnabled = preferencesJson.getInt(Integer.toString(IN_TRANSIT_ENABLED_ID));
                    int scheduledDeliveryEnabled = preferencesJson.getInt(Integer.toString(SCHEDULED_DELIVERY_ENABLED_ID));

                    return new NotificationPreferences(deliveredEnabled, storedEnabled, inTransitEnabled, scheduledDeliveryEnabled);
                }
            } catch (JSONException exception) {
                LogHelper.LOGE(TAG, "Exception while parsing response", exception);
            }
        }

        return null;
    }

    public static boolean updateNotificationPreferences(Context context, NotificationPreferences preferences) {
        BasicHttpClient httpClient = new BasicHttpClient(BuildConfig.BASE_URL);
        ParameterMap parameterMap = SessionHelper.newSignedParams(context);
        // Sent as push[1], push[7], push[8] and push[4], with "1" for enabled and "0" for
        // disabled.
        parameterMap.put(String.format("push[%d]", DELIVERED_ENABLED_ID), preferences.isDeliveredEnabled() ? "1" : "0");
        parameterMap.put(String.format("push[%d]", STORED_ENABLED_ID), preferences.isStoredEnabled() ? "1" : "0");
        parameterMap.put(String.format("push[%d]", IN_TRANSIT_ENABLED_ID), preferences.isInTransitEnabled() ? "1" : "0");
        parameterMap.put(String.format("push[%d]", SCHEDULED_DELIVERY_ENABLED_ID), preferences.isScheduledDeliveryEnabled() ? "1" : "0");

        HttpResponse response = httpClient.post("/set-push-notif", parameterMap);
        if (null != response
                && HttpURLConnection.HTTP_OK == response.getStatus()) {
            try {
                JSONObject json = new JSONObject(response.getBodyAsString());
                int error = json.optInt("error", -1);

                if (error != 0) {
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
     * Holder the caller fills before calling updatePreferences. Each field maps to one posted
     * parameter, and department and card must be set.
     */
    public static class UpdatePreferencesParameters {
        public String address;
        public Department department;
        public String deliveryType;
        public Card card;
        /**
         * Sent as nroTarjeta exactly as given; it is not padded here the way getPreferences pads
         * the value it reads.
         */
        public String lastFourDigits;
        public String phone;
        public String cellphone;
    }
}
