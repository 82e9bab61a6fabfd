package com.ellelia.xtest.cpp.flowanalyzer.parser;

/**
 * Read-only views of the records of the intermediate language (IL) dump written by the C/C++
 * parser: one interface per record layout (read from the dump by {@link FileEdgWrappers}) and the
 * enumerations of the kinds stored in the records.
 */
public interface EdgWrappers {

  /**
   * One base class record. The base classes of a class chain through getNext, starting at
   * getBase_classes of the class supplement.
   */
  public interface IEdgBaseClass {
    boolean getDirect();
    IEdgBaseClass getNext();
    IEdgType getType();
  }

  public interface IEdgBasedTypeListMember {
    int getKind();
    IEdgType getBased_type();
    IEdgBasedTypeListMember getNext();
  }

  public interface IEdgBlock {
    boolean getImplicit_scope_not_allowed();
    IEdgScope getAssoc_scope();
  }

  public interface IEdgClassTypeSupplement {
    IEdgRoutine getRoutines();
    IEdgTemplateArg getTemplate_arg_list();
    IEdgBaseClass getBase_classes();
  }

  public interface IEdgConditionSupplement {
    IEdgScope getScope();
    IEdgDynamicInit getDynamic_init();
    IEdgExprNode getExpr();
  }

  /**
   * getKind decodes with a_constant_repr_kind_tag.swigToEnum. The kind tells which variant getter
   * carries the value, such as getString for ck_string or getAggregate for ck_aggregate.
   */
  public interface IEdgConstant {
    byte getKind();
    boolean isBaseClassConstant();
    String getName();
    IEdgConstant getNext();
    IEdgExprNode getExpr();
    IEdgType getType();
    IEdgType getMISRACEssentialType();
    IEdgType getMISRACppUnderlyingType();
    IEdgDynamicInit getDynamic_init();
    IEdgConstantVariantAggregate getAggregate();
    IEdgConstantVariantAddress getAddress();
    IEdgConstantVariantDesignator getDesignator();
    IEdgConstantVariantPtrToMember getPtr_to_member();
    IEdgConstantVariantString getString();
    IEdgConstantVariantInitRepeat getInit_repeat();
    String getStrRepresentation();
  }

  /**
   * getKind decodes with an_address_kind_tag. abk_routine, abk_variable or abk_constant tells
   * which of the three getters names the entity.
   */
  public interface IEdgConstantVariantAddress {
    int getKind();
    IEdgRoutine getRoutine();
    IEdgVariable getVariable();
    IEdgConstant getConstant();
  }

  public interface IEdgConstantVariantAggregate {
    IEdgConstant getFirst_constant();
    IEdgConstant getLast_constant();
  }

  public interface IEdgConstantVariantDesignator {
    long getArray_element();
    IEdgField getField();
  }

  public interface IEdgConstantVariantInitRepeat {
    IEdgConstant getConstant();
  }

  public interface IEdgConstantVariantPtrToMember {
    boolean getIs_function_ptr();
    IEdgRoutine getRoutine();
    IEdgField getField();
  }

  public interface IEdgConstantVariantString {
    String getValue();
    long getLength();
  }

  /**
   * getKind decodes with a_constructor_init_kind_tag; the initializers of a constructor chain
   * through getNext.
   */
  public interface IEdgConstructorInit {
    IEdgDynamicInit getInitializer();
    IEdgField getField();
    IEdgBaseClass getBase_class();
    IEdgSourceRange getCtor_init_range();
    int getKind();
    IEdgConstructorInit getNext();
  }

  public interface IEdgDeclPositionSupplement {
    IEdgSourceRange getIdentifier_range();
    IEdgSourceRange getDeclarator_range();
  }

