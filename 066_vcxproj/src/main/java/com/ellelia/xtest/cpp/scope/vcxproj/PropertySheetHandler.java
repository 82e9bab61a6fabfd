/*
 * A SAX handler that reads one MSBuild property sheet into a PropertySheetOptions. It collects
 * user macros, ordinary properties, build macros flagged as environment variables, and ClCompile
 * options from ItemDefinitionGroup. Each element's Condition is checked through
 * OptionsUtil.checkConfigCondition, and boolean flags track nesting: startElement sets them and
 * endElement clears them. Import paths found during parsing are read recursively by the static
 * getPropertySheetOptions once getOptions runs, which must come after the parse; their options are
 * then merged into this sheet's options.
 */
package com.ellelia.xtest.cpp.scope.vcxproj;

import static com.ellelia.xtest.cpp.scope.vcxproj.IVCXProjConstants.*;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.cpp.util.build.IBuiltInMacroResolver;
import com.ellelia.xtest.cpp.util.build.VcOptionsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PropertySheetHandler extends DefaultHandler {

  /**
   * Evaluates Condition attributes and is passed unchanged to imported sheets.
   */
  private final VcOptionsUtil.BuiltInMacroResolver _resolver;
  private final File _workingDir;
  /**
   * Its resolver wraps the sheet file's built-in property resolver together with the shared
   * resolver.
   */
  private final PropertySheetOptions _propertySheetOptions;
  /**
   * Project attributes of accepted Import elements, stored unresolved and in document order.
   */
  private final List<String> _inheritedPropertySheets = new ArrayList<String>();
  private final IConsole _console;

  /**
   * Text collected since the most recent start tag.
   */
  private String _sLastCharacters = null;
  private PropertySheetOptions _inheritedOptions = null;

  private boolean _bInsideMacroPropertyGroup = false;
  private boolean _bInsidePropertyGroup = false;
  private boolean _bInsideItemGroup = false;
  private boolean _bInsideBuildMacro = false;
  private boolean _bInsideImportGroupIgnored = false;
  private boolean _bInsideItemDefinitionGroup = false;
  private boolean _bInsideClCompile = false;
  /**
   * Condition result of the most recently opened element; each nested start tag overwrites it, so
   * endElement checks the last opened element, not the enclosing group.
   */
  private boolean _bValidPSCondition = false;

  private String _sCurrentBuildMacroName = null;
  private String _sConfigurationName = null;
  private String _sPlatform = null;

  public PropertySheetHandler( File workingDir, File propertySheetFile, VcOptionsUtil.BuiltInMacroResolver resolver, String sConfigurationName, String sPlatform, IConsole console ){
    _workingDir = workingDir;
    _propertySheetOptions = new PropertySheetOptions( new VcOptionsUtil.BuiltInMacroResolverWrapper( new IBuiltInMacroResolver[]{VcOptionsUtil.getTargetFileBuiltinPropertiesResolver( propertySheetFile ), resolver } ) );
    _resolver = resolver;
    _sConfigurationName = sConfigurationName;
    _sPlatform = sPlatform;
    _console = console;
  }

  @Override
  public void startElement( String uri, String localName, String sName, Attributes attributes ) throws SAXException {
    // Evaluated for every element; an element with no Condition counts as true.
    _bValidPSCondition = OptionsUtil.checkConfigCondition( attributes, _resolver );
    if( PROPERTY_GROUP_NODE.equals( sName ) && _bValidPSCondition ){
      // The UserMacros label separates user macros from ordinary properties.
      if( "UserMacros".equals( attributes.getValue( LABEL_ATTRIBUTE ) ) ){
        _bInsideMacroPropertyGroup = true;
      }else {
        _bInsidePropertyGroup = true;
      }
    }else if( ITEM_GROUP_NODE.equals( sName ) && _bValidPSCondition ){
      _bInsideItemGroup = true;
    }else if( BUILD_MACRO_NODE.equals( sName ) && _bInsideItemGroup ){
      _bInsideBuildMacro = true;
      _sCurrentBuildMacroName = attributes.getValue( INCLUDE_ATTRIBUTE );
    }else if( IMPORT_GROUP_NODE.equals( sName ) && "PropertySheets".equals( attributes.getValue( LABEL_ATTRIBUTE ) ) ){
      if( !_bValidPSCondition ){
        _bInsideImportGroupIgnored = true;
      }
    }else if( IMPORT_NODE.equals( sName ) ){
      // An Import is accepted only when its own Condition holds and it is not inside an ignored
      // group.
      if( _bValidPSCondition && !_bInsideImportGroupIgnored ){
        String sPropertySheet = attributes.getValue( "Project"); //$NON-NLS-1$
        if( sPropertySheet != null ){
          _inheritedPropertySheets.add(sPropertySheet);
        }
      }
    } else if( ITEM_DEFINITION_GROUP_NODE.equals( sName ) && _bValidPSCondition ){
      _bInsideItemDefinitionGroup = true;
    }else if( CL_COMPILE_NODE.equals( sName ) && _bValidPSCondition ){
      _bInsideClCompile = true;
    }
    // Cleared at each start tag so that a closing element sees only its own text.
    _sLastCharacters = null;
  }

  @Override
  public void endElement( String uri, String localName, String sName ) throws SAXException {
    if( PROPERTY_GROUP_NODE.endsWith( sName ) ){
      _bInsideMacroPropertyGroup = false;
      _bInsidePropertyGroup = false;
    }else if( ITEM_GROUP_NODE.equals( sName ) ){
      _bInsideItemGroup = false;
    }else if( BUILD_MACRO_NODE.equals( sName ) ){
      _bInsideBuildMacro = false;
      _sCurrentBuildMacroName = null;
    }else if( ENVIRONMENT_VARIABLE_NODE.equals( sName ) && _bInsideBuildMacro ){
      if( "true".equalsIgnoreCase( OptionsUtil.decodeCharacters( _sLastCharacters ) ) && _sCurrentBuildMacroName != null ){ //$NON-NLS-1$
        _propertySheetOptions.addEnv( _sCurrentBuildMacroName );
      }
    }else if( _bInsideMacroPropertyGroup && _bValidPSCondition ){
      _propertySheetOptions.addMacro( sName, OptionsUtil.decodeCharacters( _sLastCharacters ) );
    }else if( _bInsidePropertyGroup && _bValidPSCondition ){
      _propertySheetOptions.addProperty( sName, OptionsUtil.decodeCharacters( _sLastCharacters ) );
    }else if( IMPORT_GROUP_NODE.equals( sName ) ){
      _bInsideImportGroupIgnored = false;
    }else if( ITEM_DEFINITION_GROUP_NODE.equals( sName) ){
      _bInsideItemDefinitionGroup = false;
    } else if( CL_COMPILE_NODE.equals( sName ) ){
      _bInsideClCompile = false;
    } else if( _bInsideItemDefinitionGroup && _bInsideClCompile && _bValidPSCondition ){
      _propertySheetOptions.addCompilerOption(sName, OptionsUtil.decodeCharacters(_sLastCharacters) );
    }
  }

  @Override
  public void characters( char[] ch, int start, int length ) throws SAXException {
    // SAX may deliver one text node in several chunks, so the chunks are joined until the next
    // start tag.
    _sLastCharacters = _sLastCharacters != null ? _sLastCharacters + new String( ch, start, length ) : new String( ch, start, length );
  }

  /**
   * Valid only after parsing, because it reads the Import list collected during the parse;
   * imported options are merged into this sheet's own options, and that same object is returned.
   */
  private PropertySheetOptions getOptions( IBuiltInMacroResolver resolver ) {
    if(!_inheritedPropertySheets.isEmpty()){
      // Imports start without common options, so their paths are resolved with the shared resolver
      // and the properties of imports read earlier.
      _inheritedOptions = PropertySheetHandler.getPropertySheetOptions(_console, null, _inheritedPropertySheets, _workingDir, _resolver, _sConfigurationName, _sPlatform );
      if( _inheritedOptions != null ){
        _propertySheetOptions.merge( _inheritedOptions );
      }
    }
    return _propertySheetOptions;
  }

  /**
   * Reads the sheets in list order and builds up the result in commonOptions, or in the first
   * sheet read when commonOptions is null. It returns null for a null list, and commonOptions
   * unchanged when the list is empty or every sheet is missing.
   */
  static PropertySheetOptions getPropertySheetOptions( IConsole console, PropertySheetOptions commonOptions, List<String> propertySheets, File workingDir, VcOptionsUtil.BuiltInMacroResolver resolver, String sConfigurationName, String sPlatform ){
    if( propertySheets == null ){
      return null;
    }
    PropertySheetOptions result = commonOptions;
    for( String sPropertySheet : propertySheets ) {
      // A fresh resolver per sheet, given the property group gathered so far, lets a sheet path
      // refer to properties defined in earlier sheets.
      VcOptionsUtil.BuiltInMacroResolver localResolver = new VcOptionsUtil.BuiltInMacroResolver( true );
      if( result != null ){
        localResolver.addAll( result.getPropertyGroup() );
      }
      // The path is resolved first with the gathered properties and then with the shared resolver;
      // a result that is still relative is taken against workingDir.
      File file = new File( resolver.resolveVariables( localResolver.resolveVariables( sPropertySheet ) ) );
      if( !file.isAbsolute() ){
        file = new File(workingDir, file.getPath());
      }
      try {
        file = file.getCanonicalFile();
      } catch (IOException e) {
        // If the path cannot be made canonical, the path as built is kept.
        Logger.getLogger().warn( "Can't get canonical representation for file " + file.getPath() ); //$NON-NLS-1$
      }
      // A missing sheet is logged, reported on the console at LOW severity and skipped.
      if(!file.exists()) {
        Logger.getLogger().warn("Property sheet does not exist: " + file.getPath()); //$NON-NLS-1$
        console.writeln(Messages.getFormatted( Messages.VCXProjHandler_MISSING_PROPERTY_SHEET_FILE, new Object[]{file.getPath()}), MessageSeverity.LOW);
        continue;
      }
      Logger.getLogger().debug( "Reading Property Sheet " + file.getPath() ); //$NON-NLS-1$
      // Imports nested in this sheet resolve relative to the sheet's own folder.
      File propSheetWorkingDir = file.getParentFile();
      if( propSheetWorkingDir == null ){
        propSheetWorkingDir = workingDir;
      }
      PropertySheetHandler handler = new PropertySheetHandler(propSheetWorkingDir, file, resolver, sConfigurationName, sPlatform, console);
      try {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // property sheets need no external entities or DTDs
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false ); //$NON-NLS-1$
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ); //$NON-NLS-1$
        factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false ); //$NON-NLS-1$
        SAXParser parser = factory.newSAXParser();
        parser.parse( file, handler );
      } catch (IOException e) {
        Logger.getLogger().error(e);
      } catch (SAXException e) {
        Logger.getLogger().error(e);
      } catch (ParserConfigurationException e) {
        Logger.getLogger().error(e);
      }
      PropertySheetOptions propSheetOptions = handler.getOptions( resolver );
      if( result == null ){
        result = propSheetOptions;
      }else {
        result.merge( propSheetOptions );
      }
      localResolver.addAll( propSheetOptions.getPropertyGroup() );
    }
    return result;
  }
}
