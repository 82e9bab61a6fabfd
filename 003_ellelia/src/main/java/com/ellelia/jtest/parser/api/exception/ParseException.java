package com.ellelia.jtest.parser.api.exception;

public class ParseException extends Exception {
}