  /**
   * getKind decodes with a_dynamic_init_kind_tag. For example, 5 is dik_constructor, whose data is
   * in getConstructor.
   */
  public interface IEdgDynamicInit {
    byte getKind();
    boolean getIs_result_for_class_rvalue_question_mark();
    boolean getDestruction_is_for_partially_constructed_aggregate();
    boolean getIs_constructor_init();
    boolean getIs_freeing_of_storage_on_exception();
    boolean getHas_temporary_lifetime();
    boolean getInside_conditional_expression();
    IEdgVariable getVariable();
    IEdgVariable getLambdaDynamicInitVariable();
    IEdgConstant getConstant();
    IEdgDynamicInitVariantConstructor getConstructor();
    IEdgExprNode getExpression();
    IEdgRoutine getDestructor();
    IEdgObjectLifetime getInit_expr_lifetime();
    IEdgDynamicInit getMaster_entry();
    IEdgObjectLifetime getLifetime();
    IEdgDynamicInit getNext_in_destruction_list();
  }

  public interface IEdgDynamicInitVariantConstructor {
    boolean getIs_copy_constructor_with_implied_source();
    IEdgExprNode getArgs();
    IEdgRoutine getPtr();
  }

  /**
   * getKind decodes with an_expr_node_kind_tag and tells which variant getter holds the node's
   * data, such as getOperation for enk_operation or getSizeof_info for enk_sizeof. Expressions
   * chain through getNext.
   */
  public interface IEdgExprNode {
    byte getKind();
    boolean getResult_is_not_used();
    IEdgExprNode getNext();
    IEdgSourceRange getExpr_range();
    IEdgType getType();
    IEdgConditionSupplement getCondition();
    IEdgConstant getConstant();
    IEdgVariable getVariable();
    IEdgStatement getStatement();
    IEdgNewDeleteSupplement getNew_delete();
    IEdgThrowSupplement getThrow_info();
    IEdgRoutine getRoutine();
    IEdgField getField();
    IEdgExprNodeVariantOperation getOperation();
    IEdgExprNodeVariantInit getInit();
    IEdgExprNodeVariantSizeofInfo getSizeof_info();
    IEdgExprNodeVariantObjectLifeTime getObject_lifetime();
    IEdgDynamicInit getLambdaInit();
    IEdgExprNode getTypeIdExpression();
    IEdgExprNode getGenericResultExpression();
    IEdgExprNode getConstEvalDeferredWrappedExpression();
    IEdgType getMISRACEssentialType();
    IEdgType getMISRACppUnderlyingType();
  }

  public interface IEdgExprNodeVariantInit {
    IEdgDynamicInit getDynamic_init();
  }

  public interface IEdgExprNodeVariantObjectLifeTime {
    IEdgObjectLifetime getPtr();
    IEdgExprNode getExpr();
  }

  /**
   * getKind decodes with an_expr_operator_kind_tag; for example, 55 is eok_call.
   */
  public interface IEdgExprNodeVariantOperation {
    byte getKind();
    boolean getCompiler_generated();
    boolean getIs_reference_cast();
    boolean getPointer_operand_is_second();
    boolean getReturns_lvalue_instead_of_usual_rvalue();
    boolean getIs_virtual_call();
    IEdgExprNode getOperands();
  }

  public interface IEdgExprNodeVariantSizeofInfo {
    boolean getIs_type();
    IEdgExprNode getExpr();
  }

  /**
   * getAccess decodes with an_access_specifier_tag. The fields of a class chain through getNext,
   * starting at getField_list.
   */
  public interface IEdgField {
    byte getAccess();
    boolean getOffset_is_set();
    boolean isBitField();
    boolean isVolatile();
    boolean isMutable();
    String getName();
    IEdgScope getParent_scope();
    IEdgType getType();
    long getOffset();
    IEdgField getNext();
    IEdgDynamicInit getInitializer();
    IEdgSourceRange getInitializer_range();
    byte getBitSize();
    byte getOffsetBitRemainder();
  }

  public interface IEdgFixedPointTypeDescr {
    boolean getIs_fract_type();
    boolean getIs_unsigned();
    boolean getSaturating();
    /**
     * Unlike the other kinds, the precision comes back as the enum itself rather than a stored
     * number.
     */
    a_fixed_point_precision_tag getPrecision();
  }

  /**
   * Carries no data in this view; a for-each statement reaches it through getExtra_info.
   */
  public interface IEdgForEachLoop {
  }

  public interface IEdgForLoop {
    IEdgScope getFor_init_scope();
    IEdgStatement getInitialization();
    IEdgExprNode getIncrement();
  }

