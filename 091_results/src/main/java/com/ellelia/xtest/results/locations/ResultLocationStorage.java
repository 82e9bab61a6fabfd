/*
 * Turns the attributes a location owner already carries into java.util.Properties for storage, in
 * either a legacy or a current key layout. The constructor picks the legacy key prefixes from the
 * owner's concrete type, along with whether file hashes are stored by default. The store methods
 * then copy the non-null values of keys such as locHash, lnHash, uri, symbol data and project data
 * into a fresh Properties object. Hashes, URIs and project data are only read from the owner here,
 * never computed, so the owner must already hold them for those keys to appear. Five of the public
 * methods return empty properties when the owner is null, which happens when the entity
 * constructor cannot adapt its entity.
 */
package com.ellelia.xtest.results.locations;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.IAttributedEntity;
import com.ellelia.xtest.common.api.IAttributedTestableInput;
import com.ellelia.xtest.common.api.IBinaryTestableInput;
import com.ellelia.xtest.common.api.ICompilableTestableInput;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.IProjectTestableInput;
import com.ellelia.xtest.common.api.IRemoteTestableInput;
import com.ellelia.xtest.common.api.IRuntimeBinaryTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.inputs.IClassFileTestableInput;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.results.api.IReviewViolation;
import com.ellelia.xtest.scope.api.IScopeResult;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.BitSet;
import java.util.Properties;

/**
 * Facility of storing location data in the {@link Properties} object. 
 *
 */
public class ResultLocationStorage {

  /**
   * initPrefixes must run after _locationOwner is assigned, because it inspects the owner's type.
   * A null owner falls through to the srcRng prefixes.
   */
  public ResultLocationStorage( final ILocationOwner locationOwner ) {
    _locationOwner = locationOwner;
    initPrefixes();
  }

  /**
   * Storage of the location of a result or path element; an entity without a location stores
   * nothing.
   */
  public ResultLocationStorage( final IAttributedEntity entity ) {
    this( ResultLocationUtil.adaptToLocationOwner( entity ) );
  }

  /**
   * Overrides the default set in initPrefixes, which is true only for a ResultLocationOwner whose
   * entity is an IReviewViolation. storeLocation(IParasoftServiceContext) resets this flag on
   * every call.
   */
  public void setStoreFileHash( final boolean bStoreFileHash ) {
    _bStoreFileHash = bStoreFileHash;
  }

  /**
   * Stores violation's location, hash, and file path.
   */
  public Properties storeLocation( final boolean bLegacy ) {
    // In legacy mode the file hash goes under the hash prefix plus "hash": "hash" for a
    // ResultLocationOwner, "srcRnghash" for other owners. locType is then set to "sr". A
    // CauseLocationOwner has a null hash prefix, so neither key is written for it.
    Properties result = new Properties();
    if( bLegacy && _sLegacyHashAttrPrefix != null ) {
      String locHash = _locationOwner.getAttribute( "locHash" );
      if( locHash != null ) {
        result.setProperty( _sLegacyHashAttrPrefix + "hash", locHash );
      }

      result.setProperty( "locType", "sr" );
    }

    // The line hash and optional file hash are stored only when the input yields a location
    // string. The legacy location key is the prefix plus "File", e.g. "locFile" or
    // "FirstElSrcRngFile".
    ITestableInput testableInput = _locationOwner.getTestableInput();
    String sLocation = ResultLocationUtil.getLocationString( testableInput );
    if( sLocation != null ) {
      String sKey = bLegacy ? _sLegacyLocAttrPrefix + "File" : "loc";
      result.setProperty( sKey, sLocation );
      String sLineHash = _locationOwner.getAttribute( "lnHash" );
      if( sLineHash != null ) {
        String sLineHashKey = bLegacy ? "lineHash" : "lnHash"; //$NON-NLS-1$
        result.setProperty( sLineHashKey, sLineHash );
      }

      // For a ResultLocationOwner in legacy mode with the flag set, both branches write the same
      // locHash value under the same "hash" key.
      if( _bStoreFileHash ) {
        String locHash = _locationOwner.getAttribute( "locHash" );
        if( locHash != null ) {
          result.setProperty( "hash", locHash );
        }
      }
    }

    return result;
  }

  /**
   * Stores the location (non-legacy form); file hashes are stored for every context but a test
   * configuration one.
   */
  public Properties storeLocation( final IParasoftServiceContext context ) {
    if( _locationOwner == null ) {
      return new Properties();
    }
    // A test configuration context stores no file hash and any other context does, replacing
    // whatever default initPrefixes chose.
    setStoreFileHash( !(context instanceof ITestConfigurationServiceContext) );
    return storeLocation( false );
  }

