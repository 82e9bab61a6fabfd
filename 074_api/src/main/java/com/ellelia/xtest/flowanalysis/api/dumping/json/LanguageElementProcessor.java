package com.ellelia.xtest.flowanalysis.api.dumping.json;

import com.ellelia.xtest.common.json.JSONWriter;
import com.ellelia.xtest.flowanalysis.api.dumping.PathMapper;
import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.models.BaseLanguageElementProcessor;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessorFactory;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;

import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Streams each distinct model element as a JSON object into the "elements" array opened by
 * startLanguageElementsProcessing.
 */
public class LanguageElementProcessor extends BaseLanguageElementProcessor {

  /**
   * Subclasses write their own fields through this writer, so they share one JSON stream.
   */
  protected final JSONWriter _json;

  public LanguageElementProcessor( Writer writer ) {
    _json = new JSONWriter( writer );
  }

  @Override
  public void startLanguageElementsProcessing( String sFileLocation ) {
    // Opens an object and array that stay open until endLanguageElementsProcessing; these two
    // calls must be paired.
    _json.object();
    processString( "input", PathMapper.getInstance().unifyPath( sFileLocation ) );
    _json.key( "elements" ).array();
  }

  /**
   * The "unknown" result tells processModel to fall back to the element's class name. Subclasses
   * override this to give a shorter id.
   */
  protected String getClassId( IModelAtom element ) {
    return "unknown";
  }

  @Override
  public void processModel( IModelAtom element, boolean bProcessStack ) {
    if (element == null) {
      return;
    }
    final String modelElementKey = element.getUniqueKey();
    // Elements are deduplicated by unique key, so each is written once per processor.
    if (_modelsKeys.contains( modelElementKey )) {
      return;
    }

    LanguageModelRepository.store( element );

    // The key is recorded before processElement so cyclic references back to this element return
    // early.
    _modelsKeys.add( modelElementKey );
    _models.put( modelElementKey, element );

    _json.object();
    String classID = getClassId( element );
    // The check compares text, so an override that returns "unknown" also falls back.
    if (classID.equals( "unknown" ))
      classID = element.getClass().getName();
    _json.key( "kind" ).value( classID );
    _json.key( "id" ).value( modelElementKey );
    element.processElement( this );
    _json.endObject();
    // Flushing per element keeps the writer's buffered output current as elements are streamed.
    _json.flush();
    if (bProcessStack) {
      // The stack is processed after endObject, so queued elements become sibling objects in the
      // array, not nested ones.
      processStack();
    }
  }

  @Override
  public void processBigDecimal( String sName, BigDecimal value ) {
    _json.key( sName );
    // A null value is written as the string "null", not a JSON null.
    _json.value( value == null ? "null" : value.toString() );
  }

  @Override
  public void processBigInteger( String sName, BigInteger value ) {
    _json.key( sName );
    _json.value( value == null ? "null" : value.toString() );
  }

  @Override
  public void processByte( String sName, byte value ) {
    // Zero and null-named values are omitted; readers must treat absent as 0.
    if ((sName != null) && (value != 0)) {
      _json.key( sName );
      _json.value( String.valueOf( value ) );
    }
  }

  @Override
  public void processBoolean( String sName, boolean value ) {
    // A false value is omitted, so readers must treat an absent key as false.
    if ((sName != null) && (value)) {
      _json.key( sName );
      _json.value( String.valueOf( value ) );
    }
  }

  @Override
  public void processInt( String sName, int value ) {
    if ((sName != null) && (value != 0)) {
      _json.key( sName );
      _json.value( String.valueOf( value ) );
    }
  }

  @Override
  public void processString( String sName, String value ) {
    // Null strings are omitted rather than written as JSON null.
    if ((sName != null) && (value != null)) {
      _json.key( sName );
      _json.value( value );
    }
  }

  @Override
  public void processLong( String sName, long value ) {
    if ((sName != null) && (value != 0)) {
      _json.key( sName );
      _json.value( String.valueOf( value ) );
    }
  }

  @Override
  public void endLanguageElementsProcessing() {
    // Closes the array and object opened in startLanguageElementsProcessing, in reverse order.
    _json.endArray();
    _json.endObject();
    _json.flush();
  }

  @Override
  public void processArrayOfStrings( String sName, String[] sValues ) {
    // Empty arrays are omitted; sValues must not be null.
    if ((sName != null) && (sValues.length > 0)) {
      _json.key( sName );
      _json.array();
      for (String s : sValues) {
        _json.value( s );
      }
      _json.endArray();
    }
  }

  private static class Factory implements ILanguageElementProcessorFactory {
    @Override
    public ILanguageElementProcessor getLanguageElementProcessor( Writer writer ) {
      return new LanguageElementProcessor( writer );
    }
  }
  
  /**
   * The factory holds no state and makes a new processor, with its own writer and key set, on each
   * call.
   */
  public static final ILanguageElementProcessorFactory FACTORY = new Factory();
}
