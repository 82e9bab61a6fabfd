/*
 * Stands in for the StarTeam SDK for Java (com.starbase), which no registry serves. There is no StarTeam
 * server or SDK runtime here: connecting to a server fails, so the source control reports itself as
 * unavailable. Only the members that the callers use are offered.
 */
package com.starbase.starteam;

/** The failure of every call that needs a StarTeam server. */
final class ServerUnavailable {

  private ServerUnavailable() {
  }

  static RuntimeException error( String sWhat ) {
    return new IllegalStateException( "StarTeam: " + sWhat + " needs a StarTeam server connection, which is not available" );
  }
}
