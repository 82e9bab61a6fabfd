package com.ellelia.xtest.language.api.models.interpreters;

/* SKELETON */
public class StoreModelInterpreter {
}
