package com.dralatec.traceback;

/**
 * Tells which fields a field search accepts.
 */
public interface ObjectFieldChecker {

    boolean check(ObjectField field);
}
