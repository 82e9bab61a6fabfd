package com.ellelia.xtest.dupcode.internal;

/**
* Key of attribute map which stores information that given {@link IDupCodeToken} has property.
*/
class AttributeKey {

   /**
    * Instances are used as hash keys, so both fields are final and must stay unchanged after
    * construction; a null attribute value would make hashCode and equals throw.
    */
   AttributeKey( long nodeKey, String attributeValue ) {
      _nodeKey = nodeKey;
      _attributeValue = attributeValue;
   }
   
   /**
    * Calculates a hash code from the attribute value and the node key.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + _attributeValue.hashCode();
      // Folds the 64-bit key into 32 bits by XOR-ing the high and low halves, so keys differing
      // only in the upper bits still spread across buckets.
      result = prime * result + (int)(_nodeKey ^ (_nodeKey >>> 32));
      return result;
   }

   /**
    * Compares {@link AttributeKey} keys for equality.
    */
   @Override
   public boolean equals( Object obj ) {
      if( this == obj )
         return true;
      if( obj == null )
         return false;
      if( getClass() != obj.getClass() )
         return false;
      AttributeKey other = (AttributeKey)obj;
      if( !_attributeValue.equals( other._attributeValue ) )
         return false;
      if( _nodeKey != other._nodeKey )
         return false;
      return true;
   }

   /*
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append( "AttributeKey [nodeKey=" ) //$NON-NLS-1$
         .append( _nodeKey )
         .append( ", attributeValue=" ) //$NON-NLS-1$
         .append( _attributeValue )
         .append( ']' );
      return builder.toString();
   }

   public final long _nodeKey;

   public final String _attributeValue;

}
