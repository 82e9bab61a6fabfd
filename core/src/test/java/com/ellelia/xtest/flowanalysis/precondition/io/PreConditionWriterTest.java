package com.ellelia.xtest.flowanalysis.precondition.io;

import static org.junit.Assert.assertEquals;

import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.precondition.io.output.PreconditionOutput;
import com.ellelia.xtest.flowanalysis.precondition.io.output.PreconditionOutputBuilder;
import com.ellelia.xtest.flowanalysis.precondition.io.output.Recipe;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes the precondition results of two entry points the way the analysis ends (one file for all
 * inputs) and reads the file back as JSON.
 */
public class PreConditionWriterTest {

  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  @Test
  public void resultsAreWrittenSortedWithTheirPathsAndFailures() throws Exception {
    // b.c is made first and its output is listed before a.c's, so the a-then-b order read back
    // below can only come from the writer sorting by entry point file.
    File sourceB = new File( _folder.getRoot(), "b.c" );
    File sourceA = new File( _folder.getRoot(), "a.c" );

    PreconditionOutputBuilder builderB = new PreconditionOutputBuilder();
    builderB.setEntryPointFile( sourceB.getAbsolutePath() );
    builderB.setEntryPointMethod( "g(int)" );
    // Lines to cover are added as 7 then 5 and are expected back as [5,7].
    builderB.addLinesToCover( 7 );
    builderB.addLinesToCover( 5 );
    Recipe recipe = new Recipe( sourceB.getAbsolutePath(), "g(int)" );
    recipe.putLine( new SourceLocation( sourceB, 5, 1, 5, 10, "UTF-8" ) );
    recipe.putLine( new SourceLocation( sourceB, 7, 1, 7, 10, "UTF-8" ) );
    recipe.putLine( new SourceLocation( sourceB, 5, 1, 5, 10, "UTF-8" ) );
    // CANCELLED is expected in the file as NOT_FINISHED.
    recipe.setPathStatus( "CANCELLED" );
    PreconditionOutput outputB = builderB.build( Collections.singletonList( recipe ) );

    PreconditionOutputBuilder builderA = new PreconditionOutputBuilder();
    builderA.setEntryPointFile( sourceA.getAbsolutePath() );
    builderA.setEntryPointMethod( "f()" );
    // An entry point with no recipes still gets its own result, with an empty paths array rather
    // than no entry.
    PreconditionOutput outputA = builderA.build( Collections.<Recipe>emptyList() );

    File result = new File( _folder.getRoot(), "preconditions.json" );
    // Outputs are passed in b, a order, the reverse of the order expected in the file.
    List<PreconditionOutput> outputs = new ArrayList<PreconditionOutput>( Arrays.asList( outputB, outputA ) );
    // The failed graph names and the unparsed files are written as top-level arrays beside the
    // results.
    PreConditionWriter.INSTANCE.write( outputs, new LinkedHashSet<String>( Arrays.asList( "h(char*)" ) ),
                                       new LinkedHashSet<String>( Arrays.asList( "broken.c" ) ), result );

    JSONObject json = new JSONObject( new String( Files.readAllBytes( result.toPath() ), StandardCharsets.UTF_8 ) );
    JSONArray results = json.getJSONArray( IPreconditionKeys.RESULTS );
    assertEquals( 2, results.length() );
    // sorted by entry point file
    assertEquals( sourceA.getAbsolutePath(), results.getJSONObject( 0 ).getString( IPreconditionKeys.ENTRY_POINT_FILE ) );
    assertEquals( 0, results.getJSONObject( 0 ).getJSONArray( IPreconditionKeys.PATHS ).length() );

    JSONObject second = results.getJSONObject( 1 );
    assertEquals( "g(int)", second.getString( IPreconditionKeys.ENTRY_POINT_METHOD ) );
    assertEquals( "[5,7]", second.getJSONArray( IPreconditionKeys.LINES_TO_COVER ).toString() );
    JSONObject path = second.getJSONArray( IPreconditionKeys.PATHS ).getJSONObject( 0 );
    // a cancelled path is reported as not finished; a line visited twice is listed once
    assertEquals( "NOT_FINISHED", path.getString( IPreconditionKeys.PATH_STATUS ) );
    JSONArray pathLines = path.getJSONArray( IPreconditionKeys.PATH );
    assertEquals( 1, pathLines.length() );
    assertEquals( 2, pathLines.getJSONObject( 0 ).getJSONArray( IPreconditionKeys.LINES ).length() );

    assertEquals( "[\"broken.c\"]", json.getJSONArray( IPreconditionKeys.PARSE_ERRORS ).toString() );
    assertEquals( "[\"h(char*)\"]", json.getJSONArray( IPreconditionKeys.GRAPHS_FAILED ).toString() );
  }
}
