package com.ellelia.xtest.reports.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellelia.xtest.chart.ChartService;
import com.ellelia.xtest.chart.api.IChartService;
import com.ellelia.xtest.common.services.DefaultServicesProvider;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UChartCreatorTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private final DefaultServicesProvider _provider = new DefaultServicesProvider();

  @Before
  public void setUp() {
    // A chart service is registered on a freshly installed provider; tearDown uninstalls it so
    // nothing leaks into other tests.
    _provider.install();
    _provider.registerService( IChartService.class, new ChartService() );
  }

  @After
  public void tearDown() {
    _provider.uninstall();
  }

  @Test
  public void historyAndRingChartsAreRenderedAndInvalidDataIsRejected() {
    // The "history" parent folder does not exist, so generate has to create it.
    File history = new File( _tmp.getRoot(), "history/goals.jpeg" );
    // two series over three report dates, the second one on its own axis
    assertTrue( UChartCreator.generate( history.getPath(), "3,2,1,10,12,11", "05-01-24,05-02-24,05-03-24", "Tasks,Total",
                                        "Goals", "Date", "Tasks", "red,gray", "Total", 1, 500, 300 ) );
    assertTrue( history.length() > 0 );

    File ring = new File( _tmp.getRoot(), "ring.jpeg" );
    // Two labels, two colors and two values: the counts match.
    assertTrue( UChartCreator.generateRing( ring.getPath(), "Findings", "7", "", "High,Low", "red,blue", "5,2", 300, 200 ) );
    assertTrue( ring.length() > 0 );

    File invalid = new File( _tmp.getRoot(), "invalid.jpeg" );
    // One color for two segments is rejected and no file is written.
    assertFalse( UChartCreator.generateRing( invalid.getPath(), "Findings", "7", "", "High,Low", "red", "5,2", 300, 200 ) );
    assertFalse( invalid.exists() );
  }

  @Test
  public void historyOfASingleReportDateIsRendered() {
    File history = new File( _tmp.getRoot(), "goals.jpeg" );
    // Two values for two series on a single date.
    assertTrue( UChartCreator.generate( history.getPath(), "3,10", "05-01-24", "Tasks,Total",
                                        "Goals", "Date", "Tasks", "red,gray", "Total", 1, 500, 300 ) );
    assertTrue( history.length() > 0 );
  }

  @Test
  public void lineChartOfASingleReportDateIsRendered() {
    File line = new File( _tmp.getRoot(), "tasks.jpeg" );
    // This overload takes width and height before the color list, unlike the history one.
    assertTrue( UChartCreator.generate( line.getPath(), "3", "05-01-24", "Tasks", "Tasks", "Date", "Tasks", 500, 300, "red" ) );
    assertTrue( line.length() > 0 );
  }
}
