package com.ellelia.findings.jenkins.coverage;

import com.ellelia.findings.jenkins.coverage.api.metrics.charts.CoverageSeriesBuilder;
import com.ellelia.findings.jenkins.coverage.api.metrics.charts.CoverageSeriesBuilderAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.charts.CoverageTrendChart;
import com.ellelia.findings.jenkins.coverage.api.metrics.charts.CoverageTrendChartAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.color.ColorId;
import com.ellelia.findings.jenkins.coverage.api.metrics.color.ColorIdAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.color.ColorProvider;
import com.ellelia.findings.jenkins.coverage.api.metrics.color.ColorProviderAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.color.ColorProviderDisplayColorsAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.color.ColorProviderFactory;
import com.ellelia.findings.jenkins.coverage.api.metrics.color.ColorProviderFactoryAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.color.CoverageColorJenkinsId;
import com.ellelia.findings.jenkins.coverage.api.metrics.color.CoverageColorJenkinsIdAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.color.CoverageColorPalette;
import com.ellelia.findings.jenkins.coverage.api.metrics.color.CoverageColorPaletteAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.color.CoverageLevel;
import com.ellelia.findings.jenkins.coverage.api.metrics.color.CoverageLevelAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.model.Baseline;
import com.ellelia.findings.jenkins.coverage.api.metrics.model.BaselineAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.model.CoverageStatistics;
import com.ellelia.findings.jenkins.coverage.api.metrics.model.CoverageStatisticsAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.model.ElementFormatter;
import com.ellelia.findings.jenkins.coverage.api.metrics.model.ElementFormatterAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.model.Messages;
import com.ellelia.findings.jenkins.coverage.api.metrics.model.MessagesAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.source.SourceCodeFacade;
import com.ellelia.findings.jenkins.coverage.api.metrics.source.SourceCodeFacadeAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.source.SourceCodePainter;
import com.ellelia.findings.jenkins.coverage.api.metrics.source.SourceCodePainterAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.source.SourceViewModel;
import com.ellelia.findings.jenkins.coverage.api.metrics.source.SourceViewModelAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageMetricColumn;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageMetricColumnAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageMetricColumnCoverageMetricColumnDescriptorAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageQualityGate;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageQualityGateAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageQualityGateDescriptorAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageReportScanner;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageReportScannerAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageReporter;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageReporterAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageTool;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageToolAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageToolParserAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageViewModel;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageViewModelAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageViewModelCoverageOverviewAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CustomTableConfiguration;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CustomTableConfigurationAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.CustomTableConfigurationLanguageAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.FileChangesProcessor;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.FileChangesProcessorAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.MessagesViewModel;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.MessagesViewModelAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.PathResolver;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.PathResolverAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.ReferenceBuildActionResult;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.ReferenceBuildActionResultAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.ReferenceResult;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.ReferenceResultAssert;
import com.ellelia.findings.jenkins.coverage.api.metrics.steps.ReferenceResultReferenceStatusAssert;
import com.ellelia.findings.jenkins.coverage.model.ClassNode;
import com.ellelia.findings.jenkins.coverage.model.ClassNodeAssert;
import com.ellelia.findings.jenkins.coverage.model.ContainerNode;
import com.ellelia.findings.jenkins.coverage.model.ContainerNodeAssert;
import com.ellelia.findings.jenkins.coverage.model.Coverage;
import com.ellelia.findings.jenkins.coverage.model.CoverageAssert;
import com.ellelia.findings.jenkins.coverage.model.CoverageCoverageBuilderAssert;
import com.ellelia.findings.jenkins.coverage.model.CoverageParser;
import com.ellelia.findings.jenkins.coverage.model.CoverageParserAssert;
import com.ellelia.findings.jenkins.coverage.model.CyclomaticComplexity;
import com.ellelia.findings.jenkins.coverage.model.CyclomaticComplexityAssert;
import com.ellelia.findings.jenkins.coverage.model.FileNode;
import com.ellelia.findings.jenkins.coverage.model.FileNodeAssert;
import com.ellelia.findings.jenkins.coverage.model.FractionValue;
import com.ellelia.findings.jenkins.coverage.model.FractionValueAssert;
import com.ellelia.findings.jenkins.coverage.model.IntegerValue;
import com.ellelia.findings.jenkins.coverage.model.IntegerValueAssert;
import com.ellelia.findings.jenkins.coverage.model.LinesOfCode;
import com.ellelia.findings.jenkins.coverage.model.LinesOfCodeAssert;
import com.ellelia.findings.jenkins.coverage.model.MethodNode;
import com.ellelia.findings.jenkins.coverage.model.MethodNodeAssert;
import com.ellelia.findings.jenkins.coverage.model.Metric;
import com.ellelia.findings.jenkins.coverage.model.MetricAssert;
import com.ellelia.findings.jenkins.coverage.model.MetricMetricTendencyAssert;
import com.ellelia.findings.jenkins.coverage.model.ModuleNode;
import com.ellelia.findings.jenkins.coverage.model.ModuleNodeAssert;
import com.ellelia.findings.jenkins.coverage.model.Mutation;
import com.ellelia.findings.jenkins.coverage.model.MutationAssert;
import com.ellelia.findings.jenkins.coverage.model.MutationMutationBuilderAssert;
import com.ellelia.findings.jenkins.coverage.model.MutationStatus;
import com.ellelia.findings.jenkins.coverage.model.MutationStatusAssert;
import com.ellelia.findings.jenkins.coverage.model.Node;
import com.ellelia.findings.jenkins.coverage.model.NodeAssert;
import com.ellelia.findings.jenkins.coverage.model.PackageNode;
import com.ellelia.findings.jenkins.coverage.model.PackageNodeAssert;
import com.ellelia.findings.jenkins.coverage.model.Percentage;
import com.ellelia.findings.jenkins.coverage.model.PercentageAssert;
import com.ellelia.findings.jenkins.coverage.model.SafeFraction;
import com.ellelia.findings.jenkins.coverage.model.SafeFractionAssert;
import com.ellelia.findings.jenkins.coverage.model.Value;
import com.ellelia.findings.jenkins.coverage.model.ValueAssert;
import com.ellelia.findings.jenkins.coverage.model.parser.CoberturaParser;
import com.ellelia.findings.jenkins.coverage.model.parser.CoberturaParserAssert;
import com.ellelia.findings.jenkins.coverage.model.parser.JacocoParser;
import com.ellelia.findings.jenkins.coverage.model.parser.JacocoParserAssert;
import com.ellelia.findings.jenkins.coverage.model.registry.ParserRegistry;
import com.ellelia.findings.jenkins.coverage.model.registry.ParserRegistryAssert;
import com.ellelia.findings.jenkins.coverage.model.registry.ParserRegistryCoverageParserTypeAssert;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.assertj.core.api.AutoCloseableSoftAssertions;
import org.assertj.core.util.CheckReturnValue;

