package com.ellelia.xtest.flowanalysis.bytecode;

/**
 * Marker type with no members.
 */
public interface ILabel {
  //marker interface
}
