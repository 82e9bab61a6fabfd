package com.ellelia.xtest.configuration.rules;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The description data of a rule created with the rule wizard (a <code>.rule</code> file): its id,
 * category, header, severity name (e.g. "Violation") and documentation. The data is read from the
 * <code>key=value</code> lines of the file (keys <code>id</code>, <code>category</code>,
 * <code>header</code>, <code>severity</code>, <code>description</code>).
 */
public final class WizardRuleFile {

  private final File _file;
  private final String _sId;
  private final String _sCategory;
  private final String _sHeader;
  private final String _sSeverity;
  private final String _sDescription;

  /**
   * Private, so instances come only from getWizardRuleFile, which guarantees a non-null id. Every
   * other value may be null.
   */
  private WizardRuleFile( File file, Properties data ) {
    _file = file;
    _sId = data.getProperty( "id" ); //$NON-NLS-1$
    _sCategory = data.getProperty( "category" ); //$NON-NLS-1$
    _sHeader = data.getProperty( "header" ); //$NON-NLS-1$
    _sSeverity = data.getProperty( "severity" ); //$NON-NLS-1$
    _sDescription = data.getProperty( "description" ); //$NON-NLS-1$
  }

  /**
   * Reads the rule file.
   * 
   * @throws IOException when the file cannot be read or names no rule id
   */
  public static WizardRuleFile getWizardRuleFile( File file ) throws IOException {
    Properties data = new Properties();
    try( InputStream in = new FileInputStream( file ) ) {
      // Properties.load reads an InputStream as ISO 8859-1, so other characters must be written as
      // unicode escapes in the file.
      data.load( in );
    }
    WizardRuleFile ruleFile = new WizardRuleFile( file, data );
    // The id is the only required key.
    if( ruleFile._sId == null ) {
      throw new IOException( "No rule id in rule file: " + file ); //$NON-NLS-1$
    }
    return ruleFile;
  }

  public File getFile() {
    return _file;
  }

  public String getId() {
    return _sId;
  }

  /**
   * @return the rule id preceded by its category, e.g. "NAMING-1" in category "NAMING" gives
   *         "NAMING.NAMING-1"
   */
  public String getCompleteId() {
    // An empty category is treated like no category, giving the id alone instead of ".NAMING-1".
    if( (_sCategory == null) || _sCategory.isEmpty() ) {
      return _sId;
    }
    return _sCategory + '.' + _sId;
  }

  public String getHeader() {
    return _sHeader;
  }

  /**
   * @return the name of the severity, e.g. "Possible Violation"
   */
  public String getSeverity() {
    return _sSeverity;
  }

  public String getDescription() {
    return _sDescription;
  }

}