  public interface IEdgHandler {
    IEdgHandler getNext();
    IEdgStatement getStatement();
    IEdgVariable getParameter();
    IEdgDynamicInit getDynamic_init();
  }

  /**
   * The entries of a declaration statement chain through getNext, and each holds one tagged
   * entity.
   */
  public interface IEdgIlEntityListEntry {
    IEdgTaggedPointer getEntity();
    IEdgIlEntityListEntry getNext();
  }

  /**
   * The header of one model unit; the parser listener receives it at the start and end of that
   * unit.
   */
  public interface IEdgIlHeader {
    IEdgScope getPrimary_scope();
    IEdgRoutine getMain_routine();
    int getStdVersion();
    boolean isCplusPlus();
    int getNumberOfMethods();
    IEdgRoutine getMethodNumber( int i );
  }

  public interface IEdgInitializer {
    IEdgConstant getConstant();
    IEdgDynamicInit getDynamic();
  }

  public interface IEdgLabel {
    boolean getSwitch_break_label();
    IEdgStatement getExec_stmt();
  }

  public interface IEdgLocalStaticVariableInit {
    IEdgLocalStaticVariableInit getNext();
    IEdgVariable getVariable();
    int getInit_kind();
    IEdgInitializer getInitializer();
  }

  public interface IEdgNamespace {
    boolean getIs_namespace_alias();
    boolean getIs_class_member();
    boolean getUnnamed_entity_given_fabricated_name();
    String getName();
    String getMangled_name();
    IEdgScope getParent_scope();
  }

  public interface IEdgNewDeleteSupplement {
    boolean getIs_new();
    boolean getPlacement_new();
    boolean getArray_delete();
    IEdgType getType();
    IEdgRoutine getRoutine();
    IEdgExprNode getArg();
    IEdgDynamicInit getDynamic_init();
    IEdgExprNode getNumberOfElements();
    IEdgExprNode getSize();
  }

  public interface IEdgObjectLifetime {
    byte getKind();
    boolean getHas_block_after_label_child_lifetime();
    IEdgObjectLifetime getChild_lifetime();
    IEdgDynamicInit getDestructions();
    IEdgObjectLifetime getNext();
  }

  public interface IEdgParamType {
    boolean getHas_default_arg();
    IEdgParamType getNext();
    IEdgType getDeclared_type();
    IEdgType getType();
    String getName();
  }

  public interface IEdgRangeBasedForLoop {
    IEdgStatement getInitializer();
    IEdgVariable getIterator_variable();
    IEdgVariable getRange_variable();
    IEdgVariable getBegin_variable();
    IEdgVariable getEnd_variable();
    IEdgScope getRangeBasedFor_scope();
    IEdgScope getIterator_scope();
    IEdgExprNode getNeCall_expr();
    IEdgExprNode getIncrCall_expr();
  }

  /**
   * getAccess, getName_linkage and getSpecial_kind decode with an_access_specifier_tag,
   * a_name_linkage_kind_tag and a_special_function_kind_tag. Routines chain through getNext.
   */
  public interface IEdgRoutine {
    byte getAccess();
    byte getName_linkage();
    byte getSpecial_kind();
    byte getSurrounding_name_linkage_state();
    boolean getIs_prototype_instantiation();
    boolean getIs_virtual();
    boolean getIs_template_function();
    boolean getIs_inline();
    boolean getPure_virtual();
    boolean getCompiler_generated();
    boolean getIs_class_member();
    boolean getIs_defined();
    boolean getIs_implicit_declaration();
    boolean getIs_lambda();
    boolean getIs_noreturn();
    boolean getIs_thirdPartyMethodToInclude();
    boolean getIsCopyConstructor();
    boolean getIsMoveConstructor();
    boolean getIsCopyAssignmentOperator();
    boolean getIsMoveAssignmentOperator();
    boolean getIsTrivial();
    boolean getIs_noexcept();
    boolean getIs_main();
    String getName();
    String getMangled_name();
    IEdgScope getParent_scope();
    IEdgSourcePosition getDecl_position();
    IEdgDeclPositionSupplement getDecl_pos_info();
    IEdgScope getAssoc_scope();
    IEdgRoutine getNext();
    IEdgType getType();
    IEdgTemplateArg getTemplate_arg_list();
    IEdgTemplate getAssoc_template();
    IEdgRoutine getLambdaCall();
    String getDisplayName();
  }

