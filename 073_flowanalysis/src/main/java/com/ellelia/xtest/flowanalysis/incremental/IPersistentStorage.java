/*
 * Exposes a storage's serialization policy and a way to close it.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.repository.api.ISerializationPolicy;

public interface IPersistentStorage
{
  ISerializationPolicy getSerializationPolicy();

  void close();
}
