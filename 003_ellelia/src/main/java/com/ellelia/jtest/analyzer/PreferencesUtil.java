package com.ellelia.jtest.analyzer;

public final class PreferencesUtil {

  private PreferencesUtil() {}
}
