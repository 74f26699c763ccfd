package branotia;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonBuilder {

    /**
     * Puts the fields that every request to the server carries.
     *
     * @param publicKey Base64 X.509 encoding of the public key that verifies the customer's signatures
     * @param extraData sent only when not null
     */
    public static void addCommonFields(JSONObject json, Context context, PaymentRequest paymentRequest, String publicKey, String logoUrl, String deviceId,
                                       String extraData, JSONObject keyInfo) throws JSONException {
        // In org.json a null value removes the key, so null arguments here leave their fields out.
        json.put("public_key", publicKey);
        json.put("logo_url", logoUrl);
        json.put("device_id", deviceId);
        json.put("app_package_name", context.getPackageName());
        // Sends the enum name, such as NET_BANKING; a null payment method throws here.
        json.put("payment_method", paymentRequest.getPaymentMethod().name());
        json.put("key_info", keyInfo);
        if (extraData != null) {
            json.put("extra_data", extraData);
        }
    }
}
