package com.ellelia.xtest.ai.assistant.embeddings;

import java.util.List;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.moment.Variance;

public class DataUtil {

  private DataUtil() {}

  /**
   * Standardize each column of the given data (subtract the mean of each column and divide each column by its standard deviation).
   *
   * @param data Input array with rows corresponding to data samples and columns corresponding to data features.
   * @return Return the means and the standard deviations, where the first index of the array corresponds to the mean values and the second index corresponds to the standard deviations.
   */
  public static double[][] standardize(float[][] data)
  {
    // The input array is overwritten in place with standardized values; only the per-column
    // statistics are returned. Rows are assumed to share the first row's length, and an empty
    // array fails on data[0].
    int numCols = data[0].length;
    double[] columnMeans = new double[numCols];
    double[] columnStdDevs = new double[numCols];
    for (int col = 0; col < numCols; ++col)
    {
      float[] columnArr = getColumn(data, col);
      float[] normalizedCol = standardize(columnArr, col, columnMeans, columnStdDevs);
      setColumn(data, normalizedCol, col);
    }
    // The inner arrays allocated here are replaced by the two statistic arrays, so callers get
    // references to those same arrays.
    double[][] meansAndStdDevs = new double[2][numCols];
    meansAndStdDevs[0] = columnMeans;
    meansAndStdDevs[1] = columnStdDevs;
    return meansAndStdDevs;
  }

  /**
   *
   * @param rows Each row corresponds to a data sample, and each column corresponds to a feature.
   * @param sampleMeans Mean values of each column already computed over the entire data set.
   * @param sampleStdDevs Standard deviation of each column already computed over the entire data set.
   */
  public static void standardizeRowsToSample(List<float[]> rows, double[] sampleMeans, double[] sampleStdDevs)
  {
    for (float[] row : rows)
    {
      standardizeRowToSample(row, sampleMeans, sampleStdDevs);
    }
  }

  /**
   * Mutate one individual sample of size equal to the number of columns of the original data set. Each feature (corresponding to each column of the original data set) is standardized given already computed means and standard deviations of each of these features.
   *
   * @param row One sample with dimensionality equal to the number of columns of the original data set.
   * @param sampleMeans Mean values of each column as already computed over the entire data set.
   * @param sampleStdDevs Standard deviation of each column as already computed over the entire data set.
   */
  public static void standardizeRowToSample(float[] row, double[] sampleMeans, double[] sampleStdDevs)
  {
    // Row length drives the loop, so both statistic arrays must be at least as long as the row.
    for(int i = 0; i < row.length; i++)
    {
      // Worked example: value 7, mean 5, deviation 2 gives 1.0. A stored deviation is never 0 when
      // it comes from standardize(float[][]), because near-zero deviations are stored as 1.
      row[i] = (float) ((row[i] - sampleMeans[i]) / sampleStdDevs[i]);
    }
  }

  /**
   * Standardize given data by subtracting its mean and dividing by its standard deviation.
   *
   * @param data The data to standardize.
   * @param columnIndex The index of the column used for setting the new mean and standard deviation.
   * @param columnMeans The means of each column.
   * @param columnStdDevs The standard deviation of each column.
   * @return The standardized data.
   */
  private static float[] standardize(float[] data,
                                     int columnIndex,
                                     double columnMeans[],
                                     double columnStdDevs[])
  {
    // Column statistics are computed in double precision even though the values are floats.
    DescriptiveStatistics stats = new DescriptiveStatistics();
    stats.setVarianceImpl(new Variance(false)); // population variance (no bias correction)
    for (float value : data)
    {
      stats.addValue(value);
    }

    double mean = stats.getMean();
    double stdDev = stats.getStandardDeviation();
    // A constant column would divide by about 0. With mean 0 and deviation 1, each value maps to
    // itself, so a column of 3s stays 3s.
    if (Math.abs(stdDev) < 0.0001)
    {
      // standard deviation close to 0 means all values in the column are (nearly) equal, so just set mean to 0 and sd to 1 to keep same value
      mean = 0;
      stdDev = 1;
    }

    // These stored values must match what was applied here, so that later rows standardized with
    // them line up with the training data.
    columnMeans[columnIndex] = mean;
    columnStdDevs[columnIndex] = stdDev;

    float[] standardizedData = new float[data.length];
    for (int i = 0; i < data.length; ++i)
    {
      standardizedData[i] = (float) ((data[i] - mean) / stdDev);
    }

    return standardizedData;
  }

  private static float[] getColumn(float[][] data, int col)
  {
    float[] column = new float[data.length];
    for (int row = 0; row < data.length; ++row)
    {
      column[row] = data[row][col];
    }
    return column;
  }

  /**
   * Writes back column.length rows; the column comes from getColumn, so it matches data.length.
   */
  private static void setColumn(float[][] data, float[] column, int col)
  {
    for (int row = 0; row < column.length; ++row)
    {
      data[row][col] = column[row];
    }
  }

}
