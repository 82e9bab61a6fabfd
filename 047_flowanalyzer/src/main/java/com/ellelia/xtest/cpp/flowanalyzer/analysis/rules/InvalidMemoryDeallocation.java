/*
 * Defines the invalid-memory-deallocation rule. It hands out an enforcer from the shared
 * flow-analysis library, configured with closing-resource parameters built from the C++ memory
 * descriptor. It also supplies the point, cause, value and error texts used when reporting. The
 * anonymous enforcer subclass points back to this rule through getDescriptor. It maps each kind of
 * origin that cannot be freed (constant, pointer to string constant, pointer to constant, pointer
 * to local or global, shifted pointer) to its own message constant.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.InvalidMemoryDeallocationRuleEnforcer;
import com.ellelia.xtest.flowanalysis.checker.standards.CodingStandardsFARuleStrategy.ClosingResourceParameters;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.Collections;

/**
 * Rule that detects invalid memory deallocation. "Invalid" stands for any
 * deallocation of an object that cannot be deallocated. This object can be a
 * constant, a pointer to a constant or a string constant, a pointer to a local
 * or global variable, or a shifted pointer.
 */
public final class InvalidMemoryDeallocation extends AbstractResourceClosingRule
{
  public InvalidMemoryDeallocation( String sAnalyzerId, IRuleDescription desc )
  {
    super( sAnalyzerId, desc );
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap oParameters )
  {
    // A new enforcer is built on every call, each with its own ClosingResourceParameters wrapping
    // the memory descriptor that CppCSFARuleStrategy returns for an empty map; caller-supplied
    // settings reach the enforcer only through oParameters.
    return new InvalidMemoryDeallocationRuleEnforcer( oParameters,
        new ClosingResourceParameters( CppCSFARuleStrategy.getMemoryDescriptor( Collections.EMPTY_MAP ) ) ) {

      @Override
      public IRuleDescriptor getDescriptor()
      {
        // Returns the enclosing rule instance, not the enforcer itself, so the enforcer's
        // descriptor is this rule with its message overrides below.
        return InvalidMemoryDeallocation.this;
      }

      @Override
      protected String getOriginMessageForConstant()
      {
        // Each of the six origin getters returns one fixed message constant for one kind of
        // origin; only the constant differs between them.
        return Messages.INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_CONSTANT;
      }

      @Override
      protected String getOriginMessageForPointerToStringConstant()
      {
        return Messages.INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_POINTER_TO_STRING_CONSTANT;
      }

      @Override
      protected String getOriginMessageForPointerToConstant()
      {
        return Messages.INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_POINTER_TO_CONSTANT;
      }

      @Override
      protected String getOriginMessageForPointerToLocalVar()
      {
        return Messages.INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_POINTER_TO_LOCAL;
      }

      @Override
      protected String getOriginMessageForPointerToGlobalVar()
      {
        return Messages.INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_POINTER_TO_GLOBAL;
      }

      @Override
      protected String getOriginMessageShiftedPointer()
      {
        return Messages.INVALID_MEMORY_DEALLOCATION_ORIGIN_MESSAGE_SHIFTED_POINTER;
      }
    };
  }

  @Override
  public String getDefaultPointMessage()
  {
    // Fully qualified name of the Messages class in this same package, so it is the same class as
    // the unqualified Messages used in the enforcer above.
    return com.ellelia.xtest.cpp.flowanalyzer.analysis.rules.Messages.INVALID_MEMORY_DEALLOCATION_RULE_USAGE;
  }

  @Override
  public String getDefaultCauseMessage()
  {
    return com.ellelia.xtest.cpp.flowanalyzer.analysis.rules.Messages.INVALID_MEMORY_DEALLOCATION_RULE_SOURCE;
  }

  @Override
  public String getTrackedVariablesMessage()
  {
    return com.ellelia.xtest.cpp.flowanalyzer.analysis.rules.Messages.INVALID_MEMORY_DEALLOCATION_RULE_VALUE;
  }

  @Override
  public String[] getErrorMessagePatterns()
  {
    // A new one-element array is returned on each call, so a caller changing it does not affect
    // later calls; index 0 holds the only pattern.
    return new String[] { com.ellelia.xtest.cpp.flowanalyzer.analysis.rules.Messages.INVALID_MEMORY_DEALLOCATION_RULE_MESSAGE };
  }
}
