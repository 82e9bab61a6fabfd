/*
 * Presents records in a binary intermediate-representation image, read through a shared
 * ILDataReader, as small wrapper objects that implement the IEdg* interfaces. Each wrapper keeps
 * only the reader and the offset that checkOffset returns for its record, and every getter reads a
 * field at a fixed distance from that base when it is called. Link fields are read with
 * readOffset: zero becomes null, and any other value is wrapped in a new object of the target
 * class, which is how a caller walks from FileEdgIlHeader into scopes, routines, types,
 * statements, expressions and constants. Several classes have a group of getters that read one
 * shared slot and differ only in the wrapper they build, so the record's kind decides which
 * reading fits. Most wrappers compare equal when reader and offset match, and hash by offset.
 */
package com.ellelia.xtest.cpp.flowanalyzer.parser;

/**
 * Holds the record id table and one wrapper class per record kind. Fields of an interface are
 * implicitly public, static and final, and its member classes are implicitly public and static.
 * Each wrapper is therefore reached as FileEdgWrappers.FileEdgX and holds no hidden outer
 * instance. Each wrapper class implements the IEdg* interface of the same name.
 */
public interface FileEdgWrappers extends EdgWrappers {

  /**
   * Record ids that the wrapper constructors pass to ILDataReader.checkOffset, one per record
   * kind. The values run from 0 to 72 with no repeats, so each wrapper class maps to its own id.
   * Renumbering a constant changes what its constructor hands to checkOffset, because the classes
   * below refer to the ids only by name.
   */
  public static final short UnknownId                      = 0;
  public static final short ILHeaderWriterId               = 1;
  public static final short ScopeWriterId                  = 2;
  public static final short RoutineWriterId                = 3;
  public static final short VariableWriterId               = 4;
  public static final short StatementWriterId              = 5;
  public static final short TypeWriterId                   = 6;

  public static final short NamespaceWriterId              = 7;
  public static final short ScopeVariantRoutineWriterId    = 8;
  public static final short ObjectLifetimeWriterId         = 9;
  public static final short LocalStaticVariableInitWriterId= 10;
  public static final short TemplateArgWriterId            = 11;
  public static final short TemplateWriterId               = 12;
  public static final short SourceRangeWriterId            = 13;
  public static final short SourcePositionWriterId         = 14;
  public static final short ExprNodeWriterId               = 15;
  public static final short DynamicInitWriterId            = 16;
  public static final short TrySupplementWriterId          = 17;
  public static final short VlaDimensionWriterId           = 18;
  /**
   * Ids 19 to 28 are passed by the statement variant wrappers. FileEdgStatement builds all of them
   * from its shared slot at 18.
   */
  public static final short StatementVariantDeclWriterId            = 19;

  public static final short StatementVariantBlockWriterId           = 20;
  public static final short StatementVariantIfStmtWriterId          = 21;
  public static final short StatementVariantLabelWriterId           = 22;
  public static final short StatementVariantSwitchCaseWriterId      = 23;
  public static final short StatementVariantForLoopWriterId         = 24;
  public static final short StatementVariantRangeBasedForLoopWriterId  = 25;
  public static final short StatementVariantForEachLoopWriterId     = 26;
  public static final short StatementVariantSwitchStmtWriterId      = 27;
  public static final short StatementVariantVlaWriterId             = 28;

  public static final short BasedTypeListMemberWriterId             = 29;
  /**
   * Ids 30 to 38 go with the fixed-point descriptor and the type variant wrappers. FileEdgType
   * builds all nine of them from its shared slot at 22.
   */
  public static final short FixedPointTypeDescrWriterId             = 30;
  public static final short TypeVariantTyperefWriterId              = 31;
  public static final short TypeVariantClassStructUnionWriterId     = 32;
  public static final short TypeVariantPointerWriterId              = 33;
  public static final short TypeVariantArrayWriterId                = 34;
  public static final short TypeVariantPtrToMemberWriterId          = 35;
  public static final short TypeVariantRoutineWriterId              = 36;
  public static final short TypeVariantIntegerWriterId              = 37;
  public static final short TypeVariantTemplateParamWriterId        = 38;

  public static final short ConstructorInitWriterId                 = 39;
  public static final short SourceSequenceEntryWriterId             = 40;
  public static final short DeclPositionSupplementWriterId          = 41;
  public static final short ConstantWriterId                        = 42;
  public static final short HandlerWriterId                         = 43;
  public static final short BlockWriterId                           = 44;
  public static final short LabelWriterId                           = 45;
  public static final short SwitchCaseEntryWriterId                 = 46;
  public static final short ForLoopWriterId                         = 47;
  public static final short RangeBasedForLoopWriterId               = 48;

  public static final short ForEachLoopWriterId                     = 49;
  public static final short FieldWriterId                           = 50;
  public static final short ClassTypeSupplementWriterId             = 51;
  public static final short RoutineTypeSupplementWriterId           = 52;
  public static final short TemplateParamTypeSupplementWriterId     = 53;
  public static final short IlEntityListEntryWriterId               = 54;
  public static final short DynamicInitVariantConstructorWriterId   = 55;
  public static final short ConditionSupplementWriterId             = 56;

  public static final short NewDeleteSupplementWriterId             = 57;
  public static final short ThrowSupplementWriterId                 = 58;
  /**
   * Ids 59 to 62 are passed by the expression variant wrappers. FileEdgExprNode builds these,
   * along with several other record kinds, from its slot at 14.
   */
  public static final short ExprNodeVariantOperationWriterId        = 59;
  public static final short ExprNodeVariantInitWriterId             = 60;
  public static final short ExprNodeVariantSizeofInfoWriterId       = 61;
  public static final short ExprNodeVariantObjectLifeTimeWriterId   = 62;
  public static final short BaseClassWriterId                       = 63;
  public static final short TaggedPointerWriterId                   = 64;

  /**
   * Ids 65 to 70 are passed by the constant variant wrappers, which FileEdgConstant builds from
   * its slot at 18.
   */
  public static final short ConstantVariantAggregateWriterId        = 65;
  public static final short ConstantVariantAddressWriterId          = 66;
  public static final short ConstantVariantDesignatorWriterId       = 67;
  public static final short ConstantVariantPtrToMemberWriterId      = 68;
  public static final short ConstantVariantStringWriterId           = 69;
  public static final short ConstantVariantInitRepeatWriterId       = 70;
  public static final short ParamTypeWriterId                       = 71;
  public static final short TemplateParamCoordinateWriterId         = 72;

  /**
   * Root record. It holds a scope link at 0, a routine link at 4, a version int at 8 and a routine
   * count at 12, followed by a table of routine links from 16. isCplusPlus is answered by the
   * reader itself, not by a field of this record.
   */
  public class FileEdgIlHeader implements IEdgIlHeader{
    public FileEdgIlHeader(ILDataReader reader, int offset) {
      _reader = reader;
      // The value returned by checkOffset, not the raw argument, becomes the base for every later
      // read. Every constructor below follows the same pattern, except FileEdgInitializer, which
      // stores its offset unchecked.
      _offset = _reader.checkOffset(offset, ILHeaderWriterId);
    }

    public IEdgScope getPrimary_scope() {
      int offset = _reader.readOffset(_offset + 0);
      // A zero slot means no link and yields null. Any other value is wrapped in a fresh
      // FileEdgScope on every call, so two calls return distinct objects that are equal under
      // equals.
      return offset != 0 ? new FileEdgScope(_reader, offset) : null;
    }

    public IEdgRoutine getMain_routine() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
    }

    /**
     * Read as a plain int, so zero comes back as 0 rather than as null.
     */
    public int getStdVersion() {
      return _reader.readInt(_offset + 8);
    }

    public boolean isCplusPlus() {
      return _reader.isCplusPlus();
    }

    /**
     * Number of entries in the routine table that getMethodNumber indexes. The table starts right
     * after this int, at 16.
     */
    public int getNumberOfMethods() {
      return _reader.readInt(_offset + 12);
    }

    /**
     * Entry i is read at 16 + 4 * i from the record base, so i = 0 reads 16 and i = 3 reads 28.
     * This method does not compare i with getNumberOfMethods. A zero entry yields null, like any
     * other link.
     */
    public IEdgRoutine getMethodNumber (int i) {
      int offset = _reader.readOffset(_offset + 16 + 4 * i);
      return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      // Equal only when the other object is a FileEdgIlHeader, the two readers are equal and the
      // offsets match. The instanceof test means a wrapper of another class at the same offset is
      // never equal. Every equals in this file follows the same form.
      return obj instanceof FileEdgIlHeader && _reader.equals(((FileEdgIlHeader)obj)._reader) && _offset == ((FileEdgIlHeader)obj)._offset;
    }

    @Override
    public int hashCode() {
      // Hashes by offset alone, which is consistent with equals because equal wrappers share the
      // offset. Wrappers from different readers at the same offset share a hash but stay unequal.
      return _offset;
    }

    /**
     * The reader is shared by every wrapper built from it. The offset is fixed at construction and
     * is the only per-record state, apart from the lazy flag caches that some classes keep.
     */
    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Routine record. It has four single-byte fields at 0 to 3, a 32-bit flag word at 4, name
   * strings at 8 and 12, link slots from 16 to 48, and a display-name string at 52 that is read
   * only when the reader reports one.
   */
  public class FileEdgRoutine implements IEdgRoutine{
    public FileEdgRoutine(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, RoutineWriterId);
    }

    /**
     * The four byte fields at 0, 1, 2 and 3 are returned as stored, with no conversion to named
     * kinds here.
     */
    public byte getAccess() {
      return _reader.readByte(_offset + 0);
    }

    public byte getName_linkage() {
      return _reader.readByte(_offset + 1);
    }

    public byte getSpecial_kind() {
      return _reader.readByte(_offset + 2);
    }

    public byte getSurrounding_name_linkage_state() {
      return _reader.readByte(_offset + 3);
    }

    /**
     * Reads the flag word at 4 once and keeps it in _flags, where -1 means not yet read. A stored
     * word with every bit set also reads as -1. In that case the word is fetched again on each
     * call, but the bit tests give the same answers.
     */
    private void readFlags() {
      if(_flags == -1) {
        _flags = _reader.readInt(_offset + 4);
      }
    }

    /**
     * Each flag getter calls readFlags first, then tests a single bit. The bits run from 0x01 here
     * up to 0x40000 for getIs_main, so 19 bits of the word are used.
     */
    public boolean getIs_prototype_instantiation() {
      readFlags();
      return (_flags&0x01) != 0;
    }

    public boolean getIs_virtual() {
      readFlags();
      return (_flags&0x02) != 0;
    }

    public boolean getIs_template_function() {
      readFlags();
      return (_flags&0x04) != 0;
    }

    public boolean getIs_inline() {
      readFlags();
      return (_flags&0x08) != 0;
    }

    public boolean getPure_virtual() {
      readFlags();
      return (_flags&0x10) != 0;
    }

    public boolean getCompiler_generated() {
      readFlags();
      return (_flags&0x20) != 0;
    }

    public boolean getIs_class_member() {
      readFlags();
      return (_flags&0x40) != 0;
    }

    public boolean getIs_defined() {
      readFlags();
      return (_flags&0x80) != 0;
    }

    public boolean getIs_implicit_declaration() {
      readFlags();
      return (_flags&0x100) != 0;
    }

    public boolean getIs_lambda() {
      readFlags();
      return (_flags&0x200) != 0;
    }

    public boolean getIs_noreturn() {
      readFlags();
      return (_flags&0x400) != 0;
    }

