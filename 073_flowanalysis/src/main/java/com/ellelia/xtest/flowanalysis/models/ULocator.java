package com.ellelia.xtest.flowanalysis.models;

import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.repository.api.Locator;

/**
 * Creates repository locators of the data kept for models.
 */
public final class ULocator {

  private ULocator() {}

  /**
   * Returns the locator of the data of the given class kept for the method modelled in the type.
   */
  public static Locator getLocatorForModeledMethod( Class<?> dataClass, IModelMethod method, IModelType type ) {
    StringBuilder context = new StringBuilder();
    // Without a type, the context starts with '#'.
    if( type != null ) {
      context.append( type.getUniqueKey() );
    }
    // The name and signature are joined directly. Type key K, name m and signature S give "K#mS".
    context.append( '#' ).append( method.getName() ).append( method.getSignature() );
    return new Locator( dataClass, context.toString() );
  }
}
