/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.starteam.vts.comm;

/** Encryption of the connection to a server. */
public class EncryptionAlgorithm {

  public static final EncryptionAlgorithm NULL = new EncryptionAlgorithm();

  private EncryptionAlgorithm() {
  }
}