    public boolean getIs_thirdPartyMethodToInclude() {
      readFlags();
      return (_flags&0x800) != 0;
    }

    public boolean getIsCopyConstructor() {
      readFlags();
      return (_flags&0x1000) != 0;
    }

    public boolean getIsMoveConstructor() {
      readFlags();
      return (_flags&0x2000) != 0;
    }

    public boolean getIsCopyAssignmentOperator() {
      readFlags();
      return (_flags&0x4000) != 0;
    }

    public boolean getIsMoveAssignmentOperator() {
      readFlags();
      return (_flags&0x8000) != 0;
    }

    public boolean getIsTrivial() {
      readFlags();
      return (_flags&0x10000) != 0;
    }

    public boolean getIs_noexcept() {
      readFlags();
      return (_flags&0x20000) != 0;
    }

    public boolean getIs_main() {
      readFlags();
      return (_flags&0x40000) != 0;
    }

    /**
     * Decoded by readString from the slot at 8 on every call. Unlike the flags, names are not
     * cached.
     */
    public String getName() {
      return _reader.readString(_offset + 8);
    }

    public String getMangled_name() {
      return _reader.readString(_offset + 12);
    }

    /**
     * The links at 16, 20, 24 and 28 are independent slots. A record can have any of them set or
     * zero, and each getter answers null on its own.
     */
    public IEdgScope getParent_scope() {
      int offset = _reader.readOffset(_offset + 16);
      return offset != 0 ? new FileEdgScope(_reader, offset) : null;
    }

    public IEdgSourcePosition getDecl_position() {
      int offset = _reader.readOffset(_offset + 20);
      return offset != 0 ? new FileEdgSourcePosition(_reader, offset) : null;
    }

    public IEdgDeclPositionSupplement getDecl_pos_info() {
      int offset = _reader.readOffset(_offset + 24);
      return offset != 0 ? new FileEdgDeclPositionSupplement(_reader, offset) : null;
    }

    public IEdgScope getAssoc_scope() {
      int offset = _reader.readOffset(_offset + 28);
      return offset != 0 ? new FileEdgScope(_reader, offset) : null;
    }

    /**
     * Chains routines through the slot at 32. FileEdgClassTypeSupplement.getRoutines returns the
     * head of one such chain, and a zero slot ends the walk with null.
     */
    public IEdgRoutine getNext() {
      int offset = _reader.readOffset(_offset + 32);
      return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
    }

    public IEdgType getType() {
      int offset = _reader.readOffset(_offset + 36);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    /**
     * Head of a template argument chain that continues through FileEdgTemplateArg.getNext.
     */
    public IEdgTemplateArg getTemplate_arg_list() {
      int offset = _reader.readOffset(_offset + 40);
      return offset != 0 ? new FileEdgTemplateArg(_reader, offset) : null;
    }

    public IEdgTemplate getAssoc_template() {
      int offset = _reader.readOffset(_offset + 44);
      return offset != 0 ? new FileEdgTemplate(_reader, offset) : null;
    }

    public IEdgRoutine getLambdaCall() {
      int offset = _reader.readOffset(_offset + 48);
      return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
    }

    /**
     * The string at 52 is read only when the reader's getHasRoutineDisplayNames is true. Otherwise
     * the method returns getMangled_name, which reads 12. For a reader without display names, the
     * result therefore never comes from 52.
     */
    public String getDisplayName() {
      if (_reader.getHasRoutineDisplayNames()) {
        return _reader.readString(_offset + 52);
      }

      return getMangled_name();
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgRoutine && _reader.equals(((FileEdgRoutine)obj)._reader) && _offset == ((FileEdgRoutine)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
    /**
     * Cache for the flag word, -1 until readFlags first runs.
     */
    private int _flags = -1;
  }

  /**
   * Scope record. It has a kind byte at 0, followed by link slots at 2, 6, 10, 14, 18, 22 and 26.
   * The four-byte links start at 2, so byte 1 is never read by this class.
   */
  public class FileEdgScope implements IEdgScope{
    public FileEdgScope(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ScopeWriterId);
    }

    public byte getKind() {
      return _reader.readByte(_offset + 0);
    }

    /**
     * Both variable getters return the head of a list. The returned FileEdgVariable's getNext, at
     * its own slot 16, continues the chain.
     */
    public IEdgVariable getNonstatic_variables() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    public IEdgVariable getVariables() {
      int offset = _reader.readOffset(_offset + 6);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    public IEdgStatement getAssoc_block() {
      int offset = _reader.readOffset(_offset + 10);
      return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
    }

    /**
     * Slot 14 is shared by getAssoc_type, getAssoc_namespace, getRoutine and
     * getFileScopeVariableDefinitions. Each reads the same four bytes and wraps them as a
     * different record, passing a different id to checkOffset. Nothing here consults getKind, so
     * the caller must choose the getter that fits this scope.
     */
    public IEdgType getAssoc_type() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    public IEdgNamespace getAssoc_namespace() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgNamespace(_reader, offset) : null;
    }

    public IEdgScopeVariantRoutine getRoutine() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgScopeVariantRoutine(_reader, offset) : null;
    }

    public IEdgSourceSequenceEntry getFileScopeVariableDefinitions() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgSourceSequenceEntry(_reader, offset) : null;
    }

