package com.ellelia.xtest.services.api;

/**
 * 
 * The common interface for all Parasoft services.
 * 
 */
public interface IParasoftService {
  // marker interface for services
}
