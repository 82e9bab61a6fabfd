/*
 * Reads an XML trace of a JUnit run into Suite objects, and answers id lookups that turn trace ids
 * into class and method names, readable types and source locations. The first getSuites call
 * parses the file once with a StAX event loop. That loop fills the four id maps and builds a tree:
 * suite, then test, then thread, then nested calls. Each node is given this object. Descriptor
 * text such as "(ILjava/lang/String;)Z" is decoded by appendTypeDisplay. The maps are filled only
 * during parsing, so every lookup returns null or "null" until getSuites has run.
 */
package com.ellelia.xtest.common.ui.testassist;

import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.SourceRange;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.math.ULong;
import com.ellelia.xtest.common.preferences.PropertiesUtil;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.testassist.flow.ArgValues;
import com.ellelia.xtest.common.ui.testassist.flow.ClassInfo;
import com.ellelia.xtest.common.ui.testassist.flow.ExceptionInfo;
import com.ellelia.xtest.common.ui.testassist.flow.ExecutedTest;
import com.ellelia.xtest.common.ui.testassist.flow.FlowTreeNode;
import com.ellelia.xtest.common.ui.testassist.flow.IArgValue;
import com.ellelia.xtest.common.ui.testassist.flow.InstanceInfo;
import com.ellelia.xtest.common.ui.testassist.flow.LocationInfo;
import com.ellelia.xtest.common.ui.testassist.flow.MethodCall;
import com.ellelia.xtest.common.ui.testassist.flow.MethodInfo;
import com.ellelia.xtest.common.ui.testassist.flow.Suite;
import com.ellelia.xtest.common.ui.testassist.flow.TestRunThread;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.resource.api.IWorkspace;
import com.ellelia.xtest.resource.api.util.ResourceComparator;
import com.ellelia.xtest.resource.api.util.ResourceFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Holds the parsed trace plus the id tables built during the same pass; the tables outlive a
 * failed parse, so after an exception midway they may be partly filled while the suite array is
 * empty.
 */
public class JUnitRunInputData extends AssistantInputData {

  /**
   * Links classId to ClassInfo.
   */
  private final Map<Long,ClassInfo> _classes = new HashMap<Long,ClassInfo>();

  /**
   * Links methodId to MethodInfo.
   */
  private final Map<Long,MethodInfo> _methods = new HashMap<Long,MethodInfo>();

  /**
   * Links instanceId to InstanceInfo.
   */
  private final Map<Long,InstanceInfo> _instances = new HashMap<Long,InstanceInfo>();

  /**
   * Links exceptionId to ExceptionInfo.
   */
  private final Map<Long,ExceptionInfo> _exceptions = new HashMap<Long,ExceptionInfo>();

  /**
   * Parsed tracer file.
   */
  private Suite[] _data;

  /**
   * Read only once, on the first getSuites call; a path that is not a regular file produces an
   * empty suite array rather than an error.
   */
  private final File _tracerFile;

  /**
   * No I/O happens here; parsing is deferred until getSuites or hasData is first called.
   */
  public JUnitRunInputData( File tracerFile ) {
    _tracerFile = tracerFile;
  }

  /**
   * Synchronized so that concurrent first callers parse only once. An empty result from a missing
   * or broken file is cached too, since an empty array is not null, so a file written later is
   * never re-read through this instance.
   */
  public synchronized Suite[] getSuites() {
    if( _data == null ) {
      List<Suite> list = parseTracerFile( _tracerFile );
      _data = list.toArray( new Suite[list.size()] );
    }
    return _data;
  }