    /**
     * Lifetime at 18; FileEdgObjectLifetime then gives child and sibling lifetimes and the head of
     * a destruction list.
     */
    public IEdgObjectLifetime getLifetime() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgObjectLifetime(_reader, offset) : null;
    }

    /**
     * Links to the enclosing scope. Calling it again on each result walks outward until a slot
     * reads zero and null comes back.
     */
    public IEdgScope getParent() {
      int offset = _reader.readOffset(_offset + 22);
      return offset != 0 ? new FileEdgScope(_reader, offset) : null;
    }

    /**
     * Head of a chain of local static initializations, continued through
     * FileEdgLocalStaticVariableInit.getNext at that record's offset 0.
     */
    public IEdgLocalStaticVariableInit getLocal_static_variable_inits() {
      int offset = _reader.readOffset(_offset + 26);
      return offset != 0 ? new FileEdgLocalStaticVariableInit(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgScope && _reader.equals(((FileEdgScope)obj)._reader) && _offset == ((FileEdgScope)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Routine-specific part of a scope, reached through FileEdgScope.getRoutine. It has four link
   * slots, at 0, 4, 8 and 12.
   */
  public class FileEdgScopeVariantRoutine implements IEdgScopeVariantRoutine{
    public FileEdgScopeVariantRoutine(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ScopeVariantRoutineWriterId);
    }

    /**
     * The variable at 0 is held apart from the parameter list at 8, so walking getParameters does
     * not yield it.
     */
    public IEdgVariable getThis_param_variable() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    /**
     * Back link from the scope to its FileEdgRoutine, which in turn reaches this scope through
     * getAssoc_scope at its offset 28.
     */
    public IEdgRoutine getPtr() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
    }

    public IEdgVariable getParameters() {
      int offset = _reader.readOffset(_offset + 8);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    /**
     * Head of the constructor initializer chain, continued through FileEdgConstructorInit.getNext
     * at that record's offset 16.
     */
    public IEdgConstructorInit getConstructor_inits() {
      int offset = _reader.readOffset(_offset + 12);
      return offset != 0 ? new FileEdgConstructorInit(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgScopeVariantRoutine && _reader.equals(((FileEdgScopeVariantRoutine)obj)._reader) && _offset == ((FileEdgScopeVariantRoutine)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Namespace record. It has a flag byte at 0, name strings at 2 and 6, and a parent scope link at
   * 10.
   */
  public class FileEdgNamespace implements IEdgNamespace{
    public FileEdgNamespace(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, NamespaceWriterId);
    }

    /**
     * Each flag getter loads byte 0 into _flags on first use and then tests one bit: 0x01, 0x02 or
     * 0x04. readByte returns a signed byte that is widened to int, so a stored 0xFF becomes -1.
     * That equals the unread marker, so the byte is read again on later calls, with the same
     * answers.
     */
    public boolean getIs_namespace_alias() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x01) != 0;
    }

    public boolean getIs_class_member() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x02) != 0;
    }

    public boolean getUnnamed_entity_given_fabricated_name() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x04) != 0;
    }

    public String getName() {
      return _reader.readString(_offset + 2);
    }

    public String getMangled_name() {
      return _reader.readString(_offset + 6);
    }

    public IEdgScope getParent_scope() {
      int offset = _reader.readOffset(_offset + 10);
      return offset != 0 ? new FileEdgScope(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgNamespace && _reader.equals(((FileEdgNamespace)obj)._reader) && _offset == ((FileEdgNamespace)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
    private int _flags = -1;
  }

  /**
   * Type record. It has a kind byte at 0, a flag byte at 1, name strings at 2 and 6, a parent link
   * at 10, a size int at 14, a based-type list at 18, and one variant slot at 22 that is read
   * either as an int or as a link.
   */
  public class FileEdgType implements IEdgType{
    public FileEdgType(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, TypeWriterId);
    }

    public byte getKind() {
      return _reader.readByte(_offset + 0);
    }

    /**
     * Both flag getters share the _flags cache loaded from byte 1, testing 0x01 and 0x02. The
     * first of the two to be called fills the cache for the other.
     */
    public boolean getIncomplete() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x01) != 0;
    }

    public boolean getIs_class_member() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x02) != 0;
    }

    public String getName() {
      return _reader.readString(_offset + 2);
    }

    public String getMangled_name() {
      return _reader.readString(_offset + 6);
    }

    public IEdgScope getParent_scope() {
      int offset = _reader.readOffset(_offset + 10);
      return offset != 0 ? new FileEdgScope(_reader, offset) : null;
    }

    /**
     * Read with readInt, not readOffset, so a zero size comes back as 0 and never as null.
     */
    public int getSize() {
      return _reader.readInt(_offset + 14);
    }

    /**
     * Head of a list continued through FileEdgBasedTypeListMember.getNext at that record's offset
     * 8.
     */
    public IEdgBasedTypeListMember getBased_types() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgBasedTypeListMember(_reader, offset) : null;
    }

    /**
     * Slot 22 is read here with readInt. Each getter below reads the same four bytes with
     * readOffset and wraps them as a different variant. Nothing checks getKind before either kind
     * of read, so the caller must pick the reading that matches the type's kind.
     */
    public int getFloat_kind() {
      return _reader.readInt(_offset + 22);
    }

    /**
     * Like the eight getters after it, this one builds a wrapper from slot 22 and returns null
     * when that slot holds zero.
     */
    public IEdgFixedPointTypeDescr getFixed_point() {
      int offset = _reader.readOffset(_offset + 22);
      return offset != 0 ? new FileEdgFixedPointTypeDescr(_reader, offset) : null;
    }

    public IEdgTypeVariantTyperef getTyperef() {
      int offset = _reader.readOffset(_offset + 22);
      return offset != 0 ? new FileEdgTypeVariantTyperef(_reader, offset) : null;
    }

    public IEdgTypeVariantClassStructUnion getClass_struct_union() {
      int offset = _reader.readOffset(_offset + 22);
      return offset != 0 ? new FileEdgTypeVariantClassStructUnion(_reader, offset) : null;
    }

    public IEdgTypeVariantPointer getPointer() {
      int offset = _reader.readOffset(_offset + 22);
      return offset != 0 ? new FileEdgTypeVariantPointer(_reader, offset) : null;
    }

    public IEdgTypeVariantArray getArray() {
      int offset = _reader.readOffset(_offset + 22);
      return offset != 0 ? new FileEdgTypeVariantArray(_reader, offset) : null;
    }

    public IEdgTypeVariantPtrToMember getPtr_to_member() {
      int offset = _reader.readOffset(_offset + 22);
      return offset != 0 ? new FileEdgTypeVariantPtrToMember(_reader, offset) : null;
    }

    public IEdgTypeVariantRoutine getRoutine() {
      int offset = _reader.readOffset(_offset + 22);
      return offset != 0 ? new FileEdgTypeVariantRoutine(_reader, offset) : null;
    }

    public IEdgTypeVariantInteger getInteger() {
      int offset = _reader.readOffset(_offset + 22);
      return offset != 0 ? new FileEdgTypeVariantInteger(_reader, offset) : null;
    }

    public IEdgTypeVariantTemplateParam getTemplate_param() {
      int offset = _reader.readOffset(_offset + 22);
      return offset != 0 ? new FileEdgTypeVariantTemplateParam(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgType && _reader.equals(((FileEdgType)obj)._reader) && _offset == ((FileEdgType)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
    private int _flags = -1;
  }

  /**
   * Class, struct or union variant, reached through FileEdgType.getClass_struct_union. It has a
   * flag byte at 0, a supplement link at 2 and a field list head at 6.
   */
  public class FileEdgTypeVariantClassStructUnion implements IEdgTypeVariantClassStructUnion{
    public FileEdgTypeVariantClassStructUnion(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, TypeVariantClassStructUnionWriterId);
    }

    /**
     * The flag byte at 0 is cached in _flags on first use by either flag getter. The getters test
     * 0x01 and 0x02.
     */
    public boolean getIs_template_class() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x01) != 0;
    }

    public boolean getAny_pure_virtual_functions() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x02) != 0;
    }

    /**
     * Holds the member routine list, template arguments and base classes, which
     * FileEdgClassTypeSupplement reads from its offsets 0, 4 and 8.
     */
    public IEdgClassTypeSupplement getExtra_info() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgClassTypeSupplement(_reader, offset) : null;
    }

    /**
     * First field of the class. FileEdgField.getNext, at that record's offset 18, continues the
     * list until a zero slot yields null.
     */
    public IEdgField getField_list() {
      int offset = _reader.readOffset(_offset + 6);
      return offset != 0 ? new FileEdgField(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgTypeVariantClassStructUnion && _reader.equals(((FileEdgTypeVariantClassStructUnion)obj)._reader) && _offset == ((FileEdgTypeVariantClassStructUnion)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
    private int _flags = -1;
  }

  /**
   * Routine type variant. It has a supplement link at 0, which leads to the parameter list, the
   * this class and the qualifiers, and a return type link at 4.
   */
  public class FileEdgTypeVariantRoutine implements IEdgTypeVariantRoutine{
    public FileEdgTypeVariantRoutine(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, TypeVariantRoutineWriterId);
    }

    public IEdgRoutineTypeSupplement getExtra_info() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgRoutineTypeSupplement(_reader, offset) : null;
    }

    public IEdgType getReturn_type() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgTypeVariantRoutine && _reader.equals(((FileEdgTypeVariantRoutine)obj)._reader) && _offset == ((FileEdgTypeVariantRoutine)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Typedef-style reference variant. It holds a qualifier word at 0 and the referenced type at 4.
   */
  public class FileEdgTypeVariantTyperef implements IEdgTypeVariantTyperef{
    public FileEdgTypeVariantTyperef(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, TypeVariantTyperefWriterId);
    }

    /**
     * The qualifier word is read as a 32-bit int and widened to long. Widening keeps the sign, so
     * a word with its top bit set comes back as a negative long.
     */
    public long getQualifiers() {
      return _reader.readInt(_offset + 0);
    }

    public IEdgType getType() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgTypeVariantTyperef && _reader.equals(((FileEdgTypeVariantTyperef)obj)._reader) && _offset == ((FileEdgTypeVariantTyperef)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Pointer variant. Its flag byte at 0 is read again on each call rather than cached, and the
   * pointed-to type is linked at 2.
   */
  public class FileEdgTypeVariantPointer implements IEdgTypeVariantPointer{
    public FileEdgTypeVariantPointer(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, TypeVariantPointerWriterId);
    }

    /**
     * 0x01 and 0x02 are separate tests on the same byte. Both can be true together, because
     * neither getter looks at the other bit.
     */
    public boolean getIs_reference() {
      int flags = _reader.readByte(_offset + 0);
      return (flags&0x01) != 0;
    }

    public boolean getIs_rvalue_reference() {
      int flags = _reader.readByte(_offset + 0);
      return (flags&0x02) != 0;
    }

    public IEdgType getType() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgTypeVariantPointer && _reader.equals(((FileEdgTypeVariantPointer)obj)._reader) && _offset == ((FileEdgTypeVariantPointer)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Array variant. It has a cached flag byte at 0, an element count int at 2 and an element type
   * link at 6.
   */
  public class FileEdgTypeVariantArray implements IEdgTypeVariantArray{
    public FileEdgTypeVariantArray(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, TypeVariantArrayWriterId);
    }

    /**
     * The three flag getters share _flags, loaded from byte 0 by whichever is called first, and
     * test 0x01, 0x02 and 0x04.
     */
    public boolean getIs_variable_size_array() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x01) != 0;
    }

    public boolean getIs_template_dependent_size_array() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x02) != 0;
    }

    public boolean getBound_is_zero() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x04) != 0;
    }

    /**
     * The count is read as an int and widened to long, so its range is that of an int. A count
     * with the top bit set comes back negative.
     */
    public long getNumber_of_elements() {
      return _reader.readInt(_offset + 2);
    }

    public IEdgType getElement_type() {
      int offset = _reader.readOffset(_offset + 6);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgTypeVariantArray && _reader.equals(((FileEdgTypeVariantArray)obj)._reader) && _offset == ((FileEdgTypeVariantArray)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
    private int _flags = -1;
  }

  /**
   * Pointer-to-member variant. It holds two type links: the member's type at 0 and the owning
   * class at 4.
   */
  public class FileEdgTypeVariantPtrToMember implements IEdgTypeVariantPtrToMember{
    public FileEdgTypeVariantPtrToMember(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, TypeVariantPtrToMemberWriterId);
    }

    public IEdgType getType() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    public IEdgType getClass_of_which_a_member() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgTypeVariantPtrToMember && _reader.equals(((FileEdgTypeVariantPtrToMember)obj)._reader) && _offset == ((FileEdgTypeVariantPtrToMember)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Integer variant. It has a kind byte at 0, returned as stored, and a flag byte at 1.
   */
  public class FileEdgTypeVariantInteger implements IEdgTypeVariantInteger{
    public FileEdgTypeVariantInteger(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, TypeVariantIntegerWriterId);
    }

    public byte getInt_kind() {
      return _reader.readByte(_offset + 0);
    }

    /**
     * The five flag getters share _flags, loaded once from byte 1. They test the bits 0x01 through
     * 0x10, one each, so several can be true at once.
     */
    public boolean getEnum_type() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x01) != 0;
    }

    public boolean getBool_type() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x02) != 0;
    }

    public boolean getWchar_t_type() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x04) != 0;
    }

    public boolean getChar16_t_type() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x08) != 0;
    }

    public boolean getChar32_t_type() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x10) != 0;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgTypeVariantInteger && _reader.equals(((FileEdgTypeVariantInteger)obj)._reader) && _offset == ((FileEdgTypeVariantInteger)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
    private int _flags = -1;
  }

  /**
   * Template parameter variant. Its single link at 0 leads to FileEdgTemplateParamTypeSupplement
   * and from there to the parameter's coordinates.
   */
  public class FileEdgTypeVariantTemplateParam implements IEdgTypeVariantTemplateParam{
    public FileEdgTypeVariantTemplateParam(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, TypeVariantTemplateParamWriterId);
    }

    public IEdgTemplateParamTypeSupplement getExtra_info() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgTemplateParamTypeSupplement(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgTypeVariantTemplateParam && _reader.equals(((FileEdgTypeVariantTemplateParam)obj)._reader) && _offset == ((FileEdgTypeVariantTemplateParam)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Extra data for a class type, reached through FileEdgTypeVariantClassStructUnion.getExtra_info.
   * It holds the heads of three lists, at 0, 4 and 8.
   */
  public class FileEdgClassTypeSupplement implements IEdgClassTypeSupplement{
    public FileEdgClassTypeSupplement(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ClassTypeSupplementWriterId);
    }

    /**
     * Head of the member routine list. The walk continues through FileEdgRoutine.getNext at that
     * record's offset 32.
     */
    public IEdgRoutine getRoutines() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
    }

    public IEdgTemplateArg getTemplate_arg_list() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgTemplateArg(_reader, offset) : null;
    }

    /**
     * Head of the base class list, continued through FileEdgBaseClass.getNext at that record's
     * offset 2.
     */
    public IEdgBaseClass getBase_classes() {
      int offset = _reader.readOffset(_offset + 8);
      return offset != 0 ? new FileEdgBaseClass(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgClassTypeSupplement && _reader.equals(((FileEdgClassTypeSupplement)obj)._reader) && _offset == ((FileEdgClassTypeSupplement)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Source position record. It is decoded into an EdgPosition on demand, with an optional second
   * position stored after the first.
   */
  public class FileEdgSourcePosition implements IEdgSourcePosition{
    public FileEdgSourcePosition(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, SourcePositionWriterId);
    }

    /**
     * Builds a new EdgPosition on each call, except that a file id of 0 returns the
     * EdgPosition.NULL_POSITION field. The 16-bit word at 0 carries the file id in its low 15
     * bits, and its top bit says whether a second position follows at 8 to 15. Example: 0x8003
     * sets hasOrigPos and leaves file id 3, so file, column and line come from 0, 2 and 4, and the
     * orig fields from 8, 10 and 12. 0x0003 reads only the first set.
     */
    public EdgPosition getPosition(){
      int fileId = _reader.readUnsignedShort(_offset + 0);

      if (fileId == 0) {
        return EdgPosition.NULL_POSITION;
      }

      //Check if this location has original location
      boolean hasOrigPos = (fileId & 0x8000) != 0;
      // Clears the marker bit so that readFile sees only the id. Without the mask, 0x8003 would be
      // looked up as 32771 instead of 3.
      fileId &= 0x7FFF;

      EdgPosition position = new EdgPosition();
      position.file = _reader.readFile(fileId);
      position.column = _reader.readUnsignedShort(_offset + 2);
      position.line = _reader.readInt(_offset + 4);

      if(hasOrigPos){
        // The second file id at 8 goes to readFile as read, with no bit removed. Its column at 10
        // is unsigned 16-bit and its line at 12 is a 32-bit int.
        position.origFile = _reader.readFile(_reader.readUnsignedShort(_offset+8));
        position.origColumn = _reader.readUnsignedShort(_offset+10);
        position.origLine = _reader.readInt(_offset+12);
      }
      else{
        // With no second block, the orig fields copy the primary ones. Callers can then read
        // origFile, origLine and origColumn without checking which case applied.
        position.origFile = position.file;
        position.origLine = position.line;
        position.origColumn = position.column;
      }

      return position;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgSourcePosition && _reader.equals(((FileEdgSourcePosition)obj)._reader) && _offset == ((FileEdgSourcePosition)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Source range. It holds two source position links, start at 0 and end at 4, and each can be
   * zero on its own.
   */
  public class FileEdgSourceRange implements IEdgSourceRange{
    public FileEdgSourceRange(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, SourceRangeWriterId);
    }

    public IEdgSourcePosition getStart() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgSourcePosition(_reader, offset) : null;
    }

    public IEdgSourcePosition getEnd() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgSourcePosition(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgSourceRange && _reader.equals(((FileEdgSourceRange)obj)._reader) && _offset == ((FileEdgSourceRange)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Expression node. It has a kind byte at 0, a flag byte at 1 (read on each call), a next link at
   * 2, a source range at 6, a type at 10, a variant slot at 14 shared by many getters, and further
   * type links at 18 and 22.
   */
  public class FileEdgExprNode implements IEdgExprNode{
    public FileEdgExprNode(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ExprNodeWriterId);
    }

    public byte getKind() {
      return _reader.readByte(_offset + 0);
    }

    /**
     * Reads byte 1 on every call, because this class keeps no flag cache.
     */
    public boolean getResult_is_not_used() {
      int flags = _reader.readByte(_offset + 1);
      return (flags&0x01) != 0;
    }

    /**
     * Sibling link at 2. The anonymous subclass built in FileEdgNewDeleteSupplement.getSize
     * overrides this method to send the walk elsewhere.
     */
    public IEdgExprNode getNext() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    public IEdgSourceRange getExpr_range() {
      int offset = _reader.readOffset(_offset + 6);
      return offset != 0 ? new FileEdgSourceRange(_reader, offset) : null;
    }

    public IEdgType getType() {
      int offset = _reader.readOffset(_offset + 10);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    /**
     * Every getter from here through getConstEvalDeferredWrappedExpression reads slot 14 and
     * differs only in the wrapper it builds and the id it passes to checkOffset. getKind is not
     * consulted, so the caller picks the getter. Three of them build another FileEdgExprNode from
     * that slot.
     */
    public IEdgConditionSupplement getCondition() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgConditionSupplement(_reader, offset) : null;
    }

    public IEdgConstant getConstant() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
    }

    public IEdgVariable getVariable() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    public IEdgStatement getStatement() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
    }

    public IEdgNewDeleteSupplement getNew_delete() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgNewDeleteSupplement(_reader, offset) : null;
    }

    public IEdgThrowSupplement getThrow_info() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgThrowSupplement(_reader, offset) : null;
    }

    public IEdgRoutine getRoutine() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
    }

    public IEdgField getField() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgField(_reader, offset) : null;
    }

    public IEdgExprNodeVariantOperation getOperation() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgExprNodeVariantOperation(_reader, offset) : null;
    }

    public IEdgExprNodeVariantInit getInit() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgExprNodeVariantInit(_reader, offset) : null;
    }

    public IEdgExprNodeVariantSizeofInfo getSizeof_info() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgExprNodeVariantSizeofInfo(_reader, offset) : null;
    }

    public IEdgExprNodeVariantObjectLifeTime getObject_lifetime() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgExprNodeVariantObjectLifeTime(_reader, offset) : null;
    }

    /**
     * Reads slot 14 as a FileEdgDynamicInit; the record's own next and range slots are unaffected.
     */
    public IEdgDynamicInit getLambdaInit(){
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
    }

    public IEdgExprNode getTypeIdExpression(){
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    public IEdgExprNode getGenericResultExpression(){
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    public IEdgExprNode getConstEvalDeferredWrappedExpression() {
        int offset = _reader.readOffset(_offset + 14);
        return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
      }

    /**
     * Slots 18 and 22 lie outside the variant slot at 14, so reading them does not depend on which
     * variant getter fits the node.
     */
    public IEdgType getMISRACEssentialType(){
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    public IEdgType getMISRACppUnderlyingType(){
      int offset = _reader.readOffset(_offset + 22);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }


    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgExprNode && _reader.equals(((FileEdgExprNode)obj)._reader) && _offset == ((FileEdgExprNode)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Operation variant. It has an operator kind byte at 0, a cached flag byte at 1 and an operand
   * link at 2.
   */
  public class FileEdgExprNodeVariantOperation implements IEdgExprNodeVariantOperation{
    public FileEdgExprNodeVariantOperation(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ExprNodeVariantOperationWriterId);
    }

    public byte getKind() {
      return _reader.readByte(_offset + 0);
    }

    /**
     * The five flag getters share _flags, loaded once from byte 1. They test 0x01 through 0x10,
     * one bit each.
     */
    public boolean getCompiler_generated() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x01) != 0;
    }

    public boolean getIs_reference_cast() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x02) != 0;
    }

    public boolean getPointer_operand_is_second() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x04) != 0;
    }

    public boolean getReturns_lvalue_instead_of_usual_rvalue() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x08) != 0;
    }

    public boolean getIs_virtual_call() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x10) != 0;
    }

    /**
     * Returns the node in slot 2 as the operand head. Each FileEdgExprNode carries its own next
     * link at its offset 2.
     */
    public IEdgExprNode getOperands() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgExprNodeVariantOperation && _reader.equals(((FileEdgExprNodeVariantOperation)obj)._reader) && _offset == ((FileEdgExprNodeVariantOperation)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
    private int _flags = -1;
  }

  /**
   * Init variant of an expression node, with one dynamic initialization link at 0.
   */
  public class FileEdgExprNodeVariantInit implements IEdgExprNodeVariantInit{
    public FileEdgExprNodeVariantInit(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ExprNodeVariantInitWriterId);
    }

    public IEdgDynamicInit getDynamic_init() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgExprNodeVariantInit && _reader.equals(((FileEdgExprNodeVariantInit)obj)._reader) && _offset == ((FileEdgExprNodeVariantInit)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Sizeof variant. Its flag byte at 0 is read on each call, and an expression is linked at 2.
   */
  public class FileEdgExprNodeVariantSizeofInfo implements IEdgExprNodeVariantSizeofInfo{
    public FileEdgExprNodeVariantSizeofInfo(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ExprNodeVariantSizeofInfoWriterId);
    }

    /**
     * Tests 0x01 of byte 0 without caching. The expression at 2 is read independently, whatever
     * this flag says.
     */
    public boolean getIs_type() {
      int flags = _reader.readByte(_offset + 0);
      return (flags&0x01) != 0;
    }

    public IEdgExprNode getExpr() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgExprNodeVariantSizeofInfo && _reader.equals(((FileEdgExprNodeVariantSizeofInfo)obj)._reader) && _offset == ((FileEdgExprNodeVariantSizeofInfo)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Object lifetime variant of an expression node. It holds a lifetime at 0 and an expression at
   * 4.
   */
  public class FileEdgExprNodeVariantObjectLifeTime implements IEdgExprNodeVariantObjectLifeTime{
    public FileEdgExprNodeVariantObjectLifeTime(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ExprNodeVariantObjectLifeTimeWriterId);
    }

    public IEdgObjectLifetime getPtr() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgObjectLifetime(_reader, offset) : null;
    }

    public IEdgExprNode getExpr() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgExprNodeVariantObjectLifeTime && _reader.equals(((FileEdgExprNodeVariantObjectLifeTime)obj)._reader) && _offset == ((FileEdgExprNodeVariantObjectLifeTime)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Statement record. It has a kind byte at 0, an end position at 2 stored before the start
   * position at 6, a next link at 10, an expression at 14 and a variant slot at 18.
   */
  public class FileEdgStatement implements IEdgStatement{
    public FileEdgStatement(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, StatementWriterId);
    }

    public byte getKind() {
      return _reader.readByte(_offset + 0);
    }

    public IEdgSourcePosition getEnd_position() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgSourcePosition(_reader, offset) : null;
    }

    public IEdgSourcePosition getPosition() {
      int offset = _reader.readOffset(_offset + 6);
      return offset != 0 ? new FileEdgSourcePosition(_reader, offset) : null;
    }

    /**
     * Chains statements through the slot at 10. FileEdgStatementVariantBlock.getStatements returns
     * the head of a block's chain.
     */
    public IEdgStatement getNext() {
      int offset = _reader.readOffset(_offset + 10);
      return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
    }

    /**
     * Separate from the variant slot, so a statement can carry both an expression at 14 and
     * variant data at 18.
     */
    public IEdgExprNode getExpr() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    /**
     * Every getter from here to getVla reads slot 18 and differs only in the wrapper and the id
     * passed to checkOffset. getKind decides which one fits the statement, but nothing here checks
     * it.
     */
    public IEdgTrySupplement getTry_block() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgTrySupplement(_reader, offset) : null;
    }

    public IEdgDynamicInit getDynamic_init(){
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
    }

    public IEdgStatement getLoop_statement(){
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
    }

    public IEdgDynamicInit getReturn_dynamic_init(){
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
    }

    public IEdgVlaDimension getVla_dimension() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgVlaDimension(_reader, offset) : null;
    }

    public IEdgStatementVariantDecl getDecl() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgStatementVariantDecl(_reader, offset) : null;
    }

    public IEdgStatementVariantBlock getBlock() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgStatementVariantBlock(_reader, offset) : null;
    }

    public IEdgStatementVariantIfStmt getIf_stmt() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgStatementVariantIfStmt(_reader, offset) : null;
    }

    public IEdgStatementVariantLabel getLabel() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgStatementVariantLabel(_reader, offset) : null;
    }

    public IEdgStatementVariantSwitchCase getSwitch_case() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgStatementVariantSwitchCase(_reader, offset) : null;
    }

    public IEdgStatementVariantForLoop getFor_loop() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgStatementVariantForLoop(_reader, offset) : null;
    }

    public IEdgStatementVariantRangeBasedForLoop getRangeBasedFor_loop() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgStatementVariantRangeBasedForLoop(_reader, offset) : null;
    }

    public IEdgStatementVariantForEachLoop getForEach_loop() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgStatementVariantForEachLoop(_reader, offset) : null;
    }

    public IEdgStatementVariantSwitchStmt getSwitch_stmt() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgStatementVariantSwitchStmt(_reader, offset) : null;
    }

    public IEdgStatementVariantVla getVla() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgStatementVariantVla(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgStatement && _reader.equals(((FileEdgStatement)obj)._reader) && _offset == ((FileEdgStatement)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Block variant. It holds the head of its statement chain at 0 and a FileEdgBlock at 4, which
   * links the block's scope.
   */
  public class FileEdgStatementVariantBlock implements IEdgStatementVariantBlock{
    public FileEdgStatementVariantBlock(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, StatementVariantBlockWriterId);
    }

    public IEdgStatement getStatements() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
    }

    public IEdgBlock getExtra_info() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgBlock(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgStatementVariantBlock && _reader.equals(((FileEdgStatementVariantBlock)obj)._reader) && _offset == ((FileEdgStatementVariantBlock)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * If variant. It has a flag byte at 0, read on each call, a then branch at 2 and an else branch
   * at 6.
   */
  public class FileEdgStatementVariantIfStmt implements IEdgStatementVariantIfStmt{
    public FileEdgStatementVariantIfStmt(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, StatementVariantIfStmtWriterId);
    }

    public boolean isConstExpr() {
      int flags = _reader.readByte(_offset + 0);
      return (flags&0x01) != 0;
    }

    public IEdgStatement getThen_statement() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
    }

    /**
     * A zero slot at 6 gives null, which is how an absent else branch reaches the caller.
     */
    public IEdgStatement getElse_statement() {
      int offset = _reader.readOffset(_offset + 6);
      return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgStatementVariantIfStmt && _reader.equals(((FileEdgStatementVariantIfStmt)obj)._reader) && _offset == ((FileEdgStatementVariantIfStmt)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Switch variant, holding only the body statement link at 0.
   */
  public class FileEdgStatementVariantSwitchStmt implements IEdgStatementVariantSwitchStmt{
    public FileEdgStatementVariantSwitchStmt(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, StatementVariantSwitchStmtWriterId);
    }

    public IEdgStatement getBody_statement() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgStatementVariantSwitchStmt && _reader.equals(((FileEdgStatementVariantSwitchStmt)obj)._reader) && _offset == ((FileEdgStatementVariantSwitchStmt)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Label variant. It points at a FileEdgLabel, which holds the label's flag and its executed
   * statement.
   */
  public class FileEdgStatementVariantLabel implements IEdgStatementVariantLabel{
    public FileEdgStatementVariantLabel(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, StatementVariantLabelWriterId);
    }

    public IEdgLabel getPtr() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgLabel(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgStatementVariantLabel && _reader.equals(((FileEdgStatementVariantLabel)obj)._reader) && _offset == ((FileEdgStatementVariantLabel)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Case variant. Its link at 0 leads to FileEdgSwitchCaseEntry, whose own offset 0 holds the case
   * value constant.
   */
  public class FileEdgStatementVariantSwitchCase implements IEdgStatementVariantSwitchCase{
    public FileEdgStatementVariantSwitchCase(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, StatementVariantSwitchCaseWriterId);
    }

    public IEdgSwitchCaseEntry getExtra_info() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgSwitchCaseEntry(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgStatementVariantSwitchCase && _reader.equals(((FileEdgStatementVariantSwitchCase)obj)._reader) && _offset == ((FileEdgStatementVariantSwitchCase)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * For-loop variant. It links a FileEdgForLoop at 0, holding the init scope, initialization and
   * increment, and a statement at 4.
   */
  public class FileEdgStatementVariantForLoop implements IEdgStatementVariantForLoop{
    public FileEdgStatementVariantForLoop(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, StatementVariantForLoopWriterId);
    }

    public IEdgForLoop getExtra_info() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgForLoop(_reader, offset) : null;
    }

    public IEdgStatement getStatement() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgStatementVariantForLoop && _reader.equals(((FileEdgStatementVariantForLoop)obj)._reader) && _offset == ((FileEdgStatementVariantForLoop)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Range-based loop variant. It has the same two-slot layout as the for-loop variant, with a
   * FileEdgRangeBasedForLoop at 0 and a statement at 4.
   */
  public class FileEdgStatementVariantRangeBasedForLoop implements IEdgStatementVariantRangeBasedForLoop{
    public FileEdgStatementVariantRangeBasedForLoop(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, StatementVariantRangeBasedForLoopWriterId);
    }

    public IEdgRangeBasedForLoop getExtra_info() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgRangeBasedForLoop(_reader, offset) : null;
    }

    public IEdgStatement getStatement() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgStatementVariantRangeBasedForLoop && _reader.equals(((FileEdgStatementVariantRangeBasedForLoop)obj)._reader) && _offset == ((FileEdgStatementVariantRangeBasedForLoop)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * For-each variant. Its link at 0 leads to FileEdgForEachLoop, which exposes no fields of its
   * own.
   */
  public class FileEdgStatementVariantForEachLoop implements IEdgStatementVariantForEachLoop{
    public FileEdgStatementVariantForEachLoop(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, StatementVariantForEachLoopWriterId);
    }

    public IEdgForEachLoop getExtra_info() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgForEachLoop(_reader, offset) : null;
    }

    public IEdgStatement getStatement() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgStatementVariantForEachLoop && _reader.equals(((FileEdgStatementVariantForEachLoop)obj)._reader) && _offset == ((FileEdgStatementVariantForEachLoop)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Variable-length array variant. It has a flag byte at 0, read on each call, and a variable at
   * 2.
   */
  public class FileEdgStatementVariantVla implements IEdgStatementVariantVla{
    public FileEdgStatementVariantVla(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, StatementVariantVlaWriterId);
    }

    public boolean getIs_typedef_decl() {
      int flags = _reader.readByte(_offset + 0);
      return (flags&0x01) != 0;
    }

    public IEdgVariable getVariable() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgStatementVariantVla && _reader.equals(((FileEdgStatementVariantVla)obj)._reader) && _offset == ((FileEdgStatementVariantVla)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Declaration variant. It holds the head of an entity list, continued through
   * FileEdgIlEntityListEntry.getNext at that record's offset 4.
   */
  public class FileEdgStatementVariantDecl implements IEdgStatementVariantDecl{
    public FileEdgStatementVariantDecl(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, StatementVariantDeclWriterId);
    }

    public IEdgIlEntityListEntry getEntities() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgIlEntityListEntry(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgStatementVariantDecl && _reader.equals(((FileEdgStatementVariantDecl)obj)._reader) && _offset == ((FileEdgStatementVariantDecl)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Variable record. It has an init kind byte at 0, a storage class byte at 1, a cached flag byte
   * at 2, a name string at 4 and links from 8 to 28; the name at 4 is the next field read after
   * byte 2.
   */
  public class FileEdgVariable implements IEdgVariable{
    public FileEdgVariable(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, VariableWriterId);
    }

    public byte getInit_kind() {
      return _reader.readByte(_offset + 0);
    }

    public byte getStorage_class() {
      return _reader.readByte(_offset + 1);
    }

    /**
     * The six flag getters share _flags, loaded once from byte 2, and test 0x01 through 0x20. As
     * with the other byte caches, a stored 0xFF equals the -1 marker and is simply read again.
     */
    public boolean getIs_handler_param() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 2);
      }
      return (_flags&0x01) != 0;
    }

    public boolean getHas_variably_modified_type() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 2);
      }
      return (_flags&0x02) != 0;
    }

    public boolean getIs_class_member() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 2);
      }
      return (_flags&0x04) != 0;
    }

    public boolean getIs_no_return() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 2);
      }
      return (_flags&0x08) != 0;
    }

    public boolean getIs_volatile() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 2);
      }
      return (_flags&0x10) != 0;
    }

    public boolean getIs_template_variable() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 2);
      }
      return (_flags&0x20) != 0;
    }

    public String getName() {
      return _reader.readString(_offset + 4);
    }

    public IEdgScope getParent_scope() {
      int offset = _reader.readOffset(_offset + 8);
      return offset != 0 ? new FileEdgScope(_reader, offset) : null;
    }

    public IEdgDeclPositionSupplement getDecl_pos_info() {
      int offset = _reader.readOffset(_offset + 12);
      return offset != 0 ? new FileEdgDeclPositionSupplement(_reader, offset) : null;
    }

    /**
     * Chains variables through the slot at 16. The scope lists, parameter lists and
     * variable-length array statements all hand out the head of such a chain.
     */
    public IEdgVariable getNext() {
      int offset = _reader.readOffset(_offset + 16);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    public IEdgType getType() {
      int offset = _reader.readOffset(_offset + 20);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    /**
     * Unlike the other link getters, this one never returns null. A zero slot still yields a
     * FileEdgInitializer, whose getConstant and getDynamic then return null. Callers therefore
     * test those results rather than the returned object.
     */
    public IEdgInitializer getInitializer() {
      int offset = _reader.readOffset(_offset + 24);
      return new FileEdgInitializer(_reader, offset);
    }

    public IEdgSourceRange getInitializer_range() {
      int offset = _reader.readOffset(_offset + 28);
      return offset != 0 ? new FileEdgSourceRange(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgVariable && _reader.equals(((FileEdgVariable)obj)._reader) && _offset == ((FileEdgVariable)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
    private int _flags = -1;
  }

  /**
   * Dynamic initialization record. It has a kind byte at 0, a cached flag byte at 1, variable
   * links at 2 and 6, a variant slot at 10, and further links at 14, 18, 22, 26 and 30.
   */
  public class FileEdgDynamicInit implements IEdgDynamicInit{
    public FileEdgDynamicInit(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, DynamicInitWriterId);
    }

    public byte getKind() {
      return _reader.readByte(_offset + 0);
    }

    /**
     * The six flag getters share _flags, loaded once from byte 1, and test 0x01 through 0x20, one
     * bit each.
     */
    public boolean getIs_result_for_class_rvalue_question_mark() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x01) != 0;
    }

    public boolean getDestruction_is_for_partially_constructed_aggregate() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x02) != 0;
    }

    public boolean getIs_constructor_init() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x04) != 0;
    }

    public boolean getIs_freeing_of_storage_on_exception() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x08) != 0;
    }

    public boolean getHas_temporary_lifetime() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x10) != 0;
    }

    public boolean getInside_conditional_expression() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 1);
      }
      return (_flags&0x20) != 0;
    }

    public IEdgVariable getVariable() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    public IEdgVariable getLambdaDynamicInitVariable() {
      int offset = _reader.readOffset(_offset + 6);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    /**
     * getConstant, getConstructor and getExpression all read slot 10 and wrap it with different
     * ids. getKind is not consulted, so the caller chooses which reading fits.
     */
    public IEdgConstant getConstant() {
      int offset = _reader.readOffset(_offset + 10);
      return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
    }

    public IEdgDynamicInitVariantConstructor getConstructor() {
      int offset = _reader.readOffset(_offset + 10);
      return offset != 0 ? new FileEdgDynamicInitVariantConstructor(_reader, offset) : null;
    }

    public IEdgExprNode getExpression() {
      int offset = _reader.readOffset(_offset + 10);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    public IEdgRoutine getDestructor() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
    }

    public IEdgObjectLifetime getInit_expr_lifetime() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgObjectLifetime(_reader, offset) : null;
    }

    /**
     * Another FileEdgDynamicInit reached through slot 22; this class does not follow the link
     * itself.
     */
    public IEdgDynamicInit getMaster_entry() {
      int offset = _reader.readOffset(_offset + 22);
      return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
    }

    public IEdgObjectLifetime getLifetime() {
      int offset = _reader.readOffset(_offset + 26);
      return offset != 0 ? new FileEdgObjectLifetime(_reader, offset) : null;
    }

    /**
     * Links entries in a destruction list. FileEdgObjectLifetime.getDestructions returns the head,
     * and the chain ends at a zero slot.
     */
    public IEdgDynamicInit getNext_in_destruction_list() {
      int offset = _reader.readOffset(_offset + 30);
      return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgDynamicInit && _reader.equals(((FileEdgDynamicInit)obj)._reader) && _offset == ((FileEdgDynamicInit)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
    private int _flags = -1;
  }

  /**
   * Constructor variant of a dynamic init. It has a flag byte at 0, read on each call, an argument
   * expression at 2 and the constructor routine at 6.
   */
  public class FileEdgDynamicInitVariantConstructor implements IEdgDynamicInitVariantConstructor{
    public FileEdgDynamicInitVariantConstructor(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, DynamicInitVariantConstructorWriterId);
    }

    public boolean getIs_copy_constructor_with_implied_source() {
      int flags = _reader.readByte(_offset + 0);
      return (flags&0x01) != 0;
    }

    public IEdgExprNode getArgs() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    public IEdgRoutine getPtr() {
      int offset = _reader.readOffset(_offset + 6);
      return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgDynamicInitVariantConstructor && _reader.equals(((FileEdgDynamicInitVariantConstructor)obj)._reader) && _offset == ((FileEdgDynamicInitVariantConstructor)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Constant record. It has a kind byte at 0, a flag byte at 1, a name at 2, a next link at 6, an
   * expression at 10, a type at 14, a variant slot at 18, a representation string at 22 and two
   * more type links at 26 and 30.
   */
  public class FileEdgConstant implements IEdgConstant{
    public FileEdgConstant(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ConstantWriterId);
    }

    public byte getKind() {
      return _reader.readByte(_offset + 0);
    }

    /**
     * The byte is kept as a signed byte local. The 0x01 test is not affected by the sign, so the
     * result matches the other flag getters.
     */
    public boolean isBaseClassConstant(){
      byte flags = _reader.readByte(_offset + 1);
      return (flags&0x01) != 0;
    }

    public String getName() {
      return _reader.readString(_offset + 2);
    }

    public IEdgConstant getNext() {
      int offset = _reader.readOffset(_offset + 6);
      return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
    }

    public IEdgExprNode getExpr() {
      int offset = _reader.readOffset(_offset + 10);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    public IEdgType getType() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    /**
     * 14 + 4 * 3 = 26 and 14 + 4 * 4 = 30. These two links sit after the variant slot at 18 and
     * the representation string at 22.
     */
    public IEdgType getMISRACEssentialType() {
      int offset = _reader.readOffset(_offset + 14+4*3);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    public IEdgType getMISRACppUnderlyingType() {
      int offset = _reader.readOffset(_offset + 14+4*4);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }
    /**
     * From here through getInit_repeat, all six getters read slot 18 and wrap it with different
     * ids. getKind is not checked, so the caller picks the one that fits.
     */
    public IEdgDynamicInit getDynamic_init() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
    }

    public IEdgConstantVariantAggregate getAggregate() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgConstantVariantAggregate(_reader, offset) : null;
    }

    public IEdgConstantVariantAddress getAddress() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgConstantVariantAddress(_reader, offset) : null;
    }

    public IEdgConstantVariantDesignator getDesignator() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgConstantVariantDesignator(_reader, offset) : null;
    }

    public IEdgConstantVariantPtrToMember getPtr_to_member() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgConstantVariantPtrToMember(_reader, offset) : null;
    }

    public IEdgConstantVariantString getString() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgConstantVariantString(_reader, offset) : null;
    }

    public IEdgConstantVariantInitRepeat getInit_repeat() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgConstantVariantInitRepeat(_reader, offset) : null;
    }

    /**
     * Caches the string after the first read. A null from readString is not cached, so the read
     * repeats on the next call.
     */
    public String getStrRepresentation(){
      if (_sRepresentation == null){
        _sRepresentation = _reader.readString(_offset + 22);
      }
      return _sRepresentation;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgConstant && _reader.equals(((FileEdgConstant)obj)._reader) && _offset == ((FileEdgConstant)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    @Override
    public String toString(){
      // Maps the raw kind byte through a_constant_repr_kind_tag.swigToEnum and appends the
      // representation, giving "<kind> : <text>". Calling it reads the kind byte and, on first
      // use, the string at 22.
      return a_constant_repr_kind_tag.swigToEnum(getKind()).toString()+" : "+getStrRepresentation();
    }

    private final ILDataReader _reader;
    private final int _offset;
    /**
     * Lazy cache for getStrRepresentation; null means not read yet.
     */
    private String _sRepresentation = null;
  }

  /**
   * Aggregate constant variant. It holds two constant links, the first at 0 and the last at 4,
   * each a FileEdgConstant whose getNext reads its offset 6.
   */
  public class FileEdgConstantVariantAggregate implements IEdgConstantVariantAggregate{
    public FileEdgConstantVariantAggregate(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ConstantVariantAggregateWriterId);
    }

    public IEdgConstant getFirst_constant() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
    }

    public IEdgConstant getLast_constant() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgConstantVariantAggregate && _reader.equals(((FileEdgConstantVariantAggregate)obj)._reader) && _offset == ((FileEdgConstantVariantAggregate)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Address constant variant. It has a kind int at 0 and one slot at 4 that getRoutine,
   * getVariable and getConstant all read, each wrapping it with a different id.
   */
  public class FileEdgConstantVariantAddress implements IEdgConstantVariantAddress{
    public FileEdgConstantVariantAddress(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ConstantVariantAddressWriterId);
    }

    public int getKind() {
      return _reader.readInt(_offset + 0);
    }

    public IEdgRoutine getRoutine() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
    }

    public IEdgVariable getVariable() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    public IEdgConstant getConstant() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgConstantVariantAddress && _reader.equals(((FileEdgConstantVariantAddress)obj)._reader) && _offset == ((FileEdgConstantVariantAddress)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Designator variant. An array element index int sits at 0 and a field link at 4. The two slots
   * are separate, so both can be read on one record.
   */
  public class FileEdgConstantVariantDesignator implements IEdgConstantVariantDesignator{
    public FileEdgConstantVariantDesignator(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ConstantVariantDesignatorWriterId);
    }

    /**
     * Widened from int to long, so an index with the top bit set comes back negative.
     */
    public long getArray_element() {
      return _reader.readInt(_offset + 0);
    }

    public IEdgField getField() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgField(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgConstantVariantDesignator && _reader.equals(((FileEdgConstantVariantDesignator)obj)._reader) && _offset == ((FileEdgConstantVariantDesignator)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Pointer-to-member constant. It has a flag byte at 0 and a slot at 2 that getRoutine and
   * getField both read. getIs_function_ptr is the only flag this record exposes, and neither
   * getter consults it.
   */
  public class FileEdgConstantVariantPtrToMember implements IEdgConstantVariantPtrToMember{
    public FileEdgConstantVariantPtrToMember(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ConstantVariantPtrToMemberWriterId);
    }

    public boolean getIs_function_ptr() {
      int flags = _reader.readByte(_offset + 0);
      return (flags&0x01) != 0;
    }

    public IEdgRoutine getRoutine() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
    }

    public IEdgField getField() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgField(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgConstantVariantPtrToMember && _reader.equals(((FileEdgConstantVariantPtrToMember)obj)._reader) && _offset == ((FileEdgConstantVariantPtrToMember)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * String constant variant, with its text at 0 and a length int at 4.
   */
  public class FileEdgConstantVariantString implements IEdgConstantVariantString{
    public FileEdgConstantVariantString(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ConstantVariantStringWriterId);
    }

    /**
     * Uses readCString, the only getter in these classes that does; every other string goes
     * through readString. The length at 4 is a separate int, widened to long.
     */
    public String getValue() {
      return _reader.readCString(_offset + 0);
    }

    public long getLength() {
      return _reader.readInt(_offset + 4);
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgConstantVariantString && _reader.equals(((FileEdgConstantVariantString)obj)._reader) && _offset == ((FileEdgConstantVariantString)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Repeated-initializer variant, holding only the constant link at 0.
   */
  public class FileEdgConstantVariantInitRepeat implements IEdgConstantVariantInitRepeat{
    public FileEdgConstantVariantInitRepeat(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ConstantVariantInitRepeatWriterId);
    }

    public IEdgConstant getConstant() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgConstantVariantInitRepeat && _reader.equals(((FileEdgConstantVariantInitRepeat)obj)._reader) && _offset == ((FileEdgConstantVariantInitRepeat)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Template argument record. Unlike most list records, its next link comes first, at 0, followed
   * by a kind int at 4 and a type link at 8.
   */
  public class FileEdgTemplateArg implements IEdgTemplateArg{
    public FileEdgTemplateArg(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, TemplateArgWriterId);
    }

    public IEdgTemplateArg getNext() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgTemplateArg(_reader, offset) : null;
    }

    public int getKind() {
      return _reader.readInt(_offset + 4);
    }

    public IEdgType getType() {
      int offset = _reader.readOffset(_offset + 8);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgTemplateArg && _reader.equals(((FileEdgTemplateArg)obj)._reader) && _offset == ((FileEdgTemplateArg)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Condition supplement of an expression node. It holds a scope at 0, a dynamic init at 4 and an
   * expression at 8.
   */
  public class FileEdgConditionSupplement implements IEdgConditionSupplement{
    public FileEdgConditionSupplement(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ConditionSupplementWriterId);
    }

    public IEdgScope getScope() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgScope(_reader, offset) : null;
    }

    public IEdgDynamicInit getDynamic_init() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
    }

    public IEdgExprNode getExpr() {
      int offset = _reader.readOffset(_offset + 8);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgConditionSupplement && _reader.equals(((FileEdgConditionSupplement)obj)._reader) && _offset == ((FileEdgConditionSupplement)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Object lifetime record. It has a kind byte at 0, a flag byte at 1, a child lifetime at 2, a
   * destruction list head at 6 and a next lifetime at 10. The two lifetime links let a caller walk
   * both down and across.
   */
  public class FileEdgObjectLifetime implements IEdgObjectLifetime{
    public FileEdgObjectLifetime(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ObjectLifetimeWriterId);
    }

    public byte getKind() {
      return _reader.readByte(_offset + 0);
    }

    /**
     * Reads byte 1 on every call; this class keeps no cache.
     */
    public boolean getHas_block_after_label_child_lifetime() {
      int flags = _reader.readByte(_offset + 1);
      return (flags&0x01) != 0;
    }

    public IEdgObjectLifetime getChild_lifetime() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgObjectLifetime(_reader, offset) : null;
    }

    public IEdgDynamicInit getDestructions() {
      int offset = _reader.readOffset(_offset + 6);
      return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
    }

    public IEdgObjectLifetime getNext() {
      int offset = _reader.readOffset(_offset + 10);
      return offset != 0 ? new FileEdgObjectLifetime(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgObjectLifetime && _reader.equals(((FileEdgObjectLifetime)obj)._reader) && _offset == ((FileEdgObjectLifetime)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Field record. It has an access byte at 0, a flag byte at 1, a name at 2, links at 6 and 10, an
   * offset int at 14, links at 18, 22 and 26, and two single bytes at 30 and 31.
   */
  public class FileEdgField implements IEdgField{
    public FileEdgField(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, FieldWriterId);
    }

    public byte getAccess() {
      return _reader.readByte(_offset + 0);
    }

    /**
     * The four flag getters each read byte 1 again and test one bit, from 0x01 to 0x08; no cache
     * is kept.
     */
    public boolean getOffset_is_set() {
      int flags = _reader.readByte(_offset + 1);
      return (flags&0x01) != 0;
    }

    public boolean isBitField() {
      int flags = _reader.readByte(_offset + 1);
      return (flags&0x02) != 0;
    }

    public boolean isVolatile() {
      int flags = _reader.readByte(_offset + 1);
      return (flags&0x04) != 0;
    }

    public boolean isMutable() {
      int flags = _reader.readByte(_offset + 1);
      return (flags&0x08) != 0;
    }

    public String getName() {
      return _reader.readString(_offset + 2);
    }

    public IEdgScope getParent_scope() {
      int offset = _reader.readOffset(_offset + 6);
      return offset != 0 ? new FileEdgScope(_reader, offset) : null;
    }

    public IEdgType getType() {
      int offset = _reader.readOffset(_offset + 10);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    /**
     * Read as an int and widened to long. getOffset_is_set (bit 0x01 of byte 1) is stored
     * separately, and this method does not consult it.
     */
    public long getOffset() {
      return _reader.readInt(_offset + 14);
    }

    public IEdgField getNext() {
      int offset = _reader.readOffset(_offset + 18);
      return offset != 0 ? new FileEdgField(_reader, offset) : null;
    }

    public IEdgDynamicInit getInitializer() {
      int offset = _reader.readOffset(_offset + 22);
      return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
    }

    public IEdgSourceRange getInitializer_range() {
      int offset = _reader.readOffset(_offset + 26);
      return offset != 0 ? new FileEdgSourceRange(_reader, offset) : null;
    }

    /**
     * Both bytes at 30 and 31 are returned as Java's signed byte, so a stored value above 127
     * comes back negative. A caller wanting 0 to 255 masks with 0xFF.
     */
    public byte getBitSize() {
      return _reader.readByte(_offset + 30);
    }

    public byte getOffsetBitRemainder() {
      return _reader.readByte(_offset + 31);
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgField && _reader.equals(((FileEdgField)obj)._reader) && _offset == ((FileEdgField)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Constructor initializer record. It has a dynamic init at 0, a slot at 4 shared by two getters,
   * a source range at 8, a kind int at 12 and a next link at 16.
   */
  public class FileEdgConstructorInit implements IEdgConstructorInit{
    public FileEdgConstructorInit(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ConstructorInitWriterId);
    }

    public IEdgDynamicInit getInitializer() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
    }

    /**
     * getField and getBase_class both read slot 4 and wrap it differently. getKind at 12 is stored
     * beside it, but neither getter consults it.
     */
    public IEdgField getField() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgField(_reader, offset) : null;
    }

    public IEdgBaseClass getBase_class() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgBaseClass(_reader, offset) : null;
    }

    public IEdgSourceRange getCtor_init_range() {
      int offset = _reader.readOffset(_offset + 8);
      return offset != 0 ? new FileEdgSourceRange(_reader, offset) : null;
    }

    public int getKind() {
      return _reader.readInt(_offset + 12);
    }

    public IEdgConstructorInit getNext() {
      int offset = _reader.readOffset(_offset + 16);
      return offset != 0 ? new FileEdgConstructorInit(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgConstructorInit && _reader.equals(((FileEdgConstructorInit)obj)._reader) && _offset == ((FileEdgConstructorInit)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Source sequence entry. It holds a tagged pointer at 0 and a next link at 4. It has no equals
   * or hashCode override, so two wrappers for the same entry are equal only if they are the same
   * object.
   */
  public class FileEdgSourceSequenceEntry implements IEdgSourceSequenceEntry{
    public FileEdgSourceSequenceEntry(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, SourceSequenceEntryWriterId);
    }

    /**
     * The returned FileEdgTaggedPointer exposes its slot only as a variable.
     */
    public IEdgTaggedPointer getEntity(){
      int offset = _reader.readOffset(_offset+0);
      return offset != 0 ? new FileEdgTaggedPointer(_reader, offset) : null;
    }

    public IEdgSourceSequenceEntry getNext(){
      int offset = _reader.readOffset(_offset+4);
      return offset != 0 ? new FileEdgSourceSequenceEntry(_reader, offset) : null;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Parameter type record. It has a flag byte at 0, a next link at 2, two type links at 6 and 10,
   * and a name at 14.
   */
  public class FileEdgParamType implements IEdgParamType{
    public FileEdgParamType(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ParamTypeWriterId);
    }

    /**
     * Reads byte 0 again on each call and tests 0x01.
     */
    public boolean getHas_default_arg() {
      int flags = _reader.readByte(_offset + 0);
      return (flags&0x01) != 0;
    }

    public IEdgParamType getNext() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgParamType(_reader, offset) : null;
    }

    /**
     * getDeclared_type and getType read separate slots, 6 and 10, so each parameter carries two
     * type links that may point to different records.
     */
    public IEdgType getDeclared_type() {
      int offset = _reader.readOffset(_offset + 6);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    public IEdgType getType() {
      int offset = _reader.readOffset(_offset + 10);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    public String getName() {
      return _reader.readString(_offset + 14);
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgParamType && _reader.equals(((FileEdgParamType)obj)._reader) && _offset == ((FileEdgParamType)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Based-type list member. It has a kind int at 0, a type link at 4 and a next link at 8.
   */
  public class FileEdgBasedTypeListMember implements IEdgBasedTypeListMember{
    public FileEdgBasedTypeListMember(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, BasedTypeListMemberWriterId);
    }

    public int getKind() {
      return _reader.readInt(_offset + 0);
    }

    public IEdgType getBased_type() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    public IEdgBasedTypeListMember getNext() {
      int offset = _reader.readOffset(_offset + 8);
      return offset != 0 ? new FileEdgBasedTypeListMember(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgBasedTypeListMember && _reader.equals(((FileEdgBasedTypeListMember)obj)._reader) && _offset == ((FileEdgBasedTypeListMember)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Routine type supplement. It has a cached flag byte at 0, a parameter list head at 2, a class
   * type at 6 and a qualifier word at 10.
   */
  public class FileEdgRoutineTypeSupplement implements IEdgRoutineTypeSupplement{
    public FileEdgRoutineTypeSupplement(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, RoutineTypeSupplementWriterId);
    }

    /**
     * The three flag getters share _flags, loaded once from byte 0, and test 0x01, 0x02 and 0x04.
     */
    public boolean getValue_returned_by_cctor() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x01) != 0;
    }

    public boolean getHas_ellipsis() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x02) != 0;
    }

    public boolean getIs_const() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x04) != 0;
    }

    /**
     * Head of the parameter list, continued through FileEdgParamType.getNext at that record's
     * offset 2.
     */
    public IEdgParamType getParam_type_list() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgParamType(_reader, offset) : null;
    }

    public IEdgType getThis_class() {
      int offset = _reader.readOffset(_offset + 6);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    /**
     * The qualifier word is read as an int and widened to long, keeping its sign, as in
     * FileEdgTypeVariantTyperef.
     */
    public long getQualifiers() {
      return _reader.readInt(_offset + 10);
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgRoutineTypeSupplement && _reader.equals(((FileEdgRoutineTypeSupplement)obj)._reader) && _offset == ((FileEdgRoutineTypeSupplement)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
    private int _flags = -1;
  }

  /**
   * Fixed-point type descriptor. It has a cached flag byte at 0 and a precision byte at 1.
   */
  public class FileEdgFixedPointTypeDescr implements IEdgFixedPointTypeDescr{
    public FileEdgFixedPointTypeDescr(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, FixedPointTypeDescrWriterId);
    }

    /**
     * The three flag getters share _flags, loaded once from byte 0, and test 0x01, 0x02 and 0x04.
     */
    public boolean getIs_fract_type() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x01) != 0;
    }

    public boolean getIs_unsigned() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x02) != 0;
    }

    public boolean getSaturating() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x04) != 0;
    }

    /**
     * The raw byte at 1 is mapped through a_fixed_point_precision_tag.swigToEnum on every call;
     * nothing is cached.
     */
    public a_fixed_point_precision_tag getPrecision() {
      return a_fixed_point_precision_tag.swigToEnum(_reader.readByte(_offset + 1));
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgFixedPointTypeDescr && _reader.equals(((FileEdgFixedPointTypeDescr)obj)._reader) && _offset == ((FileEdgFixedPointTypeDescr)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
    private int _flags = -1;
  }

  /**
   * Template parameter supplement, holding only the coordinate link at 0.
   */
  public class FileEdgTemplateParamTypeSupplement implements IEdgTemplateParamTypeSupplement{
    public FileEdgTemplateParamTypeSupplement(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, TemplateParamTypeSupplementWriterId);
    }

    public IEdgTemplateParamCoordinate getCoordinates() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgTemplateParamCoordinate(_reader, offset) : null;
    }
    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgTemplateParamTypeSupplement && _reader.equals(((FileEdgTemplateParamTypeSupplement)obj)._reader) && _offset == ((FileEdgTemplateParamTypeSupplement)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Template parameter coordinates. Depth is read as an int at 0 and widened to long; position is
   * an int at 4.
   */
  public class FileEdgTemplateParamCoordinate implements IEdgTemplateParamCoordinate{
    public FileEdgTemplateParamCoordinate(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, TemplateParamCoordinateWriterId);
    }

    public long getDepth() {
      return _reader.readInt(_offset + 0);
    }

    public int getPosition() {
      return _reader.readInt(_offset + 4);
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgTemplateParamCoordinate && _reader.equals(((FileEdgTemplateParamCoordinate)obj)._reader) && _offset == ((FileEdgTemplateParamCoordinate)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Declaration position supplement. It holds two source range links, the identifier range at 0
   * and the declarator range at 4.
   */
  public class FileEdgDeclPositionSupplement implements IEdgDeclPositionSupplement{
    public FileEdgDeclPositionSupplement(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, DeclPositionSupplementWriterId);
    }

    public IEdgSourceRange getIdentifier_range() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgSourceRange(_reader, offset) : null;
    }

    public IEdgSourceRange getDeclarator_range() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgSourceRange(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgDeclPositionSupplement && _reader.equals(((FileEdgDeclPositionSupplement)obj)._reader) && _offset == ((FileEdgDeclPositionSupplement)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Tagged pointer. It has a kind int at 0 and one slot at 4. Only getVariable is offered, so the
   * slot is always wrapped as a FileEdgVariable, whatever getKind returns.
   */
  public class FileEdgTaggedPointer implements IEdgTaggedPointer{
    public FileEdgTaggedPointer(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, TaggedPointerWriterId);
    }

    public int getKind(){
      return _reader.readInt(_offset+0);
    }

    public IEdgVariable getVariable(){
      int offset = _reader.readOffset(_offset+4);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgTaggedPointer && _reader.equals(((FileEdgTaggedPointer)obj)._reader) && _offset == ((FileEdgTaggedPointer)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Entity list entry. Its layout matches FileEdgSourceSequenceEntry, with the entity at 0 and the
   * next link at 4, but it overrides equals and hashCode like the other wrappers.
   */
  public class FileEdgIlEntityListEntry implements IEdgIlEntityListEntry{
    public FileEdgIlEntityListEntry(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, IlEntityListEntryWriterId);
    }

    public IEdgTaggedPointer getEntity(){
      int offset = _reader.readOffset(_offset+0);
      return offset != 0 ? new FileEdgTaggedPointer(_reader, offset) : null;
    }

    public IEdgIlEntityListEntry getNext(){
      int offset = _reader.readOffset(_offset+4);
      return offset != 0 ? new FileEdgIlEntityListEntry(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgIlEntityListEntry && _reader.equals(((FileEdgIlEntityListEntry)obj)._reader) && _offset == ((FileEdgIlEntityListEntry)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Base class list member. It has a flag byte at 0, read on each call, a next link at 2 and the
   * base type at 6.
   */
  public class FileEdgBaseClass implements IEdgBaseClass{
    public FileEdgBaseClass(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, BaseClassWriterId);
    }

    public boolean getDirect() {
      int flags = _reader.readByte(_offset + 0);
      return (flags&0x01) != 0;
    }

    public IEdgBaseClass getNext() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgBaseClass(_reader, offset) : null;
    }

    public IEdgType getType() {
      int offset = _reader.readOffset(_offset + 6);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgBaseClass && _reader.equals(((FileEdgBaseClass)obj)._reader) && _offset == ((FileEdgBaseClass)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * New or delete supplement. It has a cached flag byte at 0 and links at 2, 6, 10, 14, 22 and 26.
   * Nothing in this class reads offsets 18 to 21.
   */
  public class FileEdgNewDeleteSupplement implements IEdgNewDeleteSupplement{
    public FileEdgNewDeleteSupplement(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, NewDeleteSupplementWriterId);
    }

    /**
     * The three flag getters share _flags, loaded once from byte 0, and test 0x01, 0x02 and 0x04.
     */
    public boolean getIs_new() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x01) != 0;
    }

    public boolean getPlacement_new() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x02) != 0;
    }

    public boolean getArray_delete() {
      if(_flags == -1) {
        _flags = _reader.readByte(_offset + 0);
      }
      return (_flags&0x04) != 0;
    }

    public IEdgType getType() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    public IEdgRoutine getRoutine() {
      int offset = _reader.readOffset(_offset + 6);
      return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
    }

    /**
     * Head of the argument chain. getSize links onto this chain, so changing this slot changes
     * what a walk from the size node reaches.
     */
    public IEdgExprNode getArg() {
      int offset = _reader.readOffset(_offset + 10);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    public IEdgDynamicInit getDynamic_init() {
      int offset = _reader.readOffset(_offset + 14);
      return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
    }

    /**
     * Slot 22 comes after a four-byte gap that follows the dynamic init link at 14.
     */
    public IEdgExprNode getNumberOfElements() {
      int offset = _reader.readOffset(_offset + 22);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    /**
     * Wraps the size node in an anonymous FileEdgExprNode whose getNext returns this supplement's
     * getArg instead of the node's stored link. A walk from the size therefore goes to the node at
     * slot 10 and then follows that node's own getNext. The subclass inherits
     * FileEdgExprNode.equals, so it still equals a plain wrapper at the same offset.
     */
    public IEdgExprNode getSize() {
      int offset = _reader.readOffset(_offset + 26);
      return offset != 0 ? new FileEdgExprNode(_reader, offset){
        @Override
        public IEdgExprNode getNext(){
          // getArg resolves to the enclosing FileEdgNewDeleteSupplement, because FileEdgExprNode
          // has no method of that name. Each call reads slot 10 again.
          return getArg();
        }
      } : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgNewDeleteSupplement && _reader.equals(((FileEdgNewDeleteSupplement)obj)._reader) && _offset == ((FileEdgNewDeleteSupplement)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
    private int _flags = -1;
  }

  /**
   * Throw supplement. It holds a dynamic init at 0 and the thrown type at 4.
   */
  public class FileEdgThrowSupplement implements IEdgThrowSupplement{
    public FileEdgThrowSupplement(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ThrowSupplementWriterId);
    }

    public IEdgDynamicInit getDynamic_init() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
    }

    public IEdgType getType() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgThrowSupplement && _reader.equals(((FileEdgThrowSupplement)obj)._reader) && _offset == ((FileEdgThrowSupplement)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Block supplement, reached through FileEdgStatementVariantBlock.getExtra_info. It has a flag
   * byte at 0, read on each call, and the block's scope at 2.
   */
  public class FileEdgBlock implements IEdgBlock{
    public FileEdgBlock(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, BlockWriterId);
    }

    public boolean getImplicit_scope_not_allowed() {
      int flags = _reader.readByte(_offset + 0);
      return (flags&0x01) != 0;
    }

    public IEdgScope getAssoc_scope() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgScope(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgBlock && _reader.equals(((FileEdgBlock)obj)._reader) && _offset == ((FileEdgBlock)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Holds an offset that may be zero and skips checkOffset in its constructor. The check happens
   * only when getConstant or getDynamic wraps the offset, each with its own id. Both getters read
   * the same offset. FileEdgVariable and FileEdgLocalStaticVariableInit each store an init kind,
   * but neither getter here consults it.
   */
  public class FileEdgInitializer implements IEdgInitializer{
    public FileEdgInitializer(ILDataReader reader, int offset) {
      _reader = reader;
      // Stored unchecked so that a zero offset can be held; the getters below turn zero into null.
      _offset = offset;
    }

    public IEdgConstant getConstant() {
      return _offset != 0 ? new FileEdgConstant(_reader, _offset) : null;
    }

    public IEdgDynamicInit getDynamic() {
      return _offset != 0 ? new FileEdgDynamicInit(_reader, _offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgInitializer && _reader.equals(((FileEdgInitializer)obj)._reader) && _offset == ((FileEdgInitializer)obj)._offset;
    }

    @Override
    public int hashCode() {
      // Hashes by the raw offset, so every zero-offset initializer from one reader hashes and
      // compares equal to every other.
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Exception handler record. It has a next link at 0, a statement at 4, a parameter variable at 8
   * and a dynamic init at 12.
   */
  public class FileEdgHandler implements IEdgHandler{
    public FileEdgHandler(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, HandlerWriterId);
    }

    public IEdgHandler getNext() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgHandler(_reader, offset) : null;
    }

    public IEdgStatement getStatement() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
    }

    public IEdgVariable getParameter() {
      int offset = _reader.readOffset(_offset + 8);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    public IEdgDynamicInit getDynamic_init() {
      int offset = _reader.readOffset(_offset + 12);
      return offset != 0 ? new FileEdgDynamicInit(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgHandler && _reader.equals(((FileEdgHandler)obj)._reader) && _offset == ((FileEdgHandler)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Try supplement, reached through FileEdgStatement.getTry_block. It holds a handler list head at
   * 0, a statement at 4 and a lifetime at 8.
   */
  public class FileEdgTrySupplement implements IEdgTrySupplement{
    public FileEdgTrySupplement(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, TrySupplementWriterId);
    }

    /**
     * Head of the handler chain, continued through FileEdgHandler.getNext at that record's offset
     * 0.
     */
    public IEdgHandler getHandlers() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgHandler(_reader, offset) : null;
    }

    public IEdgStatement getStatement() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
    }

    public IEdgObjectLifetime getLifetime() {
      int offset = _reader.readOffset(_offset + 8);
      return offset != 0 ? new FileEdgObjectLifetime(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgTrySupplement && _reader.equals(((FileEdgTrySupplement)obj)._reader) && _offset == ((FileEdgTrySupplement)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Local static initialization record, reached through
   * FileEdgScope.getLocal_static_variable_inits. It has a next link at 0, a variable at 4, a kind
   * int at 8 and an initializer at 12.
   */
  public class FileEdgLocalStaticVariableInit implements IEdgLocalStaticVariableInit{
    public FileEdgLocalStaticVariableInit(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, LocalStaticVariableInitWriterId);
    }

    public IEdgLocalStaticVariableInit getNext() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgLocalStaticVariableInit(_reader, offset) : null;
    }

    public IEdgVariable getVariable() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    /**
     * Stored as a four-byte int here, while FileEdgVariable keeps its init kind as a single byte.
     */
    public int getInit_kind() {
      return _reader.readInt(_offset + 8);
    }

    /**
     * Like FileEdgVariable.getInitializer, this never returns null. A zero slot yields an
     * initializer whose getters return null.
     */
    public IEdgInitializer getInitializer() {
      int offset = _reader.readOffset(_offset + 12);
      return new FileEdgInitializer(_reader, offset);
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgLocalStaticVariableInit && _reader.equals(((FileEdgLocalStaticVariableInit)obj)._reader) && _offset == ((FileEdgLocalStaticVariableInit)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Template record. It holds a declaration position at 0, another template at 4 and a routine at
   * 8.
   */
  public class FileEdgTemplate implements IEdgTemplate{
    public FileEdgTemplate(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, TemplateWriterId);
    }

    public IEdgDeclPositionSupplement getDecl_pos_info() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgDeclPositionSupplement(_reader, offset) : null;
    }

    public IEdgTemplate getDefinition_template() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgTemplate(_reader, offset) : null;
    }

    public IEdgRoutine getRoutine() {
      int offset = _reader.readOffset(_offset + 8);
      return offset != 0 ? new FileEdgRoutine(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgTemplate && _reader.equals(((FileEdgTemplate)obj)._reader) && _offset == ((FileEdgTemplate)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Label record. It has a flag byte at 0, read on each call, and the executed statement at 2.
   */
  public class FileEdgLabel implements IEdgLabel{
    public FileEdgLabel(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, LabelWriterId);
    }

    public boolean getSwitch_break_label() {
      int flags = _reader.readByte(_offset + 0);
      return (flags&0x01) != 0;
    }

    public IEdgStatement getExec_stmt() {
      int offset = _reader.readOffset(_offset + 2);
      return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgLabel && _reader.equals(((FileEdgLabel)obj)._reader) && _offset == ((FileEdgLabel)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Switch case entry, holding only the case value constant at 0.
   */
  public class FileEdgSwitchCaseEntry implements IEdgSwitchCaseEntry{
    public FileEdgSwitchCaseEntry(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, SwitchCaseEntryWriterId);
    }

    public IEdgConstant getCase_value() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgConstant(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgSwitchCaseEntry && _reader.equals(((FileEdgSwitchCaseEntry)obj)._reader) && _offset == ((FileEdgSwitchCaseEntry)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * For-loop data. It holds the init scope at 0, the initialization statement at 4 and the
   * increment expression at 8.
   */
  public class FileEdgForLoop implements IEdgForLoop{
    public FileEdgForLoop(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ForLoopWriterId);
    }

    public IEdgScope getFor_init_scope() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgScope(_reader, offset) : null;
    }

    public IEdgStatement getInitialization() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
    }

    public IEdgExprNode getIncrement() {
      int offset = _reader.readOffset(_offset + 8);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgForLoop && _reader.equals(((FileEdgForLoop)obj)._reader) && _offset == ((FileEdgForLoop)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Range-based loop data. It has nine links from 0 to 32, 4 bytes apart: an initializer
   * statement, four variables, two scopes and two expressions.
   */
  public class FileEdgRangeBasedForLoop implements IEdgRangeBasedForLoop{
    public FileEdgRangeBasedForLoop(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, RangeBasedForLoopWriterId);
    }

    public IEdgStatement getInitializer() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgStatement(_reader, offset) : null;
    }

    public IEdgVariable getIterator_variable() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    public IEdgVariable getRange_variable() {
      int offset = _reader.readOffset(_offset + 8);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    public IEdgVariable getBegin_variable() {
      int offset = _reader.readOffset(_offset + 12);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    public IEdgVariable getEnd_variable() {
      int offset = _reader.readOffset(_offset + 16);
      return offset != 0 ? new FileEdgVariable(_reader, offset) : null;
    }

    public IEdgScope getRangeBasedFor_scope() {
      int offset = _reader.readOffset(_offset + 20);
      return offset != 0 ? new FileEdgScope(_reader, offset) : null;
    }

    public IEdgScope getIterator_scope() {
      int offset = _reader.readOffset(_offset + 24);
      return offset != 0 ? new FileEdgScope(_reader, offset) : null;
    }

    public IEdgExprNode getNeCall_expr() {
      int offset = _reader.readOffset(_offset + 28);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    public IEdgExprNode getIncrCall_expr() {
      int offset = _reader.readOffset(_offset + 32);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgRangeBasedForLoop && _reader.equals(((FileEdgRangeBasedForLoop)obj)._reader) && _offset == ((FileEdgRangeBasedForLoop)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Exposes no getters. The wrapper only passes its offset through checkOffset and supports
   * equality, so FileEdgStatementVariantForEachLoop.getExtra_info yields an object with nothing
   * further to read.
   */
  public class FileEdgForEachLoop implements IEdgForEachLoop{
    public FileEdgForEachLoop(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, ForEachLoopWriterId);
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgForEachLoop && _reader.equals(((FileEdgForEachLoop)obj)._reader) && _offset == ((FileEdgForEachLoop)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }

  /**
   * Dimension record, reached through FileEdgStatement.getVla_dimension. It holds the dimension
   * expression at 0 and a type at 4.
   */
  public class FileEdgVlaDimension implements IEdgVlaDimension{
    public FileEdgVlaDimension(ILDataReader reader, int offset) {
      _reader = reader;
      _offset = _reader.checkOffset(offset, VlaDimensionWriterId);
    }

    public IEdgExprNode getDimension_expr() {
      int offset = _reader.readOffset(_offset + 0);
      return offset != 0 ? new FileEdgExprNode(_reader, offset) : null;
    }

    public IEdgType getType() {
      int offset = _reader.readOffset(_offset + 4);
      return offset != 0 ? new FileEdgType(_reader, offset) : null;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof FileEdgVlaDimension && _reader.equals(((FileEdgVlaDimension)obj)._reader) && _offset == ((FileEdgVlaDimension)obj)._offset;
    }

    @Override
    public int hashCode() {
      return _offset;
    }

    private final ILDataReader _reader;
    private final int _offset;
  }
}
