package com.dralatec.traceback;

import java.util.Collection;

/**
 * Describes a field to find by reflection.
 */
public interface FieldDefinition {

    /** @return the type of the field */
    Class<?> getTypeToFind();

    /** @return how many matching fields to skip */
    int getSkipFields();

    /** @return the modifiers the field must have */
    int getModifiersToInclude();

    /** @return the modifiers the field must not have */
    int getModifiersToExclude();

    /** @return the field types to skip */
    Collection<Class<?>> getTypesToIgnore();

    /** @return whether the field's type must be the type itself rather than a subtype */
    boolean shouldSearchForExactType();

    /** @return whether the superclasses are searched too */
    boolean shouldSearchInSuperclass();

    /** @return how many superclasses up to search */
    int getSuperLevelLimit();
}
