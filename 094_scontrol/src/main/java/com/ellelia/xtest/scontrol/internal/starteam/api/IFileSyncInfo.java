/*
 * Sync data for a local file, exposing its revision identifier.
 */
package com.ellelia.xtest.scontrol.internal.starteam.api;

public interface IFileSyncInfo {

  public IRevisionIdentifier getRevisionIdentifier();
}
