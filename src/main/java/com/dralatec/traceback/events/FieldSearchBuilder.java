/*
 * Holds one field search spec as plain fields and exposes it through the FieldDefinition getters.
 * configure sets every field except the ignore list. The nested Builder sets only the type to
 * find; every other field keeps its default (0, false or null).
 */
package com.dralatec.traceback.events;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The field search spec behind {@link FieldDefinition}: which type to find, how many matches to
 * skip, which modifiers to require or exclude and how far up the superclasses to look.
 */
final class FieldSearchBuilder implements FieldDefinition {
    private Class<?> typeToFind;
    private int skipFields;
    private boolean searchForExactType;
    private int modifiersToInclude;
    private int modifiersToExclude;
    private boolean searchInSuperclass;
    private int superLevelLimit;
    /**
     * Starts empty and is never replaced. The getter returns this live list, so anything added
     * through it changes this definition.
     */
    private List<Class<?>> typesToIgnore = new ArrayList<Class<?>>();

    FieldSearchBuilder() {
    }

    /**
     * Overwrites seven fields at once and leaves typesToIgnore as it is. Calling it again replaces
     * the earlier values; it does not merge with them.
     */
    final <T> void configure(Class<T> type, int skipCount, boolean exactType, int requiredModifiers,
                             int ignoredModifiers, boolean searchInSuperclass, int superclassSearchLimit) {
        this.typeToFind = type;
        this.skipFields = skipCount;
        this.searchForExactType = exactType;
        this.modifiersToInclude = requiredModifiers;
        this.modifiersToExclude = ignoredModifiers;
        this.searchInSuperclass = searchInSuperclass;
        this.superLevelLimit = superclassSearchLimit;
    }

    @Override
    public Class<?> getTypeToFind() {
        return typeToFind;
    }

    @Override
    public int getSkipFields() {
        return skipFields;
    }

    @Override
    public int getModifiersToInclude() {
        return modifiersToInclude;
    }

    @Override
    public int getModifiersToExclude() {
        return modifiersToExclude;
    }

    @Override
    public Collection<Class<?>> getTypesToIgnore() {
        return typesToIgnore;
    }

    @Override
    public boolean shouldSearchForExactType() {
        return searchForExactType;
    }

    @Override
    public boolean shouldSearchInSuperclass() {
        return searchInSuperclass;
    }

    @Override
    public int getSuperLevelLimit() {
        return superLevelLimit;
    }

    /**
     * Wraps a single definition created with the builder. build hands out that same instance every
     * time, so a setTypeToFind call after build also changes the definition already returned.
     */
    static final class Builder implements FieldDefinitionBuilder {
        private FieldSearchBuilder definition = new FieldSearchBuilder();

        Builder() {
        }

        final Builder setTypeToFind(Class<?> type) {
            definition.typeToFind = type;
            return this;
        }

        final FieldDefinition build() {
            return definition;
        }
    }
}
