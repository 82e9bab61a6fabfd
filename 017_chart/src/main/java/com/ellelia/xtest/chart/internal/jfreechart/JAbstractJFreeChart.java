/*
 * Base for the chart builders here: holds the parameters subclasses read, requires getJFreeChart,
 * and offers a date x axis built from those parameters.
 */
package com.ellelia.xtest.chart.internal.jfreechart;

import com.ellelia.xtest.chart.IChartConsts;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;

abstract class JAbstractJFreeChart {

  protected JChartParams _chartParams = null;

  protected JAbstractJFreeChart( JChartParams params ) {
    _chartParams = params;
  }

  abstract JFreeChart getJFreeChart();

  protected static DateAxis getXAxis( JChartParams chartParams ) {
    DateAxis xAxis = new DateAxis( chartParams.getChartData().getXAxisTitle() );
    xAxis.setLabelFont( IJFreeChartPreferences.LABEL_FONT );
    // Vertical labels keep dense date ticks from overlapping.
    xAxis.setVerticalTickLabels( true );
    // One tick every labelsRange days, so 7 gives weekly labels.
    xAxis.setTickUnit( new DateTickUnit( DateTickUnit.DAY, chartParams.getLabelsRange(), IChartConsts.DATE_FORMAT_XAXIS_OUTPUT ) );

    return xAxis;
  }
}
