/*
 * Turns raw command output into a value of the type parameter.
 */
package com.ellelia.xtest.scontrol.internal.synergy.cmd;

public interface ICCMGenericCommandOutputParser<T> {
  T parse( String sOutput );
}
