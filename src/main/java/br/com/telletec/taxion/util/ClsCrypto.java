/*
 * Turns a Base64 session string into an RSA public key and uses it to encrypt a password,
 * returning the ciphertext as lowercase hex. The decoded session holds three pipe-separated
 * fields: a token salt, the public exponent in hex and the modulus in hex. inicialize must run
 * before getEncryptRSA, because the exponent and modulus fields stay null until it has parsed a
 * session. Errors inside the try blocks are logged and leave null results instead of being thrown.
 */
package br.com.telletec.taxion.util;

import android.util.Log;

import com.sveinungkb.Base64;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class ClsCrypto implements Serializable {

    //*****************************************************************************
    private final String TAG = "ClsCrypto";

    //*****************************************************************************
    private static final long serialVersionUID = 4512112L;
    private String sessionBase64;
    private String session;
    private String tokenSalt;
    private String encryptionExponent;
    private String modulus;

    //*****************************************************************************
    public ClsCrypto() {
    }

    //*****************************************************************************
    public String getTokenSalt() {
        return tokenSalt;
    }

    //*****************************************************************************
    public void inicialize(String sess) {
        try {
            this.session = sess;
            sessionBase64 = new String(Base64.decode(this.session, Base64.NO_WRAP), "UTF-8");

            // split takes a regex, so the pipe is escaped. A decoded text such as "abc|10001|9f"
            // gives salt "abc", exponent 0x10001 (65537) and modulus 0x9f. With fewer than three
            // fields the array index throws, the catch logs it, and later fields keep their
            // previous values.
            String[] array = sessionBase64.split("\\|");
            tokenSalt = array[0];
            encryptionExponent = array[1];
            modulus = array[2];
        } catch (Exception e) {
            Log.e(TAG, "inicialize - " + e.getMessage());
        }
    }

    //*****************************************************************************
    public String getEncryptRSA(String password) {
        // Both key parts are read as base-16 strings, matching the hex fields parsed in
        // inicialize.
        BigInteger modulus = new BigInteger(this.modulus, 16);
        BigInteger pubExp = new BigInteger(this.encryptionExponent, 16);

        String returnRSA = null;

        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, pubExp);
            RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);

            // getBytes() uses the platform default charset, so the encrypted bytes depend on it
            // for non-ASCII passwords.
            byte[] cipherText = encrypt(password.getBytes(), key);
            returnRSA = convertToHex(cipherText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnRSA;
    }

    //*****************************************************************************
    public byte[] encrypt(byte[] original, PublicKey key) {
        byte[] encrypted = null;
        try {
            // With PKCS#1 v1.5 padding the input may be at most the modulus size in bytes minus
            // 11. Longer input makes doFinal throw, and null is returned.
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, key);
            encrypted = c.doFinal(original);
        } catch (Exception e) {
            Log.e("", e.getMessage());
        }
        return encrypted;
    }

    //*****************************************************************************
    public String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The byte is sign-extended to int before the shift, so the mask keeps only the high
            // nibble. For 0xA3 the high nibble 10 gives 'a', then the low nibble 3 gives '3',
            // producing "a3".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

}
