package com.ellelia.xtest.flowanalysis.rules.util;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;

/**
 * Writes integer intervals of a variable as conditions for violation messages, for example
 * "i &gt;= 10" or "0 &lt;= i &lt;= 9". The finite dumper leaves out unbounded sides; the infinite
 * dumper writes them as -inf / +inf.
 */
public abstract class IntervalDumper {

  /**
   * Instances come from the two constants or from subclasses.
   */
  protected IntervalDumper() {}

  /** Leaves out unbounded sides. */
  public static final IntervalDumper FINITE_INTERVAL_DUMPER = new IntervalDumper() {
  };

  /** Writes unbounded sides too. */
  public static final IntervalDumper INFINITE_INTERVAL_DUMPER = new IntervalDumper() {
    @Override
    protected boolean showInfiniteBounds() {
      return true;
    }
  };

  protected boolean showInfiniteBounds() {
    return false;
  }

  protected Operator getEqualsOperator() {
    return BinaryOperator.EQUAL;
  }

  /**
   * Returns how the variable is named in front of a condition.
   */
  public String dumpIndexVariable( String sVariable ) {
    return sVariable;
  }

  /**
   * Dumps an interval holding one value.
   */
  protected String dumpConstant( IntegerInterval interval, String sVariable ) {
    // Uses the low bound, which equals the high one here; [5, 5] for i gives i, the equals
    // operator and 5.
    return prefix( sVariable ) + getEqualsOperator() + " " + interval.getLow(); //$NON-NLS-1$
  }

  private String prefix( String sVariable ) {
    String sName = dumpIndexVariable( sVariable );
    // A null or empty name leaves the condition without a subject, so it starts with the operator.
    return sName == null || sName.length() == 0 ? "" : sName + " "; //$NON-NLS-1$ //$NON-NLS-2$
  }

  public String dumpValue( IntegerInterval interval, String sVariable ) {
    if( interval == null ) {
      return ""; //$NON-NLS-1$
    }
    if( interval.isConstant() ) {
      return dumpConstant( interval, sVariable );
    }
    // A side is written when it is finite, or always for the infinite dumper. The finite dumper
    // writes an empty string for [-inf, +inf].
    boolean bLow = !interval.isLowInfinite() || showInfiniteBounds();
    boolean bHigh = !interval.isHighInfinite() || showInfiniteBounds();
    String sLow = interval.isLowInfinite() ? "-inf" : interval.getLow().toString(); //$NON-NLS-1$
    String sHigh = interval.isHighInfinite() ? "+inf" : interval.getHigh().toString(); //$NON-NLS-1$
    if( bLow && bHigh ) {
      String sName = dumpIndexVariable( sVariable );
      // Without a name the bounds are joined by " ... ", for example "0 ... 9".
      String sMiddle = sName == null || sName.length() == 0 ? " ... " : " " + InequalityOperator.LESS_THAN_OR_EQUAL + " " + sName + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                                                                                     + InequalityOperator.LESS_THAN_OR_EQUAL + " "; //$NON-NLS-1$
      return sLow + sMiddle + sHigh;
    }
    if( bLow ) {
      return prefix( sVariable ) + InequalityOperator.GREATER_THAN_OR_EQUAL + " " + sLow; //$NON-NLS-1$
    }
    if( bHigh ) {
      return prefix( sVariable ) + InequalityOperator.LESS_THAN_OR_EQUAL + " " + sHigh; //$NON-NLS-1$
    }
    return ""; //$NON-NLS-1$
  }

  /**
   * Dumps the non-null intervals of the array joined with " or ".
   */
  public String dumpValue( IntegerInterval[] aIntervals, String sVariable ) {
    StringBuilder sb = new StringBuilder();
    // Empty parts come from null intervals, or from fully unbounded ones under the finite dumper.
    // They are skipped so no stray " or " appears.
    for( IntegerInterval interval : aIntervals ) {
      String sPart = dumpValue( interval, sVariable );
      if( sPart.length() == 0 ) {
        continue;
      }
      if( sb.length() > 0 ) {
        sb.append( " or " ); //$NON-NLS-1$
      }
      sb.append( sPart );
    }
    return sb.toString();
  }
}
