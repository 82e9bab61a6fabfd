/*
 * Stateless singleton that tells whether a value is the .NET null reference and returns that value
 * whatever dialect is passed in.
 */
package com.ellelia.xtest.flowanalysis.lang.dotnet;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.rules.util.INullReferenceHelper;
import com.ellelia.xtest.language.api.ILanguageDialect;

/**
 * Detects that a value is a null reference for .NET.
 */
public class DotNetNullValueDetector implements INullReferenceHelper {

  /**
   * Private, so INSTANCE is the only instance.
   */
  private DotNetNullValueDetector() {}

  @Override
  public boolean isNull( Value v ) {
    return NullReference.INSTANCE.equals( v );
  }

  @Override
  public Value getNull( ILanguageDialect languageDialect ) {
    return NullReference.INSTANCE;
  }

  public static final DotNetNullValueDetector INSTANCE = new DotNetNullValueDetector();

}
