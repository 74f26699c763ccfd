/*
 * Robolectric tests that build, sign and submit payment consents through PaymentConsentBuilder
 * against a local server, then read back the last JSON it received. One RSA pair made per class
 * plays the merchant's key. Each test gets a fresh activity, PreferenceStore and server, and the
 * server's address goes into ConsentService before any build. The tests pin the consent wording
 * per method and string version, the signing fallbacks, the one-shot biometric data and the
 * failure codes.
 */
package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import branotia.stubs.AndroidKeyStoreProvider;
import branotia.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentConsentBuilderTest {

    /**
     * Made once for the class and shared by every test.
     */
    private static KeyPair merchantKeys;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Activity activity;
    private PreferenceStore prefs;
    private StubServer server;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        merchantKeys = generator.generateKeyPair();
    }

    @Before
    public void setUp() throws IOException {
        // Security.addProvider ignores a provider whose name is already installed, so repeating
        // this before each test leaves one copy.
        Security.addProvider(new AndroidKeyStoreProvider());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = new PreferenceStore(activity);
        server = new StubServer(0, temp.getRoot());
        // Set before any build, since ConsentService is a singleton and the server's address
        // changes per test.
        ConsentService.getInstance().baseUrl = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every field is filled so that one request serves both card and net-banking tests; only the
     * method and consent string version vary.
     */
    private static PaymentRequest request(PaymentMethod method, int consentStringVersion) {
        BankInfo bankInfo = new BankInfo();
        bankInfo.setBankName("Test Bank");
        bankInfo.setAuthApiVersion(1);
        bankInfo.setConsentStringVersion(consentStringVersion);
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setOrderId("order-7");
        PaymentRequest request = new PaymentRequest();
        request.setBankInfo(bankInfo);
        request.setOrderInfo(orderInfo);
        request.setPaymentMethod(method);
        request.setAmount(12345);
        request.setCurrency(Currency.INR);
        request.setCurrencyExponent(2);
        request.setPhoneNumber("+919800000000");
        request.setCardId("card-42");
        request.setNetBankingAccountId("acct-1");
        request.setNetBankingAccountRef("ref-1");
        request.setBankTransactionId("txn-1");
        request.setBankCustomData("custom");
        return request;
    }

    /**
     * Passes fixed session, customer, logo, merchant name, client session, device and pin values;
     * the tests vary the request, private key, Signature and authentication type.
     */
    private ConsentResult build(PaymentRequest request, String privateKey, Signature sig, String authenticationType) {
        return PaymentConsentBuilder.buildConsent(activity, prefs, "session-1", Base64Codec.encode(merchantKeys.getPublic().getEncoded()), "cust-1",
                "https://logo", "Merchant", request, privateKey, sig, "client-1", authenticationType, "device-1", "pin-1");
    }

    private String privateKey() {
        return Base64Codec.encode(merchantKeys.getPrivate().getEncoded());
    }

    @Test
    public void netBankingConsentIsSignedSubmittedAndVerified() throws Exception {
        // 12345 with exponent 2 reads 123.45, and "f" becomes Fingerprint in the text.
        ConsentResult result = build(request(PaymentMethod.NET_BANKING, 2), privateKey(), null, "f");

        assertEquals(0, result.status);
        String consent = server.lastConsent.getString("payment_consent");
        assertTrue(consent, consent.startsWith("I with customer id cust-1, who has verified phone number +919800000000, agree using Fingerprint"
                + " to pay the merchant Merchant the amount of 123.45 INR for order id order-7 using net banking account ref ref-1 of bank Test Bank"));
        // The account id travels as its own field, while the text quotes the account ref.
        assertEquals("acct-1", server.lastConsent.getString("net_banking_acct_id"));
    }

    @Test
    public void version1CardConsentNamesTheCard() throws Exception {
        // Version 1 wording leaves out the customer id, phone and authentication type, and
        // continues after "Dated - ".
        assertEquals(0, build(request(PaymentMethod.CREDIT_CARD, 1), privateKey(), null, "p").status);
        assertTrue(server.lastConsent.getString("payment_consent").startsWith(
                "I agree to pay the merchant Merchant the amount of 123.45 INR for order id order-7 using credit card id card-42. Dated - "));

        // Version 2 with "p" names PIN as the method and adds the bank.
        assertEquals(0, build(request(PaymentMethod.DEBIT_CARD, 2), privateKey(), null, "p").status);
        assertTrue(server.lastConsent.getString("payment_consent").contains("agree using PIN to pay the merchant Merchant the amount of 123.45 INR for order id order-7 using debit card id card-42 of bank"));
    }

    @Test
    public void signsWithGivenSignatureWhenPrivateKeyIsEmpty() throws Exception {
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(merchantKeys.getPrivate());

        // An empty private key makes the builder sign with the given Signature, which is already
        // initialised with the merchant key.
        assertEquals(0, build(request(PaymentMethod.NET_BANKING, 2), "", sig, "p").status);
    }

    @Test
    public void oneShotBiometricKeyAndServerFragmentGoOutOnce() throws Exception {
        // Puts a signing key under the mk_biometric_key alias in the key store that the builder
        // reads.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder("mk_biometric_key", KeyProperties.PURPOSE_SIGN).build());
        KeyPair biometricKeys = generator.generateKeyPair();
        // Both values are one-shot: the first consent carries the biometric public key and the
        // fragment, then both keys are removed, so the second consent omits them.
        prefs.putBoolean("branotia_new_biometric_signature", true);
        prefs.putString("private_key_server_fragment", "fragment-1");

        assertEquals(0, build(request(PaymentMethod.CREDIT_CARD, 2), privateKey(), null, "f").status);
        JSONObject first = server.lastConsent;
        assertEquals(Base64Codec.encode(biometricKeys.getPublic().getEncoded()), first.getJSONObject("biometric_keys").getString("biometric_public_key"));
        assertEquals("fragment-1", first.getString("private_key_server_fragment"));
        assertTrue(first.getJSONObject("key_info").getBoolean("has_biometric_key"));
        assertFalse(prefs.contains("branotia_new_biometric_signature"));
        assertFalse(prefs.contains("private_key_server_fragment"));

        assertEquals(0, build(request(PaymentMethod.CREDIT_CARD, 2), privateKey(), null, "f").status);
        assertFalse(server.lastConsent.has("biometric_keys"));
        assertFalse(server.lastConsent.has("private_key_server_fragment"));
    }

    @Test
    public void failuresGiveTheirCodes() {
        // Three bytes aren't a PKCS#8 key, which gives 23; a null authentication type or missing
        // bank info gives 22.
        assertEquals(23, build(request(PaymentMethod.NET_BANKING, 2), Base64Codec.encode(new byte[]{1, 2, 3}), null, "f").code);
        assertEquals(22, build(request(PaymentMethod.NET_BANKING, 2), privateKey(), null, null).code);
        PaymentRequest noBankInfo = request(PaymentMethod.CREDIT_CARD, 2);
        noBankInfo.setBankInfo(null);
        assertEquals(22, build(noBankInfo, privateKey(), null, "f").code);
        // A null request returns null instead of a result, and lastConsent staying null shows that
        // no failing case reached the server.
        assertNull(build(null, privateKey(), null, "f"));
        assertNull(server.lastConsent);
    }
}