  public interface IEdgRoutineTypeSupplement {
    boolean getValue_returned_by_cctor();
    boolean getHas_ellipsis();
    boolean getIs_const();
    IEdgParamType getParam_type_list();
    IEdgType getThis_class();
    long getQualifiers();
  }

  /**
   * getKind decodes with a_scope_kind_tag; for example, 2 is sck_block.
   */
  public interface IEdgScope {
    byte getKind();
    IEdgVariable getNonstatic_variables();
    IEdgVariable getVariables();
    IEdgStatement getAssoc_block();
    IEdgType getAssoc_type();
    IEdgNamespace getAssoc_namespace();
    IEdgScopeVariantRoutine getRoutine();
    IEdgSourceSequenceEntry getFileScopeVariableDefinitions();
    IEdgObjectLifetime getLifetime();
    IEdgScope getParent();
    IEdgLocalStaticVariableInit getLocal_static_variable_inits();
  }

  public interface IEdgScopeVariantRoutine {
    IEdgVariable getThis_param_variable();
    IEdgRoutine getPtr();
    IEdgVariable getParameters();
    IEdgConstructorInit getConstructor_inits();
  }

  public interface IEdgSourcePosition {
    EdgPosition getPosition();
  }

  public interface IEdgSourceRange {
    IEdgSourcePosition getStart();
    IEdgSourcePosition getEnd();
  }

  public interface IEdgSourceSequenceEntry {
    IEdgTaggedPointer getEntity();
    IEdgSourceSequenceEntry getNext();
  }

  /**
   * getKind decodes with a_statement_kind_tag and tells which variant getter applies, such as
   * getIf_stmt for stmk_if or getBlock for stmk_block. Statements chain through getNext.
   */
  public interface IEdgStatement {
    byte getKind();
    IEdgSourcePosition getEnd_position();
    IEdgSourcePosition getPosition();
    IEdgStatement getNext();
    IEdgExprNode getExpr();
    IEdgTrySupplement getTry_block();
    IEdgDynamicInit getDynamic_init();
    IEdgStatement getLoop_statement();
    IEdgDynamicInit getReturn_dynamic_init();
    IEdgVlaDimension getVla_dimension();
    IEdgStatementVariantDecl getDecl();
    IEdgStatementVariantBlock getBlock();
    IEdgStatementVariantIfStmt getIf_stmt();
    IEdgStatementVariantLabel getLabel();
    IEdgStatementVariantSwitchCase getSwitch_case();
    IEdgStatementVariantForLoop getFor_loop();
    IEdgStatementVariantRangeBasedForLoop getRangeBasedFor_loop();
    IEdgStatementVariantForEachLoop getForEach_loop();
    IEdgStatementVariantSwitchStmt getSwitch_stmt();
    IEdgStatementVariantVla getVla();
  }

  public interface IEdgStatementVariantBlock {
    IEdgStatement getStatements();
    IEdgBlock getExtra_info();
  }

  public interface IEdgStatementVariantDecl {
    IEdgIlEntityListEntry getEntities();
  }

  public interface IEdgStatementVariantForEachLoop {
    IEdgForEachLoop getExtra_info();
    IEdgStatement getStatement();
  }

  public interface IEdgStatementVariantForLoop {
    IEdgForLoop getExtra_info();
    IEdgStatement getStatement();
  }

  public interface IEdgStatementVariantIfStmt {
    boolean isConstExpr();
    IEdgStatement getThen_statement();
    IEdgStatement getElse_statement();
  }

  public interface IEdgStatementVariantLabel {
    IEdgLabel getPtr();
  }

  public interface IEdgStatementVariantRangeBasedForLoop {
    IEdgRangeBasedForLoop getExtra_info();
    IEdgStatement getStatement();
  }

  public interface IEdgStatementVariantSwitchCase {
    IEdgSwitchCaseEntry getExtra_info();
  }

  public interface IEdgStatementVariantSwitchStmt {
    IEdgStatement getBody_statement();
  }

