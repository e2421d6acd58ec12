/*
 * A shared no-op Transformation: transform hands back the same resource, and the cache key gets no
 * bytes from it.
 */
package com.bumptech.glide.load.resource;

import com.bumptech.glide.load.engine.Resource;

import android.content.Context;

import java.security.MessageDigest;

/**
 * Provides a transformation that returns passed in objects, and does nothing to the key digest.
 */
public final class UnitTransformation implements com.bumptech.glide.load.Transformation {

  /**
   * This is the single shared instance, and the private constructor blocks any others.
   */
  private static final com.bumptech.glide.load.Transformation TRANSFORMATION = new UnitTransformation();

  private UnitTransformation() {}

  /**
   * The cast always holds, because the field only ever holds a UnitTransformation.
   */
  public static UnitTransformation get() {
    return (UnitTransformation) TRANSFORMATION;
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    // Do nothing.
  }

  @Override
  public Resource transform(Context context, Resource resource, int outWidth, int outHeight) {
    // The requested width and height are ignored.
    return resource;
  }
}
