package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.IChartConsts;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;

/**
 * Abstract class for generating line charts.
 *
 */
abstract class AbstractJLineChart implements IJFreeChart, IJFreeChartPreferences {
  protected JChartParams _chartParams = null;
  
  /**
   * Creates chart from the specified data.
   * 
   * @param params chart data
   */
  protected AbstractJLineChart( JChartParams params )
  {
    _chartParams = params;
  }
  
  /**
   * Returns X axis with fixed settings. 
   * @return XAxis
   */
  protected static DateAxis getXAxis( JChartParams chartParams ) {
    // set x axis options
    DateAxis xAxis = new DateAxis( chartParams.getChartData().getXAxisTitle() );
    xAxis.setLabelFont( IJFreeChartPreferences.LABEL_FONT );
    xAxis.setVerticalTickLabels( true );
    // One tick per labels-range days, formatted as "MMM d, yy". For example, a range of 7 labels
    // every seventh day.
    xAxis.setTickUnit( new DateTickUnit( DateTickUnitType.DAY, 
        chartParams.getLabelsRange(), IChartConsts.DATE_FORMAT_XAXIS_OUTPUT ) );
    
    return xAxis;
  }

}
