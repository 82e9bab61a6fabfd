package com.ellelia.jtest.parser.api;

public interface IParsedUnitWrapper {
}
