package com.ellelia.xtest.language.api.models.security;

/* SKELETON */
public class TaintedDataMethodDescriptor {
}
