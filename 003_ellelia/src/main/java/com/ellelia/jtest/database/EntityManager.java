package com.ellelia.jtest.database;

public class EntityManager {
}