/**
 * Entry point for soft assertions of different data types.
 */
@SuppressFBWarnings("NM")
public class SoftAssertions extends AutoCloseableSoftAssertions {

  /**
   * Creates a new instance of <code>{@link CoverageSeriesBuilderAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageSeriesBuilderAssert assertThat(CoverageSeriesBuilder actual) {
    // AssertJ builds the returned object as a proxy. Each failed check on it is recorded instead
    // of thrown. The recorded failures are raised only when close() or assertAll() runs on this
    // instance. An instance that is never closed, for example one used outside try-with-resources,
    // reports nothing. The second argument picks the assert class constructor that the proxy
    // calls, so it has to be the exact type that constructor takes. A mismatch shows up only at
    // run time, the first time this method is called.
    return proxy(CoverageSeriesBuilderAssert.class, CoverageSeriesBuilder.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageTrendChartAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageTrendChartAssert assertThat(CoverageTrendChart actual) {
    // The annotation lets checkers flag a discarded result. Creating the proxy on its own asserts
    // nothing; only the checks chained on the returned object are recorded.
    return proxy(CoverageTrendChartAssert.class, CoverageTrendChart.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link ColorIdAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public ColorIdAssert assertThat(ColorId actual) {
    return proxy(ColorIdAssert.class, ColorId.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link ColorProviderAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public ColorProviderAssert assertThat(ColorProvider actual) {
    return proxy(ColorProviderAssert.class, ColorProvider.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link ColorProviderDisplayColorsAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public ColorProviderDisplayColorsAssert assertThat(ColorProvider.DisplayColors actual) {
    // For a nested type, the class literal names the nested class itself and not ColorProvider.
    // The assert constructor takes DisplayColors, so passing the outer class would not match it.
    return proxy(ColorProviderDisplayColorsAssert.class, ColorProvider.DisplayColors.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link ColorProviderFactoryAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public ColorProviderFactoryAssert assertThat(ColorProviderFactory actual) {
    return proxy(ColorProviderFactoryAssert.class, ColorProviderFactory.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageColorJenkinsIdAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageColorJenkinsIdAssert assertThat(CoverageColorJenkinsId actual) {
    return proxy(CoverageColorJenkinsIdAssert.class, CoverageColorJenkinsId.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageColorPaletteAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageColorPaletteAssert assertThat(CoverageColorPalette actual) {
    return proxy(CoverageColorPaletteAssert.class, CoverageColorPalette.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageLevelAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageLevelAssert assertThat(CoverageLevel actual) {
    return proxy(CoverageLevelAssert.class, CoverageLevel.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link BaselineAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public BaselineAssert assertThat(Baseline actual) {
    return proxy(BaselineAssert.class, Baseline.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageStatisticsAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageStatisticsAssert assertThat(CoverageStatistics actual) {
    return proxy(CoverageStatisticsAssert.class, CoverageStatistics.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link ElementFormatterAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public ElementFormatterAssert assertThat(ElementFormatter actual) {
    return proxy(ElementFormatterAssert.class, ElementFormatter.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link MessagesAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public MessagesAssert assertThat(Messages actual) {
    // Short names refer to the model package through the imports. Changing those imports would
    // point this overload at a different Messages class without any change on this line.
    return proxy(MessagesAssert.class, Messages.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link com.ellelia.findings.jenkins.coverage.api.metrics.source.MessagesAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public com.ellelia.findings.jenkins.coverage.api.metrics.source.MessagesAssert assertThat(com.ellelia.findings.jenkins.coverage.api.metrics.source.Messages actual) {
    // Written in full because the import binds the simple name Messages to the class in the model
    // package. This overload and the one for the steps package differ only by parameter type, so
    // each Messages class reaches its own assert class and none of them falls back to another.
    return proxy(com.ellelia.findings.jenkins.coverage.api.metrics.source.MessagesAssert.class, com.ellelia.findings.jenkins.coverage.api.metrics.source.Messages.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link SourceCodeFacadeAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public SourceCodeFacadeAssert assertThat(SourceCodeFacade actual) {
    return proxy(SourceCodeFacadeAssert.class, SourceCodeFacade.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link SourceCodePainterAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public SourceCodePainterAssert assertThat(SourceCodePainter actual) {
    return proxy(SourceCodePainterAssert.class, SourceCodePainter.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link SourceViewModelAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public SourceViewModelAssert assertThat(SourceViewModel actual) {
    return proxy(SourceViewModelAssert.class, SourceViewModel.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageMetricColumnAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageMetricColumnAssert assertThat(CoverageMetricColumn actual) {
    return proxy(CoverageMetricColumnAssert.class, CoverageMetricColumn.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageMetricColumnCoverageMetricColumnDescriptorAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageMetricColumnCoverageMetricColumnDescriptorAssert assertThat(CoverageMetricColumn.CoverageMetricColumnDescriptor actual) {
    // The descriptor is a nested type. The class literal has to name the descriptor and not the
    // column class, or the proxy finds no matching constructor.
    return proxy(CoverageMetricColumnCoverageMetricColumnDescriptorAssert.class, CoverageMetricColumn.CoverageMetricColumnDescriptor.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageQualityGateAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageQualityGateAssert assertThat(CoverageQualityGate actual) {
    return proxy(CoverageQualityGateAssert.class, CoverageQualityGate.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageQualityGateDescriptorAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageQualityGateDescriptorAssert assertThat(CoverageQualityGate.Descriptor actual) {
    // This proxy uses the nested Descriptor class of the quality gate, not the gate itself. The
    // gate has its own overload above.
    return proxy(CoverageQualityGateDescriptorAssert.class, CoverageQualityGate.Descriptor.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageReportScannerAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageReportScannerAssert assertThat(CoverageReportScanner actual) {
    return proxy(CoverageReportScannerAssert.class, CoverageReportScanner.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageReporterAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageReporterAssert assertThat(CoverageReporter actual) {
    return proxy(CoverageReporterAssert.class, CoverageReporter.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageToolAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageToolAssert assertThat(CoverageTool actual) {
    return proxy(CoverageToolAssert.class, CoverageTool.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageToolParserAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageToolParserAssert assertThat(CoverageTool.Parser actual) {
    // The parameter and class literal name the nested Parser type of CoverageTool. The tool itself
    // goes to the overload above.
    return proxy(CoverageToolParserAssert.class, CoverageTool.Parser.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageViewModelAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageViewModelAssert assertThat(CoverageViewModel actual) {
    return proxy(CoverageViewModelAssert.class, CoverageViewModel.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageViewModelCoverageOverviewAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageViewModelCoverageOverviewAssert assertThat(CoverageViewModel.CoverageOverview actual) {
    // This proxy uses the nested overview type of the view model. A view model object goes to the
    // overload above, not this one.
    return proxy(CoverageViewModelCoverageOverviewAssert.class, CoverageViewModel.CoverageOverview.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CustomTableConfigurationAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CustomTableConfigurationAssert assertThat(CustomTableConfiguration actual) {
    return proxy(CustomTableConfigurationAssert.class, CustomTableConfiguration.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CustomTableConfigurationLanguageAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CustomTableConfigurationLanguageAssert assertThat(CustomTableConfiguration.Language actual) {
    // This proxy uses the nested Language type of the table configuration. The configuration has
    // its own overload.
    return proxy(CustomTableConfigurationLanguageAssert.class, CustomTableConfiguration.Language.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link FileChangesProcessorAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public FileChangesProcessorAssert assertThat(FileChangesProcessor actual) {
    return proxy(FileChangesProcessorAssert.class, FileChangesProcessor.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link com.ellelia.findings.jenkins.coverage.api.metrics.steps.MessagesAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public com.ellelia.findings.jenkins.coverage.api.metrics.steps.MessagesAssert assertThat(com.ellelia.findings.jenkins.coverage.api.metrics.steps.Messages actual) {
    // Uses the same fully qualified form as the source package overload. A value declared as this
    // Messages type gets these checks. A value declared as the imported model Messages goes to the
    // overload that uses the short names.
    return proxy(com.ellelia.findings.jenkins.coverage.api.metrics.steps.MessagesAssert.class, com.ellelia.findings.jenkins.coverage.api.metrics.steps.Messages.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link MessagesViewModelAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public MessagesViewModelAssert assertThat(MessagesViewModel actual) {
    return proxy(MessagesViewModelAssert.class, MessagesViewModel.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link PathResolverAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public PathResolverAssert assertThat(PathResolver actual) {
    return proxy(PathResolverAssert.class, PathResolver.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link ReferenceBuildActionResultAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public ReferenceBuildActionResultAssert assertThat(ReferenceBuildActionResult actual) {
    return proxy(ReferenceBuildActionResultAssert.class, ReferenceBuildActionResult.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link ReferenceResultAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public ReferenceResultAssert assertThat(ReferenceResult actual) {
    return proxy(ReferenceResultAssert.class, ReferenceResult.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link ReferenceResultReferenceStatusAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public ReferenceResultReferenceStatusAssert assertThat(ReferenceResult.ReferenceStatus actual) {
    // This proxy uses the nested status type of ReferenceResult. The result object goes to the
    // overload above.
    return proxy(ReferenceResultReferenceStatusAssert.class, ReferenceResult.ReferenceStatus.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link ClassNodeAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public ClassNodeAssert assertThat(ClassNode actual) {
    // A class node held in a variable of a more general declared type does not reach this
    // overload. The compile-time type decides.
    return proxy(ClassNodeAssert.class, ClassNode.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link ContainerNodeAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public ContainerNodeAssert assertThat(ContainerNode actual) {
    // This overload is reached only when the declared type of the argument is ContainerNode or
    // narrower.
    return proxy(ContainerNodeAssert.class, ContainerNode.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageAssert assertThat(Coverage actual) {
    return proxy(CoverageAssert.class, Coverage.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageCoverageBuilderAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageCoverageBuilderAssert assertThat(Coverage.CoverageBuilder actual) {
    // This proxy uses the nested builder type. A finished Coverage goes to the CoverageAssert
    // overload, so checks on a builder and on its product are separate.
    return proxy(CoverageCoverageBuilderAssert.class, Coverage.CoverageBuilder.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoverageParserAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoverageParserAssert assertThat(CoverageParser actual) {
    // A parser held under this general type gets these checks, even when a concrete parser
    // overload exists.
    return proxy(CoverageParserAssert.class, CoverageParser.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CyclomaticComplexityAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CyclomaticComplexityAssert assertThat(CyclomaticComplexity actual) {
    return proxy(CyclomaticComplexityAssert.class, CyclomaticComplexity.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link FileNodeAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public FileNodeAssert assertThat(FileNode actual) {
    // A file node held in a variable of a more general declared type does not reach this overload.
    // The compile-time type decides.
    return proxy(FileNodeAssert.class, FileNode.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link FractionValueAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public FractionValueAssert assertThat(FractionValue actual) {
    // This overload is reached only when the declared type of the argument is FractionValue or
    // narrower, not when it is held as Value.
    return proxy(FractionValueAssert.class, FractionValue.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link IntegerValueAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public IntegerValueAssert assertThat(IntegerValue actual) {
    // This overload is reached only when the declared type of the argument is IntegerValue or
    // narrower, not when it is held as Value.
    return proxy(IntegerValueAssert.class, IntegerValue.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link LinesOfCodeAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public LinesOfCodeAssert assertThat(LinesOfCode actual) {
    return proxy(LinesOfCodeAssert.class, LinesOfCode.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link MethodNodeAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public MethodNodeAssert assertThat(MethodNode actual) {
    // This overload is reached only when the declared type of the argument is MethodNode or
    // narrower.
    return proxy(MethodNodeAssert.class, MethodNode.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link MetricAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public MetricAssert assertThat(Metric actual) {
    return proxy(MetricAssert.class, Metric.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link MetricMetricTendencyAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public MetricMetricTendencyAssert assertThat(Metric.MetricTendency actual) {
    // This proxy uses the nested tendency type of Metric. A Metric goes to the overload above.
    return proxy(MetricMetricTendencyAssert.class, Metric.MetricTendency.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link ModuleNodeAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public ModuleNodeAssert assertThat(ModuleNode actual) {
    // This overload is reached only when the declared type of the argument is ModuleNode or
    // narrower.
    return proxy(ModuleNodeAssert.class, ModuleNode.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link MutationAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public MutationAssert assertThat(Mutation actual) {
    return proxy(MutationAssert.class, Mutation.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link MutationMutationBuilderAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public MutationMutationBuilderAssert assertThat(Mutation.MutationBuilder actual) {
    // This proxy uses the nested builder type of Mutation. The built Mutation has its own
    // overload.
    return proxy(MutationMutationBuilderAssert.class, Mutation.MutationBuilder.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link MutationStatusAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public MutationStatusAssert assertThat(MutationStatus actual) {
    return proxy(MutationStatusAssert.class, MutationStatus.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link NodeAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public NodeAssert assertThat(Node actual) {
    // Java picks the overload from the compile-time type of the argument. A value declared as Node
    // therefore gets a NodeAssert, even when the object at run time belongs to a class with its
    // own overload here. Declare or cast to the narrower type to reach that class's checks.
    return proxy(NodeAssert.class, Node.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link PackageNodeAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public PackageNodeAssert assertThat(PackageNode actual) {
    // This overload is reached only when the declared type of the argument is PackageNode or
    // narrower.
    return proxy(PackageNodeAssert.class, PackageNode.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link PercentageAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public PercentageAssert assertThat(Percentage actual) {
    // These checks apply only when the argument is declared as Percentage.
    return proxy(PercentageAssert.class, Percentage.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link SafeFractionAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public SafeFractionAssert assertThat(SafeFraction actual) {
    // These checks apply only when the argument is declared as SafeFraction.
    return proxy(SafeFractionAssert.class, SafeFraction.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link ValueAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public ValueAssert assertThat(Value actual) {
    // This overload applies only to values whose static type is Value or a type that converts to
    // it without a cast. A value held only as Object goes to the inherited generic assertThat and
    // gets none of the ValueAssert checks. A bare null literal does not compile, because several
    // unrelated overloads here accept it equally.
    return proxy(ValueAssert.class, Value.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link CoberturaParserAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public CoberturaParserAssert assertThat(CoberturaParser actual) {
    // The parser types each have their own overload. A parser held as CoverageParser goes to the
    // general overload, not this one.
    return proxy(CoberturaParserAssert.class, CoberturaParser.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link JacocoParserAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public JacocoParserAssert assertThat(JacocoParser actual) {
    // This overload is reached only when the declared type is JacocoParser. A parser held as
    // CoverageParser goes to the general overload.
    return proxy(JacocoParserAssert.class, JacocoParser.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link ParserRegistryAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public ParserRegistryAssert assertThat(ParserRegistry actual) {
    return proxy(ParserRegistryAssert.class, ParserRegistry.class, actual);
  }

  /**
   * Creates a new instance of <code>{@link ParserRegistryCoverageParserTypeAssert}</code>.
   * @param actual the actual value.
   * @return the created assertion object.
   */
  @CheckReturnValue
  public ParserRegistryCoverageParserTypeAssert assertThat(ParserRegistry.CoverageParserType actual) {
    // This proxy uses the nested parser type of the registry. The registry itself goes to the
    // overload above.
    return proxy(ParserRegistryCoverageParserTypeAssert.class, ParserRegistry.CoverageParserType.class, actual);
  }
}
