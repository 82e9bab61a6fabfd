/*
 * Combines writing, reading and resolving class descriptors in one object.
 */
package com.ellelia.xtest.repository.api;

public interface IClassSerializationPolicy
  extends IClassAnnotationPolicy,
          IClassReadPolicy,
          IClassResolutionPolicy
{}
