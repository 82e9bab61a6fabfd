package com.ellelia.jtest.standards.api;

public interface IGlobalsAnalyzerService {
}
