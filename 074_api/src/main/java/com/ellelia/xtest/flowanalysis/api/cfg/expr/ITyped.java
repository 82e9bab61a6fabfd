package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Expressions unifying interface for all elements which have language type representation and maybe a {@code null} 
 * value.
 * <p>
 * This interface was separated from {@link IValue} as {@link ILValue#getFieldAccess(IModelField)}
 * and {@link ILValue#getArrayElementAccess(ITyped)} could accept {@link ITyped} instead of specifying
 * value type because of that they throw the CCE if they managed to create not accessible field or
 * feed with not indexable element.
 * <p>
 * See {@link IValue}, {@link ISimpleExpression}.
 */
public interface ITyped extends ISimpleExpression {

   /**
    * Gets general type of (L)value.
    * 
    * @return general type
    */
   public IModelGeneralType getType();

}
