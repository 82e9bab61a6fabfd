package com.ellelia.xtest.flowanalysis.analyser.pathbuilder.forward;

import com.ellelia.xtest.language.api.IModelGeneralType;

public final class UForwardEHContext
{
  private UForwardEHContext()
  {}


  /**
   * Returns the topmost unhandled exception type. If the exception was handled by an 'unknown' handler,
   * then the exception does not qualify as (definitely) unhandled.
   * @return the type or <code>null</code>
   */
  public static IModelGeneralType getTopmostUnhandledException( ForwardEHContext context )
  {
    // Stops at the unknown bottom, whose predecessor is itself.
    while( UnknownForwardEHContext.INSTANCE != context ) {
      IModelGeneralType thrownType = context.getCurrentThrownType();
      if( thrownType != null ) {
        // thrown & unknown => unhandled
        return thrownType;
      }
      context = context.getPreviousContext();
    }
    // went through and nothing indicates unhandled exception
    return null;
  }
}
