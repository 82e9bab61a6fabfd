package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.common.matchers.HashSetMatcher;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.language.api.models.ElementInfo;
import com.ellelia.xtest.language.api.models.IElementInfo;
import com.ellelia.xtest.language.api.models.MatchedMethodPattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the tables of methods and APIs kept in the test configuration (see
 * {@link TableStoreConverter} for their encoding).
 */
public final class UTableViewer {

  private UTableViewer() {}

  /**
   * Visitor of the APIs of an API table: predefined APIs (those with an id, the name of their model
   * group) and the active user defined APIs with their index among the user defined ones.
   */
  public interface IApiInfoVisitor {
    void visitActiveApi( IElementInfo apiInfo, int index );

    void visitPredefinedApi( IElementInfo apiInfo );
  }

  /**
   * Visits the APIs of the table stored under the key and returns the matcher of the groups of the
   * active predefined APIs.
   */
  public static ISimpleMatcher visitCustomApisAndGetActivePredefinedApisMatcher( String sKey, IApiInfoVisitor visitor ) {
    // The table text comes from the test configuration properties; the key is also handed to the
    // decoder.
    String sValue = FAGlobalProperties.INSTANCE.getTestConfigProperties().getProperty( sKey );
    Map<String, Object> activeGroups = new HashMap<String, Object>();
    // Counts every user defined API, active or not, so the index passed to visitActiveApi is the
    // position among all user defined entries. With entries inactive then active, the active one
    // gets index 1.
    int customIndex = 0;
    for( IElementInfo api : decodePrefStoreDescriptor( sKey, sValue, false ) ) {
      if( api.getId() != null ) {
        // Predefined APIs are visited whether active or not; only active ones go into the matcher,
        // keyed by their id.
        visitor.visitPredefinedApi( api );
        if( api.isActive() ) {
          activeGroups.put( api.getId(), api );
        }
      } else {
        if( api.isActive() ) {
          visitor.visitActiveApi( api, customIndex );
        }
        customIndex++;
      }
    }
    // The map keys are the ids of the active predefined groups; the values are their element
    // infos.
    return new HashSetMatcher<Object>( activeGroups );
  }

  public static List<IElementInfo> decodePrefStoreDescriptor( String sValue, boolean bSkipDisabledElements ) {
    // A null key is passed to the decoder.
    return TableStoreConverter.decode( null, sValue, bSkipDisabledElements );
  }

  public static List<IElementInfo> decodePrefStoreDescriptor( String sKey, String sValue, boolean bSkipDisabledElements ) {
    return TableStoreConverter.decode( sKey, sValue, bSkipDisabledElements );
  }

  /**
   * Decodes a table of methods, keeping only the entries that name a method.
   */
  public static List<IElementInfo> decodePrefStoreDescriptorForMethods( String sKey, String sValue,
                                                                        boolean bSkipDisabledElements ) {
    List<IElementInfo> result = new ArrayList<IElementInfo>();
    for( IElementInfo element : TableStoreConverter.decode( sKey, sValue, bSkipDisabledElements ) ) {
      // Entries that are not ElementInfo, or whose method name is null, are dropped.
      if( element instanceof ElementInfo && ( (ElementInfo)element ).getMethodName().getValue() != null ) {
        result.add( element );
      }
    }
    return result;
  }

  public static MatchedMethodPattern[] createMatchedMethodPatternsFromPrefStoreDescriptor( String sValue ) {
    // Disabled elements are skipped while decoding; the list overload also skips inactive ones.
    return createMatchedMethodPatternsFromPrefStoreDescriptor( decodePrefStoreDescriptor( sValue, true ) );
  }

  /**
   * Creates the patterns of the active method entries (type, name, number of parameters or -1 for
   * any, definitions in subclasses).
   */
  public static MatchedMethodPattern[] createMatchedMethodPatternsFromPrefStoreDescriptor( List<IElementInfo> elements ) {
    List<MatchedMethodPattern> result = new ArrayList<MatchedMethodPattern>();
    for( IElementInfo element : elements ) {
      if( !element.isActive() || !( element instanceof ElementInfo ) ) {
        continue;
      }
      ElementInfo method = (ElementInfo)element;
      String sName = method.getMethodName().getValue();
      if( sName == null ) {
        continue;
      }
      int parametersCount;
      // A parameters count that cannot be parsed becomes -1, which stands for any number of
      // parameters.
      try {
        parametersCount = method.getParametersCount();
      } catch( NumberFormatException e ) {
        parametersCount = -1;
      }
      result.add( new MatchedMethodPattern( method.getTypeName().getValue(), sName, parametersCount,
                                            method.shouldCheckDefinitionsInSubclasses(), null ) );
    }
    return result.toArray( new MatchedMethodPattern[result.size()] );
  }
}
