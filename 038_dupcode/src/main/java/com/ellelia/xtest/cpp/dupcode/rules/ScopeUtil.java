package com.ellelia.xtest.cpp.dupcode.rules;

import com.ellelia.xtest.cpp.dupcode.IDupCodeConsts.DupCodeScope;
import com.ellelia.xtest.dupcode.api.IDupCodeToken;
import com.ellelia.xtest.dupcode.api.ITokenProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits the token indices of a group of duplicates by the scope in which the rule looks for them.
 */
final class ScopeUtil {

  private ScopeUtil() {}

  static Map<String, List<Integer>> splitTokenIndices( List<Integer> indices, DupCodeScope scope, ITokenProvider tokens ) {
    // With an empty project map, PROJECT scope groups every token by its file path.
    return splitTokenIndices( indices, scope, tokens, Collections.<File, String>emptyMap() );
  }

  /**
   * @return the indices by file, or by project (the project id the map gives for the file of a
   *         token; a file of no project by itself), in their order; <code>null</code> (no split)
   *         for the whole test scope
   */
  static Map<String, List<Integer>> splitTokenIndices( List<Integer> indices, DupCodeScope scope, ITokenProvider tokens,
      Map<File, String> input2ProjectMap ) {
    if( scope == DupCodeScope.TEST_SCOPE ) {
      return null;
    }
    // A LinkedHashMap keeps the groups in the order their first index appears.
    Map<String, List<Integer>> result = new LinkedHashMap<String, List<Integer>>();
    for( Integer index : indices ) {
      IDupCodeToken token = tokens.get( index );
      // Indices with no token are dropped, so the groups can hold fewer indices than given.
      if( token == null ) {
        continue;
      }
      File file = token.getInputKey().getFile();
      // A file the map does not know is keyed by its own path and forms a group alone.
      String sKey = (scope == DupCodeScope.PROJECT) && input2ProjectMap.containsKey( file )
        ? input2ProjectMap.get( file ) : file.getPath();
      List<Integer> group = result.get( sKey );
      if( group == null ) {
        group = new ArrayList<Integer>();
        result.put( sKey, group );
      }
      group.add( index );
    }
    return result;
  }
}
