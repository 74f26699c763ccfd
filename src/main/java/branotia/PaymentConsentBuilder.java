/*
 * Builds the text of a payment consent for a PaymentRequest, signs it, packs it with request and
 * device details into a JSON object and submits it through ConsentService, returning that
 * ConsentResult. The wording depends on the payment method and on the bank's consent string
 * version. The signature uses either a supplied encoded private key or a supplied Signature.
 * Several one-time values are read from PreferenceStore, sent once and removed. An
 * MKCryptoException returns code 23, any other failure returns code 22, and a null request returns
 * null.
 */
package branotia;

import android.app.Activity;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;

import branotia.core.data.MKCryptoException;

import org.json.JSONObject;

/**
 * Component that builds the payment consent for a given
 * PaymentRequest.
 *
 */
public class PaymentConsentBuilder {

    public static final String LOG_TAG = PaymentConsentBuilder.class.getSimpleName() + "-Minkasu";

    /**
     * Static flag set true just before submission; nothing in this class resets it, so it stays
     * true once any consent reaches submission.
     */
    public static boolean consentCompleted = false;

    /**
     * Builds and signs the payment consent for a given payment request and submits it.
     *
     * @param merchantName  Name of the merchant
     * @param paymentRequest  The payment request object
     * @param privateKey  Encoded private key; when empty, {@code sig} is used for signing
     * @param sig  Signature object used for computing the signature
     */
    public static ConsentResult buildConsent(Activity context, PreferenceStore prefs, String sessionToken, String publicKey, String customerId, String logoUrl, String merchantName, PaymentRequest paymentRequest, String privateKey, Signature sig,
                                             String clientSessionToken, String authenticationType, String deviceId, String pinUid) {
        if (paymentRequest != null) {
            ConsentService consentService = ConsentService.getInstance();
            String consentStr;
            // get timestamp
            String timeStamp = CommonUtils.getTimestamp();

            BankInfo bankInfo = paymentRequest.getBankInfo();

            // orderId stays null without order info, and String.format then prints "null" for it
            // in the consent text.
            String orderId = null;
            if (paymentRequest.getOrderInfo() != null) {
                orderId = paymentRequest.getOrderInfo().getOrderId();
            }
            // accountId appears in the older net banking text and is sent as net_banking_acct_id
            // in two cases below.
            String accountId = paymentRequest.getNetBankingAccountId();
            
            // get json
            JSONObject json = new JSONObject();

            try {
                // bankInfo is used without a null check. A request without bank info throws here,
                // inside the try, and returns code 22.
                int authApiVersion = bankInfo.getAuthApiVersion();
                // Version 2 and above use the longer text naming customer id, phone number, auth
                // type, bank, bank transaction id and custom data; lower versions name only
                // merchant, amount, order, account or card and date.
                int consentStringVersion = bankInfo.getConsentStringVersion();

                // Net banking and credit card have their own text. Every other method gets the
                // debit card text.
                switch (paymentRequest.getPaymentMethod()) {
                    case NET_BANKING: {
                        // net banking
                        if (consentStringVersion >= 2) {
                            // The exponent sets both the divisor and the printed decimals: amount
                            // 12345 with exponent 2 formats 123.45 with "%.2f" as "123.45", and
                            // exponent 0 formats 12345.0 with "%.0f" as "12345". Formatting uses
                            // Constants.APP_LOCALE, not the device default.
                            String str = "I with customer id %s, who has verified phone number %s, agree using %s to pay the merchant %s the amount of %." + paymentRequest.getCurrencyExponent() + "f " + paymentRequest.getCurrency()
                                    + " for order id %s using net banking account ref %s of bank %s for bank transaction id %s with bank custom data %s. Dated - %s";
                            String authType = "PIN";
                            // Only "f", in either case, selects Fingerprint; every other value is
                            // shown as PIN.
                            if (authenticationType.equalsIgnoreCase("f")) {
                                authType = "Fingerprint";
                            }
                            Object[] parameters = new Object[]{customerId, paymentRequest.getPhoneNumber(), authType, merchantName,
                                    (paymentRequest.getAmount() / Math.pow(10, paymentRequest.getCurrencyExponent())), orderId, paymentRequest.getNetBankingAccountRef(), bankInfo.getBankName(),
                                    paymentRequest.getBankTransactionId(), paymentRequest.getBankCustomData(), timeStamp};
                            consentStr = String.format(Constants.APP_LOCALE, str, parameters);
                        } else {
                            // The older net banking text uses the account id, where the newer one
                            // uses the account ref.
                            String str = "I agree to pay the merchant %s the amount of %." + paymentRequest.getCurrencyExponent() + "f " + paymentRequest.getCurrency()
                                    + " for order id %s using net banking account id %s. Dated - %s";

                            Object[] parameters = new Object[]{merchantName,
                                    (paymentRequest.getAmount() / Math.pow(10, paymentRequest.getCurrencyExponent())),
                                    orderId, accountId, timeStamp};
                            consentStr = String.format(Constants.APP_LOCALE, str, parameters);
                        }
                        break;
                    }
                    case CREDIT_CARD: {
                        // credit card
                        if (consentStringVersion >= 2) {
                            // Same layout as the net banking text, with the card id in place of
                            // the account ref.
                            String str = "I with customer id %s, who has verified phone number %s, agree using %s to pay the merchant %s the amount of %." + paymentRequest.getCurrencyExponent() + "f " + paymentRequest.getCurrency()
                                    + " for order id %s using credit card id %s of bank %s for bank transaction id %s with bank custom data %s. Dated - %s";
                            String authType = "PIN";
                            if (authenticationType.equalsIgnoreCase("f")) {
                                authType = "Fingerprint";
                            }
                            Object[] parameters = new Object[]{customerId, paymentRequest.getPhoneNumber(), authType, merchantName,
                                    (paymentRequest.getAmount() / Math.pow(10, paymentRequest.getCurrencyExponent())), orderId, paymentRequest.getCardId(), bankInfo.getBankName(),
                                    paymentRequest.getBankTransactionId(), paymentRequest.getBankCustomData(), timeStamp};
                            consentStr = String.format(Constants.APP_LOCALE, str, parameters);
                        } else {
                            String str = "I agree to pay the merchant %s the amount of %." + paymentRequest.getCurrencyExponent() + "f " + paymentRequest.getCurrency()
                                    + " for order id %s using credit card id %s. Dated - %s";
                            Object[] parameters = new Object[]{merchantName,
                                    (paymentRequest.getAmount() / Math.pow(10, paymentRequest.getCurrencyExponent())),
                                    orderId, paymentRequest.getCardId(), timeStamp};
                            consentStr = String.format(Constants.APP_LOCALE, str, parameters);
                        }
                        break;
                    }
                    default: {
                        // debit card
                        if (consentStringVersion >= 2) {
                            String str = "I with customer id %s, who has verified phone number %s, agree using %s to pay the merchant %s the amount of %." + paymentRequest.getCurrencyExponent() + "f " + paymentRequest.getCurrency()
                                    + " for order id %s using debit card id %s of bank %s for bank transaction id %s with bank custom data %s. Dated - %s";
                            String authType = "PIN";
                            if (authenticationType.equalsIgnoreCase("f")) {
                                authType = "Fingerprint";
                            }
                            Object[] parameters = new Object[]{customerId, paymentRequest.getPhoneNumber(), authType, merchantName,
                                    (paymentRequest.getAmount() / Math.pow(10, paymentRequest.getCurrencyExponent())), orderId, paymentRequest.getCardId(), bankInfo.getBankName(),
                                    paymentRequest.getBankTransactionId(), paymentRequest.getBankCustomData(), timeStamp};
                            consentStr = String.format(Constants.APP_LOCALE, str, parameters);
                        } else {
                            String str = "I agree to pay the merchant %s the amount of %." + paymentRequest.getCurrencyExponent() + "f " + paymentRequest.getCurrency()
                                    + " for order id %s using debit card id %s. Dated - %s";
                            Object[] parameters = new Object[]{merchantName,
                                    (paymentRequest.getAmount() / Math.pow(10, paymentRequest.getCurrencyExponent())),
                                    orderId, paymentRequest.getCardId(), timeStamp};
                            consentStr = String.format(Constants.APP_LOCALE, str, parameters);
                        }
                        break;
                    }
                }
                
                // sign consent
                boolean keysAreSingle = CommonUtils.isEmpty(prefs.getString("branotia_public_key", ""));
                byte[] byteSig;
                // A non-empty privateKey takes precedence over sig. Its decoded bytes are zeroed
                // as soon as the PrivateKey is built, and byteSig is zeroed once its Base64 copy
                // is in the JSON.
                if (!CommonUtils.isEmpty(privateKey)) {
                    byte[] bytes = Base64Codec.decode(privateKey);
                    PrivateKey key = SignatureUtils.toPrivateKey(bytes);
                    Arrays.fill(bytes, (byte) 0);
                    byteSig = SignatureUtils.signWithKey(consentStr, key);
                } else {
                    byteSig = SignatureUtils.signWithSignature(consentStr, sig);
                }
                
                // put parameters in JSON
                
                json.put("mk_sdk_version", "3.0.0");
                JsonBuilder.addCommonFields(json, context, paymentRequest, publicKey, logoUrl, deviceId, null, KeyStoreManager.getKeyInfo(context, prefs));
                json.put("has_iframe", paymentRequest.hasIframe());
                json.put("merchant_name", merchantName);
                json.put("bank_name", bankInfo.getBankName());
                json.put("merchant_order_id", orderId);
                json.put("payment_amount", paymentRequest.getAmount());
                // The same timeStamp is in the signed consent text, so this field and the text
                // always agree.
                json.put("payment_time_stamp", timeStamp);

                json.put("payment_consent", consentStr);
                // The signature covers consentStr exactly as sent in payment_consent, so any
                // change to the text after signing would break the match.
                json.put("customer_signature", Base64Codec.encode(byteSig));
                json.put("bank_custom_info", paymentRequest.getBankCustomData());

                json.put("authentication_type", authenticationType);
                json.put("pin_uid", pinUid);
                // True when no branotia_public_key is stored, a value read before signing.
                json.put("exponent_required", keysAreSingle);
                json.put("bank_txn_timeout", paymentRequest.getBankTxnTimeout());

                json.put("currency_code", paymentRequest.getCurrency().getCode());
                json.put("currency_exponent", paymentRequest.getCurrencyExponent());

                json.put("auth_api_version", authApiVersion);
                json.put("consent_string_version", consentStringVersion);

                json.put("netbanking_account_ref", paymentRequest.getNetBankingAccountRef());

                // The biometric public key is sent only on the first consent after this flag is
                // set, and the flag is removed before submission whatever its outcome. The
                // migration value is sent only along with it.
                if (prefs.getBoolean("branotia_new_biometric_signature", false)) {
                    JSONObject biometricKeys = new JSONObject();
                    biometricKeys.put("biometric_public_key", Base64Codec.encode(KeyStoreManager.getPublicKey(KeyStoreManager.BIOMETRIC_KEY_ALIAS).getEncoded()));
                    json.put("biometric_keys", biometricKeys);
                    prefs.remove("branotia_new_biometric_signature");

                    if(prefs.contains("branotia_biometric_keys_migration")){
                        json.put("biometric_keys_migration", prefs.getBoolean("branotia_biometric_keys_migration", false));
                        prefs.remove("branotia_biometric_keys_migration");
                    }
                }

                // The server key fragment is likewise sent once and removed before submission;
                // when present, the account id is sent with it.
                String serverCreatedKey = prefs.getString("private_key_server_fragment", "");
                if(serverCreatedKey != null && serverCreatedKey.length() > 0) {
                    json.put("private_key_server_fragment", serverCreatedKey);
                    prefs.remove("private_key_server_fragment");
                    json.put("net_banking_acct_id", accountId);
                }

                // Any net banking flow other than "login" also sends a fresh timestamp, which can
                // be later than the consent timestamp, plus the account id; that key is written
                // again with the same value if the fragment branch already set it.
                if (PaymentMethod.NET_BANKING == paymentRequest.getPaymentMethod() && !"login".equals(paymentRequest.getFlowType())) {
                    json.put("netbanking_onboarding_timestamp", CommonUtils.getTimestamp());
                    json.put("net_banking_acct_id", accountId);
                }

                Arrays.fill(byteSig, (byte) 0);
                consentCompleted = true;
                // The submission's ConsentResult is returned as is, and exceptions thrown by
                // submitConsent fall into the catches below.
                return consentService.submitConsent(sessionToken, json, customerId, clientSessionToken);
            } catch (MKCryptoException e) {
                return new ConsentResult(1, 23);
            } catch (Exception e) {
                CommonUtils.logException(LOG_TAG, e);
                // Includes the NullPointerException from a null payment method, or from a null
                // authenticationType with consent string version 2 or above.
                return new ConsentResult(1, 22);
            }
        } else {
            // A null request returns null rather than a ConsentResult, so callers have to check
            // for it.
            return null;
        }
    }

}
