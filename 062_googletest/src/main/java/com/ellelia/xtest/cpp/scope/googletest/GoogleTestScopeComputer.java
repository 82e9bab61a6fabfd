/*
 * Turns GoogleTest XML reports into a tree of testable inputs for one test session. computeScope
 * requires one of two enabling properties and a license, then collects paths from -gtest arguments
 * and from -input arguments ending in xml, and joins the results of generateScope for each file.
 * generateScope streams the XML with StAX and builds GoogleTestScopeElement nodes using a stack of
 * parents. It attaches test case properties and derives a source file and project from failure
 * messages or a cpptest_filename value. generateScope reads the context stored by computeScope, so
 * computeScope must run first.
 */
package com.ellelia.xtest.cpp.scope.googletest;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.profiler.IPerformanceMeter;
import com.ellelia.xtest.cpp.api.commandline.ICommandLineData;
import com.ellelia.xtest.cpp.api.scope.IScopeComputer;
import com.ellelia.xtest.cpp.api.scope.ScopeComputationException;
import com.ellelia.xtest.cpp.util.IterableUtil;
import com.ellelia.xtest.cpp.util.ProfilerUtil;
import com.ellelia.xtest.cpp.util.license.ULicense;
import com.ellelia.xtest.cpp.util.scope.DefaultProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.FileProjectInfo;
import com.ellelia.xtest.cpp.util.scope.InputOptionCommandLineContributor;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * This class converts GoogleTest xml file into a set of items that will be analyzed together in 
 * one test session. A scope of the tests is defined by using IScopeComputer interface.
 */
public class GoogleTestScopeComputer implements IScopeComputer {

  /**
   * Set by computeScope only after the enabling and license checks pass; generateScope reads
   * preferences from it and needs it set.
   */
  private IResultsServiceContext _context;
  /**
   * Property that enables this computer; the second key checked in computeScope enables it as
   * well.
   */
  public static final String ENABLED_KEY = "cpptest.scope.googletest.enabled";
  
  /**
   * Computes a test scope for GoogleTest. 
   * This is collection of ITestableInput objects creating a tree hierarchy that represents XML 
   * structure 
   */
  public Iterable<ITestableInput> computeScope( final ICommandLineData commandLineData,
                                                final IResultsServiceContext context )
  throws ScopeComputationException 
  {
    // Boolean.parseBoolean gives false for a missing value, so one of the two keys must read true,
    // in any letter case; otherwise null is returned rather than an empty scope.
    if( !Boolean.parseBoolean( context.getTestConfiguration().getProperties().getProperty( ENABLED_KEY ) ) && 
        !Boolean.parseBoolean( context.getTestConfiguration().getProperties().getProperty( "cpptest.googletest.enabled" ) ) )
    {
      return null;
    }
    
    // A missing license service also counts as unlicensed; the message goes to the console at high
    // severity and _context stays unset.
    if( !isLicenseEnabled( context ) ) {
      IConsole console = ConsoleServiceUtil.getConsoleSafe( context );
      console.writeln( Messages.GoogleTestScopeComputer_NOT_LICENSED, MessageSeverity.HIGH );
      return null;
    }
    
    _context = context;
    IPerformanceMeter meter = ProfilerUtil.getProfiler( "C++test Scope Profiler" )
                                          .getMeter( GoogleTestScopeComputer.class, 
                                                     "GoogleTestScopeComputer.computeScope" ); //$NON-NLS-1$

    meter.start();
    
    // Collects the scope of each XML file into the single iterable returned at the end.
    IterableUtil.IterableAggregator<ITestableInput> testableInputs = new IterableUtil.IterableAggregator<ITestableInput>();
    List<String[]> arguments = commandLineData.getOptionArguments( CommandLineContributor.OPT_GTEST, CommandLineContributor.ID );

    if( arguments != null ) {
      
      // Each -gtest occurrence supplies its first argument as an XML path; empty argument arrays
      // and null paths are skipped, while a path that is not an existing regular file aborts the
      // whole computation.
      for( final String[] asInputArguments : arguments ) {
        if( asInputArguments.length < 1 ) {
          continue;
        }
        
        final String xmlFile = asInputArguments[ 0 ];
        if( xmlFile != null  ) {
          File file = new File( xmlFile );
          if( !file.isFile() ) {
            throw new ScopeComputationException( 
                Messages.getFormatted( Messages.GoogleTestScopeComputer_NON_EXISTING_XML_FILE, new Object[] { file.getAbsolutePath() } ) );
          }
          testableInputs.addIterable( generateScope( file ) );
        }
      }
    }
    
    /* 
     * Treat all "-input" arguments that point to xml files 
     * as possible "-gtest" argument instances.
     */
    arguments = commandLineData.getOptionArguments( "-input", InputOptionCommandLineContributor.ID );
    if( arguments != null ) {
      
      for( final String[] asInputArguments : arguments ) {
        if( asInputArguments.length < 1 ) {
          continue;
        }
        
        final String xmlFile = asInputArguments[ 0 ];
        // Only paths ending in xml are taken, without checking for a dot, so report.xml qualifies
        // and so would reportxml; the path is marked as handled before the existence check, so the
        // exception below still leaves it marked.
        if( xmlFile != null && xmlFile.endsWith( "xml" ) ) {
          // Mark this option as handled.
          commandLineData.addHandledInputArgument( xmlFile );
          File file = new File( xmlFile );
          if( !file.isFile() ) {
            throw new ScopeComputationException( 
                Messages.getFormatted( Messages.GoogleTestScopeComputer_NON_EXISTING_XML_FILE, new Object[] { file.getAbsolutePath() } ) );
          }
          testableInputs.addIterable( generateScope( file ) );
        }
      }
    }
    
    meter.stop();
    
    return testableInputs;
  }
    
