package com.ellelia.xtest.language.api.models.interpreters;

import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelException;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;

/**
 * Like {@link SimpleModelAspectInterpreter}, for aspects where the attribute marks exactly one value
 * of a method (the collection of an iterator, the new thread id, ...).
 */
public class SingleAffectedValueInterpreter extends SimpleModelAspectInterpreter {

  public SingleAffectedValueInterpreter( ModelAspectId aspect, String sAttributeName ) {
    super( aspect, sAttributeName );
  }

  @Override
  protected ModelMethodDescriptor createMethodDescriptor( ModelAspectId aspect, AffectedElementsCollector collector )
    throws ModelException {
    // Zero affected values is accepted; only a second marked value is rejected, before the
    // descriptor is built.
    if( collector.getAffectedCount() > 1 ) {
      throw new ModelException( "Attribute " + getAttributeName() + " may mark one value only, method " + getMethod() ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return super.createMethodDescriptor( aspect, collector );
  }
}
