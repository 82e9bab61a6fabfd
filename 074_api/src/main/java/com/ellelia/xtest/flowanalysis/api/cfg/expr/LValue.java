/*
 * Base for assignable expressions that lazily creates and caches the expressions derived from it:
 * one pointer dereference, and one field access per field. Repeated requests therefore return the
 * same objects. The cache sits in a transient Children holder built under a lock on the lvalue, so
 * after deserialization it is rebuilt on first use. Array element accesses come from
 * ArrayElementAccess.get instead.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.internal.ILValueVisitor;
import com.ellelia.xtest.language.api.IModelField;

/**
 * Represents an expression that can be assigned to. It can be an variable, an array access, a field
 * access, an pointer dereference
 */
public abstract class LValue extends SimpleExpression implements ILValue
{
   private static final long serialVersionUID = 1L;

   /**
    * volatile lets the double-checked creation in getChildren publish a fully built holder.
    */
   private transient volatile Children _children = null;

   // PUBLIC

   @Override
   public final void visitAllLValues( ILValueVisitor visitor )
   {
      // Visits this lvalue before handing the visitor to visitParentLValues.
      visitor.visit( this );
      visitParentLValues( visitor );
   }

   @Override
   public int getId()
   {
      // Only the type name feeds the id, so lvalues whose types have the same name share it.
      return getType().getName().hashCode();
   }

   @Override
   public PointerDeref getPointerDeref()
   {
      return getChildren().getPointerDeref( LValue.this );
   }

   @Override
   public FieldAccess getFieldAccess( IModelField field )
   {
      return getChildren().getFieldAccess( LValue.this, field );
   }

   @Override
   public ArrayElementAccess getArrayElementAccess( ITyped index )
   {
      return ArrayElementAccess.get( LValue.this, index );
   }

   // PRIVATE

   private Children getChildren()
   {
      // Lazily created with double-checked locking; _children is volatile.
      if( _children == null ) {
         synchronized( LValue.this ) {
            if( _children == null ) {
               _children = new Children();
            }
         }
      }
      return _children;
   }

   /**
    * Key equality and hash depend only on the outer lvalue's type, so any two lvalues of equal
    * type give equal keys.
    */
   protected class CacheKey
   {
      @Override
      public int hashCode()
      {
         return getType().hashCode();
      }

      @Override
      public boolean equals( Object obj )
      {
         if( obj != null && getClass().equals( obj.getClass() ) ) {
            LValue otherOuter = ((CacheKey)obj).getOuter();
            return getType().equals( otherOuter.getType() );
         } else {
            return false;
         }
      }

      private LValue getOuter()
      {
         return LValue.this;
      }
   }

   private static class Children
   {
      private volatile PointerDeref _pointerDeref = null;
      private FieldAccess[] _fieldAccesses = null;

      PointerDeref getPointerDeref( LValue parent )
      {
         if( _pointerDeref == null ) {
            synchronized( this ) {
               if( _pointerDeref == null ) {
                  _pointerDeref = new PointerDeref( parent );
               }
            }
         }
         return _pointerDeref;
      }

      /**
       * Searches linearly by field equals. On a miss it copies the array into one a slot longer
       * and appends, so each field gets one FieldAccess, kept in creation order.
       */
      synchronized FieldAccess getFieldAccess( LValue parent, IModelField field )
      {
         if( _fieldAccesses == null ) {
            _fieldAccesses = new FieldAccess[]{new FieldAccess( field, parent )};
            return _fieldAccesses[0];
         }
         final int length = _fieldAccesses.length;
         for( int i = 0; i < length; ++i ) {
            final FieldAccess fieldAccess = _fieldAccesses[i];
            if( fieldAccess.getField().equals( field ) ) {
               return fieldAccess;
            }
         }
         FieldAccess[] newArray = new FieldAccess[length + 1];
         System.arraycopy( _fieldAccesses, 0, newArray, 0, length );
         _fieldAccesses = newArray;
         FieldAccess fieldAccess = new FieldAccess( field, parent );
         _fieldAccesses[length] = fieldAccess;
         return fieldAccess;
      }
   }
}
