package com.ellelia.jtest.globals.utils;

public final class UniqueIdBuilder {

  private UniqueIdBuilder() {}
}
