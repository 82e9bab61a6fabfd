package com.ellelia.xtest.configuration.rules;

import com.ellelia.xtest.configuration.api.rules.ICategoryDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Properties;

/**
 * Translatable texts of rule descriptions. They are kept in a properties file beside the rules
 * file (<code>rules.xml</code> -&gt; <code>rules.properties</code>, or
 * <code>rules_&lt;language&gt;.properties</code> for the current language) under the keys
 * <code>&lt;categoryId&gt;.description</code>, <code>&lt;ruleId&gt;.header</code>,
 * <code>&lt;ruleId&gt;.msg.&lt;index&gt;</code> and <code>&lt;ruleId&gt;.param.&lt;name&gt;</code>.
 */
public final class RuleIntlUtil {

  private static final String PROPERTIES_EXTENSION = ".properties"; //$NON-NLS-1$

  private RuleIntlUtil() {}

  /**
   * e.g. category "NAMING" gives the key "NAMING.description".
   */
  public static String getCategoryDescriptionKey( String sCategoryId ) {
    return sCategoryId + ".description"; //$NON-NLS-1$
  }

  public static String getRuleHeaderKey( String sRuleId ) {
    return sRuleId + ".header"; //$NON-NLS-1$
  }

  /**
   * Puts the translatable texts of the categories and rules into the properties.
   */
  public static void collectIntlProperties( Properties props, Collection<ICategoryDescription> categories,
    Collection<IRuleDescription> rules ) {
    // Entries with a null text are skipped. Properties.setProperty replaces an existing key, so a
    // later category or rule with the same id wins.
    for( ICategoryDescription category : categories ) {
      if( category.getDescription() != null ) {
        props.setProperty( getCategoryDescriptionKey( category.getCategoryId() ), category.getDescription() );
      }
    }
    for( IRuleDescription rule : rules ) {
      if( rule.getHeader() != null ) {
        props.setProperty( getRuleHeaderKey( rule.getRuleId() ), rule.getHeader() );
      }
      IRuleDescriptionBody body = rule.getBody();
      if( body != null ) {
        for( IRuleDescriptionBody.Element element : body.getElements() ) {
          collectBodyTexts( props, rule.getRuleId(), element );
        }
      }
    }
  }

  /**
   * Loads the translatable texts kept beside the rules file; empty when there are none.
   */
  public static Properties loadIntlProperties( URL rulesFile ) {
    Properties props = new Properties();
    if( rulesFile == null ) {
      return props;
    }
    String sRulesFile = rulesFile.toExternalForm();
    int dotIndex = sRulesFile.lastIndexOf( '.' );
    // Drops the extension only when the last dot comes after the last slash, e.g.
    // "file:/x/rules.xml" gives "file:/x/rules", while "file:/x.d/rules" stays whole.
    String sBase = dotIndex > sRulesFile.lastIndexOf( '/' ) ? sRulesFile.substring( 0, dotIndex ) : sRulesFile;
    // The language file and the base file are not merged: the base file is read only when the
    // language file cannot be opened.
    if( !load( props, sBase + '_' + Locale.getDefault().getLanguage() + PROPERTIES_EXTENSION ) ) {
      load( props, sBase + PROPERTIES_EXTENSION );
    }
    return props;
  }

  /**
   * Returns false when the file cannot be opened or read, so the caller can fall back. Only a
   * malformed url is logged; a missing file is normal and stays silent.
   */
  private static boolean load( Properties props, String sUrl ) {
    try( InputStream in = new URL( sUrl ).openStream() ) {
      props.load( in );
      return true;
    } catch( MalformedURLException e ) {
      Logger.getLogger().warn( e );
      return false;
    } catch( IOException e ) {
      return false;
    }
  }

  private static void collectBodyTexts( Properties props, String sRuleId, IRuleDescriptionBody.Element element ) {
    // An element without a "value" attribute adds nothing itself, but its children are still
    // visited.
    String sValue = element.getAttributes().get( "value" ); //$NON-NLS-1$
    if( sValue != null ) {
      // A "msg" element needs an index and a "param" element needs a name, e.g. rule "R1" with msg
      // index 2 gives the key "R1.msg.2". A repeated key keeps the last value.
      if( "msg".equals( element.getName() ) && (element.getAttributes().get( "index" ) != null) ) { //$NON-NLS-1$ //$NON-NLS-2$
        props.setProperty( sRuleId + ".msg." + element.getAttributes().get( "index" ), sValue ); //$NON-NLS-1$ //$NON-NLS-2$
      } else if( "param".equals( element.getName() ) && (element.getAttributes().get( "name" ) != null) ) { //$NON-NLS-1$ //$NON-NLS-2$
        props.setProperty( sRuleId + ".param." + element.getAttributes().get( "name" ), sValue ); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    for( IRuleDescriptionBody.Element child : element.getChildren() ) {
      collectBodyTexts( props, sRuleId, child );
    }
  }

}
