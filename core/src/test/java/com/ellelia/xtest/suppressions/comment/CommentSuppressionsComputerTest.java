package com.ellelia.xtest.suppressions.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.SourceRange;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.ResultLocation;
import com.ellelia.xtest.results.api.SourceChange;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressions;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressionsComputer;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressionsComputer.ISuppressable;
import com.ellelia.xtest.results.api.suppressions.ICommentSuppressionsComputer.SuppressionType;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommentSuppressionsComputerTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  /**
   * One Properties object backs every context. A context returns it live, so later changes to it
   * are seen through contexts made earlier.
   */
  private final Properties _prefs = new Properties();

  /**
   * Sets the comment start "//", the comma-separated file extensions and the block-only flag.
   */
  private IParasoftServiceContext context( String sExtensions, boolean bBlockOnly ) {
    _prefs.setProperty( "suppression1.comment", "//" );
    _prefs.setProperty( "suppression1.file.ext", sExtensions );
    _prefs.setProperty( "suppression1.block.only", String.valueOf( bBlockOnly ) );
    return () -> _prefs;
  }

  private CommentSuppressionsComputer computer( String sExtensions, boolean bBlockOnly ) {
    return new CommentSuppressionsComputer( context( sExtensions, bBlockOnly ) );
  }

  @Test
  public void nextLineCommentDoesNotReachPastItsTargetLine() throws Exception {
    File source = _tmp.newFile( "main.c" );
    Files.write( source.toPath(), ( "// next-line-suppress R1\nint a;\nint b;\n"
      + "// next-line-suppress R2\nint c;\n" ).getBytes( StandardCharsets.UTF_8 ) );
    ICommentSuppressions suppressions = computer( "c", false ).getSuppressions( source, "UTF-8" );
    assertTrue( suppressions.isRuleSupressed( 2, "R1" ) );
    assertTrue( suppressions.isRuleSupressed( 5, "R2" ) );
    assertFalse( suppressions.isRuleSupressed( 5, "R1" ) );
  }

  @Test
  public void parserKeepsRuleWithAttachedReason() throws Exception {
    File source = _tmp.newFile( "main.c" );
    // The quoted reason follows the rule id with no space; the id must still parse as "R1".
    Files.write( source.toPath(), "int a; // line-suppress R1\"legacy code\"\n".getBytes( StandardCharsets.UTF_8 ) );
    ICommentSuppressions suppressions = computer( "c", false ).getSuppressions( source, "UTF-8" );
    assertEquals( "legacy code", suppressions.getSuppressMessage( 1, "R1" ) );
  }

  @Test
  public void blockSuppressionSkipsRangeEndingPastTheLastLine() {
    IParasoftServiceContext context = context( "c", true );
    for( ICommentSuppressionsComputer computer : new ICommentSuppressionsComputer[] {
      new CommentSuppressionsComputer( context ), new SubstringSuppressionsComputer( context ) } ) {
      List<SourceChange> changes = computer.computeCommentSuppressionChanges( new File( "main.c" ),
        Arrays.asList( "int a;", "int b;" ),
        Arrays.asList( suppressable( "R1", 1, 2 ), suppressable( "R2", 2, 9 ) ), "why", SuppressionType.RuleForLine );
      assertEquals( 2, changes.size() );
    }
  }

  @Test
  public void refreshForgetsExtensionsDroppedFromTheSettings() {
    IParasoftServiceContext context = context( "c,h", false );
    for( ICommentSuppressionsComputer computer : new ICommentSuppressionsComputer[] {
      new CommentSuppressionsComputer( context ), new SubstringSuppressionsComputer( context ) } ) {
      // Narrow the extensions, refresh, then restore "c,h" so the next computer in the loop starts
      // from the same settings.
      _prefs.setProperty( "suppression1.file.ext", "c" );
      computer.refreshFileExtensions( context );
      assertEquals( Collections.singletonList( "c" ), Arrays.asList( computer.getFileExtensions() ) );
      _prefs.setProperty( "suppression1.file.ext", "c,h" );
    }
  }

  @Test
  public void controllerKeepsRuleWithAttachedReason() {
    // The resolver maps every rule pattern to itself.
    SuppressionCommentController controller = new SuppressionCommentController( sPattern -> Collections.singleton( sPattern ) );
    SuppressionRules rules = controller.checkComment( Collections.singletonList(
      new CommentSuppressionData( new SourceRange( 3, 0, 3, 30 ), "//", "line-suppress R1 R2\"legacy code\"" ) ) );
    assertNotNull( rules );
    assertEquals( Arrays.asList( "R1", "R2" ), rules.getRulePatterns() );
  }

  /**
   * The location has no input and spans startLine to endLine, columns 0 to 3.
   */
  private static ISuppressable suppressable( String sRuleId, int startLine, int endLine ) {
    return new ISuppressable() {
      public String getRuleId() {
        return sRuleId;
      }
      public IResultLocation getResultLocation() {
        return new ResultLocation( null, new SourceRange( startLine, 0, endLine, 3 ) );
      }
    };
  }
}
