package com.ellelia.xtest.language.api.models.util;

/* SKELETON */
public abstract class AbstractModelElementsFinder {
}
