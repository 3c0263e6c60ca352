/*
 * Fetches the list of product types and asks the web service at BuildConfig.BASE_URL for a price
 * calculation, then turns each JSON reply into model objects. Both methods create a new
 * BasicHttpClient on every call and make one synchronous request. They return null on a null
 * response, a non-200 status or a JSONException, so callers must check for null. calculate sends
 * the id of a ProductType, such as one returned by getProductTypes. The requests block, so run
 * these methods off the Android main thread.
 */
package com.rennelix.gripper.helper;

import com.rennelix.gripper.BuildConfig;
import com.rennelix.gripper.model.CalculatorParameters;
import com.rennelix.gripper.model.CalculatorResult;
import com.rennelix.gripper.model.ProductType;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.rennelix.gripper.helper.LogHelper.LOGD;
import static com.rennelix.gripper.helper.LogHelper.LOGE;

public class CalculatorHelper {

    private static final String TAG = "CalculatorHelper";

    public static ArrayList<ProductType> getProductTypes() {
        BasicHttpClient httpClient = new BasicHttpClient(BuildConfig.BASE_URL);

        // No query parameters are sent. An empty JSON array gives an empty list rather than null.
        // If any element lacks 'id' or 'nombre', the whole parse fails and the method returns
        // null.
        HttpResponse response = httpClient.get("/tiposEnvios", null);
        if (response != null && response.getStatus() == HttpURLConnection.HTTP_OK) {
            try {

                JSONArray array = new JSONArray(response.getBodyAsString());
                ArrayList<ProductType> list = new ArrayList<>(array.length());

                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);

                    int id = jsonObject.getInt("id");
                    String text = jsonObject.getString("nombre");

                    ProductType productType = new ProductType(id, text);
                    list.add(productType);
                }

                return list;
            } catch (JSONException e) {
                LOGE(TAG, "Exception while parsing response", e);
            }
        }

        return null;
    }

    public static CalculatorResult calculate(CalculatorParameters params) {
        BasicHttpClient httpClient = new BasicHttpClient(BuildConfig.BASE_URL);

        // Floats go through Float.toString, so a cost of 12.5f is sent as "12.5" with a dot
        // whatever the device locale. Delivery and unit are sent through their rawValue().
        ParameterMap parameterMap = httpClient.newParams()
                .add("costo",       Float.toString(params.getCost()))
                .add("entrega",     params.getDelivery().rawValue())
                .add("tipoEnvio",   Integer.toString(params.getProductType().getId()))
                .add("peso",        Float.toString(params.getWeight()))
                .add("medida",      Integer.toString(params.getUnit().rawValue()));

        LOGD(TAG, String.format("Parameters: %s", parameterMap.urlEncode()));

        HttpResponse response = httpClient.post("/calculadora", parameterMap);

        if (response != null && response.getStatus() == HttpURLConnection.HTTP_OK) {
            try {

                JSONObject jsonObject = new JSONObject(response.getBodyAsString());

                // A missing 'error' key defaults to -1. Success therefore needs an explicit 0
                // together with a 'resultado' object; anything else falls through to return null.
                int error = jsonObject.optInt("error", -1);
                JSONObject result = jsonObject.optJSONObject("resultado");

                if (error == 0 && result != null) {
                    String message = "";

                    String resultMessage = result.optString("mensaje", "");
                    // The literal string "false" and a missing 'mensaje' both leave the message
                    // empty; any other text is kept as the message.
                    if (!resultMessage.equals("false"))
                        message = resultMessage;

                    // getJSONObject throws when 'tuplas' is absent, and the catch below turns that
                    // into a null result.
                    JSONObject tuples = result.getJSONObject("tuplas");

                    CalculatorResult calculatorResult = new CalculatorResult(message);

                    // Tuples are added in keys() iteration order. Each tuple keeps its own 'order'
                    // value, and the list is not sorted here.
                    for (Iterator<String> iter = tuples.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        JSONObject jsonValue = tuples.getJSONObject(key);

                        String label = jsonValue.getString("label");
                        double value = jsonValue.getDouble("value");
                        int order = jsonValue.getInt("order");

                        CalculatorResult.Tuple tuple = new CalculatorResult.Tuple(label, value, order);
                        calculatorResult.getTuples().add(tuple);
                    }

                    return calculatorResult;
                }

            } catch (JSONException e) {
                LOGE(TAG, "Exception while parsing response", e);
            }
        }

        return null;
    }
}
