package com.ellelia.xtest.language.api.models.util;

/* SKELETON */
public class FakeModelElementsFinder {
}