  public interface IEdgStatementVariantVla {
    boolean getIs_typedef_decl();
    IEdgVariable getVariable();
  }

  public interface IEdgSwitchCaseEntry {
    IEdgConstant getCase_value();
  }

  /**
   * getKind decodes with an_il_entry_kind. This view gives the entity only as a variable, which
   * fits iek_variable.
   */
  public interface IEdgTaggedPointer {
    int getKind();
    IEdgVariable getVariable();
  }

  public interface IEdgTemplate {
    IEdgDeclPositionSupplement getDecl_pos_info();
    IEdgTemplate getDefinition_template();
    IEdgRoutine getRoutine();
  }

  public interface IEdgTemplateArg {
    IEdgTemplateArg getNext();
    int getKind();
    IEdgType getType();
  }

  public interface IEdgTemplateParamCoordinate {
    long getDepth();
    int getPosition();
  }

  public interface IEdgTemplateParamTypeSupplement {
    IEdgTemplateParamCoordinate getCoordinates();
  }

  public interface IEdgThrowSupplement {
    IEdgDynamicInit getDynamic_init();
    IEdgType getType();
  }

  public interface IEdgTrySupplement {
    IEdgHandler getHandlers();
    IEdgStatement getStatement();
    IEdgObjectLifetime getLifetime();
  }

  /**
   * getKind decodes with a_type_kind_tag and getFloat_kind with a_float_kind_tag. The variant
   * getters follow the kind, such as getPointer for tk_pointer.
   */
  public interface IEdgType {
    byte getKind();
    boolean getIncomplete();
    boolean getIs_class_member();
    String getName();
    String getMangled_name();
    IEdgScope getParent_scope();
    int getSize();
    IEdgBasedTypeListMember getBased_types();
    int getFloat_kind();
    IEdgFixedPointTypeDescr getFixed_point();
    IEdgTypeVariantTyperef getTyperef();
    IEdgTypeVariantClassStructUnion getClass_struct_union();
    IEdgTypeVariantPointer getPointer();
    IEdgTypeVariantArray getArray();
    IEdgTypeVariantPtrToMember getPtr_to_member();
    IEdgTypeVariantRoutine getRoutine();
    IEdgTypeVariantInteger getInteger();
    IEdgTypeVariantTemplateParam getTemplate_param();
  }

  public interface IEdgTypeVariantArray {
    boolean getIs_variable_size_array();
    boolean getIs_template_dependent_size_array();
    boolean getBound_is_zero();
    long getNumber_of_elements();
    IEdgType getElement_type();
  }

  public interface IEdgTypeVariantClassStructUnion {
    boolean getIs_template_class();
    boolean getAny_pure_virtual_functions();
    IEdgClassTypeSupplement getExtra_info();
    IEdgField getField_list();
  }

  /**
   * getInt_kind decodes with an_integer_kind_tag; for example, 5 is ik_int.
   */
  public interface IEdgTypeVariantInteger {
    byte getInt_kind();
    boolean getEnum_type();
    boolean getBool_type();
    boolean getWchar_t_type();
    boolean getChar16_t_type();
    boolean getChar32_t_type();
  }

  public interface IEdgTypeVariantPointer {
    boolean getIs_reference();
    boolean getIs_rvalue_reference();
    IEdgType getType();
  }

  public interface IEdgTypeVariantPtrToMember {
    IEdgType getType();
    IEdgType getClass_of_which_a_member();
  }

  public interface IEdgTypeVariantRoutine {
    IEdgRoutineTypeSupplement getExtra_info();
    IEdgType getReturn_type();
  }

  public interface IEdgTypeVariantTemplateParam {
    IEdgTemplateParamTypeSupplement getExtra_info();
  }

  public interface IEdgTypeVariantTyperef {
    /**
     * The qualifiers are a set of the TQ_ bits below; const volatile is 0x03.
     */
    long getQualifiers();
    IEdgType getType();
  }