  /**
   * Forces the parse if it has not happened yet; returns false when there are no suites at all.
   */
  public boolean hasData() {
    for( Suite suite : getSuites() ) {
      if( suite.hasData() ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Unknown ids, including the -1 produced for a missing attribute, give the literal text "null"
   * instead of a null reference.
   */
  public String getClassName( long classId, boolean bShort ) {
    ClassInfo info = _classes.get( Long.valueOf( classId ) );
    return info != null ? bShort ? info.getShortName() : info.getName() : "null";
  }

  /**
   * Each of these id lookups returns null for any id not recorded while parsing.
   */
  public ClassInfo getClassInfo( long classId ) {
    return _classes.get( Long.valueOf( classId ) );
  }

  public MethodInfo getMethodInfo( long methodId ) {
    return _methods.get( Long.valueOf( methodId ) );
  }

  public InstanceInfo getInstanceInfo( long instanceId ) {
    return _instances.get( Long.valueOf( instanceId ) );
  }

  public ExceptionInfo getExceptionInfo( long exceptionId ) {
    return _exceptions.get( Long.valueOf( exceptionId ) );
  }

  /**
   * @param methodId the method ID to get method name for
   * @param bShort   return the short method name (w/o arguments) if set to true, 
   *                 return long method name containing arguments otherwise
   * @return method name having arguments enclosed in parentheses or "null"
   *         if information about the method is not available
   */
  public String getMethodName( long methodId, boolean bShort ) {
    MethodInfo method = _methods.get( Long.valueOf( methodId ) );
    if( method == null ) {
      return "null";
    }
    // The short form is the bare name, with no class prefix and no parameters.
    String sName = method.getName();
    if( bShort ) {
      return sName;
    }

    // The long form is built as ClassShortName.name(params) : returnType; for example, method add
    // with descriptor "(ILjava/lang/String;)Z" in class Calc gives "Calc.add(int, String) :
    // boolean".
    StringBuffer sbResult = new StringBuffer();
    ClassInfo classInfo = _classes.get( Long.valueOf( method.getClassId() ) );
    if( classInfo != null ) {
      sbResult.append( classInfo.getShortName() ).append( '.' );
    }
    sbResult.append( sName ).append( "(" ).append( getMethodParams( method ) ).append( ")" );

    // Constructors and static initializers are left without a return-type suffix, so they never
    // show " : void".
    if( !"<init>".equals( sName ) && !"<clinit>".equals( sName ) ) {
      String sReturnedType = getReturnedTypeDisplay( method );
      // The decoded type is empty when the descriptor has no ')' or fails to parse, and in that
      // case no suffix is added.
      if( sReturnedType.trim().length() > 0 ) {
        sbResult.append( " " ).append( ":" ).append( " " ).append( sReturnedType );
      }
    }

    return sbResult.toString();
  }

  /**
   * @param classId the class ID to get location for
   * @return location of the specified class or null if information about class source is not available
   */
  public LocationInfo getClassLocation( long classId ) {
    // Null when the class id is unknown or when no workspace file matched its src attribute during
    // parsing.
    IFile file = getClassFile( classId );
    if( file == null ) {
      return null;
    }
    return new LocationInfo( file );
  }

  /**
   * @param methodId the method ID to get location for
   * @return location of the specified method or null if information about method source is not available
   */
  public LocationInfo getMethodLocation( long methodId ) {
    MethodInfo method = _methods.get( Long.valueOf( methodId ) );
    if( method == null ) {
      return null;
    }
    IFile file = getClassFile( method.getClassId() );
    if( file == null ) {
      return null;
    }
    // The line is -1 when the attribute was missing or could not be parsed, and then only the file
    // is reported.
    int line = method.getLine();
    if( line < 0 ) {
      return new LocationInfo( file ); // do not set node range
    }
    ISourceRange sourceRange = new SourceRange( line );
    return new LocationInfo( file, sourceRange );
  }

  /**
   * Decodes the parameter list between '(' and ')'. Each appendTypeDisplay call consumes one type
   * and returns the index just after it. For "(I[Ljava/lang/String;)V": index 1 gives "int"; index
   * 2 is '[', which recurses at 3 to give "String" and then appends "[]", ending at 21, the ')'.
   * The result is "int, String[]".
   */
  public String getMethodParams( MethodInfo method ) {
    if( method == null ) {
      return "";
    }
    String sDesc = method.getDesc();
    int startIdx = sDesc.indexOf( "(" );
    int endIdx = sDesc.indexOf( ")" );
    // Both parentheses must be present; otherwise the result is empty.
    if( startIdx < 0 || endIdx < 0 ) {
      Logger.getLogger().warn( "Illegal format of method description: " + sDesc ); //$NON-NLS-1$
      return "";
    }

    int idx = startIdx + 1;
    StringBuffer methodParams = new StringBuffer();
    boolean bComma = false;
    try {
      while( idx < endIdx ) {
        if( bComma ) {
          methodParams.append( ", " ); //$NON-NLS-1$
        }
        else {
          bComma = true;
        }
        idx = appendTypeDisplay( sDesc, idx, methodParams, false );
      }
    }
    catch( ParseException pe ) {
      Logger.getLogger().warn( "Error parsing parameters from method descriptor: '" + sDesc + "' at position " + pe.getErrorOffset() ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    return methodParams.toString();
  }

  /**
   * Decodes the single type right after ')'; for example, "(I)V" gives "void".
   */
  public String getReturnedTypeDisplay( MethodInfo method ) {
    if( method == null ) {
      return "";
    }
    String sDesc = method.getDesc();
    int idx = sDesc.indexOf( ")" );
    if( idx < 0 ) {
      Logger.getLogger().warn( "Illegal format of method descriptor: " + sDesc );
      return "";
    }

    StringBuffer returnedType = new StringBuffer();
    try {
      appendTypeDisplay( sDesc, idx + 1, returnedType, false );
    }
    catch( ParseException e ) {
      Logger.getLogger().warn( "Error parsing returned type from method descriptor: " + sDesc );
    }
    return returnedType.toString();
  }

  /**
   * Converts JVM type desciptor to readable type name.
   * @param instanceInfo the instance info containing type descriptor to be converted
   * @param bQualified true if fully qualified class name containing package name is needed, false for just a short name
   * @return readable type name
   */
  public String getTypeDisplay( InstanceInfo instanceInfo, boolean bQualified ) {
    String sTypeDescr = instanceInfo.getType();
    try {
      StringBuffer result = new StringBuffer();
      appendTypeDisplay( sTypeDescr, 0, result, bQualified );
      return result.toString();
    }
    catch( ParseException e ) {
      Logger.getLogger().warn( "Error parsing type descriptor: " + sTypeDescr );
      return sTypeDescr;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Private methods
  //

  private IFile getClassFile( long classId ) {
    ClassInfo info = _classes.get( Long.valueOf( classId ) );
    if( info == null ) {
      return null;
    }
    return info.getFile();
  }

  /**
   * Decodes one JVM field descriptor that starts at descIdx, appends its Java spelling, and
   * returns the index of the first character after it, so callers can walk a sequence of types.
   */
  private int appendTypeDisplay( String sDescriptor, int descIdx, StringBuffer display,
                                 boolean bQualified ) throws ParseException {
    char typeChar = sDescriptor.charAt( descIdx );
    // The index is advanced before the switch, so a ParseException offset points one past the
    // offending character.
    descIdx++;
    switch( typeChar ) {
      case 'S':
        display.append( "short" ); //$NON-NLS-1$
        break;
      case 'C':
        display.append( "char" ); //$NON-NLS-1$
        break;
      case 'I':
        display.append( "int" ); //$NON-NLS-1$
        break;
      case 'F':
        display.append( "float" ); //$NON-NLS-1$
        break;
      case 'D':
        display.append( "double" ); //$NON-NLS-1$
        break;
      case 'J':
        display.append( "long" ); //$NON-NLS-1$
        break;
      case 'B':
        display.append( "byte" ); //$NON-NLS-1$
        break;
      case 'Z':
        display.append( "boolean" ); //$NON-NLS-1$
        break;
      case 'V':
        display.append( "void" ); //$NON-NLS-1$
        break;
      case 'L':
        int typeEndIdx = sDescriptor.indexOf( ';', descIdx );
        // indexOf returns -1 when there is no ';', which is always less than descIdx, so an
        // unterminated class type is rejected.
        if( typeEndIdx < descIdx ) {
          throw new ParseException( sDescriptor, descIdx );
        }
        String sTypeDesc = sDescriptor.substring( descIdx, typeEndIdx );
        String sTypeName = null;
        if( bQualified ) {
          sTypeName = sTypeDesc.replace( '/', '.' );
        }
        else {
          // The short form drops the package but keeps any '$' nested-class part; for example,
          // "java/util/Map$Entry" gives "Map$Entry".
          int typeNameIdx = sTypeDesc.lastIndexOf( '/' );
          sTypeName = typeNameIdx < 0 ? sTypeDesc : sTypeDesc.substring( typeNameIdx + 1 );
        }
        display.append( sTypeName );
        descIdx = typeEndIdx + 1;
        break;
      case '[':
        // Arrays recurse on their element type and then add "[]", so "[[J" becomes "long[][]".
        descIdx = appendTypeDisplay( sDescriptor, descIdx, display, bQualified );
        display.append( "[]" ); //$NON-NLS-1$
        break;
      default:
        throw new ParseException( sDescriptor, descIdx );
    }

    return descIdx;
  }

  /**
   * Any exception while opening or reading the file, including one thrown by readXML, is logged
   * and turned into an empty list. The stream is closed in every case.
   */
  private List<Suite> parseTracerFile( File tracerFile ) {
    if( !tracerFile.isFile() ) {
      Logger.getLogger().warn( "Missing junit tracer output file: " + tracerFile.getAbsolutePath() ); //$NON-NLS-1$
      return Collections.emptyList();
    }
    XMLInputFactory inputFactory = STAXUtil.getInputFactory();
    InputStream is = null;
    try {
      is = new FileInputStream( tracerFile );
      XMLEventReader reader = inputFactory.createXMLEventReader( is );
      return readXML( reader );
    }
    catch( Exception e ) {
      Logger.getLogger().warn( e );
    }
    finally {
      IOUtils.close( is );
    }
    return Collections.emptyList();
  }

  /**
   * Single streaming pass over the trace. Definition elements (class, method, instance, exception)
   * fill the id maps. Structural elements open and close the current suite, test and thread, and
   * call elements nest through a stack. Closing tags attach each finished child to its parent.
   */
  private List<Suite> readXML( XMLEventReader reader ) throws XMLStreamException {
    List<Suite> suites = new ArrayList<Suite>();

    // Suite, test and thread ids are assigned here in document order, starting at 1; they do not
    // come from any attribute.
    long suiteId = 1;
    long testId = 1;
    long threadId = 1;

    // Set for the whole span of a beforeClass or afterClass element. Otherwise it is taken from
    // the first top-level call of a test and cleared again when that call ends.
    MethodCall.CallType currentCallType = null;
    Suite currentSuite = null;
    ExecutedTest currentTest = null;
    TestRunThread currentThread = null;
    // Used as a stack of open call elements: the head is the innermost open call, addFirst pushes
    // on a start tag, removeFirst pops on an end tag, and peek gives the parent.
    LinkedList<MethodCall> callQueue = new LinkedList<MethodCall>();

    Properties currentPropsChange = null;
    List<String> newFilePaths = null;

    IWorkspace workspace = UUIApplication.get().getWorkspace();
    // Resolves the src attribute of class elements to workspace files.
    ResourceFinder resourceFinder = new ResourceFinder( workspace );
    while( reader.hasNext() ) {
      XMLEvent event = reader.nextEvent();
      if( event == null ) {
        return suites;
      }
      if( event.getEventType() == XMLStreamConstants.START_ELEMENT ) {
        StartElement startElement = event.asStartElement();
        String startElementName = startElement.getName().toString();
        // A class is stored only with a positive id and a name; src is optional, and a repeated id
        // replaces the earlier entry.
        if( CLASS_ELEMENT.equals( startElementName ) ) {
          long id = getId( startElement, ID_ATTR );
          String name = getAttr( startElement, NAME_ATTR );
          String src = getAttr( startElement, SRC_ATTR );
          if( id > 0 && name != null ) {
            IFile file = null;
            if( src != null ) {
              file = findFile( resourceFinder, src, name );
            }
            _classes.put( Long.valueOf( id ), new ClassInfo( name, file ) );
          }
        }
        else if( METHOD_ELEMENT.equals( startElementName ) ) {
          long id = getId( startElement, ID_ATTR );
          long classId = getId( startElement, CLASS_ID_ATTR );
          String name = getAttr( startElement, NAME_ATTR );
          String desc = getAttr( startElement, DESC_ATTR );
          // Missing or unparsable line and flags values arrive as -1.
          int line = getIntAttr( startElement, LINE_ATTR );
          int flags = getIntAttr( startElement, FLAGS_ATTR );
          if( id > 0 && name != null ) {
            _methods.put( Long.valueOf( id ), new MethodInfo( id, classId, name, desc, flags, line ) );
          }
        }
        else if( INSTANCE_ELEMENT.equals( startElementName ) ) {
          long id = getId( startElement, ID_ATTR );
          String type = getAttr( startElement, TYPE_ATTR );
          String value = getAttr( startElement, VALUE_ATTR );
          if( id > 0 && type != null ) {
            _instances.put( Long.valueOf( id ), new InstanceInfo( id, type, value ) );
          }
        }
        else if( EXCEPTION_ELEMENT.equals( startElementName ) ) {
          long id = getId( startElement, ID_ATTR );
          String name = getAttr( startElement, NAME_ATTR );
          String msg = getAttr( startElement, MSG_ATTR );
          _exceptions.put( Long.valueOf( id ), new ExceptionInfo( name, msg ) );
        }
        else if( SUITE_ELEMENT.equals( startElementName ) ) {
          String name = getAttr( startElement, NAME_ATTR );
          long classId = getId( startElement, CLASS_ID_ATTR );
          // classId is -1 when the attribute is absent.
          currentSuite = new Suite( suiteId++, classId, name, this );
        }
        else if( BEFORE_CLASS_ELEMENT.equals( startElementName ) ) {
          // Every call inside this element inherits the BeforeClass type until the matching end
          // tag resets it.
          currentCallType = MethodCall.CallType.BeforeClass;
        }
        else if( AFTER_CLASS_ELEMENT.equals( startElementName ) ) {
          currentCallType = MethodCall.CallType.AfterClass;
        }
        else if( TEST_ELEMENT.equals( startElementName ) ) {
          long testMethodId = getId( startElement, METHOD_ID_ATTR );
          // A test element outside any suite gets a null suite.
          currentTest = new ExecutedTest( testId++, testMethodId, currentSuite, this );
        }
        else if( THREAD_ELEMENT.equals( startElementName ) ) {
          String name = getAttr( startElement, NAME_ATTR );
          boolean isMain = getBoolean( startElement, IS_MAIN_ATTR );
          // The thread is parented to whatever test is open, which is null outside a test.
          currentThread = new TestRunThread( threadId++, name, isMain, currentTest, this );
        }
        else if( CALL_ELEMENT.equals( startElementName ) ) {
          long id = getId( startElement, ID_ATTR );
          long classId = getId( startElement, CLASS_ID_ATTR );
          long methodId = getId( startElement, METHOD_ID_ATTR );
          long exceptionId = getId( startElement, EXCEPTION_ID_ATTR );
          int line = getIntAttr( startElement, LINE_ATTR );
          Object result = getResult( startElement );
          long instanceId = getId( startElement, INSTANCE_ID_ATTR );
          IArgValue[] args = getArgs( startElement );
          MethodCall call = null;
          if( callQueue.isEmpty() ) {
            // A top-level call hangs from the open thread if there is one, otherwise from the
            // suite, which is the case for before-class and after-class calls. Nested calls hang
            // from the innermost open call.
            FlowTreeNode topCallParent = currentThread != null ? currentThread : (FlowTreeNode)currentSuite;
            call = new MethodCall( id, classId, methodId, line, topCallParent, this );
          }
          else {
            call = new MethodCall( id, classId, methodId, line, callQueue.peek(), this );
          }
          if( result != null ) {
            call.setResult( result );
          }
          if( instanceId > 0 ) {
            call.setInstanceId( instanceId );
          }
          if( args != null ) {
            call.setArguments( args );
          }
          if( exceptionId > 0 ) {
            call.setExceptionId( exceptionId );
          }
          // The type is computed only when none is set, so nested calls share the type of their
          // enclosing top-level call.
          if( currentCallType == null ) {
            currentCallType = readCallType( startElement, currentThread );
          }
          call.setCallType( currentCallType );
          String sOverlimitSubCalls = getAttr( startElement, OVERLIMIT_SUB_CALLS_ATTR );
          if( sOverlimitSubCalls != null ) {
            call.addAttribute( "overlimit-sub-calls", sOverlimitSubCalls ); //$NON-NLS-1$
          }
          // Pushed only after it is fully configured, so the props-change and new-files elements
          // that follow attach to this call.
          callQueue.addFirst( call );
        }
        else if( PROPS_CHANGE_ELEMENT.equals( startElementName ) ) {
          currentPropsChange = new Properties();
        }
        else if( PROP_CHANGE_ELEMENT.equals( startElementName ) ) {
          String key = getAttr( startElement, KEY_ATTR );
          String newValue = getAttr( startElement, NEW_ATTR );
          // A prop with no new attribute is recorded with an empty string value.
          if( newValue == null ) {
            newValue = ""; //$NON-NLS-1$
          }
          currentPropsChange.setProperty( key, newValue );
        }
        else if( NEW_FILES_ELEMENT.equals( startElementName ) ) {
          newFilePaths = new ArrayList<String>();
        }
        else if( FILE_PATH_ELEMENT.equals( startElementName ) ) {
          // getElementText reads up to and including the end tag of path, so the loop never sees
          // an END_ELEMENT for path.
          String sFilePath = reader.getElementText();
          newFilePaths.add( sFilePath );
        }
      }
      else if( event.getEventType() == XMLStreamConstants.END_ELEMENT ) {
        EndElement endElement = event.asEndElement();
        String endElementName = endElement.getName().toString();
        if( CALL_ELEMENT.equals( endElementName ) ) {
          // Popping the call makes the next head its caller, if there is one.
          MethodCall call = callQueue.removeFirst();
          MethodCall caller = callQueue.peek();
          if( caller != null ) {
            caller.addSubCall( call );
          }
          else if( currentTest != null ) {
            currentThread.addCall( call );
            currentCallType = null;
          }
          else if( currentCallType == MethodCall.CallType.BeforeClass ) {
            currentSuite.addBeforeClass( call );
          }
          else if( currentCallType == MethodCall.CallType.AfterClass ) {
            currentSuite.addAfterClass( call );
          }
        }
        else if( THREAD_ELEMENT.equals( endElementName ) ) {
          // Threads are added to their test only when they close, and tests to their suite
          // likewise, so a truncated file leaves its last open elements out.
          currentTest.addThread( currentThread );
          currentThread = null;
        }
        else if( TEST_ELEMENT.equals( endElementName ) ) {
          currentSuite.addTest( currentTest );
          currentTest = null;
        }
        else if( SUITE_ELEMENT.equals( endElementName ) ) {
          suites.add( currentSuite );
          currentSuite = null;
        }
        else if( BEFORE_CLASS_ELEMENT.equals( endElementName ) ) {
          currentCallType = null;
        }
        else if( AFTER_CLASS_ELEMENT.equals( endElementName ) ) {
          currentCallType = null;
        }
        else if( PROPS_CHANGE_ELEMENT.equals( endElementName ) ) {
          // Attaches the collected properties, serialized by PropertiesUtil, to the innermost open
          // call, so a props-change element is expected to sit inside a call.
          MethodCall call = callQueue.peek();
          String propsChange = PropertiesUtil.storeProperties( currentPropsChange );
          call.addAttribute( "props-change", propsChange ); //$NON-NLS-1$
          currentPropsChange = null;
        }
        else if( NEW_FILES_ELEMENT.equals( endElementName ) ) {
          // Joins the collected paths with '|'; for example, ["a/x.txt", "b/y.txt"] becomes
          // "a/x.txt|b/y.txt", stored on the innermost open call.
          StringBuffer sbNewFilePaths = new StringBuffer();
          boolean bSeparator = false;
          for( String sNewFilePath : newFilePaths ) {
            if( bSeparator ) {
              sbNewFilePaths.append( "|" ); //$NON-NLS-1$
            }
            else {
              bSeparator = true;
            }
            sbNewFilePaths.append( sNewFilePath );
          }
          MethodCall call = callQueue.peek();
          call.addAttribute( "new-files", sbNewFilePaths.toString() ); //$NON-NLS-1$
          newFilePaths = null;
        }
      }
    }
    return suites;
  }

  /**
   * A resultId takes precedence over a resultVal. The runtime type tells them apart: a Long for a
   * reference id, a String for a literal value.
   */
  private Object getResult( StartElement startElement ) {
    if( hasAttr( startElement, RESULT_ID_ATTR ) ) {
      return Long.valueOf( getId( startElement, RESULT_ID_ATTR ) );
    }
    else if( hasAttr( startElement, RESULT_VALUE_ATTR ) ) {
      return getAttr( startElement, RESULT_VALUE_ATTR );
    }
    return null;
  }

  /**
   * Reads arg1, arg2 and so on in order. For each index an argNId reference wins over an argNVal
   * literal, and the scan stops at the first index that has neither. For example, arg1Id="5"
   * arg2Val="x" gives [ref 5, value "x"], and an arg4 after a missing arg3 is ignored.
   */
  private IArgValue[] getArgs( StartElement startElement ) {
    List<IArgValue> args = new ArrayList<IArgValue>();
    for( int i = 1; true; i++ ) {
      String sAttrName = ARG_PREFIX + i + ARG_ID_POSTFIX;
      if( hasAttr( startElement, new QName( sAttrName ) ) ) {
        long argId = getId( startElement, new QName( sAttrName ) );
        args.add( ArgValues.getRefValue( argId ) );
        continue;
      }

      sAttrName = ARG_PREFIX + i + ARG_VAL_POSTFIX;
      String sArgVal = getAttr( startElement, new QName( sAttrName ) );
      if( sArgVal == null ) {
        // set of arguments ends
        break;
      }
      args.add( ArgValues.getValue( sArgVal ) );
    }

    // No arguments gives null, so the caller skips setArguments.
    return args.isEmpty() ? null : args.toArray( new IArgValue[0] );
  }

  /**
   * Finds every workspace file with the source file's name. A single match is used directly; with
   * several, they are sorted by ResourceComparator against the class's package segments and the
   * first is taken.
   */
  private static IFile findFile( ResourceFinder resourceFinder, String sSourceFile, String sClassName ) {
    IFile[] aFiles = resourceFinder.findAllFilesWithName( sSourceFile );
    if( aFiles == null || aFiles.length == 0 ) {
      return null;
    }

    if( aFiles.length > 1 ) {
      // there are more than one file with the same name - take the best match according to its path
      int subclassIndex = sClassName.indexOf( '$' );
      if( subclassIndex >= 0 ) {
        // if subclass is passed, use parent class without subclass suffix
        sClassName = sClassName.substring( 0, subclassIndex );
      }
      // For example, "com.example.Foo$Inner" is first cut to "com.example.Foo" and then split into
      // com, example and Foo.
      String[] asClassSegments = PathUtil.splitPath( sClassName, "." );
      ResourceComparator comparator = new ResourceComparator( asClassSegments, aFiles, true );
      Arrays.sort( aFiles, comparator );
    }

    return aFiles[0];
  }

  /**
   * Precedence is isTest, then isBefore, then isAfter. A call in a non-main thread without any of
   * these is OtherThread, and anything else falls back to Test with a debug message.
   */
  private static MethodCall.CallType readCallType( StartElement startElement, TestRunThread currentThread ) {
    if( getBoolean( startElement, IS_TEST_ATTR ) ) {
      return MethodCall.CallType.Test;
    }
    if( getBoolean( startElement, IS_BEFORE_ATTR ) ) {
      return MethodCall.CallType.Before;
    }
    if( getBoolean( startElement, IS_AFTER_ATTR ) ) {
      return MethodCall.CallType.After;
    }
    if( currentThread != null && !currentThread.isMain() ) {
      return MethodCall.CallType.OtherThread;
    }
    Logger.getLogger().debug( "Missing call type attribute in " + startElement.getName() );
    // default call type is test
    return MethodCall.CallType.Test;
  }

  private static boolean hasAttr( StartElement element, QName name ) {
    if( element.getAttributeByName( name ) != null ) {
      return true;
    }
    return false;
  }

  /**
   * -1 is returned when the attribute is absent and is also given to ULong.parseLong as its
   * fallback; callers treat only ids above 0 as present.
   */
  private static long getId( StartElement element, QName name ) {
    Attribute attr = element.getAttributeByName( name );
    if( attr != null ) {
      return ULong.parseLong( attr.getValue(), -1 );
    }
    return -1;
  }

  /**
   * Boolean.valueOf yields true only for "true", ignoring case; a missing attribute or any other
   * text gives false.
   */
  private static boolean getBoolean( StartElement element, QName name ) {
    Attribute attr = element.getAttributeByName( name );
    if( attr != null ) {
      return Boolean.valueOf( attr.getValue() ).booleanValue();
    }
    return false;
  }

  private static String getAttr( StartElement element, QName name ) {
    Attribute attr = element.getAttributeByName( name );
    if( attr != null ) {
      return attr.getValue();
    }
    return null;
  }

  /**
   * Same -1 convention as getId, used for line numbers and flags.
   */
  private static int getIntAttr( StartElement element, QName name ) {
    Attribute attr = element.getAttributeByName( name );
    if( attr != null ) {
      return UInteger.parseInt( attr.getValue(), -1 );
    }
    return -1;
  }

  /**
   * Compared against QName.toString of each element name, which equals the local name only for
   * elements without a namespace.
   */
  private static final String CLASS_ELEMENT = "class"; //$NON-NLS-1$
  private static final String METHOD_ELEMENT = "method"; //$NON-NLS-1$
  private static final String INSTANCE_ELEMENT = "instance"; //$NON-NLS-1$
  private static final String EXCEPTION_ELEMENT = "exception"; //$NON-NLS-1$
  private static final String SUITE_ELEMENT = "suite"; //$NON-NLS-1$
  private static final String BEFORE_CLASS_ELEMENT = "beforeClass"; //$NON-NLS-1$
  private static final String AFTER_CLASS_ELEMENT = "afterClass"; //$NON-NLS-1$
  private static final String TEST_ELEMENT = "test"; //$NON-NLS-1$
  private static final String THREAD_ELEMENT = "thread"; //$NON-NLS-1$
  private static final String CALL_ELEMENT = "call"; //$NON-NLS-1$
  private static final String PROPS_CHANGE_ELEMENT = "props-change"; //$NON-NLS-1$
  private static final String PROP_CHANGE_ELEMENT = "prop"; //$NON-NLS-1$
  private static final String NEW_FILES_ELEMENT = "new-files"; //$NON-NLS-1$
  private static final String FILE_PATH_ELEMENT = "path"; //$NON-NLS-1$

  /**
   * Combined with an index to form attribute names such as arg1Id and arg1Val.
   */
  private static final String ARG_PREFIX = "arg"; //$NON-NLS-1$
  private static final String ARG_ID_POSTFIX = "Id"; //$NON-NLS-1$
  private static final String ARG_VAL_POSTFIX = "Val"; //$NON-NLS-1$

  /**
   * All attribute names are created without a namespace, so getAttributeByName matches only
   * unqualified attributes.
   */
  private static final QName ID_ATTR = new QName( "id" ); //$NON-NLS-1$
  private static final QName CLASS_ID_ATTR = new QName( "classId" ); //$NON-NLS-1$
  private static final QName METHOD_ID_ATTR = new QName( "methodId" ); //$NON-NLS-1$
  private static final QName EXCEPTION_ID_ATTR = new QName( "exceptionId" ); //$NON-NLS-1$
  private static final QName RESULT_ID_ATTR = new QName( "resultId" ); //$NON-NLS-1$
  private static final QName RESULT_VALUE_ATTR = new QName( "resultVal" ); //$NON-NLS-1$
  private static final QName INSTANCE_ID_ATTR = new QName( "instanceId" ); //$NON-NLS-1$
  private static final QName NAME_ATTR = new QName( "name" ); //$NON-NLS-1$
  private static final QName SRC_ATTR = new QName( "src" ); //$NON-NLS-1$
  private static final QName DESC_ATTR = new QName( "desc" ); //$NON-NLS-1$
  private static final QName MSG_ATTR = new QName( "msg" ); //$NON-NLS-1$
  private static final QName LINE_ATTR = new QName( "line" ); //$NON-NLS-1$
  private static final QName FLAGS_ATTR = new QName( "flags" ); //$NON-NLS-1$
  private static final QName IS_MAIN_ATTR = new QName( "isMain" );
  private static final QName IS_TEST_ATTR = new QName( "isTest" ); //$NON-NLS-1$
  private static final QName IS_BEFORE_ATTR = new QName( "isBefore" ); //$NON-NLS-1$
  private static final QName IS_AFTER_ATTR = new QName( "isAfter" ); //$NON-NLS-1$
  private static final QName TYPE_ATTR = new QName( "type" ); //$NON-NLS-1$
  private static final QName VALUE_ATTR = new QName( "value" ); //$NON-NLS-1$
  private static final QName OVERLIMIT_SUB_CALLS_ATTR = new QName( "overlimitSubCalls" ); //$NON-NLS-1$

  /**
   * Read from prop elements inside props-change.
   */
  private static final QName KEY_ATTR = new QName( "key" ); //$NON-NLS-1$
  private static final QName NEW_ATTR = new QName( "new" ); //$NON-NLS-1$
}
