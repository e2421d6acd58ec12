/*
 * init must run first to build the key from the Base64 resource; encrypt then seals the bytes with
 * a fresh IV on each call.
 */
package crypto;

import android.content.Context;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cc.dormerex.cashiermanage.R;

/**
 * Encrypts face images for the server: AES-256-GCM under the shared key in the string resource
 * face_image_key (Base64); the result is Base64 of the 12-byte IV followed by the ciphertext.
 */
public class ImageEncryptor {
    private static SecretKeySpec key;

    public static void init(Context context) {
        key = new SecretKeySpec(Base64.decode(context.getString(R.string.face_image_key), Base64.NO_WRAP), "AES");
    }

    public static String encrypt(byte[] data) throws Exception {
        byte[] iv = new byte[12];
        // A new random IV per message matters because GCM must not reuse an IV under the same key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(data);
        // doFinal appends the 16-byte tag, so a 1000-byte image becomes 12 + 1016 = 1028 bytes
        // before Base64.
        return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
    }
}
