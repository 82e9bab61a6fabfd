/*
 * Turns a plain-text coverage log into coverage results. read routes the lines after each "Type:"
 * line to a handler cached per type, and only "LC" has one, which fills a line-coverage builder
 * per "Resource:" file. The instance then iterates handlers, their builders, and each builder's
 * static infos followed by its dynamic infos. The handler iterator is created once, so read must
 * finish before the first hasNext.
 */
package com.ellelia.xtest.cpp.coverageanalyzer;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.coverage.api.results.ICoverageInfoBuilder;
import com.ellelia.xtest.coverage.api.results.ILineCoverageInfoBuilder;
import com.ellelia.xtest.cpp.coverage.CoverageUtil;
import com.ellelia.xtest.cpp.util.EncodingUtil;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.scope.DefaultProjectDataComputer;
import com.ellelia.xtest.cpp.util.scope.FileProjectInfo;
import com.ellelia.xtest.cpp.util.scope.ProjectSourceFileInput;
import com.ellelia.xtest.cpp.util.scope.SourceFileInput;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.testcases.api.TestCaseIdentifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class PlainCoverageLogReader implements Iterator<IResult>{

  public PlainCoverageLogReader(){
  }
  
  private static final String PLAIN_COV_LOG_DYNAMIC = "Dynamic:";
  private static final String PLAIN_COV_LOG_STATIC = "Static:";
  private static final String PLAIN_COV_LOG_ELEMENT = "Element:";
  private static final String PLAIN_COV_LOG_RESOURCE = "Resource:";
  private static final String PLAIN_COV_LOG_TYPE = "Type:";
  private static final String LINE_COVERAGE_TYPE_ID = "LC";
  
  /**
   * The file is decoded with the native encoding, and the "Type:" line itself is also passed to
   * the chosen handler. IO failures are logged and end reading, keeping what was parsed so far. A
   * NumberFormatException from a malformed number is not caught here.
   */
  public void read(File file, ICoverageService covService, IResultsServiceContext context){
    BufferedReader reader = null;
    try {
      reader = new BufferedReader( new InputStreamReader( Files.newInputStream( file.toPath() ), EncodingUtil.getNativeEncoding() ) );
      String sLine = null;
      String sType = null;
      ICoverageHandler handler = null;
      
      while((sLine = reader.readLine()) != null) {
        if(sLine.startsWith( PLAIN_COV_LOG_TYPE )){
          sType = sLine.substring( PLAIN_COV_LOG_TYPE.length() );
          handler = getHandler( sType, covService, context);
        }
        if(handler == null){
          continue;
        }
        handler.processLine( sLine );
      }
    } catch (FileNotFoundException e) {
      Logger.getLogger().error( e );
      return;
    } catch (IOException e) {
      Logger.getLogger().error( e );
      return;
    } finally {
      IOUtil.close( reader );
    }
  }
  
  /**
   * Each recursive call moves down a level or on to a sibling: when results run out it loads the
   * next builder, and when builders run out it takes the next handler. Builders with no infos are
   * passed over, and false comes only when no handlers are left.
   */
  @Override
  public boolean hasNext() {
    if(_resultsIterator!=null && _resultsIterator.hasNext()){
      return true;
    }
    //while processing _buildersIterator don't move to _handlersIterator because we are going next level down
    if(_buildersIterator!=null && _buildersIterator.hasNext()){
      ICoverageInfoBuilder builder = _buildersIterator.next();
      
      List<IResult> results = new ArrayList<IResult>( builder.getStaticInfos() );
      results.addAll( builder.getDynamicInfos() );
      _resultsIterator = results.iterator();
      return hasNext();
    }else if(_handlersIterator!=null && _handlersIterator.hasNext()){
      ICoverageHandler handler = _handlersIterator.next();
      // A null handler, cached for an unsupported type, is skipped; the old, exhausted builder
      // iterator stays, so the next call moves on to the following handler.
      if(handler!=null){
        _buildersIterator = handler.getCoverage().values().iterator();
      }
      return hasNext();
    }
    //first call: init _handlersIterator
    if(_handlersIterator==null){
      _handlersIterator = _handlers.values().iterator();
      return hasNext();
    }
    return false;
  }

  @Override
  public IResult next() {
    // Calling hasNext here lets next work without a prior hasNext call and refills
    // _resultsIterator when needed.
    if( hasNext()){
      return _resultsIterator.next();
    }
    throw new NoSuchElementException();
  }
  
  private final Map<String, ICoverageHandler> _handlers = new HashMap<String, ICoverageHandler>();
  private Iterator<ICoverageHandler> _handlersIterator = null; 
  private Iterator<ICoverageInfoBuilder> _buildersIterator = null;
  private Iterator<IResult> _resultsIterator = null;
  
  private interface ICoverageHandler{
    Map<File, ICoverageInfoBuilder> getCoverage();
    void processLine(String sLine);
  }
  
  /**
   * A type other than "LC" is stored with a null value, so later lookups hit containsKey and
   * return null at once, and read skips that section again.
   */
  private ICoverageHandler getHandler(String sType, ICoverageService covService, IResultsServiceContext context) {
    if(_handlers.containsKey( sType )){
      return _handlers.get( sType );
    }
    ICoverageHandler handler = null;
    if(LINE_COVERAGE_TYPE_ID.equals(sType)){
      handler = new LineCoverageHandler( covService, context );
    }
    _handlers.put( sType, handler );
    return handler;
  }
  
  /**
   * Keeps the builder from the latest "Resource:" line and the id and name from the latest
   * "Element:" line; "Static:" and "Dynamic:" lines apply to both, so the order of lines matters.
   */
  private static class LineCoverageHandler implements ICoverageHandler{
    
    private ILineCoverageInfoBuilder _builder = null;
    
    private DefaultProjectDataComputer projectDataComputer = null;
    private Map<File, ICoverageInfoBuilder> result = new HashMap<File, ICoverageInfoBuilder>();
    private Map<String, String> elementsMap = new HashMap<String, String>();
    
    private String sElementId = null;
    private String sElementName = null;
    private ICoverageService _covService = null;
    
    public LineCoverageHandler(ICoverageService covService, IResultsServiceContext context) {
      projectDataComputer = new DefaultProjectDataComputer( context.getPreferences());
      _covService = covService;
    }
    
    @Override
    public Map<File, ICoverageInfoBuilder> getCoverage() {
      return result;
    }

    @Override
    public void processLine( String sLine ) {
      if(sLine.startsWith( PLAIN_COV_LOG_RESOURCE )){
        File resource = new File(sLine.substring( PLAIN_COV_LOG_RESOURCE.length() ));
        
        // A file known to a project gets a project input, and any other file gets a plain source
        // input. A repeated resource gets a new builder that replaces the old one in the map.
        FileProjectInfo fpi = projectDataComputer.getFileProjectInfo( resource );
        ITestableInput scopeInput;
        if(fpi!=null){
          scopeInput = new ProjectSourceFileInput( fpi, null );
        }else{
          scopeInput = new SourceFileInput( resource, null );
        }
        _builder = (ILineCoverageInfoBuilder) _covService.getSessionManager().getCoverageInfoBuilderFactory().getBuilder( LINE_COVERAGE_TYPE_ID, scopeInput );
        result.put( resource, _builder );
        return;
      }

      if(_builder==null){
        Logger.getLogger().warn( "Trying to process plain coverage log without proper coverage builder (missing resource entry?)" );
        return;
      }
      
      if(sLine.startsWith( PLAIN_COV_LOG_ELEMENT )){
        String sElement = sLine.substring( PLAIN_COV_LOG_ELEMENT.length() );
        int idx = sElement.indexOf( '|' );
        // A line starting with '|' goes to the else branch and is used whole as an id. For
        // example, "Element:a;b;c|foo" records foo under the id built from a and c, a later
        // "Element:a;b;c" reuses foo, and an id that was never named gets null.
        if(idx > 0)
        {
          sElementId = createFunctionId(sElement.substring(0, idx));
          sElementName = sElement.substring( idx+1 );
          elementsMap.put( sElementId , sElementName );
        }
        else
        {
          sElementId = createFunctionId(sElement);
          sElementName = elementsMap.get( sElementId );
        }
      }else if(sLine.startsWith( PLAIN_COV_LOG_STATIC )){
        _builder.startCoverableItem( sElementName, sElementId );
        String sIds = sLine.substring( PLAIN_COV_LOG_STATIC.length() );
        if(sIds.startsWith( ";" )){//ids may be preceded by ;
          sIds = sIds.substring( 1 );
        }
        String[] asIds = sIds.split( " " );
        for(String sId:asIds){
          _builder.addCoverableLine( Integer.parseInt( sId ));
        }
        _builder.endCoverableItem();
      }else if(sLine.startsWith( PLAIN_COV_LOG_DYNAMIC )){
        _builder.startCoverableItem( sElementName, sElementId );
        /*
         * Format is:
         * Dynamic:[<testcaseid>@<testid>;]<ids>[;<counts>]
         * If <counts> is missing each line is assumed to be covered once.
         */
        String sIds = sLine.substring( PLAIN_COV_LOG_DYNAMIC.length() );
        int idx = sIds.indexOf( ';' );
        String sTestCaseId = null, sTestId = null, sCounts=null;
        // With no ';' there is no test info. With one ';' the part before it is always read as
        // test ids, and counts follow only a second ';'.
        if(idx>=0){
          sTestCaseId = sIds.substring(0,  idx ).trim();
          // "tc1@t2" gives test t2 and test case tc1, and "@t2" leaves the test case null; without
          // '@' the whole part is the test-case id and the test id stays null.
          int tcSep = sTestCaseId.indexOf( '@' );
          if(tcSep>=0){
            sTestId = sTestCaseId.substring( tcSep + 1 );
            sTestCaseId = sTestCaseId.substring( 0, tcSep );
            if(sTestCaseId.length() == 0){
              sTestCaseId = null;
            }
          }            
          //try to set dynamic coverage
          sIds = sIds.substring( idx + 1 );
          idx = sIds.indexOf( ';' );
          if(idx >= 0){
            sCounts = sIds.substring( idx + 1 );
            sIds = sIds.substring( 0, idx );
          }
        }
        
        String[] asCounts =  sCounts != null? sCounts.split( " " ) : null;
        String[] asIds = sIds.split( " " );
        
        // A mismatch is only logged: missing counts default to 1 and extra counts are ignored.
        if(asCounts != null && asCounts.length != asIds.length){
          Logger.getLogger().warn( "Coverage ids and coverage counting arrays size missmatch." );
        }
        
        List<Integer> lines = new ArrayList<Integer>();
        for(int i=0;i<asIds.length;i++){
          int line = Integer.parseInt( asIds[i] );
          // A line is added once per hit, so "Dynamic:tc1@t2;5 6;2 1" yields [5, 5, 6]; a count of
          // zero or less adds nothing.
          for(int cnt = (asCounts != null && asCounts.length > i? Integer.parseInt( asCounts[i] ) : 1); cnt > 0; cnt--){
            lines.add( line );
          }
        }

        TestCaseIdentifier tcId = new TestCaseIdentifier(UString.getNotNullString( sTestId ), sTestCaseId, null );
        _builder.addCoveredLines( tcId, lines );
        
        _builder.endCoverableItem();
      }
      
    }
    
  }
  
  /**
   * Creates function id in uniform way.
   * <br/>Plain clog function ids consist of three ';'-separated parts; the first and the third part
   * are used to create the resulting function id.
   * @param sPlainClogFunctionId function id from plain clog
   * @return unified function id, or the given id unchanged if it has unsupported form
   */
  private static String createFunctionId(String sPlainClogFunctionId)
  {
    // split drops trailing empty strings, so "a;b;" gives two parts and is rejected, while "a;;c"
    // keeps three.
    String[] locLineId = sPlainClogFunctionId.split( ";" );
    if( locLineId.length != 3)
    {
      Logger.getLogger().error( "Unsupported function id: " + sPlainClogFunctionId );
      return sPlainClogFunctionId;
    }
    // Only the first and third parts are used, so ids that differ only in the middle part map to
    // the same function id.
    return CoverageUtil.createFunctionId( locLineId[0], locLineId[2] );
  }
}
