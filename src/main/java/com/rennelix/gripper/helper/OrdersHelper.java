/*
 * Posts the SessionHelper.newSignedParams map to "/mis-ordenes" and maps each JSON order to an
 * Order with its lines and payment options. The call is synchronous. It returns null on a null
 * response, a non-200 status, a nonzero or missing 'error', a missing 'ordenes' array or any
 * JSONException. An empty 'ordenes' array gives an empty list, and the orders keep the array's
 * order.
 */
package com.rennelix.gripper.helper;

import android.content.Context;

import com.rennelix.gripper.BuildConfig;
import com.rennelix.gripper.model.Order;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.rennelix.gripper.helper.LogHelper.LOGD;
import static com.rennelix.gripper.helper.LogHelper.LOGE;

public class OrdersHelper {

    private static final String TAG = "OrdersHelper";

    public static ArrayList<Order> getOrders(Context context) {
        BasicHttpClient httpClient = new BasicHttpClient(BuildConfig.BASE_URL);

        ParameterMap parameterMap = SessionHelper.newSignedParams(context);

        LOGD(TAG, String.format("Parameters: %s", parameterMap.urlEncode()));

        HttpResponse response = httpClient.post("/mis-ordenes", parameterMap);

        if (response != null && response.getStatus() == HttpURLConnection.HTTP_OK) {
            try {

                JSONObject jsonObject = new JSONObject(response.getBodyAsString());
                JSONArray ordersJson = jsonObject.optJSONArray("ordenes");

                int error = jsonObject.optInt("error", -1);
                if (error != 0 || ordersJson == null)
                    return null;

                ArrayList<Order> orders = new ArrayList<>(ordersJson.length());

                for (int i = 0; i < ordersJson.length(); i++) {
                    JSONObject orderJson = ordersJson.getJSONObject(i);

                    int id = orderJson.getInt("id");
                    // A missing or non-numeric 'ref' or 'id' throws JSONException, which makes the
                    // whole list null rather than skipping one order.
                    int ref = orderJson.getInt("ref");
                    String date = orderJson.getString("fecha");
                    // The amounts 'subtotal', 'iva' and 'total' are kept as the server's strings.
                    // No numeric parsing or rounding happens here.
                    String subtotal = orderJson.getString("subtotal");
                    String iva = orderJson.getString("iva");
                    String total = orderJson.getString("total");

                    // Lines
                    JSONArray linesJson = orderJson.optJSONArray("lineas");
                    ArrayList<Order.Line> lines = new ArrayList<>();

                    // Lines are optional, and a missing 'lineas' gives an empty list. A line
                    // lacking 'cant', 'descripcion', 'pu' or 'subtotal' aborts the parse.
                    if (linesJson != null) {
                        for (int j = 0; j < linesJson.length(); j++) {
                            JSONObject lineJson = linesJson.getJSONObject(j);
                            String cant = lineJson.getString("cant");
                            String description = lineJson.getString("descripcion");
                            String pu = lineJson.getString("pu");
                            String lineSubtotal = lineJson.getString("subtotal");
                            Order.Line line = new Order.Line(cant, description, pu, lineSubtotal);
                            lines.add(line);
                        }
                    }

                    // Payment Options
                    JSONArray mpsJson = orderJson.optJSONArray("mps");
                    ArrayList<Order.PaymentOption> paymentOptions = new ArrayList<>();

                    // Payment options likewise default to an empty list. Each entry needs 'link',
                    // 'logo' and 'nombre', or the whole result is null.
                    if (mpsJson != null) {
                        for (int j = 0; j < mpsJson.length(); j++) {
                            JSONObject optionJson = mpsJson.getJSONObject(j);

                            String link = optionJson.getString("link");
                            String logo = optionJson.getString("logo");
                            String nombre = optionJson.getString("nombre");

                            Order.PaymentOption paymentOption = new Order.PaymentOption(link, logo, nombre);
                            paymentOptions.add(paymentOption);
                        }
                    }

                    Order order = new Order(id, ref, date, subtotal, iva, total, lines, paymentOptions);
                    orders.add(order);
                }

                return orders;

            } catch (JSONException e) {
                LOGE(TAG, "Exception while parsing response", e);
            }
        }

        return null;
    }
}
