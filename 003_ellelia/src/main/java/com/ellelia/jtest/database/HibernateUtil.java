package com.ellelia.jtest.database;

public class HibernateUtil {
}
