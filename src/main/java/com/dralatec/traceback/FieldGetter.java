package com.dralatec.traceback;

import java.lang.reflect.Field;

/**
 * Tells which fields of an object a field search visits.
 */
public interface FieldGetter {

    Field[] get(Object object);
}
