package com.ellelia.xtest.flowanalysis.precondition.io.output;

import com.ellelia.xtest.flowanalysis.common.UList;
import com.ellelia.xtest.flowanalysis.precondition.io.writer.IJSONWritable;
import com.ellelia.xtest.flowanalysis.precondition.io.writer.UPreconditionJSONWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * One file's share of a recipe path, written as a JSON object with "lines" and "fileName"; entries
 * from the entry point file sort ahead of all other files.
 */
public class FileLinesElement implements IJSONWritable, Comparable<FileLinesElement> {
  private final String _sEntryPointFile;
  private final String _fileName;
  private final List<Integer> _lines;

  /**
   * Plain string equality, so the same file written as a different path string counts as another
   * file.
   */
  public boolean isPathInEntryPointFile() {
    return _fileName.equals(_sEntryPointFile);
  }

  public FileLinesElement(String sEntryPointFile, String sFileName, Set<Integer> lines) {
    _sEntryPointFile = sEntryPointFile;
    _fileName = sFileName;
    // Lines are copied in the iteration order of the given set and are not sorted here, so
    // equality and comparison depend on that order.
    _lines = new ArrayList<Integer>();
    _lines.addAll(lines);
  }

  @Override
  public void write(String indent, Writer writer, int arrayElementId) throws IOException {
    // "lines" is written before "fileName", and only the first field is followed by a comma.
    writeStartObj(indent, writer);
    String sNextIndent = UPreconditionJSONWriter.getNextIndent(indent);
    writer.write(sNextIndent + UPreconditionJSONWriter.createIntArrayInLineField("lines", _lines)
      + ",\n");
    writer.write(sNextIndent + UPreconditionJSONWriter.createStringField("fileName", _fileName));
    writeEndObj(indent, writer);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof FileLinesElement)) {
      return false;
    }

    FileLinesElement other = (FileLinesElement)obj;

    // Both entry point files must match, so equal elements also agree on isPathInEntryPointFile.
    if (!_sEntryPointFile.equals(other._sEntryPointFile)) {
      return false;
    }

    if (!_fileName.equals(other._fileName)) {
      return false;
    }

    // List equality is order-sensitive: the same lines added in a different order make two
    // elements unequal.
    if (!_lines.equals(other._lines)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, and the list hash depends on line order
    // just as equals does.
    return Objects.hash(_fileName, _sEntryPointFile, _lines);
  }

  @Override
  public int compareTo(FileLinesElement other) {
    // Same file name: the line lists alone decide the order, before the entry point file check is
    // made.
    if (_fileName.compareTo(other._fileName) == 0) {
      return UList.compare(_lines, other._lines);
    }
    // The entry point file sorts first; all other files follow in name order, so "z.java" as entry
    // point precedes "a.java".
    if (isPathInEntryPointFile() && !other.isPathInEntryPointFile()) {
      return -1;
    }
    if (!isPathInEntryPointFile() && other.isPathInEntryPointFile()) {
      return 1;
    }
    return _fileName.compareTo(other._fileName);
  }
}
