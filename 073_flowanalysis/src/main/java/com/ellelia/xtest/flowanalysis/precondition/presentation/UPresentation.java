/*
 * Static registry that picks a presentation provider by the language dialect id of a type or of a
 * call's target method, and hands the rendering to it. Providers registered with setProvider
 * replace the default for their id. Ids with no entry use DefaultPreconditionPresentationProvider.
 */
package com.ellelia.xtest.flowanalysis.precondition.presentation;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.HashMap;
import java.util.Map;

public class UPresentation
{

  public static final int UNKNOWN_LINE = -1;
  public static final String UNKNOWN = "?";
  private final static IPreconditionPresentationProvider _DEFAULT = new DefaultPreconditionPresentationProvider();
  /**
   * Keyed by language dialect id; a second setProvider for the same id replaces the earlier
   * provider.
   */
  private static final Map<String, IPreconditionPresentationProvider> _PROVIDERS = new HashMap<String, IPreconditionPresentationProvider>();

  public static void setProvider( String sLanguageId, IPreconditionPresentationProvider provider )
  {
    _PROVIDERS.put( sLanguageId, provider );
  }

  private static IPreconditionPresentationProvider getProvider( String sLanguageId )
  {
    final IPreconditionPresentationProvider provider = _PROVIDERS.get( sLanguageId );
    // A missing entry, or one stored as null, falls back to the default provider.
    return ( provider != null ) ? provider : _DEFAULT;
  }

  /**
   * Returns a presentation for the method call.
   *
   * @param methodCall method invocation.
   */
  public static String getMethodCallPresentation( IMethodCall methodCall )
  {
    final IMethodCall.Descriptor descriptor = methodCall.getBinaryDescriptor();
    final IModelMethod targetMethod = descriptor.getTargetMethod();

    // The provider is chosen by the dialect of the called method, not of the calling code.
    return getProvider( targetMethod.getLanguageDialect().getId() ).getMethodCallPresentation( methodCall );
  }

  public static String getTypePresentation( IModelGeneralType type )
  {
    return getProvider( type.getLanguageDialect().getId() ).getTypePresentation( type );
  }

  public static void prettyPrintSpace( StringBuilder sb )
  {
    // Adds a single space only when the pretty-print preference is on, so compact output has none.
    if( FAGlobalProperties.INSTANCE.shouldUtaPrettyPrintConditions() ) {
      sb.append( " " );
    }
  }

}
