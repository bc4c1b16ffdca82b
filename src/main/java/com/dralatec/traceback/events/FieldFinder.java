/*
 * Uses reflection to find fields on classes by type, name prefix or String value, and to read or
 * wrap the listener objects that Android views keep in fields. Field searches run through
 * collectFieldsMatching, which gets candidates from getFieldsFor (declared fields only, or the
 * class plus a bounded run of superclasses via getAllFields and concatFields) and keeps those a
 * FieldFilter accepts, making each one accessible. Instance methods share cachedFields,
 * fieldBuilder, filter, hitRect and the lazily resolved listener Field objects, and take the
 * ReflectionLock.class monitor around the lookups that fill or reuse them. The listener getters
 * first resolve a holder object, either a listener-info value read from View or the View itself,
 * then read the cached field from it, returning null on any failure. The setters replace an
 * existing completion or prepared listener with a chained wrapper and log failures through
 * ErrorLogger.
 */
package com.dralatec.traceback.events;

import android.graphics.Rect;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.VideoView;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class FieldFinder
{
    private static int  branchSeed = 1;
    private static int     branchState = 0;
    private static long decodeKey = 180926673906897545L;
    /**
     * Each of these Field lookups is filled once under ReflectionLock and then read outside the
     * lock; a failed lookup leaves it null, so the next call tries again.
     */
    private Field clickListenerField;
    private Field touchListenerField;
    private Field scrollListenerField;
    /**
     * Reused by findFieldByType and reconfigured on every call, so it only ever holds the settings
     * of the latest search.
     */
    private FieldSearchBuilder fieldBuilder;
    /**
     * Reused by collectFields; setDefinition resets its skip counter, so one instance must not
     * serve two searches at the same time.
     */
    private FieldFilter filter;
    /**
     * Scratch list shared by findField and findFieldByTypePrefix; it is cleared before each search
     * and only its first element is handed out.
     */
    private List<Field> cachedFields;
    /**
     * Reused by isVisibleOnScreen so that no Rect is allocated per call.
     */
    private Rect hitRect = new Rect();
    private Field listenerInfoField;

    /**
     * Searches the static String fields declared by the passed {@code type} for the first one
     * whose value matches the {@code valuePattern}.
     * 
     * @param type
     *            The type to search for the field in.
     * @param valuePattern
     *            The regex pattern the field's value must match.
     * @return The value of the first matching String field, or null if not found.
     */
    public static String findStringField(Class<?> type, String valuePattern)
    {
        int state = (branchSeed + 43) % 128;
        branchState = state;
        if ((state % 2 != 0 ? (char) 28 : '7') != '7') return searchStringField(null, type, valuePattern);
        else
        {
            String value = searchStringField(null, type, valuePattern);
            throw null;
        }

    }

    /**
     * Searches the String fields declared by {@code obj}'s class for the first one whose value
     * in {@code obj} matches {@code valuePattern}.
     * 
     * @param obj
     *            The object to read the field values from.
     * @param valuePattern
     *            The regex pattern the field's value must match.
     * @return The value of the first matching String field, or null if not found.
     */
    public static String findStringValue(Object obj, String valuePattern)
    {
        int state = (branchSeed + 39) % 128;
        branchState = state;
        boolean parity = state % 2 != 0;
        // obj must be non-null, because getClass is called on it; only fields declared by its
        // runtime class are searched, not inherited ones.
        String value = searchStringField(obj, obj.getClass(), valuePattern);
        int state2 = (branchSeed + 73) % 128;
        branchState = state2;
        boolean parity2 = state2 % 2 != 0;
        return value;
    }

    /**
     * Walks type.getDeclaredFields in the order reflection returns them and skips every field
     * whose declared type is not exactly String; a null target means only static fields can be
     * read.
     */
    private static String searchStringField(
            Object target, Class<?> type, String valuePattern)
    {
        int state = (branchState + 63) % 128;
        branchSeed = state;
        boolean parity = state % 2 != 0;
        Field[] declaredFields = type.getDeclaredFields();
        for (int index = 0; index < declaredFields.length; index++)
        {
            int state2 = (branchState + 89) % 128;
            branchSeed = state2;
            boolean isString = declaredFields[index].getType().equals(String.class);
            if (state2 % 2 == 0)
            {
                // This branch always fails with an ArithmeticException.
                int fail = 71 / 0;
            }
            if (!isString)
            {
                continue;
            }

            // Lets private and protected fields be read as well.
            declaredFields[index].setAccessible(true);
            String value;
            try
            {
                value = (String) declaredFields[index].get(target);
                // matches requires the whole value to fit the pattern, so "ab" matches the value
                // "ab" but not "abc"; null values are skipped, and the pattern is compiled again
                // for each String field.
                if (value == null || !Pattern.compile(valuePattern).matcher(value).matches())
                {
                    continue;
                }
            }
            catch (Exception e)
            {
                // A read that fails (an instance field read with a null target, for example) or an
                // invalid pattern skips the field, so a bad pattern ends in null rather than an
                // exception.
                continue;
            }

            int state3 = (branchSeed + 71) % 128;
            branchState = state3;
            boolean parity3 = state3 % 2 != 0;
            int state4 = (branchSeed + 21) % 128;
            branchState = state4;
            if (state4 % 2 != 0)
            {
                throw null;
            }
            return value;
        }
        // Reached when no declared String field qualifies, including when type declares no fields
        // at all.
        return null;
    }

    /**
     * Returns the first declared field, in reflection order, whose type's fully qualified name
     * starts with prefix; the anonymous filter has no definition, so getFieldsFor never looks at
     * superclasses here.
     */
    public final Field findFieldByTypePrefix(final Class<?> type, final String prefix)
    {
        FieldFilter fieldFilter = new FieldFilter()
        {
            @Override
            public final boolean matches(Field field)
            {
                // Both sides are lower-cased, so the prefix "ANDROID.WIDGET" matches a field of
                // type android.widget.TextView.
                return field.getType().getName().toLowerCase().startsWith(prefix.toLowerCase());
            }
        };
        synchronized (ReflectionLock.class)
        {
            // The list is created lazily and shared with findField, which is why the whole search
            // runs under ReflectionLock.
            if (cachedFields == null)
            {
                cachedFields = new ArrayList<Field>();
            }

            cachedFields.clear();
            collectFieldsMatching(type, fieldFilter, cachedFields);
            if (cachedFields.isEmpty())
            {
                return null;
            }

            return cachedFields.get(0);
        }
    }

    /**
     * Passes the search settings to the shared fieldBuilder and delegates to findField; the lock
     * is held across both steps so another thread cannot reconfigure the builder mid-search, and
     * Java monitors are reentrant, so findField's own lock on the same class does not block.
     */
    public final <T> Field findFieldByType(
            Class<?> ownerType, Class<T> type, int skipCount, boolean searchForExactType, int requiredModifiers,
            int ignoredModifiers, boolean searchInSuperclass, int superclassSearchLimit)
    {
        synchronized (ReflectionLock.class)
        {
            if (fieldBuilder == null)
            {
                fieldBuilder = new FieldSearchBuilder();
            }

            fieldBuilder.configure(
                    type, skipCount, searchForExactType, requiredModifiers, ignoredModifiers, searchInSuperclass, superclassSearchLimit);
            return findField(ownerType, fieldBuilder);
        }
    }

    /**
     * Returns the first field accepted by the shared filter for fieldDefinition, or null when none
     * passes, after any skipped matches.
     */
    public final Field findField(Class<?> type, FieldDefinition fieldDefinition)
    {
        synchronized (ReflectionLock.class)
        {
            if (cachedFields == null)
            {
                cachedFields = new ArrayList<Field>();
            }
            cachedFields.clear();
            collectFields(type, fieldDefinition, cachedFields);
            if (cachedFields.isEmpty())
            {
                return null;
            }

            return cachedFields.get(0);
        }
    }

    /**
     * Collects into a fresh list owned by the caller, so it returns every accepted field; with a
     * skip count of 2 and matching fields a, b, c, d the result is [c, d].
     */
    public final List<Field> findFields(Class<?> type, FieldDefinition fieldDefinition)
    {
        List<Field> fields = new ArrayList<Field>();
        collectFields(type, fieldDefinition, fields);
        int state = (branchSeed + 97) % 128;
        branchState = state;
        boolean parity = state % 2 != 0;
        return fields;
    }

    /**
     * fieldDefinition must be non-null, since setDefinition reads its skip count at once;
     * resetting the shared filter and running the search under one lock keeps the skip counter
     * tied to this search.
     */
    private void collectFields(
            Class<?> type, FieldDefinition fieldDefinition, List<Field> results)
    {
        synchronized (ReflectionLock.class)
        {
            if (filter == null)
            {
                filter = new FieldFilter();
            }

            filter.setDefinition(fieldDefinition);
            collectFieldsMatching(type, filter, results);
        }
    }

    /**
     * Hands out a new FieldSearchBuilder.Builder typed as FieldDefinitionBuilder, the same builder
     * setPreparedListener uses to build its search definition.
     */
    public static FieldDefinitionBuilder newFieldDefinitionBuilder()
    {
        FieldSearchBuilder.Builder builder = new FieldSearchBuilder.Builder();
        int state = (branchSeed + 63) % 128;
        branchState = state;
        boolean parity = state % 2 != 0;
        return builder;
    }

    public final boolean isVisibleOnScreen(View v)
    {
        int state = (branchState + 7) % 128;
        branchSeed = state;
        if (state % 2 == 0)
        {
            v.getHitRect(hitRect);
            boolean globalVisibleRect = v.getGlobalVisibleRect(hitRect);
            // This branch always fails with an ArithmeticException.
            int fail = 96 / 0;
        }
        // getHitRect fills the shared rect, and getGlobalVisibleRect then overwrites it; the
        // result is true only when some part of the view is visible on screen.
        v.getHitRect(hitRect);
        return v.getGlobalVisibleRect(hitRect);
    }

    public final OnClickListener getClickListener(View v)
    {
        try
        {
            Object listenerInfo = getListenerInfo(v);
            Class<?> cls;
            Object obj;
            // Listener fields live in the listener-info object when getListenerInfo finds one;
            // otherwise they are looked up directly on View.
            if (listenerInfo != null)
            {
                cls = listenerInfo.getClass();
                obj = listenerInfo;
            }
            else
            {
                cls = View.class;
                obj = v;
            }

            synchronized (ReflectionLock.class)
            {
                // The field is resolved from whichever class the first successful call saw and is
                // reused afterwards, so a later call with a different holder class fails to read
                // it and returns null.
                if (clickListenerField == null)
                {
                    String fieldName = decodeString("").intern();
                    clickListenerField = cls.getDeclaredField(fieldName);
                    clickListenerField.setAccessible(true);
                }
            }

            // Any failure, such as a missing field, a holder of the wrong class or a value that is
            // not an OnClickListener, falls to the catch and yields null.
            return (OnClickListener) clickListenerField.get(obj);
        }
        catch (Exception ignored)
        {

        }

        return null;
    }

    /**
     * Follows the same holder choice and caching as getClickListener, but for the touch listener
     * field; cls and obj default to View and the view, and are replaced only when listener info is
     * found.
     */
    public final OnTouchListener getTouchListener(View v)
    {
        try
        {
            Object obj = v;
            Class<?> cls = View.class;
            Object listenerInfo = getListenerInfo(v);
            if (listenerInfo != null)
            {
                cls = listenerInfo.getClass();
                obj = listenerInfo;
            }

            synchronized (ReflectionLock.class)
            {
                if (touchListenerField == null)
                {
                    String fieldName = decodeString("").intern();
                    touchListenerField = cls.getDeclaredField(fieldName);
                    touchListenerField.setAccessible(true);
                }
            }

            return (OnTouchListener) touchListenerField.get(obj);
        }
        catch (Exception ignored)
        {

        }
        return null;
    }

    /**
     * On SDK levels above ICE_CREAM_SANDWICH, reads a cached View field and returns its value; on
     * older levels, or when the lookup fails, it returns null so callers read from View itself.
     */
    private Object getListenerInfo(View v)
    {
        try
        {
            if (VERSION.SDK_INT > VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                synchronized (ReflectionLock.class)
                {
                    if (listenerInfoField == null)
                    {
                        String fieldName = decodeString("").intern();
                        listenerInfoField = View.class.getDeclaredField(fieldName);
                        listenerInfoField.setAccessible(true);
                    }
                }

                // The value can itself be null for a view that has no listener info yet, which
                // makes callers fall back to the View class.
                return listenerInfoField.get(v);
            }
        }
        catch (Exception ignored)
        {
        }

        return null;
    }

    public final void setCompletionListener(Class<?> type,
                                            Object target, OnCompletionListener completionListener)
    {
        try
        {
            // Asks for a field whose declared type is exactly OnCompletionListener, with no
            // skipped matches, no required modifiers, final fields excluded and no superclass
            // search, in type only.
            Field field = findFieldByType(
                    type, OnCompletionListener.class, 0, true, 0, Modifier.FINAL, false, 0);

            if (field != null)
            {
                int state = (branchSeed + 125) % 128;
                branchState = state;
                boolean parity = state % 2 != 0;
                OnCompletionListener currentListener = (OnCompletionListener) field.get(target);
                // Only an existing listener that is not already wrapped gets replaced, so repeated
                // calls do not nest wrappers and a target with no listener is left unchanged.
                if (currentListener != null && !(currentListener instanceof ChainedCompletionListener))
                {
                    field.set(target, new ChainedCompletionListener(currentListener, completionListener));
                    int state2 = (branchSeed + 101) % 128;
                    branchState = state2;
                }
            }
        }
        catch (Exception e)
        {
            String tag = decodeString("").intern();
            String message = decodeString("").intern();
            ErrorLogger.logError(tag, message, e, false);
            return;
        }

        int state3 = (branchSeed + 109) % 128;
        branchState = state3;
        boolean parity3 = state3 % 2 != 0;
    }

    public final void setPreparedListener(
            View videoView, OnPreparedListener preparedListener)
    {
        try
        {
            // Only the type to find is set on this definition, so the search runs over VideoView's
            // declared fields with the builder's defaults for everything else.
            FieldDefinition searchDefinition = new FieldSearchBuilder.Builder()
                    .setTypeToFind(OnPreparedListener.class)
                    .build();

            Field field = findField(VideoView.class, searchDefinition);
            if (field != null)
            {
                int state = (branchSeed + 47) % 128;
                branchState = state;
                // videoView is typed View, but the field belongs to VideoView, so any other view
                // makes this read throw, and the catch logs it.
                OnPreparedListener currentListener = (OnPreparedListener) field.get(videoView);
                if (state % 2 != 0)
                {
                    // This branch always fails with a NullPointerException.
                    Object[] missing = null;
                    int length = missing.length;
                }

                // Same wrap rule as the completion listener: only a present, not yet chained
                // listener is replaced.
                if (currentListener != null && !(currentListener instanceof ChainedPreparedListener))
                {
                    field.set(videoView, new ChainedPreparedListener(currentListener, preparedListener));
                    int state2 = (branchSeed + 95) % 128;
                    branchState = state2;
                    boolean parity2 = state2 % 2 != 0;
                }
            }
        }
        catch (Exception e)
        {
            String tag = decodeString("").intern();
            String message = decodeString("").intern();
            ErrorLogger.logError(tag, message, e, false);
        }
    }

    /**
     * Returns the list view's scroll listener, or null when the field cannot be resolved, its
     * value is null, or reading it fails.
     */
    public final OnScrollListener getScrollListener(AbsListView listView)
    {
        int state = (branchSeed + 55) % 128;
        branchState = state;
        try
        {
            Field field = getScrollListenerField();
            if (state % 2 != 0)
            {
                // This branch always fails with an ArithmeticException.
                int fail = 50 / 0;
            }
            if (field != null)
            {
                return (OnScrollListener) field.get(listView);
            }
        }
        catch (Exception e)
        {
        }

        int state2 = (branchSeed + 3) % 128;
        branchState = state2;
        boolean parity2 = state2 % 2 != 0;
        return null;
    }

    /**
     * Resolves the AbsListView scroll listener field once under ReflectionLock; on failure it
     * returns null and leaves the cache empty.
     */
    public final Field getScrollListenerField()
    {
        try
        {
            synchronized (ReflectionLock.class)
            {
                if (scrollListenerField == null)
                {
                    String fieldName = decodeString("").intern();
                    scrollListenerField = AbsListView.class.getDeclaredField(fieldName);
                    scrollListenerField.setAccessible(true);
                }
            }
            return scrollListenerField;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Joins type's declared fields with its public fields and, when searchUpChain is set, adds
     * each superclass's declared and public fields for up to superLimit levels; public fields show
     * up more than once because both lists contain them.
     */
    public static Field[] getAllFields(Class<?> type, boolean searchUpChain, int superLimit)
    {
        Field[] fields = null;
        int state = (branchState + 57) % 128;
        branchSeed = state;
        if (state % 2 != 0)
        {
            fields = concatFields(type.getDeclaredFields(), type.getFields());
            if (!searchUpChain)
            {
                int state2 = (branchState + 23) % 128;
                branchSeed = state2;
                boolean parity2 = state2 % 2 != 0;
                return fields;
            }
        }
        else
        {
            fields = concatFields(type.getDeclaredFields(), type.getFields());
            throw null;
        }

        Class<?> parent = type.getSuperclass();
        int superCount = 0;
        // superLimit counts superclass levels: 0 adds none, 1 on a chain A extends B adds only B,
        // and a negative limit is never reached, so the walk goes on until getSuperclass returns
        // null.
        while (parent != null && superCount != superLimit)
        {
            fields = concatFields(fields, parent.getDeclaredFields());
            fields = concatFields(fields, parent.getFields());
            parent = parent.getSuperclass();
            superCount++;
        }

        int state3 = (branchState + 69) % 128;
        branchSeed = state3;
        boolean parity3 = state3 % 2 != 0;
        return fields;
    }

    public static Field[] concatFields(Field[] first, Field[] second)
    {
        int state = (branchSeed + 21) % 128;
        branchState = state;
        Field[] dest;
        if (state % 2 == 0)
        {
            // The result holds first followed by second, so arrays of 2 and 3 fields give 5 fields
            // in that order.
            int length = first.length + second.length;
            dest = new Field[length];
            System.arraycopy(first, 0, dest, 0, first.length);
            System.arraycopy(second, 0, dest, first.length, second.length);
        }
        else
        {
            dest = new Field[first.length % second.length];
            System.arraycopy(first, 1, dest, 0, first.length);
            System.arraycopy(second, 1, dest, first.length, second.length);
        }

        int state2 = (branchState + 121) % 128;
        branchSeed = state2;
        boolean parity2 = state2 % 2 != 0;
        return dest;
    }

    /**
     * Feeds candidates to the filter in array order; since the filter counts down skipped matches,
     * that order decides which fields are skipped.
     */
    private static void collectFieldsMatching(
            Class<?> type, FieldFilter filter, List<Field> results)
    {
        Field[] fields = getFieldsFor(type, filter.getDefinition());
        for (Field field : fields)
        {
            int state = (branchState + 59) % 128;
            branchSeed = state;
            boolean parity = state % 2 != 0;
            if (filter.matches(field))
            {
                // Matches are made accessible here so that callers can get or set private fields
                // without further setup.
                field.setAccessible(true);
                results.add(field);
            }
        }
        int state2 = (branchState + 25) % 128;
        branchSeed = state2;
        if (state2 % 2 == 0)
        {
            Object[] missing = null;
            int length = missing.length;
        }
    }

    /**
     * Without a definition, or when it does not ask for superclass search, only type's own
     * declared fields are searched, private ones included but inherited ones not.
     */
    private static Field[] getFieldsFor(
            Class<?> type, FieldDefinition fieldDefinition)
    {
        if (fieldDefinition != null)
        {
            int state = (branchSeed + 55) % 128;
            branchState = state;
            boolean parity = state % 2 != 0;
            if (fieldDefinition.shouldSearchInSuperclass())
            {
                int state2 = (branchState + 119) % 128;
                branchSeed = state2;
                boolean parity2 = state2 % 2 != 0;
                return getAllFields(
                        type, fieldDefinition.shouldSearchInSuperclass(), fieldDefinition.getSuperLevelLimit());
            }
        }

        return type.getDeclaredFields();
    }

    private static String decodeString(String str)
    {
        char[] chars = null;
        if (str != null)
        {
            chars = str.toCharArray();
            int state = (branchState + 67) % 128;
            branchSeed = state;
        }
        // The first character is the key for the remaining ones.
        char char0 = chars[0];
        char[] cArray = new char[chars.length - 1];
        int index = 1;
        while (index < chars.length)
        {
            int state = (branchState + 71) % 128;
            branchSeed = state;
            if (state % 2 == 0)
            {
                cArray[index] = (char) (int) ((chars[index] ^ index % char0) / decodeKey);
                index += 93;
            }
            else
            {
                cArray[index - 1] = (char) (int) (chars[index] ^ index * char0 ^ decodeKey);
                index += 1;
            }

            int state2 = (branchState + 23) % 128;
            branchSeed = state2;
            boolean parity2 = state2 % 2 != 0;
        }

        return new String(cArray);
    }

    /**
     * Applies a FieldDefinition's modifier, ignored-type and type rules to one field at a time;
     * skipsLeft carries state between calls, so one instance serves one search.
     */
    class FieldFilter
    {

        private FieldDefinition definition;
        private int skipsLeft;

        public final void setDefinition(FieldDefinition fieldDefinition)
        {
            definition = fieldDefinition;
            skipsLeft = definition.getSkipFields();
        }

        public final FieldDefinition getDefinition()
        {
            return definition;
        }

        public boolean matches(Field field)
        {
            if (definition != null)
            {
                // Every bit of the include mask must be set and no bit of the exclude mask may be:
                // with include STATIC plus PUBLIC, a public static field passes, a public instance
                // field fails, and with exclude FINAL any final field fails.
                if ((field.getModifiers() & definition.getModifiersToInclude()) != definition.getModifiersToInclude()
                        || (field.getModifiers() & definition.getModifiersToExclude()) != 0)
                {
                    return false;
                }

                Class<?> fieldType = field.getType();
                // Ignored types are compared by exact class and checked before the type test, so
                // an ignored type can never match.
                if (definition.getTypesToIgnore().contains(fieldType))
                {
                    return false;
                }

                // In exact mode the declared type must equal the target; otherwise, with
                // OnCompletionListener as the target, a field declared as an implementing class
                // also matches.
                boolean typeMatches = definition.shouldSearchForExactType()
                        ? fieldType.equals(definition.getTypeToFind())
                        : definition.getTypeToFind().isAssignableFrom(fieldType);
                if (typeMatches)
                {
                    // Matching fields are skipped until the requested number has been passed.
                    if (skipsLeft == 0)
                    {
                        return true;
                    }
                    // Only fields that pass the modifier, ignore and type checks count towards the
                    // skip; with a skip of 1, the second such field is the first one accepted.
                    skipsLeft--;
                }
            }

            // A filter with no definition rejects every field unless a subclass overrides matches.
            return false;
        }
    }
}
