package com.ellelia.xtest.repository.api;

import com.ellelia.xtest.repository.impl.SerializationException;

import java.io.Serializable;

/**
 * An object intended to re-create another object in the future.
 */
public interface IMemento
  extends Serializable
{
  /**
   * Restores an object from this memento.
   * 
   * @return the object built from this memento.
   */
  public Object restoreObject() throws SerializationException;
}
