/*
 * Checks signed in-app purchase responses before their orders are used. generateNonce records each
 * random nonce in a static set shared by all callers, and a response is accepted only while its
 * nonce is in that set, so generateNonce must run before the matching response is verified.
 * verifyPurchase rebuilds an RSA public key from six hex fragments, each XORed with an eight-byte
 * key assembled from six byte arrays. It then checks the SHA1withRSA signature, parses the JSON
 * orders into VerifiedPurchase objects and finally forgets the nonce.
 */
package com.renmeza.seallibrary.billing;

import android.text.TextUtils;
import android.util.Log;

import com.renmeza.seallibrary.utils.Utils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security-related methods.
 */
public class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Set of nonces that have been generated but not yet validated. */
    private static HashSet<Long> sKnownNonces = new HashSet<Long>();

    /** Public key. */
    private static String pubKey0 = "06ad1d67a3c8044609833f5482c92c4f72936467abf3004e0aa51b66abf37d4906ad1d67a9c50e4b0ab511649a93125c12d52c4bb8cd2467729c2e4d92e0124c2aa730";
    /**
     * The fragments only form the key text when each is XORed with the assembled key and they are
     * joined in order pubKey0 through pubKey5. Editing or reordering any one changes what
     * generatePublicKey receives.
     */
    private static String pubKey1 = "7eaf1f5190c02f6c609d015ca0d21d3b00aa275db08d3d3d1cac115ca3950b5f04962c7da8c81d6f00dd0c409cc622613c8f3569aef60b4f22b13c6390d404503ca56d";
    private static String pubKey2 = "31d20472dc9b3d7c0686317598ce705e01893a73d3c87c4b23922c47b0c422647f94615dbee87c690ea80468c593113c1b802c13b2c429521c87045da9f5166026b206";
    private static String pubKey3 = "088e661298ec13527eb72667bf902a7b05ab15719ee31c7e7e82106eb9ed307100d41d4bb99b287f7add0775bdd5104d13b71564d8d8377c3c812d55a2f80345739466";
    private static String pubKey4 = "78870669b0d70d4764be33569ae91f4024863676ad9b2a6506d4234d9aec285039880e76a5c424632ad1221799e0373d26b63e48d29b7c521b966c1186db35450c8c10";
    private static String pubKey5 = "38d3641093e1326a19ac3e408c97144d2ecf0e7f8bd76a7e13d0054087d8126d21cb3c768cc421607cb0636cbbc971667880236caee3144909";

    /** Default Key. */
    private static final byte[] defaultKey0 = { 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00};
    
    /**
     * None of these arrays is used whole: verifyPurchase copies eight chosen bytes out of the
     * forty-eight they hold and ignores the rest.
     */
    private static final byte[] defaultKey1 = { 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00};

    private static final byte[] defaultKey2 = { 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00};

    private static final byte[] defaultKey3 = { 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00};
    
    private static final byte[] defaultKey4 = { 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00};
    private static final byte[] defaultKey5 = { 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00};

    /**
     * Generates a nonce (a random number used once). Nonces are used to
     * prevent replay attacks.
     *
     * @return the nonce
     */
    public static long generateNonce() {
        // Recorded before returning, so a request can carry it and verifyPurchase will accept the
        // matching response.
        long nonce = RANDOM.nextLong();
        sKnownNonces.add(nonce);
        return nonce;
    }

    public static void removeNonce(long nonce) {
        sKnownNonces.remove(nonce);
    }

    public static boolean isNonceKnown(long nonce) {
        return sKnownNonces.contains(nonce);
    }

    /**
     * XORs the data in place with the repeated key.
     * @param key the key
     * @param in the data, overwritten with the result
     * @return the same array as in
     */
    public static byte[] decrypt(byte[] key, byte[] in) {
        // The key repeats over the data: with an 8-byte key, byte 10 of in is XORed with key[2].
        // An empty key makes the modulo throw ArithmeticException. The caller's array itself is
        // overwritten.
        for(int inPos = 0; inPos < in.length; inPos++){
           in[inPos] ^= key[inPos%key.length];
        }
        return in;
    }

    /**
     * A class to hold the verified purchase information provided by the purchased
     * resource.
     */
    public static class VerifiedPurchase {
        public BillingConsts.PurchaseState purchaseState;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;

        /**
         * Holds one parsed order. notificationId and developerPayload are null when the order
         * lacks them, and orderId is empty when absent.
         */
        public VerifiedPurchase(BillingConsts.PurchaseState purchaseState, String notifyId, String productId,
                String orderId, long purchaseTime, String developerPayload) {
            this.purchaseState = purchaseState;
            this.notificationId = notifyId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }
    }

    /**
     * Verifies that the data was signed with the given signature, and returns
     * the list of verified purchases. The data is in JSON format and contains
     * a nonce (number used once) that we generated and an array of orders,
     * each with the {@link BillingConsts.PurchaseState} and product ID of the purchase.
     *
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
        JSONObject jObject;
        // Null data is rejected before any key work. An empty or null signature instead skips the
        // whole signature check and leaves verified false.
        if (signedData == null) {
        	Log.e("[Seal]", "Security - data is null");
            return null;
        }
        boolean verified = false;
        if (!TextUtils.isEmpty(signature)) {
    	    // keysPos indexes this shuffled list, not the number in an array's name: position 3,
    	    // for example, is defaultKey5.
    	    byte[][] keys = new byte[][] { defaultKey1, defaultKey0, defaultKey3, defaultKey5,defaultKey2 , defaultKey4 };
    	    byte[] defaultKey = new byte[8];
    		// Each of the eight branches copies one byte into a different slot, filling defaultKey
    		// slots 0 to 7 exactly once. For example, at keysPos 3 byte 0 goes to slot 2 and byte
    		// 7 goes to slot 3.
    		for(int keysPos = 0; keysPos < keys.length; keysPos++){
    			for(int keyKeyPos = 0; keyKeyPos < keys[keysPos].length; keyKeyPos++){
    				byte oneByte = keys[keysPos][keyKeyPos];
    				if (keysPos == 3 && keyKeyPos == 0){
    					defaultKey[keysPos-1] = oneByte;
    				} else if (keysPos == 5 && keyKeyPos == 5) {
    					defaultKey[keysPos] = oneByte;
    				} else if (keysPos == 5 && keyKeyPos == 1) {
    					defaultKey[keysPos+2] = oneByte;
    				} else if (keysPos == 0 && keyKeyPos == 2) {
    					defaultKey[keysPos+1] = oneByte;
    				} else if (keysPos == 3 && keyKeyPos == 7) {
    					defaultKey[keysPos] = oneByte;
    				} else if (keysPos == 1 && keyKeyPos == 3) {
    					defaultKey[keysPos-1] = oneByte;
    				} else if (keysPos == 2 && keyKeyPos == 4) {
    					defaultKey[keysPos+4] = oneByte;
    				} else if (keysPos == 4 && keyKeyPos == 6) {
    					defaultKey[keysPos] = oneByte;
    				}
    			}
    		}
    		// Each fragment is turned from hex into bytes, XORed in place with defaultKey and read
    		// as a String in the platform charset. The six results are joined in fixed order as
    		// Base64 key text.
    		String newPubKey0 = new String(decrypt(defaultKey, Utils.fromHexString(pubKey0, 0, pubKey0.length())));
    		String newPubKey1 = new String(decrypt(defaultKey, Utils.fromHexString(pubKey1, 0, pubKey1.length())));
    		String newPubKey2 = new String(decrypt(defaultKey, Utils.fromHexString(pubKey2, 0, pubKey2.length())));
    		String newPubKey3 = new String(decrypt(defaultKey, Utils.fromHexString(pubKey3, 0, pubKey3.length())));
    		String newPubKey4 = new String(decrypt(defaultKey, Utils.fromHexString(pubKey4, 0, pubKey4.length())));
    		String newPubKey5 = new String(decrypt(defaultKey, Utils.fromHexString(pubKey5, 0, pubKey5.length())));

            // generatePublicKey throws IllegalArgumentException for malformed key text. It is not
            // caught here, so verifyPurchase then ends by exception rather than by returning null.
            PublicKey key = Security.generatePublicKey(newPubKey0+newPubKey1+newPubKey2+newPubKey3+newPubKey4+newPubKey5);
            verified = Security.verify(key, signedData, signature);
            if (!verified) {
            	Log.w("[Seal]", "Security - signature does not match data.");
                return null;
            }
        }

        long nonce;
        JSONArray orders;
        int numTransactions = 0;
        // optLong gives 0 when nonce is absent. A missing orders array leaves numTransactions at
        // 0, so such data yields an empty list if its nonce is known.
        try {
            jObject = new JSONObject(signedData);

            // Parse the nonce
            nonce = jObject.optLong("nonce");
            orders = jObject.optJSONArray("orders");
            if (orders != null) {
                numTransactions = orders.length();
            }
        } catch (JSONException e) {
            return null;
        }
        // Unknown nonces are rejected even when the signature is valid, so every accepted response
        // matches a nonce generated since this class was loaded.
        if (!Security.isNonceKnown(nonce)) {
        	Log.w("[Seal]", "Security - Nonce not found: " + nonce);
            return null;
        }
        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        for (int i = 0; i < numTransactions; i++) {
            try {
                JSONObject jElement = orders.getJSONObject(i);
                // getInt, getString and getLong throw when a field is missing, so one malformed
                // order discards the whole result. packageName is read only to require that it
                // exists.
                int response = jElement.getInt("purchaseState");
                BillingConsts.PurchaseState purchaseState = BillingConsts.PurchaseState.valueOf(response);
                String productId = jElement.getString("productId");
                jElement.getString("packageName");
                long purchaseTime = jElement.getLong("purchaseTime");
                String orderId = jElement.optString("orderId", "");
                String notifyId = null;
                if (jElement.has("notificationId")) {
                    notifyId = jElement.getString("notificationId");
                }
                String developerPayload = jElement.optString("developerPayload", null);

		// If the purchase state is PURCHASED, then we require a
		// verified signature.
                if (purchaseState == BillingConsts.PurchaseState.PURCHASED && !verified) {
                    continue;
                }
                purchases.add(new VerifiedPurchase(purchaseState, notifyId, productId, orderId, purchaseTime,
                        developerPayload));
            } catch (JSONException e) {
            	Log.e("[Seal]", "Security - JSON exception: ", e);
                // Returning here leaves the nonce in sKnownNonces, unlike the success path.
                return null;
            }
        }
        // The nonce is removed only after every order has parsed, so the same signed response is
        // refused if it is delivered a second time.
        Security.removeNonce(nonce);
        return purchases;
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        // A missing RSA provider becomes an unchecked RuntimeException. Bad Base64 or a bad X.509
        // encoding is logged and rethrown as IllegalArgumentException.
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
        	Log.e("[Seal]", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
        	Log.e("[Seal]", "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey public key associated with the developer account
     * @param signedData signed data from server
     * @param signature server signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        Signature sig;
        try {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // The signed text is checked as bytes in the platform default charset, so the result
            // depends on that charset.
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
            	Log.e("[Seal]", "Security - Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
        	Log.e("[Seal]", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
        	Log.e("[Seal]", "Invalid key specification.");
        } catch (SignatureException e) {
        	Log.e("[Seal]", "Signature exception.");
        } catch (Base64DecoderException e) {
        	Log.e("[Seal]", "Base64 decoding failed.");
        }
        // Every checked failure is logged and reported as false, the same result as a signature
        // mismatch.
        return false;
    }
}
