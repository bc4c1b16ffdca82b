package com.dralatec.traceback;

import java.lang.reflect.Field;

/**
 * A field of an object.
 *
 * @param <T> the field's type
 */
public interface ObjectField<T> {

    /** @return the field's value in its object */
    T getValue();

    /** Sets the field's value in its object. */
    void setValue(T value);

    Field getField();
}
