package com.ellelia.jtest.parser.api.utils;

public final class CompilationSetupProblemFactory {

  private CompilationSetupProblemFactory() {}
}
