/*
 * Watches parse-tree nodes for a reference to one field, which is identified by its declaring
 * class's qualified name and a unique field id. collect is called once per node. It checks the
 * cheap conditions first: the node must be a simple name that resolves to a field or enum
 * constant, then the declaring class name must match, and only then is the field id built and
 * compared. The first match sets a flag that isUsed reports and that is never cleared.
 */
package com.ellelia.jtest.globals.analyzer.agents.usages;

import com.ellelia.jtest.globals.utils.UniqueIdBuilder;
import com.ellelia.jtest.parser.api.IXASTNode;
import com.ellelia.jtest.parser.api.exception.BigFileException;
import com.ellelia.jtest.parser.api.exception.ParseException;
import com.ellelia.jtest.parser.api.java.IXSimpleName;
import com.ellelia.jtest.parser.api.java.IXVariableDeclaration;
import com.ellelia.jtest.parser.api.java.binding.IXTypeBinding;
import com.ellelia.jtest.parser.api.java.binding.IXVariableBinding;

/**
 * Listener that check if given field is used.
 */
public class CheckFieldListener implements IUsageListener {
  /**
   * Becomes true on the first matching node and is never reset, so one listener instance serves
   * one search.
   */
  private boolean _isUsed = false;
  private String _sFieldId = null;
  private String _sFieldQName = null;
 
  /**
   * Ctr.
   * @param sFieldId field id
   * @param sFieldQName fully qualified name of field
   */
  public CheckFieldListener(String sFieldId, String sFieldQName) {
    _sFieldId=sFieldId;
    _sFieldQName=sFieldQName;
  }

  @Override
  public boolean collect(IXASTNode xNode) {    
    IXVariableBinding xFieldBinding = null;
    boolean bIsEnumconstant = false;
    // for java code
    if ( xNode.getNodeType() == 42) {
      IXSimpleName xSimpleName = (IXSimpleName) xNode;
      bIsEnumconstant = xSimpleName.isEnumConstant();
      IXASTNode xParent = xSimpleName.getParent();
      IXASTNode xGrandPa = null;
      if ( xParent != null) {
        xGrandPa = xParent.getParent();
      }
      // A name whose grandparent has node type 23 is never counted, whatever it resolves to.
      if ( xGrandPa != null && xGrandPa.getNodeType() == 23) {
        return false;
      }
      if ( xSimpleName.isField() || bIsEnumconstant) {
        xFieldBinding = (IXVariableBinding) xSimpleName.resolveBinding();
      }
    }

    if ( xFieldBinding == null) {
      return false;
    }
    IXTypeBinding xDeclaringClass = xFieldBinding.getDeclaringClass();

    if ( xDeclaringClass == null) {
      return false;
    }
    String sQualifiedName = null;
    // Local classes are compared by binary name and all others by qualified name, so _sFieldQName
    // must be given in the matching form.
    if ( xDeclaringClass.isLocal()) { 
      sQualifiedName = xDeclaringClass.getBinaryName();
    } else {
      sQualifiedName = xDeclaringClass.getQualifiedName();
    }
    if ( !_sFieldQName.equals(sQualifiedName)) {
      return false;
    }
    String sFieldId=null;
    try {
      // enum constant type could not be generic
      if ( bIsEnumconstant) {
        // Enum constants build their id from the declaring type id plus the constant name, and
        // only when that type lies in the context's range; other fields take their id from their
        // declaration.
        if(!xDeclaringClass.isInRangeOfContext()) return false;
        sFieldId = UniqueIdBuilder.createId(UniqueIdBuilder.getTypeId(xDeclaringClass), xFieldBinding.getName());
      } else {
        IXVariableDeclaration xFieldDeclaration = xFieldBinding.getVariableDeclaration();
        if ( xFieldDeclaration == null) {
          return false;  
        }
        sFieldId = UniqueIdBuilder.getFieldId( xFieldDeclaration);  
      }
      
      if (!_sFieldId.equals(sFieldId)){
        return false;
      }
      _isUsed = true;
      return true;
    } catch (ParseException e) {
      Logger.getLogger().debug(e);
      return false;
    } catch (BigFileException e) {
      Logger.getLogger().debug(e);
      return false;
    }
  }
  
  public boolean isUsed() {
    return _isUsed;
  }
}
