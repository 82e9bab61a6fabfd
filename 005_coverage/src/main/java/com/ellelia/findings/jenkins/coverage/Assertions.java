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

import org.assertj.core.util.CheckReturnValue;

/**
 * Entry point for assertion methods for components. Each method in this class is a static factory for the
 * type-specific assertion objects.
 */
@SuppressFBWarnings("NM")
@SuppressWarnings({"unused", "unchecked", "rawtypes", "javadoc", "PMD", "JavadocReference"})
public class Assertions extends org.assertj.core.api.Assertions {


    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.charts.CoverageSeriesBuilder.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageSeriesBuilderAssert assertThat(CoverageSeriesBuilder actual) {
        // This class extends org.assertj.core.api.Assertions. A single static import of
        // Assertions.assertThat therefore reaches both these project-specific overloads and every
        // stock AssertJ overload. Overload resolution uses the compile-time type of the argument.
        // A value held in a variable of a broader type gets whichever assertion matches that
        // declared type, which may not be the most specific one here.
        return new CoverageSeriesBuilderAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.charts.CoverageTrendChart.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageTrendChartAssert assertThat(CoverageTrendChart actual) {
        // Every factory carries @CheckReturnValue because the returned object does nothing until
        // an assertion method is chained onto it. A bare assertThat(x) call with no chained check
        // verifies nothing, and static analysis flags it.
        return new CoverageTrendChartAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.color.ColorId.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static ColorIdAssert assertThat(ColorId actual) {
        // Each factory only wraps its argument in a new assertion object. No check runs here, and
        // a null argument is passed through to the assertion class unchanged.
        return new ColorIdAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.color.ColorProvider.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static ColorProviderAssert assertThat(ColorProvider actual) {
        return new ColorProviderAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.color.ColorProvider.DisplayColors.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static ColorProviderDisplayColorsAssert assertThat(ColorProvider.DisplayColors actual) {
        // Nested types get their own overloads, and their assertion class names join the outer and
        // inner names. Here ColorProvider.DisplayColors maps to ColorProviderDisplayColorsAssert.
        // Follow the same naming when adding assertions for other nested types, so the names stay
        // unique within a package.
        return new ColorProviderDisplayColorsAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.color.ColorProviderFactory.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static ColorProviderFactoryAssert assertThat(ColorProviderFactory actual) {
        return new ColorProviderFactoryAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.color.CoverageColorJenkinsId.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageColorJenkinsIdAssert assertThat(CoverageColorJenkinsId actual) {
        return new CoverageColorJenkinsIdAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.color.CoverageColorPalette.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageColorPaletteAssert assertThat(CoverageColorPalette actual) {
        return new CoverageColorPaletteAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.color.CoverageLevel.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageLevelAssert assertThat(CoverageLevel actual) {
        return new CoverageLevelAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.model.Baseline.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static BaselineAssert assertThat(Baseline actual) {
        return new BaselineAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.model.CoverageStatistics.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageStatisticsAssert assertThat(CoverageStatistics actual) {
        return new CoverageStatisticsAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.model.ElementFormatter.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static ElementFormatterAssert assertThat(ElementFormatter actual) {
        return new ElementFormatterAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.model.Messages.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static MessagesAssert assertThat(Messages actual) {
        return new MessagesAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.source.Messages.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static com.ellelia.findings.jenkins.coverage.api.metrics.source.MessagesAssert assertThat(com.ellelia.findings.jenkins.coverage.api.metrics.source.Messages actual) {
        // Three types named Messages come from different packages, so this overload and the one
        // for the steps package spell out the full package name. Importing more than one simple
        // name Messages would not compile, and only the metrics.model variant is imported. Keep it
        // that way when adding further same-named types.
        return new com.ellelia.findings.jenkins.coverage.api.metrics.source.MessagesAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.source.SourceCodeFacade.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static SourceCodeFacadeAssert assertThat(SourceCodeFacade actual) {
        return new SourceCodeFacadeAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.source.SourceCodePainter.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static SourceCodePainterAssert assertThat(SourceCodePainter actual) {
        return new SourceCodePainterAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.source.SourceViewModel.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static SourceViewModelAssert assertThat(SourceViewModel actual) {
        return new SourceViewModelAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageMetricColumn.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageMetricColumnAssert assertThat(CoverageMetricColumn actual) {
        return new CoverageMetricColumnAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageMetricColumn.CoverageMetricColumnDescriptor.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageMetricColumnCoverageMetricColumnDescriptorAssert assertThat(CoverageMetricColumn.CoverageMetricColumnDescriptor actual) {
        // The descriptor nested in CoverageMetricColumn has its own assertion class, separate from
        // the one for the column itself. Passing a descriptor selects this overload rather than
        // the column overload, because the parameter types are unrelated.
        return new CoverageMetricColumnCoverageMetricColumnDescriptorAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageQualityGate.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageQualityGateAssert assertThat(CoverageQualityGate actual) {
        return new CoverageQualityGateAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageQualityGate.Descriptor.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageQualityGateDescriptorAssert assertThat(CoverageQualityGate.Descriptor actual) {
        // CoverageQualityGate.Descriptor is referenced through its outer class. This keeps the
        // short name Descriptor free of any import and avoids clashes with other Descriptor types.
        return new CoverageQualityGateDescriptorAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageReportScanner.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageReportScannerAssert assertThat(CoverageReportScanner actual) {
        return new CoverageReportScannerAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageReporter.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageReporterAssert assertThat(CoverageReporter actual) {
        return new CoverageReporterAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageTool.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageToolAssert assertThat(CoverageTool actual) {
        return new CoverageToolAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageTool.Parser.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageToolParserAssert assertThat(CoverageTool.Parser actual) {
        // CoverageTool.Parser is matched by its nested name. This overload is distinct from the
        // CoverageParser and ParserRegistry overloads further down, which take different types.
        return new CoverageToolParserAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageViewModel.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageViewModelAssert assertThat(CoverageViewModel actual) {
        return new CoverageViewModelAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.CoverageViewModel.CoverageOverview.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageViewModelCoverageOverviewAssert assertThat(CoverageViewModel.CoverageOverview actual) {
        // The overview nested in CoverageViewModel is asserted on its own, separately from the
        // view model overload just above.
        return new CoverageViewModelCoverageOverviewAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.CustomTableConfiguration.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CustomTableConfigurationAssert assertThat(CustomTableConfiguration actual) {
        return new CustomTableConfigurationAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.CustomTableConfiguration.Language.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CustomTableConfigurationLanguageAssert assertThat(CustomTableConfiguration.Language actual) {
        // CustomTableConfiguration.Language follows the same outer-plus-inner naming scheme for
        // its assertion class.
        return new CustomTableConfigurationLanguageAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.FileChangesProcessor.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static FileChangesProcessorAssert assertThat(FileChangesProcessor actual) {
        return new FileChangesProcessorAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.Messages.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static com.ellelia.findings.jenkins.coverage.api.metrics.steps.MessagesAssert assertThat(com.ellelia.findings.jenkins.coverage.api.metrics.steps.Messages actual) {
        // This is the second Messages overload written with its full package name, for the same
        // reason as the source-package variant. The parameter types differ, so Java picks the
        // right overload from the static type of the argument at the call site. A call with a
        // plain null literal would be ambiguous between the Messages overloads and would need a
        // cast.
        return new com.ellelia.findings.jenkins.coverage.api.metrics.steps.MessagesAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.MessagesViewModel.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static MessagesViewModelAssert assertThat(MessagesViewModel actual) {
        return new MessagesViewModelAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.PathResolver.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static PathResolverAssert assertThat(PathResolver actual) {
        return new PathResolverAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.ReferenceBuildActionResult.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static ReferenceBuildActionResultAssert assertThat(ReferenceBuildActionResult actual) {
        return new ReferenceBuildActionResultAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.ReferenceResult.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static ReferenceResultAssert assertThat(ReferenceResult actual) {
        return new ReferenceResultAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.api.metrics.steps.ReferenceResult.ReferenceStatus.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static ReferenceResultReferenceStatusAssert assertThat(ReferenceResult.ReferenceStatus actual) {
        // The reference status nested in ReferenceResult gets its own assertion type, separate
        // from the assertion for ReferenceResult itself.
        return new ReferenceResultReferenceStatusAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.ClassNode.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static ClassNodeAssert assertThat(ClassNode actual) {
        return new ClassNodeAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.ContainerNode.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static ContainerNodeAssert assertThat(ContainerNode actual) {
        return new ContainerNodeAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.Coverage.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageAssert assertThat(Coverage actual) {
        return new CoverageAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.Coverage.CoverageBuilder.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageCoverageBuilderAssert assertThat(Coverage.CoverageBuilder actual) {
        // Coverage.CoverageBuilder has its own overload, so builder state can be checked before a
        // Coverage is built. The assertion for the built value is the Coverage overload just
        // above.
        return new CoverageCoverageBuilderAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.CoverageParser.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoverageParserAssert assertThat(CoverageParser actual) {
        return new CoverageParserAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.CyclomaticComplexity.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CyclomaticComplexityAssert assertThat(CyclomaticComplexity actual) {
        return new CyclomaticComplexityAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.FileNode.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static FileNodeAssert assertThat(FileNode actual) {
        return new FileNodeAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.FractionValue.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static FractionValueAssert assertThat(FractionValue actual) {
        return new FractionValueAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.IntegerValue.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static IntegerValueAssert assertThat(IntegerValue actual) {
        return new IntegerValueAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.LinesOfCode.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static LinesOfCodeAssert assertThat(LinesOfCode actual) {
        return new LinesOfCodeAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.MethodNode.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static MethodNodeAssert assertThat(MethodNode actual) {
        return new MethodNodeAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.Metric.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static MetricAssert assertThat(Metric actual) {
        return new MetricAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.Metric.MetricTendency.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static MetricMetricTendencyAssert assertThat(Metric.MetricTendency actual) {
        // Metric.MetricTendency is asserted separately from Metric. The two overloads take
        // unrelated parameter types, so neither shadows the other.
        return new MetricMetricTendencyAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.ModuleNode.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static ModuleNodeAssert assertThat(ModuleNode actual) {
        return new ModuleNodeAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.Mutation.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static MutationAssert assertThat(Mutation actual) {
        return new MutationAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.Mutation.MutationBuilder.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static MutationMutationBuilderAssert assertThat(Mutation.MutationBuilder actual) {
        // Mutation.MutationBuilder has its own overload, separate from the overload for the built
        // Mutation.
        return new MutationMutationBuilderAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.MutationStatus.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static MutationStatusAssert assertThat(MutationStatus actual) {
        return new MutationStatusAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.Node.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static NodeAssert assertThat(Node actual) {
        // This overload takes Node. An argument whose declared type is Node lands here, even if
        // the runtime object is a more specific kind, because overloads are chosen at compile
        // time.
        return new NodeAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.PackageNode.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static PackageNodeAssert assertThat(PackageNode actual) {
        return new PackageNodeAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.Percentage.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static PercentageAssert assertThat(Percentage actual) {
        return new PercentageAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.SafeFraction.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static SafeFractionAssert assertThat(SafeFraction actual) {
        return new SafeFractionAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.Value.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static ValueAssert assertThat(Value actual) {
        return new ValueAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.parser.CoberturaParser.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static CoberturaParserAssert assertThat(CoberturaParser actual) {
        // The parser assertions are ordered by package, like all the others. Adding new overloads
        // in the same order keeps the list easy to search and to check against the imports.
        return new CoberturaParserAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.parser.JacocoParser.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static JacocoParserAssert assertThat(JacocoParser actual) {
        return new JacocoParserAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.registry.ParserRegistry.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static ParserRegistryAssert assertThat(ParserRegistry actual) {
        return new ParserRegistryAssert(actual);
    }

    /**
     * Creates an instance of the generated assertion for the selected type: com.ellelia.findings.jenkins.coverage.model.registry.ParserRegistry.CoverageParserType.
     * @param actual the actual value being tested
     * @return the created assertion object
     */
    @CheckReturnValue
    public static ParserRegistryCoverageParserTypeAssert assertThat(ParserRegistry.CoverageParserType actual) {
        // ParserRegistry.CoverageParserType closes the list of overloads. Any new type added to
        // the model needs both a matching assertion class and a factory method here. Otherwise a
        // call falls through to a generic AssertJ overload, or fails to compile.
        return new ParserRegistryCoverageParserTypeAssert(actual);
    }

    /**
     * Creates a new instance of <code>{@link Assertions}</code>.
     */
    protected Assertions() {
        // empty
    }
}
