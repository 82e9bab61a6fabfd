/*
 * Represents the this reference of a class as a simple lvalue and keeps one shared instance per
 * this-reference type. The static get methods map a class type to its this-reference type through
 * the configured type info provider, then fetch or create the cached instance; readResolve sends
 * deserialised objects through the same cache. Name, equality and hash all come from the stored
 * type, so two instances of one type compare equal even when one was built outside the cache.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple;

import com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.cfg.utils.UConfiguration;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.LanguageModelException;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances of this class are used
 * to refer to <code>this</code> reference within class methods.
 */
public class ThisReference extends SimpleLValue implements INamedVariable {

  /** Records version. */
  private static final long  serialVersionUID = 1L;

  /**
   * Builds a fresh instance from stored records without going through the cache; equals still
   * matches it with the cached instance of the same type.
   */
  public ThisReference( ICfgReadProcessor reader ) {
    super( reader );
  }

  private ThisReference( IModelGeneralType type ) {
    super( type );
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.INamedVariable#getName()
   */
  @Override
  public String getName() {
    return getType().getLanguageDialect().getThisReferenceName();
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.LValue#getId()
   */
  @Override
  public int getId() {
    // XORs the LValue id with the hash of the name the dialect uses for this.
    return super.getId() ^ getName().hashCode();
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.LValue#toString()
   */
  @Override
  public String toString() {
    return getName();
  }

  /**
   * Gets <code>this</code> reference for the given type.
   * @param type type of <code>this</code> reference to be returned.
   * @return <code>this</code> reference for the type given
   */
  public static ThisReference get( IModelType type ) {
    try {
      if ( type == null ) {
        // A null class type gives null here, while the IModelGeneralType overload would throw,
        // because ConcurrentHashMap rejects null keys.
        return null;
      }
      IModelGeneralType thisReferenceType = UConfiguration.getTypeInfoProvider().getThisReferenceType( type );
      return get( thisReferenceType );
    } catch( LanguageModelException e ) {
      throw new IllegalStateException( "Problem getting ThisReference for the type.", e );
    }
  }

  /**
   * After clearing, later get calls create new instances; instances handed out earlier still
   * compare equal to them because equality depends only on the type.
   */
  public static synchronized void clearCache() {
    _REFERENCES.clear();
  }

  @Override
  public boolean equals( Object other ) {
    // Requires exactly the same class, so an instance of a subclass never equals a ThisReference.
    if((other == null) || (other.getClass() != this.getClass())) {
      return false;
    }
    return ((ThisReference)other).getType().equals( getType() );
  }

  @Override
  public int hashCode() {
    return getType().hashCode();
  }
  
  /**
   * @see java.io.Serializable
   * @return unique instance of this class
   */
  protected Object readResolve() {
    // Replaces a Java-deserialised copy with the cached instance of its type, creating and caching
    // one if none exists.
    return get( this.getType() );
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.SimpleLValue#processExpression(com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor)
   */
  @Override
  public void processExpression( ICfgProcessor writer ) {
    super.processExpression( writer );
  }

  /**
   * Gets <code>this</code> reference.
   * @param thisReferenceGeneralType type of <code>this</code> reference requested.
   * @return <code>this</code> reference object of given type
   */
  public static ThisReference get( IModelGeneralType thisReferenceGeneralType ) {
    ThisReference result = _REFERENCES.get( thisReferenceGeneralType );
    if(result == null) {
      ThisReference newReference = new ThisReference( thisReferenceGeneralType );
      // putIfAbsent settles a race between threads: if another thread stored an instance first,
      // that one is returned and newReference is dropped.
      result = _REFERENCES.putIfAbsent( thisReferenceGeneralType, newReference );
      if(result == null) {
        result = newReference;
      }
    }
    
    return result;
  }

  /**
   * Keyed by this-reference type; it gains one entry per new type and is emptied only by
   * clearCache.
   */
  private static final ConcurrentHashMap<IModelGeneralType, ThisReference> _REFERENCES = new ConcurrentHashMap<IModelGeneralType, ThisReference>();

  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.LValue#getFlags()
   */
  @Override
  public long getFlags() {
    return 0;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.cfg.expression.IExpression#accept(com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor)
   */
  @Override
  public void accept( IExpressionVisitor visitor ) {
    visitor.visit( this );
  }
}
