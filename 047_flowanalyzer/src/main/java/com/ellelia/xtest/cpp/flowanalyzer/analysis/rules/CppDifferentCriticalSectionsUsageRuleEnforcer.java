/*
 * Specializes the different critical sections usage enforcer for C++ by excluding values that are
 * one of the standard lock strategy tags.
 */
package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.checker.rule.MultithreadingRuleParameters;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.forward.DifferentCriticalSectionsUsageRuleEnforcer;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.Arrays;
import java.util.List;

/**
 * Class responsible for analyzing usage of std::mutex API (lock_guard, scoped_lock, unique_lock, shared_lock)
 * 
 *
 */

public class CppDifferentCriticalSectionsUsageRuleEnforcer extends DifferentCriticalSectionsUsageRuleEnforcer {
  
  /**
   * Compared against the global variable's name exactly as getName returns it.
   */
  private List<String> _LOCK_STRATEGIES = Arrays.asList( "defer_lock", "try_to_lock", "adopt_lock" );
  
  public CppDifferentCriticalSectionsUsageRuleEnforcer(MultithreadingRuleParameters multiThreadingParams,
                                                       ParameterizableMap parameters,
                                                       IRuleDescriptor descriptor)
  {
    super(multiThreadingParams, parameters, descriptor);
  }
  
  @Override
  protected boolean isExcludedLockStrategy(ILValue value){
    
    // Only a GlobalVariable whose name is in the list is excluded; locals, fields and every other
    // lvalue return false.
    if(value instanceof GlobalVariable && _LOCK_STRATEGIES.contains( ((GlobalVariable)value).getName() ))
      return true;
    
    return false;
  }
}
