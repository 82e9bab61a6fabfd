package com.ellelia.xtest.common.api;

import java.net.URI;

/**
 * Describes a location (a source file, a binary...) by its URI.
 */
public interface ILocationDescriptor
{
  /** @return URI of the location */
  URI getURI();
}
