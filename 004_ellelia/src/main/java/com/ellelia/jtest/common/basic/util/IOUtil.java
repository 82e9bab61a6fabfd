/*
 * Small static helpers for text I/O: reading a whole source into a list of lines or into one
 * string, writing lines to a file after creating its parent directories, and closing readers or
 * streams while swallowing any IOException. The File and InputStream readLines overloads both pass
 * their input to the Reader version, which closes what it wraps.
 */
package com.ellelia.jtest.common.basic.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IOUtil {

  public static List<String> readLines(File file) throws IOException {
    // No charset is given, so bytes are decoded with the platform default charset, unlike
    // read(InputStream), which uses UTF-8.
    return readLines(new FileReader(file));
  }

  public static List<String> readLines(Reader reader) throws IOException {
    List<String> ret = new ArrayList<String>();

    BufferedReader br = null;
    try {
      // The caller's Reader is wrapped and then closed in the finally block through close(br),
      // even when readLine throws. Line terminators are dropped, and an empty source gives an
      // empty list.
      br = new BufferedReader(reader);
      String line = br.readLine();
      while (line != null) {
        ret.add(line);
        line = br.readLine();
      }
    }
    finally {
      close(br);
    }

    return ret;
  }

  public static List<String> readLines(InputStream inputStream) throws IOException {
    // This also decodes with the platform default charset, and the stream is closed once
    // readLines(Reader) finishes.
    return readLines(new InputStreamReader(inputStream));
  }

  public static String read(InputStream in) throws IOException {
    return read(in, "UTF-8");
  }

  public static String read(InputStream is, String sCharset) throws IOException {
    char[] buf = new char[1024];
    StringBuilder builder = new StringBuilder();

    Reader reader = new InputStreamReader(is, sCharset);
    int iCharLen = 0;
    // read returns -1 at end of stream and, with a non-empty buffer, never returns 0, so the loop
    // stops only at end of input. The stream is left open for the caller to close.
    while ((iCharLen = reader.read(buf, 0, buf.length)) > 0) {
      builder.append(buf, 0, iCharLen);
    }

    return builder.toString();
  }

  public static void store(Collection<String> content, Path destinationPath) throws IOException {
    Path parent = destinationPath.getParent();
    if (parent != null) {
      mkdirs(parent);
    }
    // false means overwrite, so an existing file is truncated. Every line, the last one included,
    // is followed by \n, so [a, b] writes "a\nb\n" and an empty collection leaves an empty file.
    try (Writer w = new FileWriter(destinationPath.toFile(), false)) {
      for (String line : content) {
        w.write(line);
        w.append("\n");
      }
    }
  }

  public static Path mkdirs(Path path) throws IOException {
    if (Files.notExists(path)) {
      Files.createDirectories(path);
    }
    return path;
  }

  public static void close(Reader reader) {
    if (reader == null) {
      return;
    }

    try {
      reader.close();
    }
    catch (IOException exc) {
      // ignore
    }
  }

  public static void close(InputStream stream) {
    if (stream == null) {
      return;
    }

    try {
      stream.close();
    }
    catch (IOException exc) {
      // ignore
    }
  }
}
