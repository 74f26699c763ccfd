/*
 * Walks one merchant flow end to end under Robolectric. It syncs images from the local test server
 * and prints the resulting folders and versions. It then builds a net-banking payment request and
 * has PaymentConsentBuilder sign and submit its consent with a freshly generated RSA pair. Finally
 * it prints what the server received and the result. All steps share one activity, PreferenceStore
 * and server.
 */
package branotia;

import android.app.Activity;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import branotia.stubs.AndroidKeyStoreProvider;
import branotia.stubs.StubServer;

/**
 * The library used as a merchant app would use it, against the stand-in server.
 * Run it with: mvn -q test -Dtest=MerchantExample
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantExample {

    @Test
    public void run() throws Exception {
        // Bundles come from stubs/bundles, resolved against the working directory the test runs
        // from.
        StubServer server = new StubServer(0, new File("stubs/bundles"));
        // Installed before any AndroidKeyStore lookup in the consent step.
        Security.addProvider(new AndroidKeyStoreProvider());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceStore prefs = new PreferenceStore(activity);
        // Must be set before the consent step, since submission builds its URL from it.
        ConsentService.getInstance().baseUrl = server.url();

        // 1. image sync
        CountDownLatch synced = new CountDownLatch(1);
        // Counts down once the sync run reports its end, releasing the wait below.
        ImageSyncManager.getInstance().addListener((status, metaInfo) -> {
            synced.countDown();
            return null;
        });
        HashMap<String, String> dynamicUrls = new HashMap<>();
        dynamicUrls.put("1", server.url() + "/images/dynamic_1.zip");
        dynamicUrls.put("2", server.url() + "/images/dynamic_2.zip");
        Map<String, Object> response = new HashMap<>();
        response.put("mk_static_l_version", "1.0");
        response.put("mk_img_static_url", server.url() + "/images/static.zip");
        response.put("mk_dyn_l_version", "2");
        response.put("mk_img_dyn_url_list", dynamicUrls);
        ImageSyncManager.getInstance().syncImages(activity, prefs, response);
        // The wait's result is not checked; after 30 seconds the example prints whatever the
        // folders hold.
        synced.await(30, TimeUnit.SECONDS);
        for (String folder : new String[]{"branotia_static_images", "branotia_dynamic_images"}) {
            String[] files = new File(activity.getFilesDir(), folder).list();
            // Sorted because File.list returns names in no set order.
            Arrays.sort(files);
            System.out.println(folder + ": " + Arrays.toString(files));
        }
        System.out.println("static version: " + prefs.getString("branotia_img_static_version_number", "")
                + ", dynamic version: " + prefs.getString("branotia_img_dyn_version_number", ""));

        // 2. payment consent
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA pair acts as the merchant's keys: the public key goes out Base64
        // X.509-encoded and the private one Base64 PKCS#8-encoded.
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        BankInfo bankInfo = new BankInfo();
        bankInfo.setBankName("Example Bank");
        bankInfo.setConsentStringVersion(2);
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setOrderId("ORD-1001");
        PaymentRequest request = new PaymentRequest();
        request.setPaymentMethod(PaymentMethod.NET_BANKING);
        request.setBankInfo(bankInfo);
        request.setOrderInfo(orderInfo);
        // In minor units: 49900 with exponent 2 is 499.00 INR.
        request.setAmount(49900);
        request.setCurrency(Currency.INR);
        request.setCurrencyExponent(2);
        request.setPhoneNumber("+919812345678");
        request.setNetBankingAccountId("acct-77");
        request.setNetBankingAccountRef("XXXX7788");
        request.setBankTransactionId("BTX-55");
        // The Signature is null because a private key is given, and "f" selects fingerprint
        // wording in the consent text.
        ConsentResult result = PaymentConsentBuilder.buildConsent(activity, prefs, "session-token", Base64Codec.encode(keys.getPublic().getEncoded()),
                "customer-9", "https://merchant.example/logo.png", "Example Store", request, Base64Codec.encode(keys.getPrivate().getEncoded()), null,
                "client-session-token", "f", "device-1", "pin-1");
        // lastConsent holds the last JSON body the server received.
        System.out.println("consent received: " + server.lastConsent.getString("payment_consent"));
        System.out.println("result: status " + result.status + ", code " + result.code);
        server.stop();
    }
}
