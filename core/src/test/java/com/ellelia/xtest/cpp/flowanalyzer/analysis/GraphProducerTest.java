package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_constant_repr_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_name_linkage_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_scope_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_statement_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_storage_class_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_type_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.an_expr_node_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.an_expr_operator_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.an_il_entry_kind;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.an_initializer_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.an_integer_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.ILDataReader;
import com.ellelia.xtest.flowanalysis.analyser.DummyExceptionsFinder;
import com.ellelia.xtest.flowanalysis.analyser.DummyFinalsMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyGlobalsMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyHandlersMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.DummyTerminatorsMap;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironmentFactory;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.cfg.result.IGraphCreationResult;
import com.ellelia.xtest.flowanalysis.checker.ListenersFactory;
import com.ellelia.xtest.flowanalysis.checker.standards.RuleEnforcingContext;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.ruleengine.AbstractRuleListener;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RuleCheckingContext;
import com.ellelia.xtest.flowanalysis.rules.ZeroDivisionRuleEnforcer;
import com.ellelia.xtest.flowanalysis.ruleengine.RuleRunnerFactory;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.ModelStubs;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;
import com.ellelia.xtest.language.api.models.ModelIdFactory;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds the graph of {@code int div(int a) { int zero = 0; return a / zero; }} from the IL data the
 * C/C++ parser writes for it, and runs the division by zero rule of the engine on the graph.
 */
