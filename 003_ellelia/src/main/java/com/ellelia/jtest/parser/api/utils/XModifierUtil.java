package com.ellelia.jtest.parser.api.utils;

public final class XModifierUtil {

  private XModifierUtil() {}
}
