package com.ellelia.xtest.flowanalysis.api.cfg.expr;


import com.ellelia.xtest.language.api.IModelGeneralType;

import java.io.Serializable;

/**
 * Interface for elements having values.
 */
public interface IValueProvider extends IExpression, Serializable {

   /**
    * Gets the value.
    * 
    * @param managerType type of value manager
    * @return value
    */
   public ISimpleExpression getValue( IModelGeneralType managerType );

}
