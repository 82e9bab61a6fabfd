package com.ellelia.jtest.standards.api.preferences;

public final class ParallelPrefsUtil {

  private ParallelPrefsUtil() {}
}
