/*
 * Factory helpers for precondition arguments. Expressions are converted by a newly built argument
 * creator, and constructor data is routed to the creator variant that accepts it. Integer constant
 * arguments are built from a constant resolved for the settings' language dialect.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.utils;

import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.creator.ArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.argument.creator.ArgumentCreatorWithConstructorData;
import com.ellelia.xtest.flowanalysis.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;

public class UArgumentCreator {

	/**
	 * A fresh creator per call means nothing from an earlier conversion is carried over.
	 */
	public static Argument createArgument(
		IExpression expression, ConditionCreatorDataPack creatorDataPack, IPreconditionSettings settings ) {
		return new ArgumentCreator( creatorDataPack, settings ).getArgument( expression );
	}

	public static Argument createArgument( IExpression expression, ConditionCreatorDataPack creatorDataPack,
		IPreconditionSettings settings, ConditionCreatorDataPack.CtorData ctorData ) {
		return new ArgumentCreatorWithConstructorData( creatorDataPack, settings, ctorData ).getArgument( expression );
	}

	public static IntegerConstantArgument createZeroIntConstArgument( IPreconditionSettings settings ) {
		return createIntConstArgument( 0, settings );
	}

	/**
	 * The constant comes from UConstant for the configured dialect, so the same number can map to
	 * a dialect-specific constant.
	 */
	public static IntegerConstantArgument createIntConstArgument( int value, IPreconditionSettings settings ) {
		IntegerConstant constant = UConstant.get( value, settings.getLanguageDialect() );
		return new IntegerConstantArgument( constant );
	}

}
