package e2;

import Y1.v_2;

/**
 * A simple {@link Y1.v_2} implementation that wraps an object in a resource without pooling or
 * other special behavior.
 */
public abstract class m_2 implements v_2 {
  protected final Object a;

  public m_2(Object value) {
    this.a = r2.k_2.d(value);
  }

  @Override
  public final Object get() {
    return a;
  }

  @Override
  public Class c() {
    // This reports the runtime class of the wrapped value, not the declared type.
    return a.getClass();
  }

  @Override
  public final int getSize() {
    // The size is fixed at 1 whatever the wrapped object is.
    return 1;
  }

  @Override
  public void b() {
    // Do nothing.
  }
}