  /**
   * An actual implementation of the single XML file parsing into an Iterable structure.
   * 
   * @throws ScopeComputationException
   * @return Iterable<ITestableInput>
   */
  public Iterable<ITestableInput> generateScope( File xmlData ) 
  throws ScopeComputationException
  {
    // Built as an ArrayList that the END_ELEMENT branch casts back to Collection; only testsuites
    // nodes are added, so a report whose root is a lone testsuite yields an empty list.
    Iterable<ITestableInput> scope = new ArrayList<ITestableInput>();
    FileInputStream fis = null;
    
    try {
      fis = new FileInputStream( xmlData );
      XMLInputFactory factory = XMLInputFactory.newInstance();
      // External entity references in the report are not resolved by the reader.
      factory.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
      XMLStreamReader reader = factory.createXMLStreamReader( fis );
      // curr is the most recent recognized node whose end tag has not been seen yet; element is
      // the node just created.
      GoogleTestScopeElement curr = null;
      GoogleTestScopeElement element = null;
      // Each recognized start tag pushes the previous curr and its end tag pops it back;
      // LinkedList accepts the null pushed for the root, which ArrayDeque would reject.
      Deque<GoogleTestScopeElement> pushdown = new LinkedList<GoogleTestScopeElement>();
      // Name/value pairs from property tags of the test case being read; null until its first
      // property, reset at each testcase start and attached at its end tag.
      Map<String, String> tcProperties = null;
      
      // Resolves the configured project a source file belongs to; built once per XML file.
      DefaultProjectDataComputer projectComputer  = new DefaultProjectDataComputer( _context.getPreferences() );
      
      while( reader.hasNext() ) {
        int action = reader.next();
        switch( action ) {
          case XMLStreamConstants.START_ELEMENT:
            // The properties wrapper creates no node; continue goes straight to the next event.
            if( IGoogleTestScopeComputerConstants.XML_ELEMENT_PROPERTIES.equals( reader.getLocalName() ) ) {
              continue;
            }
            if( IGoogleTestScopeComputerConstants.XML_ELEMENT_PROPERTY.equals( reader.getLocalName() ) ) {
              // Property tags count only while the current node is a test case; one directly under
              // a suite or failure is dropped.
              if( curr == null || curr.getScopeType() != GoogleTestScopeElement.InputClass.TESTCASE ) {
                Logger.getLogger().debug( "Element 'property' is outside 'testcase' element scope - ignored." );
                continue; // Skip this element.
              }
              if( tcProperties == null ) {
                tcProperties = new HashMap<String, String>();
              }
              handlePropertyElement( reader, tcProperties );
              continue;
            }
            if( IGoogleTestScopeComputerConstants.XML_ELEMENT_TESTCASE.equals( reader.getLocalName() ) ) {
              tcProperties = null; // Reset the collection of test case's properties.
            }
            
            GoogleTestScopeElement.InputClass scopeType;
            scopeType = getScopeType( reader.getLocalName() );
            // Unknown tags are logged but not pushed, and their end tags do not pop, so their
            // recognized children attach to the nearest recognized ancestor.
            if( scopeType != GoogleTestScopeElement.InputClass.ERROR ) {
              pushdown.push( curr );
              element = new GoogleTestScopeElement( scopeType, curr );
              // Every node starts with the dtp.project preference or the unknown-project
              // placeholder; updateProjectFileData replaces it only when a project resolves.
              element.setProjectName( _context.getPreferences().getProperty( "dtp.project", 
                                                                             IGoogleTestScopeComputerConstants.UNKNOWN_PROJECT ) );
              // The root has no parent; any other node is appended to its parent, which is itself
              // the list of its children.
              if( curr != null ) {
                curr.add( element );
              }
              curr = element;
              element.populateAttributes( reader );
              String name = element.getAttribute( IGoogleTestScopeComputerConstants.XML_ATTR_NAME );
              element.setName( name );
              
              String filename = null;
              // Failure and skipped messages are read as path:line, newline, text. Example:
              // src/foo.cpp:42 followed by a newline and Expected equality gives newlinePos 14,
              // fileLineInfo src/foo.cpp:42, colonPos 11, filename src/foo.cpp; lastIndexOf keeps
              // a drive letter, so C:\a.cpp:7 gives C:\a.cpp.
              if( element.getScopeType() == GoogleTestScopeElement.InputClass.FAILURE || 
                  element.getScopeType() == GoogleTestScopeElement.InputClass.SKIPPED ) 
              {
                try {
                  String  failMsgValue = element.getAttribute( IGoogleTestScopeComputerConstants.XML_ATTR_MESSAGE );
                  int newlinePos = failMsgValue.indexOf( "\n" );
                  String fileLineInfo = newlinePos < 0 ? failMsgValue : failMsgValue.substring( 0, newlinePos );
                  int colonPos = fileLineInfo.lastIndexOf( ":" );
                  filename = ( colonPos < 0 ? fileLineInfo : fileLineInfo.substring( 0,  colonPos ) ).trim();
                  
                  // A message lacking the newline or the colon is still used as found, trimmed,
                  // but logged as unusual.
                  if( newlinePos < 0 || colonPos < 0 ) {
                    Logger.getLogger().warn( "Not usual format of google test fail message found. " +
                                             "Should be file_path:line_nr\\nMessage but was: " + failMsgValue );
                    Logger.getLogger().warn( "File name extracted from fail message is: " + filename );
                  }
                  
                  // The file and any resolved project are copied onto the enclosing test case and
                  // its suite; a later failure in the same suite replaces the suite's values.
                  GoogleTestScopeElement testcase = element.getParent();
                  GoogleTestScopeElement testsuite = testcase.getParent();
                  updateProjectFileData( projectComputer, filename, testcase, testsuite );
                }
                catch( Exception e ) {
                  Logger.getLogger().warn( "GoogleTest: cannot extract file/project name from failed message" ); 
                }
              }
              else if( element.getScopeType() == GoogleTestScopeElement.InputClass.TESTCASE && 
                       element.getAttribute( IGoogleTestScopeComputerConstants.USER_FILE_ATTRIBUTE ) != null ) 
              {
                 filename = element.getAttribute( IGoogleTestScopeComputerConstants.USER_FILE_ATTRIBUTE );
                 GoogleTestScopeElement testsuite = element.getParent(); 
                 updateProjectFileData( projectComputer, filename, element, testsuite );
              }
              else {
                try {
                  filename = xmlData.getCanonicalPath();
                } 
                catch( IOException e ) {
                  Logger.getLogger().warn( "Can't get canonical file representation." );
                  filename = xmlData.getName();
                }
              }
              // Each recognized node gets a file location here, which getProjectRelativePath
              // relies on.
              element.setFileLocation( new File( filename ) );
            }
            else {
              Logger.getLogger().error( "Unknown element type found in GoogleTest XML file" );
            }
            break;
          case XMLStreamConstants.END_ELEMENT:
            // Property and properties tags were never pushed, so their end tags must not pop.
            if( IGoogleTestScopeComputerConstants.XML_ELEMENT_PROPERTIES.equals( reader.getLocalName() ) 
                || IGoogleTestScopeComputerConstants.XML_ELEMENT_PROPERTY.equals( reader.getLocalName() ) ) 
            {
              continue;
            }
            // At a test case's end tag a cpptest_filename property sets the file and project of
            // the test case and its suite, overriding attribute and failure values, and the map
            // becomes the test case's properties.
            if( IGoogleTestScopeComputerConstants.XML_ELEMENT_TESTCASE.equals( reader.getLocalName() ) && 
                tcProperties != null ) 
            {
              String sFileName = tcProperties.get( IGoogleTestScopeComputerConstants.USER_FILE_ATTRIBUTE );
              if( sFileName != null && curr != null ) {
                updateProjectFileData( projectComputer, sFileName, curr, curr.getParent() );
              }
              curr.setProperties( tcProperties );
            }
            // curr is still the testsuites node here because the pop comes after, so it is added
            // before the stack restores its null parent.
            if( IGoogleTestScopeComputerConstants.XML_ELEMENT_TESTSUITES.equals( reader.getLocalName() ) ) {
              ((Collection<ITestableInput>)scope).add( curr ); // scope is Collection at the end.
            }
            // Only recognized tags pop, matching the push in START_ELEMENT so curr returns to the
            // parent.
            scopeType = getScopeType( reader.getLocalName() );
            if( scopeType != GoogleTestScopeElement.InputClass.ERROR ) {
              curr = pushdown.pop();
            }
            break;
          case XMLStreamConstants.CHARACTERS:
          case XMLStreamConstants.CDATA:
            // Each text or CDATA event replaces the current node's text, so the last chunk wins;
            // whitespace between child tags trims to an empty string and overwrites earlier text
            // of the enclosing node.
            if( curr != null ) {
              // Trim to omit some formatting characters.
              curr.setText( reader.getText().trim() );
            }
            else {
              Logger.getLogger().error( "Malformed GoogleTest XML file detect: CDATA " + 
                                        "section found before any start element" );
            }
            break;
          default:
            break;
        } 
      }
    }
    catch( Exception e ) {
      // Any I/O, XML or runtime error while reading becomes a ScopeComputationException carrying
      // its message and cause.
      throw new ScopeComputationException( e.getMessage(), e );
    }
    finally {
      // The stream is closed on every path; a failure to close is only logged.
      if( fis != null ) {
        try {
          fis.close();
        } catch( IOException io ) {
          Logger.getLogger().error( io );
        }
      }
    }
    
    return scope;
  }

