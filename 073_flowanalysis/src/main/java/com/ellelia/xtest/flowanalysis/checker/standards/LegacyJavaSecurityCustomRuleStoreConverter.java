/*
 * Turns a URL-encoded rule-store string into arrays of type entities and method entities, each
 * carrying keyword sets. Both public entry points decode the string as UTF-8, split it on ';' into
 * entities and skip blank ones. A type part is a run of space-separated keywords ending at the
 * first dotted token, which becomes the type name. A method entity adds ':'-separated method
 * descriptors after such a type part, each giving keywords, a name and an optional bracketed,
 * comma-separated list whose positions choose which keyword set a value goes to. Every call builds
 * its results from scratch and shares no state.
 */
package com.ellelia.xtest.flowanalysis.checker.standards;

import com.ellelia.xtest.flowanalysis.common.text.UString;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class LegacyJavaSecurityCustomRuleStoreConverter {

  private static final String _ENTITY_DELIMITER = ";"; //$NON-NLS-1$

  /**
   * Escaped comma used as a regex by String.split.
   */
  private static final String _COMMA_REGEXP = "\\,"; //$NON-NLS-1$

  private static final String _SPACE_CHAR = " "; //$NON-NLS-1$

  private static final String _METHOD_ENTITY_DELIMITER = ":"; //$NON-NLS-1$

  /**
   * Character class matching either '[' or ']', so both brackets split a method descriptor.
   */
  private static final String _SQUARE_BRACKETS_REGEXP = "[\\[\\]]"; //$NON-NLS-1$

  /**
   * Charset name passed to URLDecoder; if the JVM does not know it, parsing yields an empty array.
   */
  private static final String _UTF8_CANONICAL_NAME = "UTF8"; //$NON-NLS-1$

  public LegacyJavaSecurityCustomRuleStoreConverter() {
    super();
  }

  public static MethodEntity[] parseMethods( String sDescriptor ) {
    try {
      // URLDecoder also turns '+' into a space, so a '+' in stored text becomes a word separator
      // for the later space tokenizing.
      sDescriptor = URLDecoder.decode( sDescriptor, _UTF8_CANONICAL_NAME );
    } catch( UnsupportedEncodingException e ) {
      // On an unknown charset the warning is logged and an empty result is returned instead of an
      // exception.
      Logger.INSTANCE.warn( e );
      return new MethodEntity[ 0 ];
    }
    final List<MethodEntity> entities = new ArrayList<MethodEntity>();
    // String.split drops trailing empty strings and blank middle entries are skipped below, so
    // "a.B;;" yields a single entity.
    final String[] asEntities = sDescriptor.split( _ENTITY_DELIMITER );
    for( int i = 0; i < asEntities.length; i++ ) {
      final String sCurrentEntityDescriptor = asEntities[ i ].trim();
      if( sCurrentEntityDescriptor.length() == 0 ) {
        continue;
      }
      // An entity with no ':' or with nothing after the type part adds no methods.
      processMethodEntities( entities, sCurrentEntityDescriptor );
    }
    return entities.toArray( new MethodEntity[ entities.size() ] );
  }

  public static TypeEntity[] parseTypes( String sDescriptor ) {
    try {
      sDescriptor = URLDecoder.decode( sDescriptor, _UTF8_CANONICAL_NAME );
    } catch( UnsupportedEncodingException e ) {
      Logger.INSTANCE.warn( e );
      return new TypeEntity[ 0 ];
    }
    final List<TypeEntity> entities = new ArrayList<TypeEntity>();
    final String[] asEntities = sDescriptor.split( _ENTITY_DELIMITER );
    for( int i = 0; i < asEntities.length; i++ ) {
      final String sCurrentEntityDescriptor = asEntities[ i ].trim();
      if( sCurrentEntityDescriptor.length() == 0 ) {
        continue;
      }
      processTypeEntity( entities, sCurrentEntityDescriptor );
    }
    return entities.toArray( new TypeEntity[ entities.size() ] );
  }

  private static void processTypeEntity( List<TypeEntity> entities, String sCurrentEntityDescriptor ) {
    final TypeEntity typeEntity = new TypeEntity();
    final String[] asTokens = parseTypeDescription( sCurrentEntityDescriptor );
    // Example: "tainted java.lang.String" gives tokens [tainted, java.lang.String], one keyword,
    // type name java.lang.String and keywords {tainted}.
    final int numberOfKeywords = asTokens.length - 1;
    typeEntity.setTypeName( asTokens[ numberOfKeywords ] );
    final String[] asKeywords = new String[ numberOfKeywords ];
    System.arraycopy( asTokens, 0, asKeywords, 0, numberOfKeywords );
    typeEntity.addEntityKeywords( asKeywords );
    entities.add( typeEntity );
  }

  private static void processMethodEntities( List<MethodEntity> entities, String sCurrentMethodsDescriptor ) {
    // StringTokenizer merges adjacent ':' so empty method slots never appear as tokens, and the
    // first token is always the type part. Example: "sink java.sql.Statement:execute[,,q]:close"
    // gives type java.sql.Statement with keyword sink and two methods, execute and close.
    final StringTokenizer st = new StringTokenizer( sCurrentMethodsDescriptor, _METHOD_ENTITY_DELIMITER );
    // A type part with no method after it produces nothing.
    if( st.countTokens() < 2 ) {
      return;
    }
    final String sTypeDescriptor = st.nextToken();
    final String[] asTokens = parseTypeDescription( sTypeDescriptor );
    final int numberOfKeywords = asTokens.length - 1;
    final String sRelatedTypeName = asTokens[ numberOfKeywords ];
    final String[] asKeywords = new String[ numberOfKeywords ];
    System.arraycopy( asTokens, 0, asKeywords, 0, numberOfKeywords );
    while( st.hasMoreTokens() ) {
      // Each method gets its own entity preloaded with the type part's name and keywords, so
      // method-level keywords later land in the same keyword set as the type's.
      final MethodEntity methodEntity = new MethodEntity();
      methodEntity.setDeclaringTypeName( sRelatedTypeName );
      methodEntity.addEntityKeywords( asKeywords );
      final String sCurrentMethodDescriptor = st.nextToken().trim();
      // A descriptor of only spaces is dropped along with the entity already created for it.
      if( sCurrentMethodDescriptor.length() == 0 ) {
        continue;
      }
      parseMethodDescriptor( methodEntity, sCurrentMethodDescriptor );
      entities.add( methodEntity );
    }
  }

  private static void parseMethodDescriptor( MethodEntity methodEntity, String sCurrentMethodDescriptor ) {
    // Example: "static run [r, this, p]" splits into ["static run ", "r, this, p"]; index 0 gives
    // name and keywords, index 1 the bracket content, and anything after a second bracket pair is
    // ignored.
    final String[] asFragments = sCurrentMethodDescriptor.split( _SQUARE_BRACKETS_REGEXP );
    for( int i = 0; i < asFragments.length; i++ ) {
      final String sCurrentSection = asFragments[ i ].trim();
      if( sCurrentSection.length() == 0 ) {
        continue;
      }
      // Switching on the raw index keeps positions fixed when an earlier fragment was skipped; a
      // descriptor starting with '[' has an empty fragment 0, so its method name stays null.
      switch( i ) {
        case 0:
          processMethodNameAndKeywords( methodEntity, sCurrentSection );
          break;
        case 1:
          processAdditionalKeywords( methodEntity, sCurrentSection );
          break;
        default:
          break;
      }
    }
  }

  private static void processAdditionalKeywords( MethodEntity methodEntity, String sParametersDescriptor ) {
    // Slot position decides the set: in "r, this, p" index 0 is a defined variable, 1 the target
    // object and 2 a parameter; slots past the third are ignored.
    final String[] asFragments = sParametersDescriptor.split( _COMMA_REGEXP );
    for( int i = 0; i < asFragments.length; i++ ) {
      final String sCurrentToken = asFragments[ i ].trim();
      // Skipping keeps later indexes intact, so "[, obj]" sets only the target object keyword
      // "obj".
      if( sCurrentToken.length() == 0 ) {
        continue;
      }
      switch( i ) {
        case 0:
          methodEntity.addDefinedVariableKeyword( sCurrentToken );
          break;
        case 1:
          // setTargetObjectKeywords adds to the existing set without clearing it.
          methodEntity.setTargetObjectKeywords( new String[] { sCurrentToken } );
          break;
        case 2:
          methodEntity.addParameterKeyword( sCurrentToken );
          break;
        default:
          break;
      }
    }
  }

  private static void processMethodNameAndKeywords( MethodEntity methodEntity, String sCurrentSection ) {
    // Only ' ' separates tokens, so a tab stays inside a token.
    final StringTokenizer st = new StringTokenizer( sCurrentSection, _SPACE_CHAR );
    while( st.hasMoreTokens() ) {
      final String sCurrentToken = st.nextToken();
      // The last token is the method name and all earlier ones are keywords: "static run" gives
      // name run and keyword static.
      if( !st.hasMoreTokens() ) {
        methodEntity.setMethodName( sCurrentToken );
        continue;
      }
      methodEntity.addEntityKeywords( new String[] { sCurrentToken } );
    }
  }

  // Collects keyword tokens up to and including the first token containing a dot (the qualified type name).
  private static String[] parseTypeDescription( String sCurrentTypeDescriptor ) {
    final StringTokenizer st = new StringTokenizer( sCurrentTypeDescriptor, _SPACE_CHAR );
    List<String> tokens = new ArrayList<String>();
    while( st.hasMoreTokens() ) {
      String sCurrentFragment = st.nextToken();
      // The dotted token is added before the loop stops, so when present it is always the last
      // element and any later words are dropped.
      if( sCurrentFragment.indexOf( '.' ) != -1 ) {
        tokens.add( sCurrentFragment );
        break;
      } else {
        tokens.add( sCurrentFragment );
      }
    }
    return UString.toStringArray( tokens );
  }

  /**
   * Keywords live in a HashSet, so duplicates collapse and order is not kept; getEntityKeywords
   * returns the live set, so a caller's changes show up in the entity.
   */
  public abstract static class ModelEntity {

    private final Set<String> _keyWordSet = new HashSet<String>();

    public void addEntityKeywords( String[] asKeywords ) {
      for( int i = 0; i < asKeywords.length; i++ ) {
        _keyWordSet.add( asKeywords[ i ] );
      }
    }

    public final Set<String> getEntityKeywords() {
      return _keyWordSet;
    }
  }

  public static final class TypeEntity extends ModelEntity {

    /**
     * Stays null until setTypeName is called.
     */
    private String _sQualifiedName = null;

    public String getTypeQualifiedName() {
      return _sQualifiedName;
    }

    public void setTypeName( String sQualifiedName ) {
      _sQualifiedName = sQualifiedName;
    }
  }

  /**
   * Adds a declaring type name, a method name and three keyword sets filled from bracket positions
   * 0, 1 and 2; the getters return the live sets, and the method name stays null when the
   * descriptor has no text before '['.
   */
  public static final class MethodEntity extends ModelEntity {

    private String _sMethodName = null;

    private String _sDeclaringTypeName = null;

    private final Set<String> _parameterKeywords = new HashSet<String>();

    private final Set<String> _targetObjectKeywords = new HashSet<String>();

    private final Set<String> _definedVariableKeywords = new HashSet<String>();

    public Set<String> getDefinedVariableKeywords() {
      return _definedVariableKeywords;
    }

    public void addDefinedVariableKeyword( String sDefinedVariableKeyword ) {
      _definedVariableKeywords.add( sDefinedVariableKeyword );
    }

    public Set<String> getParameterKeywords() {
      return _parameterKeywords;
    }

    public void addParameterKeyword( String sParameterKeyword ) {
      _parameterKeywords.add( sParameterKeyword );
    }

    public Set<String> getTargetObjectKeywords() {
      return _targetObjectKeywords;
    }

    public void setTargetObjectKeywords( String[] asTargetObjectKeywords ) {
      for( int i = 0; i < asTargetObjectKeywords.length; i++ ) {
        _targetObjectKeywords.add( asTargetObjectKeywords[ i ] );
      }
    }

    public String getDeclaringTypeName() {
      return _sDeclaringTypeName;
    }

    public void setDeclaringTypeName( String sTypeName ) {
      _sDeclaringTypeName = sTypeName;
    }

    public String getMethodName() {
      return _sMethodName;
    }

    public void setMethodName( String sMethodName ) {
      _sMethodName = sMethodName;
    }
  }
}
