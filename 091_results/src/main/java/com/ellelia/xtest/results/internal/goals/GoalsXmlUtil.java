package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.filters.AndFilter;
import com.ellelia.xtest.common.filters.IFilter;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.xml.STAXUtil;
import com.ellelia.xtest.results.goals.Goal;
import com.ellelia.xtest.results.goals.IGoalData;
import com.ellelia.xtest.results.xapi.ResultsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.SAXException;

/**
 * Utility that lets read/write goals and associated entities from/to xml files.
 */
public final class GoalsXmlUtil {

  /**
   * Shared by every read; stays null when the factory cannot be configured, and both read methods
   * then return null.
   */
  private static final SAXParser SAX_PARSER;
  static {
    // Kept null on failure so the final field is still assigned exactly once.
    SAXParser parser = null;
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // external entities are not resolved while reading goals
      factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      parser = factory.newSAXParser();
    } catch( ParserConfigurationException ex ) {
      Logger.getLogger().error( ex );
    } catch( SAXException ex ) {
      Logger.getLogger().error( ex );
    }
    // Assigned after the try so any configuration failure leaves the parser null instead of
    // failing class initialization.
    SAX_PARSER = parser;
  }

  private GoalsXmlUtil() {
    /* empty */
  }

  /**
   * Returns a string that contains XML representation of given global goals data.
   *
   * @param goalsInfo Goals to store.
   * @return The string with stored goals.
   */
  public static String toXml( GlobalGoalsInfo goalsInfo ) {
    // Stays null when writing fails, so callers get null instead of partial XML.
    String sGoalData = null;
    XMLStreamWriter xmlw = null;
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try {
      XMLOutputFactory staxFactory = STAXUtil.getOutputFactory();
      xmlw = staxFactory.createXMLStreamWriter( stream, "UTF-8" );
      xmlw.writeStartDocument();

      toXml( goalsInfo.isUseGlobalGoals(), goalsInfo.getGoals(), goalsInfo.getActiveGoalIds(), xmlw );

      xmlw.writeEndDocument();
      xmlw.flush();
      // Decodes with the same charset the writer was created with, so the string matches the bytes
      // written.
      sGoalData = stream.toString( "UTF-8" );
    } catch( ResultsException re ) {
      Logger.getLogger().error( re );
    } catch( XMLStreamException xmlse ) {
      Logger.getLogger().error( xmlse );
    } catch( UnsupportedEncodingException uee ) {
      Logger.getLogger().error( uee );
    } finally {
      // Closes the writer before the stream in every case, including after a failure part way
      // through.
      STAXUtil.close( xmlw );
      IOUtils.close( stream );
    }
    return sGoalData;
  }

  /**
   * Writes a single goal as a whole document; returns null when the goal lacks data or a filter
   * that is an AndFilter, or when writing fails.
   */
  public static String toXml( Goal goal ) {
    String sGoalData = null;
    XMLStreamWriter xmlw = null;
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try {
      XMLOutputFactory staxFactory = STAXUtil.getOutputFactory();
      xmlw = staxFactory.createXMLStreamWriter( stream, "UTF-8" );
      xmlw.writeStartDocument();

      toXml( goal, xmlw );

      xmlw.writeEndDocument();
      xmlw.flush();
      sGoalData = stream.toString( "UTF-8" );
    } catch( ResultsException re ) {
      Logger.getLogger().error( re );
    } catch( XMLStreamException xmlse ) {
      Logger.getLogger().error( xmlse );
    } catch( UnsupportedEncodingException uee ) {
      Logger.getLogger().error( uee );
    } finally {
      STAXUtil.close( xmlw );
      IOUtils.close( stream );
    }
    return sGoalData;
  }
  
  /**
   * Stores array of goals into XML representation using given stream writer.
   *
   * @param bUseGlobalGoals Whether global goals should be used.
   * @param aGoals          Goals to store.
   * @param asActiveIds     Ids of active goals.
   * @param xmlw            Stream writer to use for the storing.
   * @throws ResultsException 
   * @throws XMLStreamException 
   */
  public static void toXml( boolean bUseGlobalGoals, Goal[] aGoals, String[] asActiveIds, XMLStreamWriter xmlw ) 
  throws ResultsException, XMLStreamException {
    // The ids of active goals go into one attribute joined by GOAL_IDS_LIST_DELIM, so an id that
    // contains the delimiter would split when read back.
    xmlw.writeStartElement( "Goals" );
    xmlw.writeAttribute( "useGlobal", Boolean.toString( bUseGlobalGoals ) );
    String sActiveIds = getActiveIdsString( asActiveIds );
    xmlw.writeAttribute( "active", sActiveIds );
    // A goal that fails to write throws, so the element for the whole set is left unclosed and the
    // caller's result is discarded.
    for( Goal aGoal : aGoals ) {
      toXml( aGoal, xmlw );
    }
    xmlw.writeEndElement();
  }

  
  /**
   * Stores goal into XML representation using given stream writer.
   *
   * @param goal Goal to store.
   * @param xmlw Stream writer to use for the storing.
   * @throws ResultsException 
   * @throws XMLStreamException 
   */
  public static void toXml( Goal goal, XMLStreamWriter xmlw ) throws ResultsException, XMLStreamException {
    // Attributes of the goal data and filters are added to this same element, so no child may be
    // started before they are written.
    xmlw.writeStartElement( "Goal" );
    xmlw.writeAttribute( "id", goal.getIdentifier() );
    xmlw.writeAttribute( "name", goal.getName() );

    IGoalData goalData = goal.getGoalData();
    if( goalData == null ) {
      throw new ResultsException( "Failed to store goal due to incomplete data." );
    }
    GoalsXmlUtil.toXml( goalData, xmlw );

    IFilter goalFilter = goal.getFilter();
    // This also rejects a null filter, because instanceof is false for null.
    if( (!(goalFilter instanceof AndFilter)) ) {
      throw new ResultsException( "Failed to store goal due to incomplete data." );
    }
    GoalsXmlUtil.toXml( (AndFilter)goalFilter, xmlw );

    xmlw.writeEndElement();
  }

  
  /**
   * Stores goal data into XML representation using given stream writer.
   *
   * @param goalData Data to store.
   * @param xmlw     Stream writer to use for the storing.
   * @throws XMLStreamException 
   */
  public static void toXml( IGoalData goalData, XMLStreamWriter xmlw ) throws XMLStreamException {
    // mode 2 means the goal uses a deadline
    boolean bIsDeadline = goalData.getMode() == 2;
    // The deadline and max are always written, even when unused, and deadlineDate must not be
    // null.
    Date deadlineDate = goalData.getDate();
    boolean bIsMax = goalData.isMax();
    int maxTasksToRecommend = goalData.getMax();
    if( bIsDeadline ) {
      xmlw.writeAttribute( "useDl", Boolean.TRUE.toString() );
    }
    // Stored as milliseconds since the epoch, for example 1000 for one second after it.
    xmlw.writeAttribute( "dl", Long.toString( deadlineDate.getTime() ) );
    if( bIsMax ) {
      xmlw.writeAttribute( "useMax", Boolean.TRUE.toString() );
    }
    xmlw.writeAttribute( "max", Integer.toString( maxTasksToRecommend ) );
  }

  
  /**
   * Stores violations filter into XML representation using given stream writer.
   *
   * @param goalFilter Data to store.
   * @param xmlw       Stream writer to use for the storing.
   * @throws XMLStreamException 
   */
  public static void toXml( AndFilter goalFilter, XMLStreamWriter xmlw ) throws XMLStreamException {
    IFilter[] aFilters = goalFilter.getFilters();
    // Each filter adds its own attribute to the current Goal element, so two filters of the same
    // kind would write the same attribute twice.
    for( int i = 0; i < aFilters.length; ++i ) {
      // Other filters are logged and skipped, so they are dropped from the stored goal.
      if( !(aFilters[i] instanceof ViolationsFilter) ) {
        Logger.getLogger().error( "Illegal goal's violation filter spotted." );
        continue;
      }
      GoalsXmlUtil.toXml( (ViolationsFilter)aFilters[i], xmlw );
    }
  }

  
  /**
   * Stores violations filter into XML representation using given stream writer.
   *
   * @param filter Data to store.
   * @param xmlw   Stream writer to use for the storing.
   * @throws XMLStreamException 
   */
  public static void toXml( ViolationsFilter filter, XMLStreamWriter xmlw ) throws XMLStreamException {
    // Checked in this order, a filter that is a subclass of more than one of these types is
    // written only for the first match.
    if( filter instanceof ProjectNameFilter ) {
      ProjectNameFilter projNameFilter = (ProjectNameFilter)filter;
      xmlw.writeAttribute( "projs", projNameFilter.getProjectNamePatterns() );
      return;
    }
    if( filter instanceof NamespaceFilter ) {
      NamespaceFilter namespaceFilter = (NamespaceFilter)filter;
      xmlw.writeAttribute( "pkgs", namespaceFilter.getNamespacePatterns() );
      return;
    }
    if( filter instanceof SeverityFilter ) {
      SeverityFilter severityFilter = (SeverityFilter)filter;
      int[] aAcceptedSeverities = severityFilter.getAcceptedSeverities();
      // Severities are joined with the goal id delimiter; for {1, 3} the attribute reads "1;3".
      StringBuffer sbAcceptedSeverities = new StringBuffer();
      for( int i = 0; i < aAcceptedSeverities.length; ++i ) {
        if( i != 0 ) {
          sbAcceptedSeverities.append( GOAL_IDS_LIST_DELIM );
        }
        sbAcceptedSeverities.append( aAcceptedSeverities[i] );
      }
      xmlw.writeAttribute( "sever", sbAcceptedSeverities.toString() );
      return;
    }
    if( filter instanceof CodingStandardsViolationsFilter ) {
      CodingStandardsViolationsFilter csFilter = (CodingStandardsViolationsFilter)filter;
      // The static flag is written only when true, but the rule patterns are always written.
      if( csFilter.getAcceptCSViolations() ) {
        xmlw.writeAttribute( "static", Boolean.TRUE.toString() );
      }
      xmlw.writeAttribute( "rules", csFilter.getRulePatterns() );
      return;
    }
    if( filter instanceof ExecViolationsFilter ) {
      ExecViolationsFilter execFilter = (ExecViolationsFilter)filter;
      int[] aAcceptableCategories = execFilter.getAcceptableCategories();
      StringBuffer sbAcceptableCategories = new StringBuffer();
      for( int i = 0; i < aAcceptableCategories.length; ++i ) {
        if( i != 0 ) {
          sbAcceptableCategories.append( GOAL_IDS_LIST_DELIM );
        }
        sbAcceptableCategories.append( aAcceptableCategories[i] );
      }
      xmlw.writeAttribute( "execCat", sbAcceptableCategories.toString() );
      return;
    }

    Logger.getLogger().error( "Illegal goal's violation filter spotted." );
  }
  
  
  /**
   * Goal id delimiter.
   */
  public static final String GOAL_IDS_LIST_DELIM = ";";

  
  /**
   * Returns string representation of given array of goal ids.
   *
   * @param asActiveIds Goal ids to store as string.
   * @return String with stored goal ids.
   */
  public static String getActiveIdsString( String[] asActiveIds ) {
    // Produces "a;b" for {"a", "b"} and an empty string for an empty array; a null array throws.
    StringBuffer sbActiveGoals = new StringBuffer();
    for( int i = 0; i < asActiveIds.length; ++i ) {
      if( i != 0 ) {
        sbActiveGoals.append( GOAL_IDS_LIST_DELIM );
      }
      sbActiveGoals.append( asActiveIds[i] );
    }
    return sbActiveGoals.toString();
  }

  
  /**
   * Parses array of goal ids from the given string.
   *
   * @param sActiveIds String with goal ids data.
   * @return Ids parsed from the string.
   */
  public static String[] getActiveIds( String sActiveIds ) {
    // StringTokenizer skips empty tokens, so ";a;;b;" parses as {"a", "b"} and an empty string
    // gives an empty array.
    StringTokenizer idsTokenizer = new StringTokenizer( sActiveIds, GOAL_IDS_LIST_DELIM );
    int count = idsTokenizer.countTokens();
    String[] asActiveGoals = new String[count];
    for( int i = 0; i < count; ++i ) {
      asActiveGoals[i] = idsTokenizer.nextToken();
    }
    return asActiveGoals;
  }

  
  /**
   * Parses goals from XML representation given as array of raw bytes.
   *
   * @param sAnalyzerId Id of analyzer that goals relate to.
   * @param abGoalsXml  Goals in XML.
   * @return Goals that are parsed from the input.
   */
  public static GoalsXmlReader readGoals( String sAnalyzerId, byte[] abGoalsXml ) {
    ByteArrayInputStream stream = null;
    // A parser that could not be created makes every read return null.
    if( SAX_PARSER == null ) {
      Logger.getLogger().error( "Problem reading goals: Don't have parser (see error log)." );
      return null;
    }
    try {
      GoalsXmlReader goalsReader = new GoalsXmlReader( sAnalyzerId );
      stream = new ByteArrayInputStream( abGoalsXml );
      // The shared parser is locked while parsing, so concurrent reads take turns on one SAXParser
      // instance.
      synchronized( SAX_PARSER ) {
        SAX_PARSER.parse( stream, goalsReader );
      }
      // Returns the reader itself, so the caller takes the parsed goals from it.
      return goalsReader;
    } catch( SAXException saxe ) {
      Logger.getLogger().error( saxe );
    } catch( IOException ioe ) {
      Logger.getLogger().error( ioe );
    } finally {
      IOUtils.close( stream );
    }
    return null;
  }
  
  /**
   * Parses goal from XML representation given as string.
   *
   * @param sAnalyzerId Id of analyzer that goals relate to.
   * @param sGoalData  Goals in XML.
   * @return Goals that are parsed from the input.
   */
  public static Goal readGoal( String sAnalyzerId, String sGoalData ) {
    ByteArrayInputStream stream = null;
    if( SAX_PARSER == null ) {
      Logger.getLogger().error( "Problem reading goal: Don't have parser (see error log)." );
      return null;
    }
    try {
      GoalXmlReader goalReader = new GoalXmlReader( sAnalyzerId );
      // Encoded as UTF-8 to match the encoding toXml declares.
      stream = new ByteArrayInputStream( sGoalData.getBytes("UTF-8") );
      synchronized( SAX_PARSER ) {
        SAX_PARSER.parse( stream, goalReader );
      }
      return goalReader.getReadGoal();
    } catch( SAXException saxe ) {
      Logger.getLogger().error( saxe );
    } catch( UnsupportedEncodingException ex ) {
      Logger.getLogger().error( ex );
    }  catch( IOException ioe ) {
      Logger.getLogger().error( ioe );
    } finally {
      IOUtils.close( stream );
    }
    return null;
  }

}
