/*
 * Writes local suppressions of one violated file into a suppression file whose location comes from
 * resolving a pattern against that file and its project, using a built-in pattern when none is
 * given. The public writeSuppression resolves the path, and the private overload converts the
 * suppressions through LocalToFileSuppressionConverter with the destination service's date format.
 * It then passes the created records to FileSuppressionWriter. Write and conversion outcomes are
 * merged into one FileSuppressionImportResult.
 */
package com.ellelia.xtest.suppressions.file.importer;

import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionFailure;
import com.ellelia.xtest.results.api.suppressions.file.IFileSuppressionImportResult;
import com.ellelia.xtest.suppressions.ILocalSuppresionWriter;
import com.ellelia.xtest.suppressions.file.DynamicResolvableFileUtil;
import com.ellelia.xtest.suppressions.file.FileSuppressionWriter;
import com.ellelia.xtest.suppressions.file.FileSuppressionsService;
import com.ellelia.xtest.suppressions.file.converters.IConversionResult;
import com.ellelia.xtest.suppressions.file.converters.LocalToFileSuppressionConverter;
import com.ellelia.xtest.suppressions.share.IStorableSuppression;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Converts local suppressions and writes them into suppression files.
 */
public class SuppressionWriter implements ILocalSuppresionWriter {

  private final FileSuppressionsService _destService;
  private final FileSuppressionWriter _suppressionWriter;
  private final LocalToFileSuppressionConverter _suppressionConverter;

  /**
   * Default location pattern substituted whenever a null pattern is passed.
   */
  private final static String _PATTERN = "${file_loc}/parasoft.suppress";

  public SuppressionWriter( FileSuppressionsService destService, FileSuppressionWriter suppressionWriter,
      LocalToFileSuppressionConverter suppressionConverter ) {
    _destService = destService;
    _suppressionWriter = suppressionWriter;
    _suppressionConverter = suppressionConverter;
  }

  @Override
  public IFileSuppressionImportResult writeSuppression(IFile violationLocation, Collection<IStorableSuppression> suppressions, String pattern ) {
    File file = violationLocation.getFile();
    File projectLocation = violationLocation.getProjectLocation();

    // The log shows the effective pattern after null substitution, matching what convertFilePath
    // resolves.
    Logger.getLogger().debug(MessageFormat.format("Calling convertFilePath with args:file={0}  projectLoc={1}  pattern={2}",file.getAbsolutePath(),projectLocation.getAbsolutePath(),toSafePattern(pattern)));
    String sSuppressionFilePath = convertFilePath(pattern, file, projectLocation);
    return writeSuppression(file, sSuppressionFilePath, suppressions);
  }

  /**
   * Overridable path resolution; the pattern is made null-safe before DynamicResolvableFileUtil
   * receives it.
   */
  protected String convertFilePath( String pattern, File file, File projectLocation ) {
    return DynamicResolvableFileUtil.convertFilePath(file, projectLocation.getAbsolutePath(), toSafePattern(pattern));
  }

  private IFileSuppressionImportResult writeSuppression( File srcFile, String sSuppressionFilePath,
      Collection<IStorableSuppression> suppressions ) {
    // The date format is read from the destination service's configuration on every call, so
    // configuration changes apply to the next write.
    String sSuppressionDateFormat = _destService.getServiceConfig().sSuppressionDateFormat;
    IConversionResult conversionResult = _suppressionConverter.convert(srcFile, suppressions, sSuppressionFilePath, sSuppressionDateFormat);
    // Only successfully converted records reach the file writer; suppressions that failed
    // conversion are never written and appear only as failures.
    FileSuppressionWriter.SuppressionWriteResult suppressionWriteResult = _suppressionWriter.writeSuppressionRecords(new File(sSuppressionFilePath), conversionResult.getCreatedSuppressions());
    return new FileSuppressionImportResult(suppressionWriteResult, conversionResult);
  }

  private static String toSafePattern( String pattern ) {
    return pattern != null ? pattern : _PATTERN;
  }

  /**
   * Combined outcome of one file's import: the writer's count of added records plus write and
   * conversion failures.
   */
  static final class FileSuppressionImportResult implements IFileSuppressionImportResult {

    private final int _numberOfImportedSuppressions;
    private final Collection<IFileSuppressionFailure> _importFailures;

    FileSuppressionImportResult( FileSuppressionWriter.SuppressionWriteResult writeResult, IConversionResult conversionResult ) {
      // The imported count is the number of records the writer reports as added, not the number
      // converted.
      _numberOfImportedSuppressions = writeResult.addedSuppressions.size();
      // The LinkedHashSet keeps write failures before conversion failures in insertion order and
      // keeps only one of any equal failures.
      _importFailures = new LinkedHashSet<IFileSuppressionFailure>();
      _importFailures.addAll(writeResult.writeFailures);
      _importFailures.addAll(conversionResult.getConversionFailures());
    }

    @Override
    public Collection<IFileSuppressionFailure> getImportFailures() {
      return _importFailures;
    }

    @Override
    public int getNumberOfImportedSuppressions() {
      return _numberOfImportedSuppressions;
    }
  }

}
