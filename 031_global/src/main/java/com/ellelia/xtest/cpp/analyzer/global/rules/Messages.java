/*
 * Holds the message templates the global rules format into violation text. The public static
 * String fields are not assigned anywhere in this class. The static block hands the class to
 * NLS.initMessages when it is first initialized, which happens before any field can be read.
 * Callers pass one of these templates and an argument array to getFormatted.
 */
package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.cpp.util.nls.NLS;

public class Messages extends NLS {
	
	/**
	 * No instances; the class is used only through its static fields and static helpers.
	 */
	private Messages() {
	}

	public static String EXTERNDEF_OBJECT_WITH_MULTIPLE_DEFINITIONS;
	
	/**
	 * ONEDEFINLINE formats this with the inline function's name when the function has definitions
	 * in more than one file.
	 */
	public static String EXTERNDEF_FUNCTION_WITH_MULTIPLE_DEFINITIONS;
	
	/**
	 * Formatted by NOEXTERNDEF with the undefined object's name as the single argument.
	 */
	public static String EXTERNDEF_OBJECT_WITH_NO_DEFINITION;
	
	/**
	 * Function counterpart of the previous template, chosen when the reported symbol is a
	 * function.
	 */
	public static String EXTERNDEF_FUNCTION_WITH_NO_DEFINITION;

	public static String EXTERNOBJ_OBJECT_REFERENCED_ONCE;
	
	public static String EXTERNOBJ_FUNCTION_REFERENCED_ONCE;
	
	public static String CONDMUTEXVAR_SAME_VAR_DIFFERENT_MUTEXES;
	
	public static String COMPATDECLS_INCOMPATIBLE_OBJECT_TYPE;
	
	public static String COMPATDECLS_INCOMPATIBLE_FUNCTION_DECLARATION;

	public static String ONEFILEDECL_OBJECT_DECLARATION;

	public static String ONEFILEDECL_FUNCTION_DECLARATION;

	public static String ONEFILEDECL_TYPE_DECLARATION;

	public static String ONEDEFTYPE_TYPE_WITH_MULTIPLE_DEFINITIONS;

	/**
	 * EXCSPECDECL formats this with the function name, once for each location of a declaration
	 * whose exception specification disagrees with another declaration of the same name.
	 */
	public static String EXCSPECDECL_DIFFERENT_TYPE_IDS;
	
	public static String TEMPLNOINST_CLASS_TEMPLATE;

	public static String TEMPLNOINST_FUNCTION_TEMPLATE;

	public static String TEMPLNOINST_MEMBER_TEMPLATE;

	
	public static String VIRTBASECLASS_DIAMOND;
	
	public static String UNUSEDEXTVAR_VAR_NOT_USED;
	
	public static String UNUSEDFUNC_FUNCTION_USED;
	
	public static String UNUSEDVIRTPARAM_NAMED_PARAM_UNUSED;

	public static String UNUSEDVIRTPARAM_UNNAMED_PARAM_UNUSED;

	public static String UNUSEDTYPE_TYPE_NOT_USED;

	public static String ONEUSEVAR_VAR_ONE_USE;
	
	public static String PREDICATENOSE_CALLABLE_TEMPLATEARGNONCONST;
	
	public static String PREDICATENOSE_CALLABLE_NONCONST;
	
	public static String PREDICATENOSE_CALLABLE;
	
	public static String PREDICATENOSE_FUNCTION;
	
	public static String PREDICATENOSE_LAMBDA_MUTABLE;
	
	public static String PREDICATENOSE_LAMBDA;

	public static String REUSEDQUALGLOBVAR_STATIC_VAR;

	public static String REUSEDQUALGLOBVAR_IDENTIFIER;

	public static String REUSEDQUALSTATFUN_STATIC_FUN;

	public static String REUSEDQUALSTATFUN_NON_STATIC_FUN;

	public static String REUSEDQUALSTATFUN_IDENTIFIER;

	public static String REUSEDEXTVAR_VAR;

	public static String REUSEDEXTVAR_IDENTIFIER;

	public static String REUSEDSTATVAR_VAR;

	public static String REUSEDSTATVAR_IDENTIFIER;

	public static String REUSEDEXTFUN_FUN;

	public static String REUSEDEXTFUN_IDENTIFIER;

	public static String REUSEDSTATFUN_FUN;

	public static String REUSEDSTATFUN_IDENTIFIER;

	public static String UNIQUETYPEDEF_TYPEDEF;

	public static String UNIQUETYPEDEF_IDENTIFIER;

	public static String UNIQUETYPE_TYPE;

	public static String UNIQUETYPE_IDENTIFIER;

	public static String UNIQUETYPEDEFC_TYPEDEF;

	public static String UNIQUETYPEDEFC_IDENTIFIER;

	public static String UNIQUETYPEC_TYPE;

	public static String UNIQUETYPEC_IDENTIFIER;

	public static String ALIGNDECL_DIFFERENT_SPECIFIERS;

	static {
		// initialize resource bundle
		NLS.initMessages(Messages.class);
	}
}
