package com.ellelia.xtest.chart.api;

import com.ellelia.xtest.services.api.IParasoftService;

import java.io.File;

/**
 * Service for generating charts. 
 *
 */
public interface IChartService extends IParasoftService {
  /**
   * Generate chart image as file.
   * 
   * @param imgFile file for chart image
   * @param imgWidth  image width
   * @param imgHeight image height
   * @param chartData chart parameters
   * @throws ChartException if parameters are not correctly set or conversion fails
   */
  public void generateChart( File imgFile, int imgWidth, int imgHeight, IChartData chartData ) 
    throws ChartException;
}