  /**
   * Stores the location and range in the legacy form.
   */
  public Properties storeLegacyLocation( final IParasoftServiceContext context ) {
    Properties result = new Properties();
    if( _locationOwner == null ) {
      return result;
    }
    // Range keys are merged after the location keys, so a range key that matches a location key
    // replaces it.
    result.putAll( storeLocation( true ) );
    result.putAll( storeRange( true, true ) );
    return result;
  }

  /**
   * Stores the range in the non-legacy form.
   */
  public Properties storeRange() {
    return storeRange( false );
  }

  public Properties storeRange( final boolean bLegacy ) {
    if( _locationOwner == null ) {
      return new Properties();
    }
    return storeRange( bLegacy, true );
  }

  /**
   * Stores location and hash for the main owner
   */
  public Properties storeFullLocation() {
    Properties properties = new Properties();
    if( _locationOwner == null ) {
      return properties;
    }
    storePaths( _locationOwner, properties );

    storeAdditionalAttributes( _locationOwner, properties );

    // Author, filter id and line counts are added only for a ResultLocationOwner whose entity is
    // an IScopeResult.
    if( _locationOwner instanceof ResultLocationOwner ) {
      IAttributedEntity entity = _locationOwner.getProcessedEntity();
      if( entity instanceof IScopeResult ) {
        storeAuthor( _locationOwner, properties );

        IScopeResult scopeResult = (IScopeResult)entity;

        String sRejectedByFilter = scopeResult.rejectedByFilterId();
        // A null or empty filter id writes no rejBy key.
        if( sRejectedByFilter != null && sRejectedByFilter.length() > 0 ) {
          properties.setProperty( "rejBy", sRejectedByFilter );
        }

        int totalLines = scopeResult.getTotalLines();
        properties.setProperty( "totLns", String.valueOf( totalLines ) );

        BitSet linesToCheck = scopeResult.getLinesToCheck();
        // A null linesToCheck counts as every line accepted. accLns is written only when fewer
        // lines are accepted: 120 total lines with 30 bits set stores totLns=120 and accLns=30,
        // while 120 of 120 stores totLns alone.
        int acceptedLines = linesToCheck == null ? totalLines : linesToCheck.cardinality();
        if( acceptedLines < totalLines ) {
          properties.setProperty( "accLns", String.valueOf( acceptedLines ) );
        }
      }
    }

    // The file hash is copied under "hash" for every owner type, regardless of _bStoreFileHash.
    String locHash = _locationOwner.getAttribute( "locHash" );
    if( locHash != null ) {
      properties.setProperty( "hash", locHash );
    }

    return properties;
  }

  /**
   * In legacy mode the range keys are prefixed with the location prefix from initPrefixes and
   * bStoreLineNumber is honoured; the non-legacy form ignores bStoreLineNumber.
   */
  public Properties storeRange( final boolean bLegacy, final boolean bStoreLineNumber ) {
    Properties result = new Properties();
    ISourceRange range = _locationOwner.getSourceRange();
    if( range != null ) {
      Properties properties = null;
      if( bLegacy ) {
        properties = XMLUtil.storePrefixedSourceRange( range, _sLegacyLocAttrPrefix, bStoreLineNumber );
      } else {
        properties = XMLUtil.storeSourceRange( range );
      }
      result.putAll( properties );
    }
    return result;
  }

  /**
   * ResultLocationOwner uses "loc" for locations and an empty hash prefix. CauseLocationOwner uses
   * "FirstElSrcRng" and no hash prefix at all. Any other owner, including null, uses "srcRng" for
   * both.
   */
  private void initPrefixes() {
    if( _locationOwner instanceof ResultLocationOwner ) {
      _sLegacyLocAttrPrefix = "loc";
      _sLegacyHashAttrPrefix = ""; //$NON-NLS-1$
      IAttributedEntity entity = _locationOwner.getProcessedEntity();
      if( entity instanceof IReviewViolation ) {
        _bStoreFileHash = true;
      }
    } else if( _locationOwner instanceof CauseLocationOwner ) {
      _sLegacyLocAttrPrefix = "FirstElSrcRng";
      _sLegacyHashAttrPrefix = null;
    } else {
      _sLegacyLocAttrPrefix = "srcRng";
      _sLegacyHashAttrPrefix = "srcRng";
    }
  }
  
  private static void storeAuthor( final ILocationOwner locationOwner, final Properties storedLocation ) {
    String auth = locationOwner.getAttribute( "auth" );
    if( !UString.isEmpty( auth ) ) {
      storedLocation.setProperty( "auth", auth );
    }
  }

