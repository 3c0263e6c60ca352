/*
 * Loads the desktop data and toggles the storage option over the web service, sending the
 * parameter map built by SessionHelper.newSignedParams. getDesktop posts to "/escritorio" and
 * builds a Desktop from the reply: the US address lines, the storage flag, each shipment with its
 * status, weight, history and photos, and three counters. toggleEnableStorage posts to
 * "/almacenar-toggle" and reports success as a boolean. Both methods block on the network. They
 * return null or false on transport, status or parse failures instead of throwing.
 */
package com.rennelix.gripper.helper;

import android.content.Context;

import com.rennelix.gripper.BuildConfig;
import com.rennelix.gripper.model.Desktop;
import com.rennelix.gripper.model.Shipment;
import com.rennelix.gripper.model.ShipmentRecord;
import com.rennelix.gripper.model.ShipmentStatus;
import com.rennelix.gripper.model.USAddress;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.rennelix.gripper.helper.LogHelper.LOGD;
import static com.rennelix.gripper.helper.LogHelper.LOGE;
import static com.rennelix.gripper.helper.LogHelper.LOGI;
import static com.rennelix.gripper.helper.LogHelper.LOGW;

public class DesktopHelper {

    private static final String TAG = "DesktopHelper";

    public static Desktop getDesktop(Context context) {
        BasicHttpClient httpClient = new BasicHttpClient(BuildConfig.BASE_URL);

        ParameterMap parameterMap = SessionHelper.newSignedParams(context);

        LOGD(TAG, String.format("Parameters: %s", parameterMap.urlEncode()));

        HttpResponse response = httpClient.post("/escritorio", parameterMap);

        if (response != null && response.getStatus() == HttpURLConnection.HTTP_OK) {
            try {

                JSONObject jsonObject = new JSONObject(response.getBodyAsString());
                JSONArray directionJson = jsonObject.optJSONArray("direccion_usa");

                // getInt runs before the error check. A reply without 'almacenaje', such as an
                // error reply, throws JSONException here and also ends in null.
                boolean enableStorage = jsonObject.getInt("almacenaje") != 0;

                JSONArray shipmentsJson = jsonObject.optJSONArray("envios");
                JSONObject countsJson = jsonObject.optJSONObject("cants");

                int error = jsonObject.optInt("error", -1);
                // All three collections must be present and error must be 0. A missing 'error'
                // defaults to -1 and fails this check.
                if (error != 0 || shipmentsJson == null || directionJson == null || countsJson == null)
                    return null;

                // US Address
                USAddress usAddress = new USAddress();

                for (int i = 0; i < directionJson.length(); i++) {
                    JSONArray lineJson = directionJson.getJSONArray(i);

                    // Each address line is a two-element array of label and text. Colons are
                    // stripped from the label, so "Name:" becomes "Name".
                    String label = lineJson.getString(0).replaceAll(":", "");
                    String text = lineJson.getString(1);
                    USAddress.Line line = new USAddress.Line(label, text);
                    usAddress.getLines().add(line);
                }

                // Desktop
                Desktop desktop = new Desktop(usAddress);
                desktop.setEnableStorage(enableStorage);

                // Shipments
                for (int i = 0; i < shipmentsJson.length(); i++) {
                    JSONObject shipmentJson = shipmentsJson.getJSONObject(i);

                    JSONObject statusJson = shipmentJson.getJSONObject("estado");
                    int statusId = statusJson.getInt("id");
                    String statusName = statusJson.getString("nombre");
                    int statusPercent = statusJson.getInt("percent");
                    String statusColor = statusJson.getString("color");

                    ShipmentStatus status = new ShipmentStatus(statusId, statusName, statusPercent, statusColor);

                    // Weight (Server response contain commas instead of dots: 2,23 kg)
                    double weight = 0;
                    try {
                        String weightString = shipmentJson.getString("weight");
                        // The parse reads only the leading number and ignores the trailing unit.
                        // On ParseException the weight stays 0 and the shipment is still added.
                        Number number = NumberFormat.getInstance(Locale.FRANCE).parse(weightString);
                        weight = number.doubleValue();
                    } catch (ParseException e) {
                        LOGW(TAG, "Couldn't parse the weight");
                    }

                    // History
                    ArrayList<ShipmentRecord> records = new ArrayList<>();
                    // A missing 'historial' gives an empty record list. A record that lacks
                    // 'fecha' or 'estado' throws and makes the whole desktop null.
                    JSONArray historyJson = shipmentJson.optJSONArray("historial");
                    if (historyJson != null) {

                        for (int j = 0; j < historyJson.length(); j++) {
                            JSONObject recordJson = historyJson.getJSONObject(j);

                            String date = recordJson.getString("fecha");
                            String state = recordJson.getString("estado");
                            ShipmentRecord record = new ShipmentRecord(date, state);
                            records.add(record);
                        }
                    }

                    int id = shipmentJson.getInt("id");
                    String date = shipmentJson.getString("fecha");
                    // Apostrophes are removed from the 'mwb' value, so "'123'" becomes "123".
                    String mwb = shipmentJson.getString("mwb").replaceAll("'", "");
                    int pieces = shipmentJson.getInt("pieces");
                    String description = shipmentJson.getString("description");
                    String shipper = shipmentJson.getString("shipper");
                    String signature = shipmentJson.getString("firma");

                    // Photos are optional. Each entry is an object whose 'url' string is kept, in
                    // array order.
                    JSONArray photosJson = shipmentJson.optJSONArray("fotos");

                    List<String> photos = new ArrayList<>();
                    if (photosJson != null) {
                        for (int j = 0; j < photosJson.length(); j++) {
                            String url = photosJson.getJSONObject(j).getString("url");
                            photos.add(url);
                        }
                    }

                    Shipment shipment = new Shipment(id, date, mwb, status, weight, pieces, shipper, description, signature, photos, records);
                    desktop.getShipments().add(shipment);
                }

                // Counts
                int storedCount = countsJson.getInt("almacenados");
                int pendingCount = countsJson.getInt("pendientes");
                int ordersCount = countsJson.getInt("ordenes");

                // The counters come straight from 'cants' and are not derived from the shipments
                // list, so they are independent of getShipments().size().
                desktop.setStoredCount(storedCount);
                desktop.setPendingCount(pendingCount);
                desktop.setOrdersCount(ordersCount);

                // Return the result
                LOGD(TAG, String.format("Shipments: %d", desktop.getShipments().size()));
                return desktop;

            } catch (JSONException e) {
                LOGE(TAG, "Exception while parsing response", e);
            }
        }

        return null;
    }

    public static boolean toggleEnableStorage(Context context) {
        BasicHttpClient httpClient = new BasicHttpClient(BuildConfig.BASE_URL);

        ParameterMap parameterMap = SessionHelper.newSignedParams(context);

        LOGD(TAG, String.format("Parameters: %s", parameterMap.urlEncode()));

        HttpResponse response = httpClient.post("/almacenar-toggle", parameterMap);

        if (response != null && response.getStatus() == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject jsonObject = new JSONObject(response.getBodyAsString());

                // A missing 'error' defaults to -1 and is treated as a failure.
                int error = jsonObject.optInt("error", -1);

                if (error == 0) {
                    LOGI(TAG, "Enable storage value updated");
                    return true;
                } else {
                    // The server's 'textoError' is only logged. If that key is missing, getString
                    // throws and the catch path still returns false.
                    String textError = jsonObject.getString("textoError");
                    LOGW(TAG, "Update enable storage error: " + textError);
                    return false;
                }

            } catch (JSONException e) {
                LOGE(TAG, "Exception while parsing response", e);
            }
        }

        // false covers a null response, a non-200 status and a parse error alike, so a caller
        // cannot tell these apart from a rejected toggle.
        return false;
    }
}
