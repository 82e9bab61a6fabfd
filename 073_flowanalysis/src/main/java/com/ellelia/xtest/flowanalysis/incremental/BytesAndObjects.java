package com.ellelia.xtest.flowanalysis.incremental;

import java.io.Serializable;

/**
 * Serialized form of a value: the bytes written by the serializer plus the objects that could not
 * be written to bytes and are referred to from the bytes by index. The objects are kept in memory
 * only, so a value restored in another process has none and cannot be deserialized when the bytes
 * refer to them.
 */
public final class BytesAndObjects implements Serializable {

  private static final long serialVersionUID = 1L;

  private final byte[] _bytes;
  /**
   * Transient, so the objects are not written with the bytes, and this field is null after
   * deserialization.
   */
  private transient Object[] _objects;

  public BytesAndObjects( byte[] bytes, Object[] objects ) {
    _bytes = bytes;
    _objects = objects;
  }

  public byte[] getBytes() {
    return _bytes;
  }

  /**
   * @return the objects referred to by index, or <code>null</code> after the value was read back
   *         from persistent storage
   */
  public Object[] getObjects() {
    return _objects;
  }

  public int getSize() {
    // Counts only the bytes, not the in-memory objects; null bytes count as 0.
    return _bytes == null ? 0 : _bytes.length;
  }
}
