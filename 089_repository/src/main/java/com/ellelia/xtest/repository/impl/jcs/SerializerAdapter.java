package com.ellelia.xtest.repository.impl.jcs;

import com.ellelia.xtest.common.IConstants;
import com.ellelia.xtest.repository.api.ISerializer;

import java.io.IOException;
import java.io.Serializable;

import org.apache.jcs.engine.behavior.IElementSerializer;

/**
 * Adapts {@link ISerializer} to {@link IElementSerializer}
 */
public final class SerializerAdapter implements IElementSerializer {

  ///////////////////////////////////////////////////////////////////////////////////
  // Members
  private final ISerializer _serializer;
  /**
   * Holds only the last failure. A later failure replaces an earlier one until resetException is
   * called.
   */
  private Exception _exception = null;

  ///////////////////////////////////////////////////////////////////////////////////
  // Public API

  /**
   * @param serializer provided serializer to be adapted
   */
  public SerializerAdapter(ISerializer serializer) {
    _serializer = serializer;
  }

  /**
   * @param obj obj serialized by delegated serializer
   * @return result from delegated serializer or empty array
   */
  public byte[] serialize(Serializable obj) throws IOException {
    // Failures are never thrown to the cache. They are recorded in _exception and an empty array
    // is returned instead.
    try {
      return _serializer.serialize(obj);
    } catch (IOException ioe) {
      _exception = ioe;
    } catch (RuntimeException re) {
      _exception = re;
    }
    return IConstants.EMPTY_BYTE_ARRAY;
  }

  /**
   * @param bytes deserialized byte array
   * @return result from delegated serializer or null if {@code bytes.length == 0}
   */
  public Object deSerialize(byte[] bytes) throws IOException, ClassNotFoundException {
    // An empty array is what serialize returns on failure, so it reads back as null rather than
    // being passed to the delegate.
    if (bytes.length == 0) {
      return null;
    }
    // Failures here are recorded and null is returned, which looks the same as a missing entry
    // unless getException is checked.
    try {
      return _serializer.deserialize(bytes);
    } catch (IOException ioe) {
      _exception = ioe;
    } catch (ClassNotFoundException cnfe) {
      _exception = cnfe;
    } catch (RuntimeException re) {
      _exception = re;
    }
    return null;
  }

  /**
   * @return previously thrown exception or null if no exception was thrown
   */
  public Exception getException() {
    return _exception;
  }

  /**
   * Callers clear the error after reading it, so that a failure is not reported again on a later
   * call.
   */
  public void resetException() {
    _exception = null;
  }
}
