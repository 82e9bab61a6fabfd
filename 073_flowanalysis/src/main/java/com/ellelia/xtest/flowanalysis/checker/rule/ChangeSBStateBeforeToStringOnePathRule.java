/*
 * Defines an abstract rule that tracks, along a single path, three model aspects in order:
 * SB_CREATION_MODEL, SB_CHANGE_STATE_MODEL and TO_STRING_ON_SB_MODEL. The model streams given at
 * construction are kept and passed to each enforcer. getEnforcer builds a local subclass of
 * CallMethodsSequenceOnePathRuleEnforcer that fixes these three aspects and their labels. The
 * constructor registers two tracked-variable messages with the base Rule.
 */
package com.ellelia.xtest.flowanalysis.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.forward.CallMethodsSequenceOnePathRuleEnforcer;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.InputStream;
import java.util.LinkedHashMap;

public abstract class ChangeSBStateBeforeToStringOnePathRule extends Rule {
  /**
   * Same array for every enforcer this rule creates; it is set once in the constructor.
   */
  private InputStream[] _modelUrls = null;

  public ChangeSBStateBeforeToStringOnePathRule( String sAnalyzerId, IRuleDescription ruleDescription, InputStream[] modelUrls ) {
    // createTrackedVariablesMessages is static because it must run inside the super(...) argument,
    // before any instance field exists.
    super( sAnalyzerId, ruleDescription, createTrackedVariablesMessages() );
    _modelUrls = modelUrls;
  }

  @Override
  public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
    // The aspect ids and the label strings are matched by position, so SB_CREATION_MODEL goes with
    // "SBCreation". Reordering one array without the other would mislabel the sequence steps.
    class ChangeStringBuilderStateBeforeToStringOnePathRuleEnforcer extends CallMethodsSequenceOnePathRuleEnforcer {
      public ChangeStringBuilderStateBeforeToStringOnePathRuleEnforcer( ParameterizableMap parameters,
                                                                        IRuleDescriptor descriptor,
                                                                        InputStream[] modelUrls ) {
        super( parameters,
               descriptor,
               modelUrls,
               new ModelAspectId[] { ModelAspectId.SB_CREATION_MODEL,
                                     ModelAspectId.SB_CHANGE_STATE_MODEL,
                                     ModelAspectId.TO_STRING_ON_SB_MODEL },
               new String[] { "SBCreation", "SBChangeState", "SBToString" } );
      }
    }
    return new ChangeStringBuilderStateBeforeToStringOnePathRuleEnforcer( params, this, _modelUrls );
  }


  /**
   * A LinkedHashMap keeps insertion order, so "Tracked variables" (created objects) always comes
   * before "Tracked variables 1" (changed objects).
   */
  private static LinkedHashMap<String, String> createTrackedVariablesMessages() {
    LinkedHashMap<String, String> trackedVariablesMessages = new LinkedHashMap<String, String>();
    trackedVariablesMessages.put( "Tracked variables", Messages.ChangeSBStateBeforeToString_CREATED_OBJECTS );
    trackedVariablesMessages.put( "Tracked variables 1", Messages.ChangeSBStateBeforeToString_CHANGED_OBJECTS );
    return trackedVariablesMessages;
  }

}
