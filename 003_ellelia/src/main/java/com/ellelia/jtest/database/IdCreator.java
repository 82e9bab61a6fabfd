package com.ellelia.jtest.database;

public class IdCreator {
}
