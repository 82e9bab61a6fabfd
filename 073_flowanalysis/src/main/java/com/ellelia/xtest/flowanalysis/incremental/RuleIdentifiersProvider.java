package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Gives every rule (rule identifier plus descriptor ordinal) a short number used in stored data.
 * With a file the numbers are kept between runs, so stored data keeps referring to the same rules.
 */
public class RuleIdentifiersProvider {

  private final File _file;
  /**
   * Maps a key of the form "ruleId#ordinal" to its number.
   */
  private final Map<String, Short> _identifiers = new HashMap<String, Short>();

  /**
   * @param file where the numbers are kept; <code>null</code> keeps them in memory only
   */
  public RuleIdentifiersProvider( File file ) {
    _file = file;
    load();
  }

  public RuleIdentifiersProvider() {
    this( null );
  }

  /**
   * Synchronized so that two threads never hand out the same number for different keys.
   */
  public synchronized short getRuleIdentifier( IRuleEnforcer enforcer ) {
    String sKey = getKey( enforcer.getDescriptor() );
    Short identifier = _identifiers.get( sKey );
    if( identifier == null ) {
      // The next number is the count of known keys. With 3 keys known, the new rule gets 3.
      identifier = Short.valueOf( (short)_identifiers.size() );
      _identifiers.put( sKey, identifier );
      // The file is rewritten before the new number is returned.
      save();
    }
    return identifier.shortValue();
  }

  /**
   * The result holds one number per enforcer, in the order of the array.
   */
  public Collection<Short> getRuleIdentifiers( IRuleEnforcer[] enforcers ) {
    List<Short> result = new ArrayList<Short>( enforcers.length );
    for( IRuleEnforcer enforcer : enforcers ) {
      result.add( Short.valueOf( getRuleIdentifier( enforcer ) ) );
    }
    return result;
  }

  static String getKey( IRuleDescriptor descriptor ) {
    // For example, a rule with id RULE and descriptor ordinal 2 gives "RULE#2".
    return descriptor.getRuleDescription().getRuleId() + '#' + descriptor.getDecriptorOrdinalNumber();
  }

  private void load() {
    if( _file == null || !_file.isFile() ) {
      return;
    }
    Properties properties = new Properties();
    try( InputStream in = new FileInputStream( _file ) ) {
      properties.load( in );
      for( String sKey : properties.stringPropertyNames() ) {
        // A value that is not a short throws NumberFormatException, which is caught below.
        _identifiers.put( sKey, Short.valueOf( properties.getProperty( sKey ) ) );
      }
    } catch( IOException | NumberFormatException e ) {
      Logger.INSTANCE.warn( e );
      // Any read or parse failure drops all numbers, so numbering restarts from 0.
      _identifiers.clear();
    }
  }

  private void save() {
    if( _file == null ) {
      return;
    }
    Properties properties = new Properties();
    for( Map.Entry<String, Short> entry : _identifiers.entrySet() ) {
      properties.setProperty( entry.getKey(), entry.getValue().toString() );
    }
    // Creates the directory of the file when it is missing.
    _file.getParentFile().mkdirs();
    try( OutputStream out = new FileOutputStream( _file ) ) {
      properties.store( out, null );
    } catch( IOException e ) {
      Logger.INSTANCE.warn( e );
    }
  }
}