  /**
   * Maps a tag's local name to a node type; any other name, properties and property included,
   * gives ERROR, which callers treat as not a node.
   */
  private static GoogleTestScopeElement.InputClass getScopeType( String sName ) {
    GoogleTestScopeElement.InputClass scopeType;
    switch( sName )
    {
      case IGoogleTestScopeComputerConstants.XML_ELEMENT_TESTSUITES:
        scopeType = GoogleTestScopeElement.InputClass.TESTSUITES;
        break;

      case IGoogleTestScopeComputerConstants.XML_ELEMENT_TESTSUITE:
        scopeType = GoogleTestScopeElement.InputClass.TESTSUITE;
        break;

      case IGoogleTestScopeComputerConstants.XML_ELEMENT_TESTCASE:
        scopeType = GoogleTestScopeElement.InputClass.TESTCASE;
        break;

      case IGoogleTestScopeComputerConstants.XML_ELEMENT_FAILURE:
        scopeType = GoogleTestScopeElement.InputClass.FAILURE;
        break;
        
      case IGoogleTestScopeComputerConstants.XML_ELEMENT_SKIPPED:
        scopeType = GoogleTestScopeElement.InputClass.SKIPPED;
        break;
        
      default:
        scopeType = GoogleTestScopeElement.InputClass.ERROR;
        break;
    }
    return scopeType;
  }