  private static void storePaths( final ILocationOwner processed, final Properties result ) {
    ITestableInput testableInput = processed.getTestableInput();

    // uri is copied only for file, remote or binary inputs, the same input kinds for which
    // ResultLocationProcessor writes it. Each block below applies independently, so an input
    // implementing several interfaces gets every matching key.
    if( (testableInput instanceof IFileTestableInput)
        || (testableInput instanceof IRemoteTestableInput)
        || (testableInput instanceof IBinaryTestableInput) ) {
      String sUri = processed.getAttribute( "uri" );
      if( sUri != null ) {
        result.setProperty( "uri", sUri );
      }
    }

    if( testableInput instanceof IBinaryTestableInput ) {
      String symbolId = processed.getAttribute( "symId" );
      if( symbolId != null ) {
        result.setProperty( "symId", symbolId );
      }

      String symbolHash = processed.getAttribute( "symHash" );
      if( symbolHash != null ) {
        result.setProperty( "symHash", symbolHash );
      }

      // The runtime flag comes from the input type, not from the owner's "runtime" attribute.
      if( testableInput instanceof IRuntimeBinaryTestableInput ) {
        result.setProperty( "runtime", Boolean.TRUE.toString() );
      }
    }

    if( testableInput instanceof ICompilableTestableInput ) {
      String symbols = processed.getAttribute( "sym" );
      if( symbols != null ) {
        result.setProperty( "sym", symbols );
      }
      String binaryHashes = processed.getAttribute( "binHash" );
      if( binaryHashes != null ) {
        result.setProperty( "binHash", binaryHashes );
      }
    }

    if( testableInput instanceof IClassFileTestableInput ) {
      String crcCode = processed.getAttribute( "crc" );
      if( crcCode != null ) {
        result.setProperty( "crc", crcCode );
      }
      String uniqueId = processed.getAttribute( "classId" );
      if( uniqueId != null ) {
        result.setProperty( "classId", uniqueId );
      }
      String classQName = processed.getAttribute( "classQName" );
      if( classQName != null ) {
        result.setProperty( "classQName", classQName );
      }
    }

    if( testableInput instanceof IProjectTestableInput ) {
      String sProject = processed.getAttribute( "project" );
      if( sProject != null ) {
        result.setProperty( "project", sProject );
      }

      String sProjId = processed.getAttribute( "projId" );
      if( sProjId != null ) {
        result.setProperty( "projId", sProjId );
      }

      String sProjRelativePath = processed.getAttribute( "resProjPath" );
      if( sProjRelativePath != null ) {
        result.setProperty( "resProjPath", sProjRelativePath );
      }

      String sProjPath = processed.getAttribute( "projPath" );
      if( sProjPath != null ) {
        result.setProperty( "projPath", sProjPath );
      }
    }
  }

  /**
   * Copies the attributes of an attributed testable input, except the known ones, to the stored location.
   * @param locationOwner owner whose testable input provides the attributes
   * @param storedLocation properties to which the attributes are appended
   */
  private static void storeAdditionalAttributes( final ILocationOwner locationOwner, final Properties storedLocation ) {

    ITestableInput testableInput = locationOwner.getTestableInput();
    if( !(testableInput instanceof IAttributedTestableInput) ) {
      return;
    }
    IAttributedTestableInput attributedTestbleInput = (IAttributedTestableInput)testableInput;

    // Names in KNOWN_ATTRIBUTES are never copied from the input. rejBy and totLns, for instance,
    // are written by storeFullLocation from the scope result instead.
    for( String sName : attributedTestbleInput.getAttributeNames() ) {
      if( UArrays.contains( KNOWN_ATTRIBUTES, sName ) ) {
        continue;
      }
      String sAttributeValue = attributedTestbleInput.getAttribute( sName );
      if( sAttributeValue == null ) {
        continue;
      }
      // replace chars not allowed in XML with question marks
      String sReplacedAttributeValue = XMLUtil.replaceIllegalCharsWithQuestionMarks( sAttributeValue );
      // If the replacement returns null, the original value is stored unchanged.
      storedLocation.setProperty( sName, sReplacedAttributeValue != null ? sReplacedAttributeValue : sAttributeValue );
    }
  }

  /**
   * May be null when the entity could not be adapted; the guarded store methods then return empty
   * properties.
   */
  private final ILocationOwner _locationOwner;
  private String _sLegacyLocAttrPrefix;
  /**
   * Null means legacy storage writes neither the prefixed hash nor locType.
   */
  private String _sLegacyHashAttrPrefix;
  private boolean _bStoreFileHash = false;

  private static final String[] KNOWN_ATTRIBUTES = {
      "lnsToCheck",
      "rejBy",
      "totLns",
      "dup_idx",
  };
}
