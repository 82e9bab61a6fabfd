package com.ellelia.jtest.database.exceptions;

public class DAOException extends Exception {
}
