package com.ellelia.xtest.language.api.models.security;

/* SKELETON */
public abstract class AbstractTaintedDataModelFactory {
}
