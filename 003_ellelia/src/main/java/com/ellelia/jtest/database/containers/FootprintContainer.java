package com.ellelia.jtest.database.containers;

public class FootprintContainer {
}
