/*
 * Singleton HTTP client with two jobs. downloadFile fetches a full URL into a local file and
 * reports failure by returning null. submitConsent POSTs a JSON consent for one customer under
 * baseUrl and turns the JSON answer into a ConsentResult. Each method opens one HttpURLConnection
 * per call and disconnects it before returning. baseUrl must be assigned before submitConsent
 * runs.
 */
package branotia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the SDK's server: downloads image bundles and submits payment consents.
 */
public final class ConsentService {

    public static final String LOG_TAG = ConsentService.class.getSimpleName() + "-Minkasu";

    private static final ConsentService INSTANCE = new ConsentService();

    /**
     * The server's base address, for example "https://host:port", set by the app before use.
     */
    public String baseUrl;

    public static ConsentService getInstance() {
        return INSTANCE;
    }

    /**
     * @return the absolute path of the downloaded file, or null when the download fails
     */
    public String downloadFile(String url, String toFilePath) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299 ends here, before the target file is created.
            if (responseCode < 200 || responseCode > 299) {
                return null;
            }
            File file = new File(toFilePath);
            // Opening the FileOutputStream creates or truncates the target; a -1 from copyStream
            // counts as failure and returns null.
            if (ImageSyncManager.copyStream(connection.getInputStream(), new FileOutputStream(file)) == -1) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            // Network and file errors are logged and become a null result rather than propagating.
            CommonUtils.logException(LOG_TAG, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public ConsentResult submitConsent(String sessionToken, JSONObject json, String customerId, String clientSessionToken) throws IOException, JSONException {
        // The customer id is URL-encoded into the path, so an id such as "cust 1" is sent as
        // cust+1.
        URL url = new URL(baseUrl + "/customers/" + URLEncoder.encode(customerId, "UTF-8") + "/consents");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // A null token is sent as an empty header value rather than being left out.
            connection.setRequestProperty("X-Session-Token", CommonUtils.valueOrDefault(sessionToken, ""));
            connection.setRequestProperty("X-Client-Session-Token", CommonUtils.valueOrDefault(clientSessionToken, ""));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            ImageSyncManager.copyStream(connection.getInputStream(), answer);
            JSONObject result = new JSONObject(answer.toString("UTF-8"));
            // A missing status throws JSONException; a missing code reads as 0.
            return new ConsentResult(result.getInt("status"), result.optInt("code"));
        } finally {
            connection.disconnect();
        }
    }
}
