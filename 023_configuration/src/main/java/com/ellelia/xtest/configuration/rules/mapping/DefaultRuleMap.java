package com.ellelia.xtest.configuration.rules.mapping;

import com.ellelia.xtest.configuration.api.rules.mapping.ICategoryMapping;
import com.ellelia.xtest.configuration.api.rules.mapping.IRuleClone;
import com.ellelia.xtest.configuration.api.rules.mapping.IRuleMap;
import com.ellelia.xtest.configuration.api.rules.mapping.IRuleMapping;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rule map held in lists: rule mappings, rule clones and category mappings.
 */
public class DefaultRuleMap implements IRuleMap {

  private final List<IRuleMapping> _ruleMappings;
  private final List<IRuleClone> _ruleClones;
  private final List<ICategoryMapping> _categoryMappings;

  /**
   * Creates an empty rule map.
   */
  public DefaultRuleMap() {
    this( new ArrayList<IRuleMapping>(), new ArrayList<IRuleClone>(), new ArrayList<ICategoryMapping>() );
  }

  public DefaultRuleMap( List<IRuleMapping> ruleMappings, List<IRuleClone> ruleClones,
    List<ICategoryMapping> categoryMappings ) {
    // Copies the lists, so later changes to the caller's lists do not reach this map.
    _ruleMappings = new ArrayList<IRuleMapping>( ruleMappings );
    _ruleClones = new ArrayList<IRuleClone>( ruleClones );
    _categoryMappings = new ArrayList<ICategoryMapping>( categoryMappings );
  }

  @Override
  public List<IRuleMapping> getRuleMappings() {
    // Returns the internal list, so changes made by the caller change this map. The same holds for
    // the other getters.
    return _ruleMappings;
  }

  @Override
  public List<ICategoryMapping> getCategoryMappings() {
    return _categoryMappings;
  }

  @Override
  public List<IRuleClone> getRuleClones() {
    return _ruleClones;
  }

  /**
   * Returns a new map holding the entries of this map followed by those of the other one.
   */
  @Override
  public DefaultRuleMap mergeWith( IRuleMap other ) {
    // Works on a copy, so this map is unchanged. Duplicates are kept, and a null other map gives a
    // plain copy.
    DefaultRuleMap result = new DefaultRuleMap( _ruleMappings, _ruleClones, _categoryMappings );
    if( other != null ) {
      result._ruleMappings.addAll( other.getRuleMappings() );
      result._ruleClones.addAll( other.getRuleClones() );
      result._categoryMappings.addAll( other.getCategoryMappings() );
    }
    return result;
  }

  @Override
  public void writeXML( OutputStream out ) throws IOException {
    RuleMappingWriter.writeRuleMap( this, out );
  }

  /**
   * Removes the rule mappings and clones with the given new ids and the category mappings with the
   * given category ids.
   */
  @Override
  public void delete( List<String> ids ) {
    // Rule mappings and clones are matched by their new id, not their original one, and ids are
    // compared with equals. The iterator's remove is used because removing through the list while
    // iterating would throw ConcurrentModificationException.
    for( Iterator<IRuleMapping> it = _ruleMappings.iterator(); it.hasNext(); ) {
      if( ids.contains( it.next().getNewId() ) ) {
        it.remove();
      }
    }
    for( Iterator<IRuleClone> it = _ruleClones.iterator(); it.hasNext(); ) {
      if( ids.contains( it.next().getNewId() ) ) {
        it.remove();
      }
    }
    // Category mappings are matched by category id, so one list of ids can remove entries of all
    // three kinds.
    for( Iterator<ICategoryMapping> it = _categoryMappings.iterator(); it.hasNext(); ) {
      if( ids.contains( it.next().getCategoryId() ) ) {
        it.remove();
      }
    }
  }

}
