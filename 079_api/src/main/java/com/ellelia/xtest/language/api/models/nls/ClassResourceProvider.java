package com.ellelia.xtest.language.api.models.nls;

/* SKELETON */
public class ClassResourceProvider {
}
