package com.ellelia.xtest.language.api.models.interpreters;

import com.ellelia.xtest.language.api.models.HandlerRequirementsDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelAttribute;
import com.ellelia.xtest.language.api.models.ModelException;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;

/**
 * Interprets the "handler" attribute of the parameters of methods registering handlers; its
 * "type" property names the kind of handler (for example "thread_entry" or "signal").
 */
public class HandlerRequirementsInterpreter extends SimpleModelAspectInterpreter {

  public HandlerRequirementsInterpreter() {
    super( ModelAspectId.HANDLER, "handler" ); //$NON-NLS-1$
  }

  @Override
  protected ModelMethodDescriptor createMethodDescriptor( ModelAspectId aspect, AffectedElementsCollector collector )
    throws ModelException {
    // Stays null when no attribute has a "type" property.
    String sType = null;
    // When several attributes give a "type", the last one wins.
    for( ModelAttribute attribute : collector.getAttributes() ) {
      if( attribute.getProperty( "type" ) != null ) { //$NON-NLS-1$
        sType = attribute.getProperty( "type" ); //$NON-NLS-1$
      }
    }
    return new HandlerRequirementsDescriptor( aspect, collector.getParametersDescriptors(),
                                              collector.getReturnedValueDescriptor(), collector.getThisValueDescriptor(),
                                              sType );
  }
}
