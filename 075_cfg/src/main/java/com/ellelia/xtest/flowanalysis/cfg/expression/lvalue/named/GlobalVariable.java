/*
 * Models program-lifetime variables (instance or static fields) identified by name, enclosing
 * model element and a static flag. It interns them in a process-wide map so that equal variables
 * share one instance. Every factory overload builds a candidate and hands it to the synchronized
 * getGlobalVariable(GlobalVariable). That method looks the candidate up through an inner CacheKey
 * view and returns either the cached instance or the candidate itself. Deserialization goes
 * through readResolve into the same map, and clearCache empties it.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.cfg.Logger;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.LValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.common.UHashing;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a variable that exists for the entire lifetime of a program. These variables can be either instance
 * fields or static fields.
 * <p>
 * Instances are interned through a cache so that they can be compared by reference.
 */
public class GlobalVariable extends NamedVariable
{
  private static final long serialVersionUID = 1;
  /**
   * Held as a model id rather than the element itself; getEnclosingElement resolves it with
   * getModel on each call, while equality, hashing and serialization use the id.
   */
  private final IModelId<IModelElement> _enclosingElement;
  /**
   * Filled lazily by getUniqueKey and then reused, so it reflects the name, element, type and
   * static flag seen on the first call.
   */
  private String _uniqueKey;

  public GlobalVariable( ICfgReadProcessor reader )
  {
    super( reader );
    // Reads back the id that processExpression wrote under the same key.
    _enclosingElement = reader.readModel( _ENC_ELEMENT );
  }

  protected GlobalVariable( IModelGeneralType type, String name, IModelElement enclosingElement,
                            long flags )
  {
    super( type, name, flags );
    _enclosingElement = ModelIdFactory.getModelIdentifier( enclosingElement );
  }

  /**
   * Returns the element that this variable belongs to.
   */
  public IModelElement getEnclosingElement()
  {
    return _enclosingElement.getModel();
  }

  /**
   * Returns whether or not this variable is static.
   */
  public boolean isStatic()
  {
    // bit 8 marks a static variable
    return (_flags & 8L) > 0;
  }

  public static GlobalVariable getGlobalVariable( IModelGeneralType type, String name,
                                                  IModelElement enclosingElement )
  {
    // Passes flags 0, so the variable is not static: isStatic tests the 8 bit, and 0 & 8 is 0.
    return getGlobalVariable( type, name, enclosingElement, 0 );
  }

  public static GlobalVariable getGlobalVariable( IModelGeneralType type, String name,
                                                  IModelElement enclosingElement, long flags )
  {
    // A candidate is always built; if an equal variable is already cached, the candidate is
    // dropped and the cached one is returned.
    GlobalVariable newVariable =
      new GlobalVariable( type, name, enclosingElement, flags );
    return getGlobalVariable( newVariable );
  }


  public static GlobalVariable getGlobalVariable( IModelField staticField )
  {
    // Flag 8 makes isStatic true and the declaring type becomes the enclosing element, whereas the
    // next overload lets the caller pick the type.
    return getGlobalVariable( staticField.getGeneralType(),
                              staticField.getName(),
                              staticField.getDeclaringType(),
                              8L );
  }

  public static GlobalVariable getGlobalVariable( IModelField staticField, IModelType type )
  {
    return getGlobalVariable( staticField.getGeneralType(), staticField.getName(), type, 8L );
  }

  /**
   * Clears the cache of interned GlobalVariables.
   */
  public static synchronized void clearCache()
  {
    // Only the map entries go; instances already handed out remain, but later lookups cache fresh
    // ones, so old and new instances no longer compare equal by reference.
    _CACHE.clear();
  }

  /**
   * Enables deserialization of this object to use the same interned Global Variable reference.
   */
  protected Object readResolve()
  {
    // Replaces a freshly deserialized object with the cached equal one, or caches it if none
    // exists, so reference identity survives serialization.
    return getGlobalVariable( this );
  }

  /**
   * Synchronized on the class, as is clearCache, so lookups and clears on the shared map do not
   * interleave.
   */
  public synchronized static GlobalVariable getGlobalVariable( GlobalVariable variable )
  {
    // The key is an inner instance bound to this variable, so its equals and hashCode read that
    // variable's name, enclosing element id and static flag.
    Object key = variable.new CacheKey();
    GlobalVariable oldVariable = _CACHE.get( key );
    if( oldVariable == null ) {
      // Only the instance that enters the map gets its name interned; from here on it is the
      // canonical one.
      _CACHE.put( key, variable );
      variable.internName();
      return variable;
    }
    return oldVariable;
  }

  /**
   * Key view of the enclosing variable: equality adds name, enclosing element id and static flag
   * to what LValue.CacheKey compares. Two static fields named count in the same type give equal
   * keys; the same name with one static and one instance flag gives different keys.
   */
  public final class CacheKey extends LValue.CacheKey
  {
    public CacheKey()
    {
      super();
    }

    @Override
    public int hashCode()
    {
      // Sums the same parts that equals compares, so equal keys get equal hashes.
      return 31 * super.hashCode() + GlobalVariable.this.getName().hashCode() +
             ( _enclosingElement == null ? 0 : _enclosingElement.hashCode() ) +
             Boolean.valueOf( GlobalVariable.this.isStatic() ).hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
      if( !super.equals( obj ) ) {
        return false;
      }
      // Reached only once super.equals has accepted obj; the cast gives access to the other key's
      // variable.
      GlobalVariable otherOuter = ((CacheKey)obj).getOuter();
      return otherOuter.getName().equals( GlobalVariable.this.getName() ) &&
             UObject.equals( _enclosingElement, otherOuter._enclosingElement ) &&
             GlobalVariable.this.isStatic() == otherOuter.isStatic();
    }

    private GlobalVariable getOuter()
    {
      return GlobalVariable.this;
    }
  }

  @Override
  public void processExpression( ICfgProcessor writer )
  {
    super.processExpression( writer );
    // Written after the inherited fields, under the key that the reader constructor reads.
    writer.processModelId( _enclosingElement, _ENC_ELEMENT );
  }

  public final static GlobalVariable[] EMPTY = new GlobalVariable[ 0 ];

  /**
   * Maps keys to canonical variables and holds entries until clearCache; access goes through the
   * synchronized static methods.
   */
  private static final Map<Object, GlobalVariable> _CACHE = new HashMap<Object, GlobalVariable>();

  private static final String _ENC_ELEMENT = "encElement";

  /**
   * Concatenates class name, variable name, the enclosing id's class and id, the type's key, and 1
   * or 0 for static, then hashes that string once and caches it.
   */
  public String getUniqueKey()
  {
    if( _uniqueKey == null ) {
      StringBuilder sb = new StringBuilder();
      sb.append( getClass().getName() );
      sb.append( getName() );
      if( _enclosingElement != null ) {
        sb.append( _enclosingElement.getClass().getName() );
        sb.append( _enclosingElement.getId() );
      }
      sb.append( getType().getUniqueKey() );
      sb.append( isStatic() ? "1" : "0" );
      try {
        _uniqueKey = UHashing.hashElement( sb.toString() );
      }
      catch( NoSuchAlgorithmException e ) {
        Logger.INSTANCE.error( "Cannot generate unique key for: " + getName() );
        _uniqueKey = sb.toString();
      }
    }
    return _uniqueKey;
  }

  @Override
  public void accept( IExpressionVisitor visitor )
  {
    // Selects the visitor's GlobalVariable overload rather than the named-variable one that
    // NamedVariable uses.
    visitor.visit( this );
  }
}
