/*
 * Lists the user's stored shipments and posts actions on a chosen set of them: consolidate,
 * deconsolidate and send. Each method starts from SessionHelper.newSignedParams, posts to its own
 * endpoint on BuildConfig.BASE_URL and reads the JSON "error" field. getStorage maps the "envios"
 * array to StoredShipment objects. The action methods add one IDenvios[i] entry per shipment, in
 * list order, and turn the error code into a result object or a boolean. The methods that return
 * objects give null on a transport, status or parsing failure, so callers must check for null
 * first.
 */
package com.rennelix.gripper.helper;

import android.content.Context;

import com.rennelix.gripper.BuildConfig;
import com.rennelix.gripper.model.Storage;
import com.rennelix.gripper.model.StoredShipment;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageHelper {

    private static final String TAG = "StorageHelper";

    public static Storage getStorage(Context context) {
        BasicHttpClient httpClient = new BasicHttpClient(BuildConfig.BASE_URL);

        ParameterMap parameters = SessionHelper.newSignedParams(context);
        LogHelper.LOGD(TAG, String.format("Parameters: %s", parameters.keySet()));

        HttpResponse response = httpClient.post("/almacenados", parameters);
        if (null != response
                && HttpURLConnection.HTTP_OK == response.getStatus()) {
            try {
                JSONObject json = new JSONObject(response.getBodyAsString());
                // Both an "envios" array and an error of 0 are required; otherwise the method
                // returns null.
                JSONArray storedShipmentsJsonArray = json.optJSONArray("envios");

                int error = json.optInt("error", -1);

                if (error == 0
                        && null != storedShipmentsJsonArray) {
                    ArrayList<StoredShipment> storedShipments = new ArrayList<StoredShipment>(storedShipmentsJsonArray.length());
                    for (int i = 0; i < storedShipmentsJsonArray.length(); i++) {
                        // Every field except weight is read with a throwing getter, so one
                        // malformed shipment makes the whole call return null instead of skipping
                        // that entry.
                        JSONObject storedShipmentJson = storedShipmentsJsonArray.getJSONObject(i);
                        int id = storedShipmentJson.getInt("id");
                        String date = storedShipmentJson.getString("fecha");
                        String externalId = storedShipmentJson.getString("mwb");
                        String product = storedShipmentJson.getString("description");
                        int quantity = storedShipmentJson.getInt("pieces");
                        boolean consolidated = storedShipmentJson.getBoolean("consolidado");

                        // Weight starts at 0, so an unparsable value keeps the shipment with
                        // weight 0. With the French locale "12,5" parses to 12.5, and any text
                        // after the number is ignored.
                        double weight = 0;
                        try {
                            String rawWeight = storedShipmentJson.getString("weight");
                            // The weight comes with a comma as decimal separator
                            NumberFormat format = NumberFormat.getInstance(Locale.FRANCE);
                            weight = format.parse(rawWeight).doubleValue();
                        } catch (ParseException e) {
                            LogHelper.LOGW(TAG, "Couldn't parse the weight");
                        }

                        // The "fob" value is kept as the raw string, unlike weight.
                        String value = storedShipmentJson.getString("fob");

                        StoredShipment storedShipment = new StoredShipment(id, date, externalId, product, quantity, weight, value, consolidated);
                        storedShipments.add(storedShipment);
                    }

                    return new Storage(storedShipments);
                }
            } catch (JSONException exception) {
                LogHelper.LOGE(TAG, "Exception while parsing response", exception);
            }
        }

        return null;
    }

    public static ConsolidateResult consolidate(Context context, ArrayList<StoredShipment> shipments, boolean confirmed) {
        BasicHttpClient httpClient = new BasicHttpClient(BuildConfig.BASE_URL);

        ParameterMap parameters = SessionHelper.newSignedParams(context);
        // Two shipments with ids 40 and 41 give IDenvios[0]=40 and IDenvios[1]=41. confirmacion is
        // written on each pass with the same value, so it ends up as one entry and is not sent at
        // all when the list is empty.
        for (int i = 0; i < shipments.size(); i++) {
            StoredShipment shipment = shipments.get(i);
            parameters.put(String.format("IDenvios[%d]", i), Integer.toString(shipment.getId()));
            parameters.put("confirmacion", confirmed ? "1" : "0");
        }
        LogHelper.LOGD(TAG, String.format("Parameters: %s", parameters.keySet()));

        HttpResponse response = httpClient.post("/almacenados-consolidar", parameters);
        if (null != response
                && HttpURLConnection.HTTP_OK == response.getStatus()) {
            try {
                JSONObject json = new JSONObject(response.getBodyAsString());
                int error = json.optInt("error", -1);
                String message = json.optString("msg", "");

                // Error 0 is success with no error or message. 11 maps to SHOW and 12 to ASK, both
                // carrying the server's "msg" ("" when absent). Every other code, including -1 for
                // a missing field, is UNKNOWN with a null message.
                if (0 == error) {
                    return new ConsolidateResult(true, null, null);
                } else if (11 == error) {
                    return new ConsolidateResult(false, ConsolidateResult.Error.SHOW, message);
                } else if (12 == error) {
                    return new ConsolidateResult(false, ConsolidateResult.Error.ASK, message);
                } else {
                    return new ConsolidateResult(false, ConsolidateResult.Error.UNKNOWN, null);
                }
            } catch (JSONException exception) {
                LogHelper.LOGE(TAG, "Exception while parsing response", exception);
            }
        }

        return null;
    }

    public static DeconsolidateResult deconsolidate(Context context, ArrayList<StoredShipment> shipments) {
        BasicHttpClient httpClient = new BasicHttpClient(BuildConfig.BASE_URL);

        ParameterMap parameters = SessionHelper.newSignedParams(context);
        for (int i = 0; i < shipments.size(); i++) {
            StoredShipment shipment = shipments.get(i);
            parameters.put(String.format("IDenvios[%d]", i), Integer.toString(shipment.getId()));
        }
        LogHelper.LOGD(TAG, String.format("Parameters: %s", parameters.keySet()));

        HttpResponse response = httpClient.post("/almacenados-desconsolidar", parameters);
        if (null != response
                && HttpURLConnection.HTTP_OK == response.getStatus()) {
            try {
                JSONObject json = new JSONObject(response.getBodyAsString());
                int error = json.optInt("error", -1);
                String message = json.optString("msg", "");

                // Same mapping as consolidate but without an ASK case, so 12 falls into UNKNOWN.
                if (0 == error) {
                    return new DeconsolidateResult(true, null, null);
                } else if (11 == error) {
                    return new DeconsolidateResult(false, DeconsolidateResult.Error.SHOW, message);
                } else {
                    return new DeconsolidateResult(false, DeconsolidateResult.Error.UNKNOWN, null);
                }
            } catch (JSONException exception) {
                LogHelper.LOGE(TAG, "Exception while parsing response", exception);
            }
        }

        return null;
    }

    /**
     * Returns a plain boolean: true only when "error" is 0, false for any other code, a failed
     * request or an unparsable body, so no server message reaches the caller. Parameters are not
     * logged here.
     */
    public static boolean sendToUruguay(Context context, ArrayList<StoredShipment> shipments) {
        BasicHttpClient httpClient = new BasicHttpClient(BuildConfig.BASE_URL);

        ParameterMap parameters = SessionHelper.newSignedParams(context);
        for (int i = 0; i < shipments.size(); i++) {
            StoredShipment shipment = shipments.get(i);
            parameters.put(String.format("IDenvios[%d]", i), Integer.toString(shipment.getId()));
        }

        HttpResponse response = httpClient.post("/almacenados-enviar", parameters);
        if (null != response
                && HttpURLConnection.HTTP_OK == response.getStatus()) {
            try {
                JSONObject json = new JSONObject(response.getBodyAsString());
                int error = json.optInt("error", -1);

                return 0 == error;
            } catch (JSONException exception) {
                LogHelper.LOGE(TAG, "Exception while parsing response", exception);
            }
        }

        return false;
    }

    /**
     * Result of consolidate: on success error and message are null; on failure error is set, and
     * message is non-null only for SHOW and ASK.
     */
    public static class ConsolidateResult {
        public boolean success;
        public Error error;
        public String message;

        protected ConsolidateResult(boolean success, Error error, String message) {
            this.success = success;
            this.error = error;
            this.message = message;
        }

        public enum Error {
            UNKNOWN,
            SHOW,
            ASK
        }
    }

    /**
     * Same shape as ConsolidateResult, but its Error has no ASK value, matching the two failure
     * kinds deconsolidate produces.
     */
    public static class DeconsolidateResult {
        public boolean success;
        public Error error;
        public String message;

        protected DeconsolidateResult(boolean success, Error error, String message) {
            this.success = success;
            this.error = error;
            this.message = message;
        }

        public enum Error {
            UNKNOWN,
            SHOW
        }
    }
}
