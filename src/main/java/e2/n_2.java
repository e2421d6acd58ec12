package e2;

import Y1.v_2;

import android.content.Context;

import java.security.MessageDigest;

/**
 * Provides a transformation that returns passed in objects, and does nothing to the key digest.
 */
public final class n_2 implements W1.m_2 {

  /**
   * This is the single shared instance, and the private constructor blocks any others.
   */
  private static final W1.m_2 b = new n_2();

  private n_2() {}

  public static n_2 c() {
    return (n_2) b;
  }

  @Override
  public void a(MessageDigest messageDigest) {
    // Do nothing.
  }

  @Override
  public v_2 b(Context context, v_2 resource, int outWidth, int outHeight) {
    return resource;
  }
}
