package com.ellelia.jtest.globals.ioc.springxml.util;

public final class SpringXmlUtil {

  private SpringXmlUtil() {}
}
