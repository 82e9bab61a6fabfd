/*
 * Gathers string keys for JSON documents as interface constants, grouped by comments into general
 * entry, element, control-flow graph, compact serialization, block, type and binary-format keys.
 * Interface fields are implicitly public, static and final, so constants declared with and without
 * those modifiers behave alike.
 */
package com.ellelia.xtest.flowanalysis.common.json;

public interface IJsonConstants {

   /**
    * Each value is a compile-time constant that the compiler copies into classes using it, so
    * changing a string here needs those classes recompiled.
    */
   String KEY_VERSION = "version";
   String KEY_CFGS = "cfgs";
   String KEY_INPUT = "input";

   /** Entry id. */
   public static final String KEY_ID = "id";
   /** Entry name. */
   public static final String KEY_NAME = "name";
   /** Entry fully qualified name. */
   public static final String KEY_FULLY_QUALIFIED_NAME = "fqname";
   /** Indicates if entry is binary. */
   String KEY_IS_BINARY = "isBinary";
   /** AST elements. */
   String KEY_ELEMENTS = "elements";
   /**
    * No two constants share a string value; keeping values distinct stops two keys reading the
    * same JSON field.
    */
   public static final String KEY_KEY = "key";

   /**
    * Several values differ only by plural or suffix, like "type", "types" and "typeParams", so
    * exact spelling matters.
    */
   public static final String KEY_KIND = "kind";
   public static final String KEY_METHODS = "methods";
   public static final String KEY_TYPES = "types";
   public static final String KEY_GENERAL_TYPES = "genTypes";
   public static final String KEY_FLAGS = "flags";
   public static final String KEY_TYPE = "type";
   public static final String KEY_VALUE = "value";

   /**
    * Values here are short forms that differ from the constant names, e.g. KEY_METHOD_IDENTIFIER
    * is "mId", so search by value when matching JSON text.
    */
   public static final String KEY_METHOD_IDENTIFIER = "mId";
   public static final String KEY_CONTAINING_BLOCK_ID = "blockId";
   public static final String KEY_CONTAINING_NAMESPACE = "contNamesp";
   public static final String KEY_CONTAINING_TYPE = "contType";
   public static final String KEY_PARAMETER_TYPES = "paramTypes";
   public static final String KEY_TYPE_PARAMETERS = "typeParams";
   public static final String KEY_SUPERTYPES = "superTypes";

   /**
    * JSON elements
    */
   String KEY_CFG_METHOD_ID = "methodId";
   String KEY_CFG_VERSION = "cfgVersion";
   String KEY_NO_OF_ELEMENTS = "noOfElements";
   String KEY_CFG_METHOD_UNIQUE_ID = "methodUniqueId";

   /**
    * Compact format of serialization.
    */
   public static final String KEY_COMPACT_METHOD_CALLS = "calls";
   /**
    * KEY_EDGES belongs to the compact group though it lacks the KEY_COMPACT_ prefix.
    */
   public static final String KEY_EDGES = "edges";
   public static final String KEY_COMPACT_THROW_STATEMENTS = "throwStmts";
   public static final String KEY_COMPACT_FINALS = "finals";
   public static final String KEY_COMPACT_USED_GLOBALS = "usedGlobals";
   public static final String KEY_COMPACT_CONSTS = "consts";
   public static final String KEY_COMPACT_TARGET_OBJECT_TYPE = "targetObjType";
   public static final String KEY_COMPACT_BINARY_TARGET_METHOD = "binTargetMethod";
   public static final String KEY_COMPACT_SOURCE_TARGET_METHOD = "souTargetMethod";
   public static final String KEY_COMPACT_EXCEPTION_BLOCKS = "excBlocks";

   /**
    * APT Basic Statement Elements
    */
   public static final String KEY_BLOCK_TYPE = "blockType";
   public static final String KEY_CATCH_BLOCKS_IDS = "catchBlocksIds";
   public static final String KEY_IS_CATCH_ALL = "isCatchAll";
   public static final String KEY_CAUGHT_TYPE_ID = "caughtTypeId";

   /**
    * Apt types
    */
   public static final String KEY_IS_PRIMITIVE = "isPrimitive";
   public static final String KEY_IS_BY_REF = "isByRef";
   public static final String KEY_IS_TYPE_PARAMETER = "isTypeParam";
   public static final String KEY_IS_POINTER = "isPointer";
   public static final String KEY_DIMENSIONS = "dimensions";
   public static final String KEY_ELEMENT_TYPE = "elementType";
   public static final String KEY_NON_CONST_TYPE = "nonConstType";
   public static final String KEY_SIMPLE_TYPE = "simpleType";
   public static final String KEY_COMPONENT_TYPE = "componentType";
   /**
    * The value is "typedefType", with no "Base" in it.
    */
   public static final String KEY_TYPEDEF_BASE_TYPE = "typedefType";

   /**
    * Binary cfg formats
    */
   public static final String KEY_CFG_START_LINE = "startLine";
   public static final String KEY_CFG_ABSOLUTE_PATH = "absolutePath";
   /**
    * The value is "cfgID" with upper-case ID while KEY_ID is "id"; JSON keys are case-sensitive,
    * so these never match each other.
    */
   public static final String KEY_CFG_ID = "cfgID";

}
