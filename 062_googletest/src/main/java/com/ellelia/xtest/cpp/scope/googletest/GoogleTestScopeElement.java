/*
 * Represents one node of the tree built from a GoogleTest XML report, exposed as a project file
 * testable input. The parser creates each node with its type and parent, fills attributes from the
 * start tag, then sets name, file, project, text and properties as later events arrive. A node
 * stores its children in itself, since it is a list.
 */
package com.ellelia.xtest.cpp.scope.googletest;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.cpp.util.FileEncodingUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamReader;

public class GoogleTestScopeElement extends LinkedList<GoogleTestScopeElement> implements
                                                                              IProjectFileTestableInput {

  /**
   * The parser uses ERROR only to mean a tag that becomes no node and never creates a node with
   * it.
   */
  public static enum InputClass {ERROR, TESTSUITES, TESTSUITE, TESTCASE, FAILURE, SKIPPED};
  
  private Map<String, String> _attributes = null; 
  private Map<String, String> _properties = null;
  private String _text = null;
  private GoogleTestScopeElement _parent = null;
  private InputClass _type;
  private String _name;
  private String  _projectName;
  private File _file;

  /**
   * Starts from placeholders: unknown name and project, empty text, attributes and properties, and
   * no file until setFileLocation is called.
   */
  public GoogleTestScopeElement( InputClass type, GoogleTestScopeElement parent ) {
    super();
    _type = type;
    _text = "";
    _attributes = new LinkedHashMap<String, String>();
    _properties = new HashMap<String, String>();
    _parent = parent;
    _name = IGoogleTestScopeComputerConstants.UNKNOWN_TEST_ELEMENT_NAME;
    _projectName = IGoogleTestScopeComputerConstants.UNKNOWN_PROJECT;
    _file = null;
  }

  public GoogleTestScopeElement getParent() {
    return _parent;
  }
  
  public void setParent( GoogleTestScopeElement parent ) {
    _parent = parent;
  }
  
  /**
   * Keys are attribute local names in document order; a repeated local name keeps the last value.
   */
  public void populateAttributes( XMLStreamReader reader ) {
    for( int i = 0; i < reader.getAttributeCount(); i++ ) {
      _attributes.put( reader.getAttributeLocalName( i ),
                       reader.getAttributeValue( i ) );
    }
  }

  public void putAttribute( String key, String value ) {
    _attributes.put( key, value );
  }
  
  public String getAttribute( String key ) {
    return _attributes.get( key );
  }

  /**
   * The given map is stored by reference, replacing the empty default.
   */
  public void setProperties( Map<String,String> properties ) {
    _properties = properties;
  }
  
  public Map<String,String> getProperties() {
    return _properties;
  }
  
  public void setText( String text ) {
    _text = text;
  }

  public String getText() {
    return _text;
  }

  public Map<String, String> getAttributeMap() {
    return _attributes;
  }

  public InputClass getScopeType() {
    return _type;
  }

  public String[] getParameters() {
    return new String[ 0 ];
  }

  public String getName() {
    return _name;
  }
  
  public void setName( String name ) {
    _name = name;
  }
  
  public String getEncoding() {
    return FileEncodingUtil.getFileEncoding();
  }

  public void setFileLocation( File file ) {
    _file = file;
  }

  public File getFileLocation() {
    return _file;
  }

  public void addAttribute( String key, String value ) {
    putAttribute( key, value );
  }

  /**
   * Returns one shared empty set; attribute keys are reachable through getAttributeMap.
   */
  public Set<String> getAttributeNames() {
    return _EMPTY_SET;
  }

  /**
   * Derived from the project name's hash, so nodes with equal project names, the default included,
   * share one ID.
   */
  public String getProjectId() {
    return String.valueOf( getProjectName().hashCode() );
  }
  
  public File getProjectLocation() {
    return new File( "" );
  }
  
  public void setProjectName( String projectName ) {
    _projectName = projectName;
  }

  public String getProjectName() {
    return _projectName;
  }
  
  public String getProjectPath() {
    return "";
  }
  
  /**
   * Only the file's last path segment; a file location must be set first, or this throws
   * NullPointerException.
   */
  public String getProjectRelativePath() {
    return _file.getName();
  }
  
  private static final Set<String> _EMPTY_SET = new HashSet<String>( 0 );
}
