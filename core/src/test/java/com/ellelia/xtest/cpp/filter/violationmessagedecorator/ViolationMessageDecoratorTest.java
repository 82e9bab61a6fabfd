package com.ellelia.xtest.cpp.filter.violationmessagedecorator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ellelia.xtest.cpp.CppTestContext;
import com.ellelia.xtest.cpp.util.build.BuildData;
import com.ellelia.xtest.cpp.util.scope.SourceFileInput;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The context data the engine wrote for a source file is reused on the next run while the file and
 * settings stay the same.
 */
public class ViolationMessageDecoratorTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void contextDataOfUnchangedFileIsReused() throws Exception {
    File source = _tmp.newFile( "a.c" );
    CppTestContext context = new CppTestContext();
    context.prefs.setProperty( "local.storage.dir", _tmp.newFolder( "data" ).getPath() );
    // Reuse happens only with incremental analysis on.
    context.prefs.setProperty( "cpptest.analyzer.source.incremental.enabled", "true" );
    context.prefs.setProperty( "cpptest.violation.message.decorator.enabled", "true" );
    context.prefs.setProperty( "cpptest.violation.message.decorator.format", "${msg} [in ${ctx_name}]" );
    // The compiler command is part of what must stay unchanged for reuse.
    SourceFileInput input = new SourceFileInput( source,
      new BuildData( new String[] { "gcc", "-c", source.getPath() }, _tmp.getRoot(), null, "gcc" ) );
    ViolationMessageDecorator decorator = new ViolationMessageDecorator();

    // A single option naming the context data file the engine should write.
    List<String> options = decorator.getConfigurationForSource( input, context );
    assertEquals( 1, options.size() );
    // the engine writes the data file it was given and ends successfully
    assertEquals( true, new File( options.get( 0 ).substring( "codewizard.violationContextFile ".length() ) ).createNewFile() );
    // Exit code 0 marks the written data as current for this file and these settings.
    decorator.notifyCodeAnalyzerFinished( input, context, 0 );

    // null rather than an empty list: the engine is not asked to write the data again.
    assertNull( decorator.getConfigurationForSource( input, context ) );
  }
}
