package com.ellelia.xtest.language.api.models.nls;

/* SKELETON */
public interface IResourceProvider {
}
