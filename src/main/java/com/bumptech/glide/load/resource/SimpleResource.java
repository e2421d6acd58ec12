/*
 * Wraps one non-null object as a Glide Resource whose get returns it as is and whose recycle does
 * nothing.
 */
package com.bumptech.glide.load.resource;

import com.bumptech.glide.load.engine.Resource;

/**
 * A simple {@link Resource} implementation that wraps an object in a resource without pooling or
 * other special behavior.
 */
public abstract class SimpleResource implements Resource {
  protected final Object data;

  public SimpleResource(Object value) {
    // A null value is rejected here, so get and getResourceClass never see null.
    this.data = com.bumptech.glide.util.Preconditions.checkNotNull(value);
  }

  @Override
  public final Object get() {
    return data;
  }

  @Override
  public Class getResourceClass() {
    // This reports the runtime class of the wrapped value, not the declared type.
    return data.getClass();
  }

  @Override
  public final int getSize() {
    // The size is fixed at 1 whatever the wrapped object is.
    return 1;
  }

  @Override
  public void recycle() {
    // Do nothing.
  }
}