public class GraphProducerTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @After
  public void tearDown() {
    // These factories and repositories keep static state; clearing it stops models and ids from
    // this test leaking into the next.
    CppModelFileFactory.clear();
    LanguageModelRepository.cleanUp();
    ModelIdFactory.clear();
  }

  @Test
  public void graphOfFunctionIsBuiltFromILDataAndDivisionByZeroIsFound() throws Exception {
    File source = _tmp.newFile( "div.c" );
    File ilData = writeILData( source );

    // produce gives one result per function in the IL data, and the data holds only div.
    IGraphCreationResult[] results = new GraphProducer( ilData, source ).produce();

    assertEquals( 1, results.length );
    // On failure the message shows the exception the graph creation ran into.
    assertTrue( String.valueOf( results[0].getException() ), results[0].isSuccessful() );
    IMethodCfg cfg = results[0].getGraph();
    IModelMethod method = cfg.getMethod();
    assertEquals( "div", method.getName() );
    assertEquals( CppLanguage.INT_TYPE, method.getReturnGeneralType() );
    assertEquals( "a", method.getParameterNames()[0] );
    assertEquals( "(int)", method.getSignature() );
    ISingleDefinition division = null;
    for( IControlFlowElement cfe : cfg.getElements() ) {
      if( cfe instanceof ISingleDefinition && ((ISingleDefinition)cfe).getDefiningExpression() instanceof BinaryOperatorExpression ) {
        division = (ISingleDefinition)cfe;
      }
    }
    assertNotNull( division );
    assertEquals( BinaryOperator.DIVIDE, ((BinaryOperatorExpression)division.getDefiningExpression()).getOperator() );
    // The start line comes from range3, which points twice at position(3, 3).
    assertEquals( 3, division.getSourceLocation().getStartLine() );

    List<IViolation> violations = runZeroDivisionRule( cfg );
    assertEquals( 1, violations.size() );
    assertTrue( violations.get( 0 ).getErrorMessagePattern(),
                violations.get( 0 ).getErrorMessagePattern().startsWith( "Division by zero" ) );
    assertEquals( 3, violations.get( 0 ).getEnd().getPathElement().getCfgElement().getSourceLocation().getStartLine() );
  }

  @Test( expected = com.ellelia.xtest.flowanalysis.cfg.exceptions.FatalGraphCreationException.class )
  public void missingILDataIsFatal() throws Exception {
    // il.data is never written here, so the missing file must raise a fatal graph creation error.
    new GraphProducer( new File( _tmp.getRoot(), "il.data" ), _tmp.newFile( "x.c" ) ).produce();
  }

  private static List<IViolation> runZeroDivisionRule( IMethodCfg cfg ) throws Exception {
    // The method info exposes only this one graph and reports it as regular.
    IMethodInfo info = ModelStubs.stub( IMethodInfo.class, "getCfgs", new IMethodCfg[] { cfg }, "isRegular", true );
    IMethodInfoProvider infoProvider = ModelStubs.stub( IMethodInfoProvider.class, "getMethodInfo", info );
    IRuleDescription description = ModelStubs.stub( IRuleDescription.class, "getRuleId", "ZERO-DIV" );
    IRuleDescriptor descriptor = ModelStubs.stub( IRuleDescriptor.class, "getRuleDescription", description,
                                                  "getErrorMessagePatterns",
                                                  new String[] { "Division by {0} which is zero", "Division by literal zero",
                                                                 "Possible division by zero: {0}" },
                                                  "getMethodInfoProvider", infoProvider,
                                                  "getSubEnforcers", new ArrayList<IRuleEnforcer>() );
    ZeroDivisionRuleEnforcer enforcer = new ZeroDivisionRuleEnforcer( new ParameterizableMap(), descriptor, false );
    RuleEnforcingContext context =
      new RuleEnforcingContext( new RuleCheckingContext( FAGlobalProperties.INSTANCE, false ), new RuleRunnerFactory(),
                                new PathBuildingEnvironmentFactory( DummyMethodCallGraph.INSTANCE, DummyExceptionsFinder.INSTANCE,
                                                                    DummyTerminatorsMap.INSTANCE, null, DummyGlobalsMap.INSTANCE,
                                                                    DummyFinalsMap.INSTANCE, DummyHandlersMap.INSTANCE ),
                                new ListenersFactory() {}, EmptyProgressMonitor.getInstance(), FAGlobalProperties.INSTANCE );
    // The enforcer must be initialized before it enforces anything; the path building environment
    // is built over the stub provider, so only this graph is visible.
    enforcer.initialize( context.getRuleContext(),
                         context.getPathBuildingEnvironmentFactory().getUniquePathBuildingEnvironment( true, infoProvider ),
                         context.createForwardPathFactory(), context.createBackwardPathFactory(), context.getRunnerFactory() );
    final List<IViolation> violations = new ArrayList<IViolation>();
    enforcer.setListener( new AbstractRuleListener() {
      @Override
      public void violationFound( IViolation violation ) {
        violations.add( violation );
      }
    } );
    // Every element is handed to the enforcer; the enforcer decides which ones it checks.
    for( IControlFlowElement cfe : cfg.getElements() ) {
      enforcer.enforce( cfe, EmptyProgressMonitor.getInstance() );
    }
    return violations;
  }

  // ---------------------------------------------------------------------------------------------
  // IL data of the function, laid out as the C/C++ parser writes it
  // ---------------------------------------------------------------------------------------------

  private static File writeILData( File source ) throws IOException {
    // Records are packed back to back from offset 36, right after the header, in the order they
    // are reserved. For example header is at 36 and takes 20 bytes, fileScope is at 56, routine at
    // 86 and intType at 142. Each field written must lie inside its record's length, or it
    // overwrites the start of the next record.
    IL il = new IL();
    int header = il.record( 20 );
    int fileScope = il.record( 30 );
    int routine = il.record( 56 );
    int intType = il.record( 26 );
    int intVariant = il.record( 2 );
    int routineType = il.record( 26 );
    int routineVariant = il.record( 8 );
    int supplement = il.record( 14 );
    int paramType = il.record( 18 );
    int functionScope = il.record( 30 );
    int routineScope = il.record( 16 );
    int varA = il.record( 32 );
    int varZero = il.record( 32 );
    int zeroConstant = il.record( 34 );
    int body = il.record( 22 );
    int blockVariant = il.record( 8 );
    int block = il.record( 6 );
    int decl = il.record( 22 );
    int declVariant = il.record( 4 );
    int entity = il.record( 8 );
    int tagged = il.record( 8 );
    int ret = il.record( 22 );
    int division = il.record( 26 );
    int operation = il.record( 6 );
    int operandA = il.record( 26 );
    int operandZero = il.record( 26 );
    int line1 = il.position( 1, 1 );
    int line2 = il.position( 2, 3 );
    int line3 = il.position( 3, 3 );
    int range3 = il.record( 8 );
    il.putInt( range3, 0, line3 );
    il.putInt( range3, 4, line3 );

    // Fields hold record offsets, so every record is reserved before any field refers to it.
    il.putInt( header, 0, fileScope );
    il.putInt( header, 12, 1 );
    il.putInt( header, 16, routine );
    il.putByte( fileScope, 0, a_scope_kind_tag.sck_file.swigValue() );

    // int div( int a )
    il.putByte( routine, 1, a_name_linkage_kind_tag.nlk_external.swigValue() );
    il.putInt( routine, 4, 0x80 ); // defined
    il.putInt( routine, 8, il.string( "div" ) );
    il.putInt( routine, 12, il.string( "div" ) );
    il.putInt( routine, 16, fileScope );
    il.putInt( routine, 20, line1 );
    il.putInt( routine, 28, functionScope );
    il.putInt( routine, 36, routineType );
    il.putByte( intType, 0, a_type_kind_tag.tk_integer.swigValue() );
    il.putInt( intType, 14, 4 );
    il.putInt( intType, 22, intVariant );
    il.putByte( intVariant, 0, an_integer_kind_tag.ik_int.swigValue() );
    il.putByte( routineType, 0, a_type_kind_tag.tk_routine.swigValue() );
    il.putInt( routineType, 22, routineVariant );
    il.putInt( routineVariant, 0, supplement );
    il.putInt( routineVariant, 4, intType );
    il.putInt( supplement, 2, paramType );
    il.putInt( paramType, 10, intType );
    il.putInt( paramType, 14, il.string( "a" ) );

    // the scope of the function: parameter a, variable zero
    il.putByte( functionScope, 0, a_scope_kind_tag.sck_block.swigValue() );
    il.putInt( functionScope, 6, varZero );
    il.putInt( functionScope, 10, body );
    il.putInt( functionScope, 14, routineScope );
    il.putInt( functionScope, 22, fileScope );
    il.putInt( routineScope, 4, routine );
    il.putInt( routineScope, 8, varA );
    il.putInt( varA, 4, il.string( "a" ) );
    il.putInt( varA, 8, functionScope );
    il.putInt( varA, 20, intType );
    il.putByte( varZero, 0, an_initializer_kind_tag.initk_static.swigValue() );
    il.putByte( varZero, 1, a_storage_class_tag.sc_auto.swigValue() );
    il.putInt( varZero, 4, il.string( "zero" ) );
    il.putInt( varZero, 8, functionScope );
    il.putInt( varZero, 20, intType );
    il.putInt( varZero, 24, zeroConstant );
    il.putByte( zeroConstant, 0, a_constant_repr_kind_tag.ck_integer.swigValue() );
    il.putInt( zeroConstant, 14, intType );
    il.putInt( zeroConstant, 22, il.string( "0" ) );

    // { int zero = 0; return a / zero; }
    il.putByte( body, 0, a_statement_kind_tag.stmk_block.swigValue() );
    il.putInt( body, 6, line1 );
    il.putInt( body, 18, blockVariant );
    il.putInt( blockVariant, 0, decl );
    il.putInt( blockVariant, 4, block );
    il.putInt( block, 2, functionScope );
    il.putByte( decl, 0, a_statement_kind_tag.stmk_decl.swigValue() );
    il.putInt( decl, 6, line2 );
    il.putInt( decl, 10, ret );
    il.putInt( decl, 18, declVariant );
    il.putInt( declVariant, 0, entity );
    il.putInt( entity, 0, tagged );
    il.putInt( tagged, 0, an_il_entry_kind.iek_variable.swigValue() );
    il.putInt( tagged, 4, varZero );
    il.putByte( ret, 0, a_statement_kind_tag.stmk_return.swigValue() );
    il.putInt( ret, 6, line3 );
    il.putInt( ret, 14, division );
    il.putByte( division, 0, an_expr_node_kind_tag.enk_operation.swigValue() );
    il.putInt( division, 6, range3 );
    il.putInt( division, 10, intType );
    il.putInt( division, 14, operation );
    il.putByte( operation, 0, an_expr_operator_kind_tag.eok_divide.swigValue() );
    il.putInt( operation, 2, operandA );
    il.putByte( operandA, 0, an_expr_node_kind_tag.enk_variable.swigValue() );
    il.putInt( operandA, 2, operandZero );
    il.putInt( operandA, 6, range3 );
    il.putInt( operandA, 10, intType );
    il.putInt( operandA, 14, varA );
    il.putByte( operandZero, 0, an_expr_node_kind_tag.enk_variable.swigValue() );
    il.putInt( operandZero, 6, range3 );
    il.putInt( operandZero, 10, intType );
    il.putInt( operandZero, 14, varZero );

    // The file sits beside the source under the fixed name il.data, which the producer is given
    // directly.
    File ilData = new File( source.getParentFile(), "il.data" );
    Files.write( ilData.toPath(), il.toBytes( source ) );
    return ilData;
  }

  /**
   * Writer of an IL dump: a header, the records, the table of the one source file and the strings.
   */
  private static final class IL {

    /**
     * The header is written last, in toBytes, because it needs the file table and string table
     * offsets, which are known only after every record is reserved.
     */
    private static final int _HEADER_SIZE = 36;
    /**
     * The buffer is fixed at 4096 bytes; the records of this test stay well below that, and a
     * write past it throws ArrayIndexOutOfBoundsException.
     */
    private byte[] _records = new byte[4096];
    private int _size = _HEADER_SIZE;
    private final ByteArrayOutputStream _strings = new ByteArrayOutputStream();

    IL() {
      // The leading byte means a field left at zero never points to a real string.
      _strings.write( 0 ); // no string has offset 0
    }

    /**
     * This only reserves space and returns its offset; the bytes stay zero until fields are
     * written.
     */
    int record( int length ) {
      int offset = _size;
      _size += length;
      return offset;
    }

    /**
     * A position is an 8-byte record: a short 1, a short column, then an int line.
     */
    int position( int line, int column ) {
      int offset = record( 8 );
      putShort( offset, 0, 1 );
      putShort( offset, 2, column );
      putInt( offset, 4, line );
      return offset;
    }

    /**
     * The offset is relative to the start of the string table. Each string is a 2-byte
     * little-endian length followed by its UTF-8 bytes, with no terminator. For example the first
     * "div" lands at offset 1 as 03 00 'd' 'i' 'v', and the next string starts at 6. Lengths of
     * 65536 or more do not fit in the two bytes.
     */
    int string( String s ) {
      int offset = _strings.size();
      byte[] aBytes = s.getBytes( StandardCharsets.UTF_8 );
      _strings.write( aBytes.length & 0xFF );
      _strings.write( aBytes.length >> 8 );
      _strings.write( aBytes, 0, aBytes.length );
      return offset;
    }

    void putByte( int record, int field, int value ) {
      _records[record + field] = (byte)value;
    }

    void putShort( int record, int field, int value ) {
      putByte( record, field, value );
      putByte( record, field + 1, value >> 8 );
    }

    /**
     * All values are little-endian. For example 0x01020304 is written as 04 03 02 01.
     */
    void putInt( int record, int field, int value ) {
      putShort( record, field, value );
      putShort( record, field + 2, value >> 16 );
    }

    /**
     * Call this once, after all records: it reserves the file table as the last record, and a
     * second call would reserve another one.
     */
    byte[] toBytes( File source ) {
      int fileTable = record( 4 );
      putInt( fileTable, 0, string( source.getAbsolutePath() ) );
      // The strings follow the records directly, so the string table starts where the reserved
      // records end.
      int stringTable = _size;
      putByte( 0, 0, 'I' );
      putByte( 0, 1, 'L' );
      putShort( 0, 2, ILDataReader.VERSION );
      putInt( 0, 4, 1 );
      putInt( 0, 8, fileTable );
      putInt( 0, 20, stringTable );
      putInt( 0, 24, 8 );
      putInt( 0, 32, _HEADER_SIZE );
      // Only the first stringTable bytes of the buffer are copied, which are exactly the reserved
      // records.
      byte[] aResult = new byte[stringTable + _strings.size()];
      System.arraycopy( _records, 0, aResult, 0, stringTable );
      System.arraycopy( _strings.toByteArray(), 0, aResult, stringTable, _strings.size() );
      return aResult;
    }
  }
}