  /**
   * getInit_kind decodes with an_initializer_kind_tag and getStorage_class with
   * a_storage_class_tag. The variables of a scope chain through getNext.
   */
  public interface IEdgVariable {
    byte getInit_kind();
    byte getStorage_class();
    boolean getIs_handler_param();
    boolean getHas_variably_modified_type();
    boolean getIs_class_member();
    boolean getIs_no_return();
    boolean getIs_volatile();
    boolean getIs_template_variable();
    String getName();
    IEdgScope getParent_scope();
    IEdgDeclPositionSupplement getDecl_pos_info();
    IEdgVariable getNext();
    IEdgType getType();
    IEdgInitializer getInitializer();
    IEdgSourceRange getInitializer_range();
  }

  public interface IEdgVlaDimension {
    IEdgExprNode getDimension_expr();
    IEdgType getType();
  }

  /**
   * Kinds of statement records (the value stored in the kind field of a statement).
   */
  public enum a_statement_kind_tag {
    /**
     * The stored value of each kind is its ordinal: stmk_expr is 0 and stmk_block is 7. Inserting,
     * removing or reordering a constant changes the value of every later one, and stored kinds
     * then decode to the wrong constant.
     */
    stmk_expr,
    stmk_if,
    stmk_constexpr_if,
    stmk_while,
    stmk_goto,
    stmk_label,
    stmk_return,
    stmk_block,
    stmk_end_test_while,
    stmk_for,
    stmk_range_based_for,
    stmk_for_each,
    stmk_switch_case,
    stmk_switch,
    stmk_init,
    stmk_asm,
    stmk_asm_func_body,
    stmk_try_block,
    stmk_decl,
    stmk_set_vla_size,
    stmk_vla_decl,
    stmk_stmt_expr_result,
    stmk_empty,
    stmk_last;

