package com.ellelia.xtest.cpp.coverage.map;

import java.io.File;

/**
 * Source location is represented by file and 2D position inside that file
 */
public class SourceLocation {

	private int _line = -1;
	private int _column = -1;
	private File _file = null;
	
	public static final int _COMPARE_UNCOMPARABLE = -1;
	public static final int _COMPARE_SAME         =  0;
	public static final int _COMPARE_EARLIER      =  1;
	public static final int _COMPARE_LATER        =  2;

	/**
	 * @param file source file
	 * @param line line number
	 * @param column column number
	 */
	public SourceLocation(File file, int line, int column) {
		_file = file;
		_line = line;
		_column = column;
	}
	public int getLine() {
		return _line;
	}
	public int getColumn() {
		return _column;
	}
	public File getFile() {
		return _file;
	}
	public void setData(int line, int column) {
		_line = line;
		_column = column;
	}
	
	/**
	 * Perform comparison between two SourceLocations
	 * @param other SourceLocation to compare with.
	 * @return relative order of locations in source code file or {@link #_COMPARE_UNCOMPARABLE} if locations corresponds to different files. 
	 * 			Always returns {@link #_COMPARE_SAME} if both locations are the same
	 */
	public int compare(SourceLocation other) {
		// Throws NullPointerException if this location's file is null; files are compared with
		// File.equals, that is, by path.
		if (!_file.equals(other._file)) {
			return _COMPARE_UNCOMPARABLE;
		}
		// Line takes priority; column decides only on the same line.
		if (_line < other._line) {
			return _COMPARE_EARLIER;
		}
		if (_line > other._line) {
			return _COMPARE_LATER;
		}
		if (_column < other._column) {
			return _COMPARE_EARLIER;
		}
		if (_column > other._column) {
			return _COMPARE_LATER;
		}
		return _COMPARE_SAME;
	}

	@Override
	public String toString() {
		return "{" + _file + ':' + _line + '/' + _column + '}';
	}
}
