package com.ellelia.xtest.flowanalysis.precondition.argument.presentation;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.HashMap;
import java.util.Map;

public class UPresentation {
  /**
   * The provider map is a static HashMap with no synchronization, so registration should finish
   * before lookups run on other threads.
   */
  private static final IPreconditionPresentationProvider _DEFAULT = new DefaultPreconditionPresentationProvider();
  private static final Map<String, IPreconditionPresentationProvider> _PROVIDERS = new HashMap<String, IPreconditionPresentationProvider>();

  /**
   * The string representation of unknown value (e.g.: type of argument)
   */
  public final static String UNKNOWN = "?";
  /**
   * The line of variables which line is unknown.
   */
  public final static int UNKNOWN_LINE = -1;

  public static void setProvider( String sLanguageId, IPreconditionPresentationProvider provider ) {
    // Registering again for the same language replaces the previous provider.
    _PROVIDERS.put( sLanguageId, provider );
  }

  private static IPreconditionPresentationProvider getProvider( String sLanguageId ) {
    IPreconditionPresentationProvider provider = _PROVIDERS.get( sLanguageId );
    // Unregistered languages, and a provider registered as null, fall back to the default.
    return provider != null ? provider : _DEFAULT;
  }

  /**
   * @param methodCall
   * @return string representation of method call in a current language
   */
  public static String getMethodCallPresentation( IMethodCall methodCall ) {
    IModelMethod targetMethod = methodCall.getTargetMethod();
    // use language specific method call presentation
    return getProvider( targetMethod.getLanguageDialect().getId() ).getMethodCallPresentation( methodCall );
  }

  /**
   * @param type
   * @return string representation of modelGeneralType in a current language
   */
  public static String getTypePresentation( IModelGeneralType type ) {
    return getProvider( type.getLanguageDialect().getId() ).getTypePresentation( type );
  }

  /**
   * Appends a space when pretty printing of conditions is enabled.
   */
  public static void prettyPrintSpace( StringBuilder sb ) {
    if( FAGlobalProperties.INSTANCE.shouldUtaPrettyPrintConditions() ) {
      sb.append( " " );
    }
  }
}
