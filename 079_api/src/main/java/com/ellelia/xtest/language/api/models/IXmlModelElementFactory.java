package com.ellelia.xtest.language.api.models;

/* SKELETON */
public interface IXmlModelElementFactory {
}
