package com.ellelia.jtest.parser.api.exception;

public class BigFileException extends Exception {
}