    /**
     * swigValue and swigToEnum both use the ordinal, so a round trip always returns the same
     * constant.
     */
    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static a_statement_kind_tag swigToEnum( int value ) {
      // The explicit check gives an out-of-range value a message naming the enum instead of an
      // array index error. The _last constant is accepted: 23 gives stmk_last and 24 throws.
      a_statement_kind_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + a_statement_kind_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Kinds of type records.
   */
  public enum a_type_kind_tag {
    /**
     * tk_error is 0, tk_nullptr is 16 and tk_last is 17.
     */
    tk_error,
    tk_void,
    tk_integer,
    tk_float,
    tk_complex,
    tk_imaginary,
    tk_pointer,
    tk_routine,
    tk_array,
    tk_struct,
    tk_class,
    tk_union,
    tk_typeref,
    tk_ptr_to_member,
    tk_template_param,
    tk_vector,
    tk_nullptr,
    tk_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static a_type_kind_tag swigToEnum( int value ) {
      a_type_kind_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + a_type_kind_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Kinds of IL entries (the entity kind of a declaration record).
   */
  public enum an_il_entry_kind {
    /**
     * iek_none is 0 and iek_variable is 6.
     */
    iek_none,
    iek_source_file,
    iek_constant,
    iek_param_type,
    iek_routine_type_supplement,
    iek_type,
    iek_variable,
    iek_field,
    iek_exception_specification,
    iek_routine,
    iek_label,
    iek_expr_node,
    iek_statement,
    iek_scope,
    iek_namespace,
    iek_template,
    iek_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static an_il_entry_kind swigToEnum( int value ) {
      an_il_entry_kind[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + an_il_entry_kind.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Kinds of the representation of constant records.
   */
  public enum a_constant_repr_kind_tag {
    /**
     * ck_error is 0 and ck_string is 2.
     */
    ck_error,
    ck_integer,
    ck_string,
    ck_float,
    ck_complex,
    ck_imaginary,
    ck_address,
    ck_ptr_to_member,
    ck_label_difference,
    ck_dynamic_init,
    ck_aggregate,
    ck_init_repeat,
    ck_template_param,
    ck_designator,
    ck_void,
    ck_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static a_constant_repr_kind_tag swigToEnum( int value ) {
      a_constant_repr_kind_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + a_constant_repr_kind_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Precisions of fixed point types.
   */
  public enum a_fixed_point_precision_tag {
    /**
     * fpp_short is 0 and fpp_none is 1, so the values do not follow the order of precision.
     */
    fpp_short,
    fpp_none,
    fpp_long,
    fpp_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static a_fixed_point_precision_tag swigToEnum( int value ) {
      a_fixed_point_precision_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + a_fixed_point_precision_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Kinds of expression records: the kind tells which record the variant slot of the expression holds.
   */
  public enum an_expr_node_kind_tag {
    /**
     * enk_operation is 1 and enk_sizeof is 11.
     */
    enk_error,
    enk_operation,
    enk_constant,
    enk_variable,
    enk_field,
    enk_routine,
    enk_condition,
    enk_statement,
    enk_new_delete,
    enk_throw,
    enk_temp_init,
    enk_sizeof,
    enk_object_lifetime,
    enk_lambda,
    enk_typeid,
    enk_generic_selection,
    enk_const_eval_deferred,
    enk_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static an_expr_node_kind_tag swigToEnum( int value ) {
      an_expr_node_kind_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + an_expr_node_kind_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Kinds of operations (the kind of the operation variant of an expression record); the operands follow in source order.
   */
  public enum an_expr_operator_kind_tag {
    /**
     * The largest value, 60 for eok_last, still fits in the signed byte that getKind returns;
     * every enumeration here stays below 128.
     */
    eok_error,
    eok_assign,
    eok_add_assign,
    eok_subtract_assign,
    eok_multiply_assign,
    eok_divide_assign,
    eok_remainder_assign,
    eok_shiftl_assign,
    eok_shiftr_assign,
    eok_and_assign,
    eok_or_assign,
    eok_xor_assign,
    eok_add,
    eok_subtract,
    eok_multiply,
    eok_divide,
    eok_remainder,
    eok_shiftl,
    eok_shiftr,
    eok_and,
    eok_or,
    eok_xor,
    eok_land,
    eok_lor,
    eok_eq,
    eok_ne,
    eok_lt,
    eok_gt,
    eok_le,
    eok_ge,
    eok_negate,
    eok_unary_plus,
    eok_complement,
    eok_not,
    eok_pre_incr,
    eok_pre_decr,
    eok_post_incr,
    eok_post_decr,
    eok_indirect,
    eok_address_of,
    eok_dot_field,
    eok_points_to_field,
    eok_subscript,
    eok_pm_field,
    eok_points_to_pm_field,
    eok_add_pointer_offset,
    eok_subtract_pointer_offset,
    eok_pointer_difference,
    eok_cast,
    eok_lvalue_cast,
    eok_base_class_cast,
    eok_derived_class_cast,
    eok_dynamic_cast,
    eok_ref_to_pointer,
    eok_pointer_to_ref,
    eok_call,
    eok_virtual_call,
    eok_question,
    eok_comma,
    eok_builtin_operation,
    eok_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static an_expr_operator_kind_tag swigToEnum( int value ) {
      an_expr_operator_kind_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + an_expr_operator_kind_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Kinds of scope records.
   */
  public enum a_scope_kind_tag {
    /**
     * sck_file is 0 and sck_class_struct_union is 4.
     */
    sck_file,
    sck_func_prototype,
    sck_block,
    sck_namespace,
    sck_class_struct_union,
    sck_template_declaration,
    sck_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static a_scope_kind_tag swigToEnum( int value ) {
      a_scope_kind_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + a_scope_kind_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Kinds of dynamic initialization records: the kind tells which record the variant slot holds.
   */
  public enum a_dynamic_init_kind_tag {
    /**
     * dik_none is 0 and dik_lambda is 8.
     */
    dik_none,
    dik_zero,
    dik_constant,
    dik_expression,
    dik_class_result_via_ctor,
    dik_constructor,
    dik_nonconstant_aggregate,
    dik_bitwise_copy,
    dik_lambda,
    dik_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static a_dynamic_init_kind_tag swigToEnum( int value ) {
      a_dynamic_init_kind_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + a_dynamic_init_kind_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Kinds of the initializer of a variable (the init kind of variable and local static initialization records).
   */
  public enum an_initializer_kind_tag {
    /**
     * initk_none is 0, initk_static is 1 and initk_dynamic is 2.
     */
    initk_none,
    initk_static,
    initk_dynamic,
    initk_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static an_initializer_kind_tag swigToEnum( int value ) {
      an_initializer_kind_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + an_initializer_kind_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Storage classes of variables.
   */
  public enum a_storage_class_tag {
    /**
     * sc_static is 2 and sc_typedef is 5.
     */
    sc_unspecified,
    sc_extern,
    sc_static,
    sc_auto,
    sc_register,
    sc_typedef,
    sc_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static a_storage_class_tag swigToEnum( int value ) {
      a_storage_class_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + a_storage_class_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Kinds of integral types (the int kind of the integer part of a type record).
   */
  public enum an_integer_kind_tag {
    /**
     * ik_char is 0, ik_int is 5 and ik_unsigned_int128 is 12.
     */
    ik_char,
    ik_signed_char,
    ik_unsigned_char,
    ik_short,
    ik_unsigned_short,
    ik_int,
    ik_unsigned_int,
    ik_long,
    ik_unsigned_long,
    ik_long_long,
    ik_unsigned_long_long,
    ik_int128,
    ik_unsigned_int128,
    ik_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static an_integer_kind_tag swigToEnum( int value ) {
      an_integer_kind_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + an_integer_kind_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Kinds of floating point types (the float kind of a type record).
   */
  public enum a_float_kind_tag {
    /**
     * fk_float is 0 and fk_float128 is 3; getFloat_kind returns an int, not a byte.
     */
    fk_float,
    fk_double,
    fk_long_double,
    fk_float128,
    fk_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static a_float_kind_tag swigToEnum( int value ) {
      a_float_kind_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + a_float_kind_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Access of class members.
   */
  public enum an_access_specifier_tag {
    /**
     * as_public is 0, as_protected is 1 and as_private is 2.
     */
    as_public,
    as_protected,
    as_private,
    as_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static an_access_specifier_tag swigToEnum( int value ) {
      an_access_specifier_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + an_access_specifier_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Special kinds of routines.
   */
  public enum a_special_function_kind_tag {
    /**
     * sfk_constructor is 1 and sfk_destructor is 2.
     */
    sfk_none,
    sfk_constructor,
    sfk_destructor,
    sfk_conversion,
    sfk_operator,
    sfk_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static a_special_function_kind_tag swigToEnum( int value ) {
      a_special_function_kind_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + a_special_function_kind_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Linkage of the names of routines and variables.
   */
  public enum a_name_linkage_kind_tag {
    /**
     * nlk_internal is 1 and nlk_external is 2.
     */
    nlk_none,
    nlk_internal,
    nlk_external,
    nlk_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static a_name_linkage_kind_tag swigToEnum( int value ) {
      a_name_linkage_kind_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + a_name_linkage_kind_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Kinds of the address variant of constant records: the kind tells which entity the address is of.
   */
  public enum an_address_kind_tag {
    /**
     * abk_routine is 0, abk_variable is 1 and abk_constant is 2.
     */
    abk_routine,
    abk_variable,
    abk_constant,
    abk_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static an_address_kind_tag swigToEnum( int value ) {
      an_address_kind_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + an_address_kind_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Kinds of the member initializers of constructors.
   */
  public enum a_constructor_init_kind_tag {
    /**
     * cik_field is 0 and cik_delegating is 3.
     */
    cik_field,
    cik_base_class,
    cik_virtual_base_class,
    cik_delegating,
    cik_last;

    public int swigValue() {
      return ordinal();
    }

    /**
     * Returns the constant of the stored value.
     *
     * @throws IllegalArgumentException for a value no constant has
     */
    public static a_constructor_init_kind_tag swigToEnum( int value ) {
      a_constructor_init_kind_tag[] aValues = values();
      if( value < 0 || value >= aValues.length ) {
        throw new IllegalArgumentException( "No enum " + a_constructor_init_kind_tag.class.getSimpleName() + " with value " + value ); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return aValues[value];
    }
  }

  /**
   * Bits of the qualifier word of type references.
   */
  public static final long TQ_CONST = 0x01;
  /**
   * Each qualifier is one bit of the word, so they combine with or: const restrict is 0x05. Test
   * one bit with (q & TQ_VOLATILE) != 0.
   */
  public static final long TQ_VOLATILE = 0x02;
  public static final long TQ_RESTRICT = 0x04;
  public static final long TQ_ATOMIC = 0x08;

}
