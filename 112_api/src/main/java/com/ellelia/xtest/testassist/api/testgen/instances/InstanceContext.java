/*
 * Mutable holder for the code that creates one instance: the unit, the variable name, the creation
 * call, and three line lists for argument setup, additional setup and general lines. The list
 * getters return the internal lists themselves, so callers fill them by appending to what they get
 * back.
 */
package com.ellelia.xtest.testassist.api.testgen.instances;

import com.ellelia.xtest.testassist.api.model.IModelUnit;
import com.ellelia.xtest.testassist.api.testgen.ITestGenerationContext;

import java.util.ArrayList;
import java.util.List;

public class InstanceContext {

  private final IModelUnit _unit;
  private final List<String> _lines = new ArrayList<>();
  private final List<String> _creationArgumentsSetup = new ArrayList<>();
  private final List<String> _additionalSetup = new ArrayList<>();
  private String _varName;
  /**
   * Stays null until setInstanceCreation is called, so getInstanceCreation may return null.
   */
  private String _instanceCreationCall = null;

  public InstanceContext( IModelUnit instanceUnit, String instanceVarName ) {
    _unit = instanceUnit;
    _varName = instanceVarName;
  }

  public IModelUnit getInstanceUnit() {
    return _unit;
  }

  public String getVarName() {
    return _varName;
  }

  public void setVarName( String varName ) {
    _varName = varName;
  }

  /**
   * Unlike setVarName, this asks the context for an unused local name based on varName and stores
   * that name instead.
   */
  public void setUniqueVarName( ITestGenerationContext context, String varName ) {
    String unusedName = context.getUniqueLocalVariableName( varName );
    _varName = unusedName;
  }

  public List<String> getCreationSetupLines() {
    return _creationArgumentsSetup;
  }

  public void setInstanceCreation( String instanceCreation ) {
    _instanceCreationCall = instanceCreation;
  }

  public String getInstanceCreation() {
    return _instanceCreationCall;
  }

  public List<String> getAdditionalSetupLines() {
    return _additionalSetup;
  }

  public List<String> getLines() {
    return _lines;
  }

}
