/*
 * Lvalue identified by a name and a flags word, both serialized under the keys name and flags, in
 * the order the reader constructor reads them. Its id mixes the inherited id with the name's hash.
 * Visitors receive it through visitINamedVariable rather than a type-specific visit.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Represents a "named" variable as an <code>LValue</code>, for example local variable or field access with
 * field that is static and has known location
 */
public class NamedVariable extends SimpleLValue implements INamedVariable
{

   /**
    * Serialization version
    */
   private static final long serialVersionUID = 1L;

   private String _name;
   protected long _flags;

   // PUBLIC

   /**
    * see base type
    */
   public NamedVariable( ICfgReadProcessor reader )
   {
      super( reader );
      // Names read here are not weak-interned; internName can do that afterward.
      _name = reader.readString( _NAME );
      _flags = reader.readLong( _FLAGS );
   }

   /**
    * Constructor
    */
   protected NamedVariable( IModelGeneralType type, String name, long flags )
   {
      super( type );
      // An empty name is stored as the literal "", and any other name goes through
      // UString.weakIntern.
      _name = "".equals( name ) ? "" : UString.weakIntern( name );
      _flags = flags;
   }

   @Override
   public String getName()
   {
      return _name;
   }

   @Override
   public int getId()
   {
      // XOR of the inherited id with the name's hash; a null name would throw NullPointerException
      // here.
      return super.getId() ^ getName().hashCode();
   }

   @Override
   public String toString()
   {
      return getName();
   }

   protected void internName()
   {
      _name = UString.weakIntern( _name );
   }

   @Override
   public long getFlags()
   {
      return _flags;
   }

   @Override
   public void processExpression( ICfgProcessor writer )
   {
      super.processExpression( writer );
      writer.processString( _name, _NAME );
      writer.processLong( _flags, _FLAGS );
   }

   @Override
   public void accept( IExpressionVisitor visitor )
   {
      visitor.visitINamedVariable( this );
   }

   /**
    * Empty array of this type
    */
   public static final NamedVariable[] EMPTY = new NamedVariable[0];

   private static final String _NAME = "name";

   private static final String _FLAGS = "flags";
}
