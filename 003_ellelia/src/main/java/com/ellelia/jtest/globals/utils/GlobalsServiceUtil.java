package com.ellelia.jtest.globals.utils;

public final class GlobalsServiceUtil {

  private GlobalsServiceUtil() {}
}
