package com.ellelia.xtest.configuration.api.rules.mapping;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Holds rule mappings, custom categories and rule clones; the list getters return empty lists, not
 * null, when there is nothing.
 */
public interface IRuleMap {
  /**
   * Returns List of rule mappings.
   * 
   * @return List of rule mappings. never null. it will be a empty list, if no mappings.
   */
  List<IRuleMapping> getRuleMappings();

  /**
   * Returns List of custom categories.
   * 
   * @return List of categories. never null. it will be a empty list, if no categories.
   */
  List<ICategoryMapping> getCategoryMappings();

  /**
   * Returns list of custom rules.
   * 
   * @return List of custom rules, never <code>null</code>
   */
  List<IRuleClone> getRuleClones();

  /**
   * Combines this map with another and returns the combined map.
   */
  IRuleMap mergeWith( IRuleMap other );

  /**
   * Writes the map as XML to the given stream; write failures propagate as IOException.
   */
  void writeXML( OutputStream out ) throws IOException;

  /**
   * Deletes rules. Note that removing the rules will not remove Category elements.
   * 
   * @param ids
   *          - list of id of rules which should be removed
   */
  void delete( List<String> ids );
}
