package com.ellelia.xtest.flowanalysis.common;

public class URuntime {
  /**
   * Returns the number of processors available to the Java virtual machine.
   *
   * @return number of CPUs available for Java process
   */
  public static int availableProcessors() {
    // May change while the JVM runs, so callers should not cache it as fixed.
    return Runtime.getRuntime().availableProcessors();
  }
}
