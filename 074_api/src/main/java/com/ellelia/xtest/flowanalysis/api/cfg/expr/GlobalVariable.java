/*
 * A named variable tied to an enclosing model element rather than to one graph. Factories build a
 * candidate and pass it to getGlobalVariable(GlobalVariable), which interns it in a static map
 * keyed by the inner CacheKey; readResolve does the same for deserialized objects, so equal
 * globals collapse to one instance. A field gets the static flag 8 and, as its enclosing element,
 * either its declaring type or a given type. getUniqueKey builds a hashed string from class, name,
 * enclosing element, type and static flag on first use and keeps it.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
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
 * A global variable not related to CFG context. Globals based on the same declaration
 * are unique on reading from cache.
 * <p>
 * Although cached, <b>GlobalVariable instances should be considered immutable.</b>
 */
public class GlobalVariable extends NamedVariable {

  private static final long serialVersionUID = 1L;

  private final IModelId<IModelElement> _enclosingElement;

  /**
   * Built on the first call to getUniqueKey and reused after that.
   */
  private String _uniqueKey;

  /**
   * Restore object from stream
   */
  public GlobalVariable( ICfgReadProcessor reader ) {
    super( reader );
    // The enclosing element is read after the base fields, in the order processExpression writes
    // them.
    _enclosingElement = reader.readModel( _ENC_ELEMENT );
  }

  protected GlobalVariable( IModelGeneralType type, String name, IModelElement enclosingElement, long flags ) {
    super( type, name, flags );
    _enclosingElement = ModelIdFactory.getModelIdentifier( enclosingElement );
  }

  public IModelElement getEnclosingElement() {
    return _enclosingElement.getModel();
  }

  /**
   * True when the flags include the value 8, which both field-based factories pass.
   */
  public boolean isStatic() {
    // bit 8 marks a static variable
    return (_flags & 8L) > 0;
  }

  private static final String _ENC_ELEMENT = "encElement";

  public static GlobalVariable getGlobalVariable( IModelGeneralType type, String name, IModelElement enclosingElement ) {
    return getGlobalVariable( type, name, enclosingElement, 0 );
  }

  public static GlobalVariable getGlobalVariable( IModelGeneralType type, String name, IModelElement enclosingElement, long flags ) {
    GlobalVariable newVariable = new GlobalVariable( type, name, enclosingElement, flags );
    return getGlobalVariable( newVariable );
  }

  public static GlobalVariable getGlobalVariable( IModelField staticField ) {
    final long flags = 8L;
    return getGlobalVariable( staticField.getGeneralType(), staticField.getName(), staticField.getDeclaringType(),
                              flags );
  }

  public static GlobalVariable getGlobalVariable( IModelField staticField, IModelType type ) {
    final long flags = 8L;
    // Same as above, except that the given type, not the field's declaring type, becomes the
    // enclosing element, so one field can yield several cached globals.
    return getGlobalVariable( staticField.getGeneralType(), staticField.getName(), type, flags );
  }

  public static synchronized void clearCache() {
    _CACHE.clear();
  }

  protected Object readResolve() {
    return getGlobalVariable( this );
  }

  public static synchronized GlobalVariable getGlobalVariable( GlobalVariable variable ) {
    // The key is an inner instance bound to this variable, so its hash and equality read this
    // variable's name, enclosing element and static flag.
    Object key = variable.new CacheKey();
    GlobalVariable oldVariable = _CACHE.get( key );
    if( oldVariable == null ) {
      _CACHE.put( key, variable );
      // internName runs only for the variable that enters the cache; a later equal candidate is
      // dropped and the cached one is returned.
      variable.internName();
      return variable;
    } else {
      return oldVariable;
    }
  }

  public final class CacheKey extends LValue.CacheKey {

    public CacheKey() {
      super();
    }

    @Override
    public int hashCode() {
      // Adds name, enclosing element and static flag to the inherited key hash, the same fields
      // that equals compares.
      return 31 * super.hashCode() + getName().hashCode() +
             (_enclosingElement == null ? 0 : _enclosingElement.hashCode()) +
             Boolean.valueOf( isStatic() ).hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
      if( !super.equals( obj ) ) {
        return false;
      }

      GlobalVariable otherOuter = ((CacheKey)obj).getOuter();

      return otherOuter.getName().equals( getName() ) &&
             UObject.equals( _enclosingElement, otherOuter._enclosingElement ) &&
             isStatic() == otherOuter.isStatic();
    }

    private GlobalVariable getOuter() {
      return GlobalVariable.this;
    }
  }

  @Override
  public void processExpression( ICfgProcessor writer ) {
    super.processExpression( writer );
    writer.processModelId( _enclosingElement, _ENC_ELEMENT );
  }

  public static final GlobalVariable[] EMPTY = new GlobalVariable[0];

  private static final Map<Object,GlobalVariable> _CACHE = new HashMap<Object,GlobalVariable>();

  /**
   * @return a string which is unique for each GlobalVariable object.
   */
  public String getUniqueKey() {
    if( _uniqueKey == null ) {
      StringBuilder sb = new StringBuilder();
      // The class name keeps subclasses with otherwise equal fields apart.
      sb.append( getClass().getName() );
      sb.append( getName() );
      if( _enclosingElement != null ) {
        sb.append( _enclosingElement.getClass().getName() );
        sb.append( _enclosingElement.getId() );
      }
      sb.append( getType().getUniqueKey() );
      sb.append( isStatic() ? "1" : "0" ); //$NON-NLS-1$ //$NON-NLS-2$
      try {
        // If the hash algorithm is missing, the unhashed string is kept, so the key stays distinct
        // but longer.
        _uniqueKey = UHashing.hashElement( sb.toString() );
      } catch( NoSuchAlgorithmException e ) {
        Logger.INSTANCE.error( "Cannot generate unique key for: " + getName() );
        _uniqueKey = sb.toString();
      }
    }
    return _uniqueKey;
  }

  @Override
  public void accept( IExpressionVisitor visitor ) {
    visitor.visit( this );
  }
}
