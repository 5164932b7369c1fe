/*
 * Computes a Base64 HMAC-SHA1 signature. The UTF-8 bytes of the secret key key the MAC and the
 * UTF-8 bytes of the text are hashed. The 20-byte digest is Base64-encoded without line breaks,
 * giving a 28-character string.
 */
package com.peldelia.manage.mqtt;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Tool {
    public static String macSignature(String text, String secretKey) throws InvalidKeyException, NoSuchAlgorithmException{
        Charset charset = Charset.forName("UTF-8");
        String algorithm = "HmacSHA1";
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(secretKey.getBytes(charset), algorithm));
        byte[] bytes = mac.doFinal(text.getBytes(charset));
        return new String(Base64.encode(bytes,Base64.NO_WRAP), charset);
    }
}
