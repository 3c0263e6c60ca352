/*
 * Posts the signed parameters to "/pendientes" and returns a PendingShipmentsStatus built from the
 * two counters in the reply. It returns null on a null response, a non-200 status, a parse error,
 * or a nonzero or missing 'error'.
 */
package com.rennelix.gripper.helper;

import android.content.Context;

import com.rennelix.gripper.BuildConfig;
import com.rennelix.gripper.model.PendingShipmentsStatus;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.HttpResponse;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import static com.rennelix.gripper.helper.LogHelper.LOGE;

public class PendingHelper {

    private static final String TAG = "PendingHelper";

    public static PendingShipmentsStatus getPendingShipmentsStatus(Context context) {
        BasicHttpClient httpClient = new BasicHttpClient(BuildConfig.BASE_URL);

        HttpResponse response = httpClient.post("/pendientes", SessionHelper.newSignedParams(context));

        if (response != null && response.getStatus() == HttpURLConnection.HTTP_OK) {
            try {

                JSONObject jsonObject = new JSONObject(response.getBodyAsString());

                int error = jsonObject.optInt("error", -1);
                // optInt with no default returns 0, so a missing 'falta_doc' or 'falta_mp' reads
                // as zero. Both are read before the error check but are used only when error is 0.
                int missingDocuments = jsonObject.optInt("falta_doc");
                int missingMp = jsonObject.optInt("falta_mp");

                if (error == 0)
                    return new PendingShipmentsStatus(missingDocuments, missingMp);

            } catch (JSONException e) {
                LOGE(TAG, "Exception while parsing response", e);
            }
        }

        return null;
    }
}
