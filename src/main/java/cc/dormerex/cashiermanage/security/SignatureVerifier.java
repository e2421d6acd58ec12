/*
 * Checks at startup that the installed package's signing certificate matches what a native library
 * expects. computeSignatureHash turns the first signature into an uppercase SHA-256 hex string.
 * verify passes that string, with a fixed package name, to the native verifySignature. Every
 * failure path makes verify return false: no hash, a missing native library or any throwable. When
 * the library fails to load, the static block only logs, and the later native call's
 * UnsatisfiedLinkError is caught in verify.
 */
package cc.dormerex.cashiermanage.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import io.sentry.android.core.SentryLogcatAdapter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class SignatureVerifier {

    static {
        try {
            // 加载原生库
            System.loadLibrary("signature-check");
        } catch (UnsatisfiedLinkError e) {
            SentryLogcatAdapter.e("SignatureCheck", "Failed to load native library", e);
        }
    }

    /**
     * 计算签名的哈希值
     *
     * @param context 上下文
     * @return 十六进制字符串形式的哈希值，如果发生错误则返回 null
     */
    private static String computeSignatureHash(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures != null && signatures.length > 0) {
                // Only the first signature is hashed; any further signers are ignored.
                Signature signature = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(signature.toByteArray());
                byte[] digest = md.digest();
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    // Masking with 0xFF stops bytes from 0x80 upward from sign-extending into
                    // eight hex digits. A single digit is padded, so 0x0A gives "0a" and the
                    // digest always yields 64 characters.
                    String s = Integer.toHexString(b & 0xFF);
                    if (s.length() == 1) {
                        sb.append('0');
                    }
                    sb.append(s);
                }
                // 移除所有冒号并转换为大写
                return sb.toString().toUpperCase().replace(":", "");
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {

            SentryLogcatAdapter.e("SignatureCheck", "Failed to get signature hash", e);
        }
        return null;
    }

    /**
     * 验证签名的方法。
     * 每次启动时调用此方法。
     *
     * @param context 上下文
     * @return 如果签名有效则返回 true，否则返回 false。
     */
    public static boolean verify(Context context) {
        try {
            final String appSignatureHash = computeSignatureHash(context); // 获取APP签名

            if(appSignatureHash == null) {
                SentryLogcatAdapter.d("SignatureCheck", "Could not get signature hash.");
                return false;
            }

            // The package name sent to the native check is this fixed literal, not
            // context.getPackageName().
            return verifySignature(appSignatureHash, "cc.dormerex.cashiermanage");
        } catch (Throwable t) {
            SentryLogcatAdapter.e("SignatureCheck", "An exception occurred during signature verification.", t);
            return false;
        }
    }

    /**
     * Resolved from the library loaded in the static block, at the moment of the first call.
     */
    private static native boolean verifySignature(String signatureHash, String packageName);
}
