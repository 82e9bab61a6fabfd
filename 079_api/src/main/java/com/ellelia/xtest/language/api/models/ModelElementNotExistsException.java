package com.ellelia.xtest.language.api.models;

/* SKELETON */
public class ModelElementNotExistsException extends Exception {
}