  /**
   * Sets the file, and the project when one resolves, on each non-null element given; a null file
   * name leaves them untouched, and an unresolved project keeps the existing name.
   */
  private static void updateProjectFileData( DefaultProjectDataComputer projectDataComputer,
                                             String sFileName,
                                             GoogleTestScopeElement ... googleTestScopeElements )
  {
    if( sFileName == null ) {
      return;
    }
    
    File file = new File( sFileName );
    String sProjectName = getProjectName( projectDataComputer, file );
    
    for( GoogleTestScopeElement element : googleTestScopeElements ) {
      if( element != null ) {
        element.setFileLocation( file );
        if( sProjectName != null ) {
          element.setProjectName( sProjectName );
        }
      }
    }
  }
  
  /**
   * Returns a name only when projects are defined and one contains the file; null tells the caller
   * to keep the current name.
   */
  private static String getProjectName( DefaultProjectDataComputer projectDataComputer, File file ) {
      if ( projectDataComputer.hasAnyProjectDefined() ) {
          FileProjectInfo fileProjectInfo = projectDataComputer.getFileProjectInfo( file );
          if ( fileProjectInfo != null ) {
              return fileProjectInfo.getProjectInfo().getProjectName();
          }
      }

      return null;
  }
  
  /**
   * Stores one property tag's name and value; a tag missing either is ignored, and a repeated name
   * replaces the earlier value.
   */
  private static void handlePropertyElement( XMLStreamReader reader, Map<String, String> tcProperties ) {
    String sName = null;
    String sValue = null;
    
    for( int i = 0; i < reader.getAttributeCount(); i++ ) {
      if( IGoogleTestScopeComputerConstants.XML_ATTR_NAME.equals( reader.getAttributeLocalName( i ) ) ) {
        sName = reader.getAttributeValue( i );
      }
      if( IGoogleTestScopeComputerConstants.XML_ATTR_VALUE.equals( reader.getAttributeLocalName( i ) ) ) {
        sValue = reader.getAttributeValue( i );
      }
    }
    if( sName != null && sValue != null ) {
      tcProperties.put( sName, sValue );
    }
  }
  
  private static boolean isLicenseEnabled( IParasoftServiceContext context ) {
    ILicenseService licenseService = ULicense.getLicenseService( context );
    if( licenseService == null ) {
      return false;
    }
    return licenseService.isEnabled( "Unit-Testing", "c++test" );
  }
  
}
