/*
 * Walks an object graph by reflection from a root object to find fields whose ObjectField wrapper
 * passes a checker, following field values, list elements and, optionally, weak-reference
 * referents. find returns the first match and records the chain of fields that led to it under a
 * CacheKey. Later calls first replay that chain with walkReferences and fall back to a fresh
 * search only if it fails. collectStrings runs the same recursive walk without the chain to gather
 * every String or String-list value. Recursion is bounded by a depth limit, a visited set,
 * namespace scoping in isInScope, and skipping Activity objects below the root.
 */
package com.dralatec.traceback.events;

import android.app.Activity;

import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class scans a given object and returns a list of {@link com.dralatec.traceback.ObjectField}s for it.
 * There are options to limit the scan to a specific depth and to given namespaces, and to
 * scan specifically for a type of {@link com.dralatec.traceback.ObjectField}.
 */
public class FieldScanner {

    /**
     * Scans a given object and returns the first {@link ObjectField} found that passes the check.
     * The path of fields leading to it is cached and tried first on the next call.
     * 
     * @param initialObj object to scan.
     * @param checker in order to be valid, the found {@link ObjectField} needs to pass through
     *                this check.
     * @param getter gets the fields to scan of each visited object.
     * @param namespaces to limit the search to the given namespaces. if empty doesn't limit.
     * @param maxDepth the depth to limit the search to. if negative doesn't limit.
     * @param followWeakReferences whether to follow non-empty {@link WeakReference} fields whose
     *                             referent is in scope.
     */
    public final <T> ObjectField<T> find(Object initialObj, ObjectFieldChecker checker,
                                         FieldGetter getter, List<String> namespaces,
                                         int maxDepth, boolean followWeakReferences) {

        // Check if a previously found path of fields still leads to a valid field:
        CacheKey key = new CacheKey(initialObj.getClass(), checker.getClass(), getter.getClass(), namespaces, maxDepth);

        // The key combines root class, checker class, getter class, namespaces and maxDepth;
        // followWeakReferences is not part of it, so calls differing only in that flag share one
        // entry.
        FieldList cachedFields = cache.get(key);

        // A cached chain is replayed on the new root; if it no longer resolves or its final field
        // fails the checker, the entry is dropped and a full search runs.
        if (cachedFields != null) {
            ObjectField<T> field = walkReferences(initialObj, cachedFields);
            if (field != null && passesCheck(checker, field)) {
                return field;
            } else {
                cache.remove(key);
            }
        }

        // Recursively search for field in object:
        cachedFields = new FieldList();
        // visitedObjects relies on the objects' own equals and hashCode, so distinct objects that
        // compare equal are scanned only once.
        List<ObjectField> outFields = new ArrayList<ObjectField>();
        Set<Object> visitedObjects = new HashSet<Object>();

        // firstOnly=true stops the recursion at the first match, leaving cachedFields holding the
        // fields pushed on the way down to the matching field.
        collectMatches(initialObj, checker, getter, namespaces, maxDepth,
                0, followWeakReferences, visitedObjects, cachedFields, outFields, true);

        // Only successful searches are cached; a null result leaves no entry.
        if (outFields.size() > 0) {
            cache.put(key, cachedFields);
            return outFields.get(0);
        }
        return null;
    }

    /**
     * lastParent trails curObj by one step, so the result wraps the final field on the object that
     * owns it. For a chain [a, b] the loop ends with FieldValue(b, root.a).
     */
    private <T> ObjectField<T> walkReferences(Object obj, FieldList cachedFields) {
        Object lastParent = null;
        Object curObj = obj;
        Field reqField = null;

        try {
            for (Field field : cachedFields.getFields()) {
                lastParent = curObj;
                reqField = field;

                // Weak-reference fields are unwrapped to their referent, matching collectMatches,
                // which recursed into the referent rather than the reference object.
                if (!WeakReference.class.isAssignableFrom(field.getType())) {
                    curObj = field.get(curObj);
                } else {
                    curObj = ((WeakReference) field.get(curObj)).get();
                }
            }

            return new FieldValue<T>(reqField, lastParent);
        } catch (Exception e) {
            // Any failure while replaying, such as a null link or a failed cast, is logged and
            // yields null, which makes find discard the cache entry.
            LogUtils.LogError(decodeString(new int[]{},"", false).intern(), decodeString(new int[]{},"", true).intern(), e);
        }
        return null;
    }

    /**
     * Gather all found fields (accordingly to checker and other params) into {@code outFields} list.
     */
    private void collectMatches(Object obj, ObjectFieldChecker checker, FieldGetter getter,
                                List<String> namespaces, int maxDepth,
                                int curDepth, boolean followWeakReferences,
                                Set<Object> visitedObjects, FieldList cachedFields,
                                List<ObjectField> outFields, boolean firstOnly) {

        // curDepth is 0 at the root and grows by one per hop. With maxDepth 2, the root and its
        // direct children are scanned and depth 2 returns. A negative maxDepth never equals
        // curDepth, so depth is unlimited, and maxDepth 0 scans nothing.
        if (curDepth == maxDepth) {
            return;
        }
        if (obj == null) {
            return;
        }
        if (visitedObjects.contains(obj)) {
            return;
        }
        // An Activity is scanned only when it is the root object.
        if (curDepth > 0 && obj instanceof Activity) {
            return;
        }

        // The object is marked before its fields are scanned, so a cycle back to it stops at the
        // check above.
        visitedObjects.add(obj);

        try {
            // The getter decides which fields are visited and in what order, which in turn decides
            // which match is found first.
            Field[] fields = getter.get(obj);

            for (Field field : fields) {
                try {
                    field.setAccessible(true);

                    // The field is pushed before descending and popped below if nothing matched
                    // under it, so the list always holds the current chain from the root. The
                    // early return skips the pop and keeps the chain.
                    if (cachedFields != null) {
                        cachedFields.addField(field);
                    }

                    // The candidate wraps the field together with its owner, not the field's
                    // value; a matched field is not descended into.
                    ObjectField objField = new FieldValue(field, obj);
                    if (passesCheck(checker, objField)) {
                        outFields.add(objField);
                    } else {
                        // A List value is not scope-checked; each element is recursed into one
                        // level deeper with no namespace check of its own.
                        if (field.get(obj) instanceof List) {
                            Object[] elements = ((List) field.get(obj)).toArray();
                            for (Object element : elements) {
                                collectMatches(element, checker, getter, namespaces, maxDepth,
                                        curDepth + 1, followWeakReferences, visitedObjects, cachedFields,
                                        outFields, firstOnly);
                            }
                        } else if (field.get(obj) instanceof WeakReference
                                && ((WeakReference) field.get(obj)).get() != null
                                && followWeakReferences
                                && isInScope(((WeakReference) field.get(obj)).get(), namespaces)) {
                            // A WeakReference that is not followed falls to the last branch, where
                            // the reference object itself is scope-checked.
                            collectMatches(((WeakReference) field.get(obj)).get(), checker,
                                    getter, namespaces, maxDepth, curDepth + 1, followWeakReferences,
                                    visitedObjects, cachedFields, outFields, firstOnly);
                        } else {
                            // Null values are rejected by isInScope, so they end the descent here.
                            if (isInScope(field.get(obj), namespaces)) {
                                collectMatches(field.get(obj), checker, getter, namespaces, maxDepth,
                                        curDepth + 1, followWeakReferences, visitedObjects, cachedFields,
                                        outFields, firstOnly);
                            }
                        }
                    }

                    // Each enclosing frame reaches this same check after its recursive call
                    // returns, so one match unwinds the whole search.
                    if (firstOnly && outFields.size() > 0) {
                        return;
                    }

                    if (cachedFields != null) {
                        cachedFields.removeField(field);
                    }
                } catch (IllegalAccessException ex) {
                    // An inaccessible field is logged and skipped, and the loop continues with the
                    // next field.
                    LogUtils.LogError(decodeString(new int[]{0, 19, 70, 0}, "", false).intern(), decodeString(new int[]{54, 7, 21, 4}, "", false).intern() + ex.getLocalizedMessage());
                }
            }
        } catch (Throwable e) {
            // Errors from the getter, or any other throwable in the loop, end the scan of this
            // object only; the caller continues with its own next field.
            LogUtils.LogError(decodeString(new int[]{},"", false).intern(), decodeString(new int[]{},"", false).intern(), e);
        }
    }

    /**
     * Runs the walk with no chain tracking and firstOnly false, always following weak references,
     * then flattens all matches into one list of strings.
     */
    public final List<String> collectStrings(Object obj, List<String> namespaces, int maxDepth) {
        // Limit fields to those containing strings
        ObjectFieldChecker checker = new ObjectFieldChecker() {
            @Override
            public boolean check(ObjectField field) {
                // Class of field can't be null
                if (field.getField().getType() == null) {
                    return false;
                }

                if (field.getValue() == null) {
                    return false;
                }

                // Field's value can only be a string or a List<String>:
                if (!(field.getValue() instanceof String) && !(field.getValue() instanceof List
                        && ((List) field.getValue()).size() > 0 && ((List) field.getValue()).get(0) instanceof String)) {
                    return false;
                }

                return true;
            }
        };

        // Scan all fields of each object:
        FieldGetter getter = new FieldGetter() {
            @Override
            public Field[] get(Object object) {
                new FieldFinder();
                // Every visited object is scanned with the fields FieldFinder reports for its
                // runtime class.
                return FieldFinder.getAllFields(object.getClass(),true,-1);
            }
        };

        List<ObjectField> outFields = new ArrayList<ObjectField>();
        Set<Object> visitedObjects = new HashSet<Object>();
        collectMatches(obj, checker, getter, namespaces, maxDepth,
                0, true, visitedObjects, null, outFields, false);

        // Values are read again here, so they reflect field contents at this point rather than
        // when the match was made.
        List<String> strings = new ArrayList<String>();
        for (ObjectField field : outFields) {
            if (field.getValue() instanceof List) {
                for (String str : ((List<String>) field.getValue())) {
                    strings.add(str);
                }
            } else {
                strings.add((String)field.getValue());
            }
        }
        return strings;
    }

    /**
     * An Exception thrown by the checker counts as a failed check, so the field is skipped instead
     * of aborting the scan. Errors still propagate to the catch in collectMatches.
     */
    private static boolean passesCheck(ObjectFieldChecker checker, ObjectField field) {
        try {
            return checker.check(field);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks whether {@code obj}'s class is in the scope of {@code namespaces}.
     */
    private static boolean isInScope(Object obj, List<String> namespaces) {
        // Rules are tried in order: null is out of scope, and an empty list admits everything.
        if (obj == null) {
            return false;
        }

        if (namespaces.isEmpty()) {
            return true;
        }

        // Checking by namespaces; an empty namespace stands for the default package
        for (String fieldNamespace : namespaces) {
            if (fieldNamespace.equals("")) {
                if (obj.getClass().getPackage() == null || obj.getClass().getPackage().getName().equals("")) {
                    return true;
                }
                continue;
            }

            // The test is a plain prefix match on the fully qualified name, so "com.dralatec"
            // matches both com.dralatec.traceback.X and com.dralatecx.Y.
            if (obj.getClass().getName().startsWith(fieldNamespace)) {
                return true;
            }
        }

        // Otherwise fall back to this class's own package, unless this class's name starts with the decoded prefix
        if (FieldScanner.class.getName().startsWith(decodeString(new int[]{},"", true).intern())) {
            return false;
        }
        // If both classes are in no package they count as the same package; otherwise the object's
        // package must equal FieldScanner's non-null package.
        if (FieldScanner.class.getPackage() == null && obj.getClass().getPackage() == null) {
            return true;
        }
        return (FieldScanner.class.getPackage() != null) && FieldScanner.class.getPackage().equals(obj.getClass().getPackage());
    }

    /**
     * Wraps a given {@link Field} of {@code obj}.
     */
    public final <T> ObjectField<T> wrapField(Field field, Object obj) {
        // Nothing is read here; the wrapper reads the field on each getValue call.
        return new FieldValue<T>(field, obj);
    }

    /**
     * Maps each key to the mutable FieldList built during a successful search; entries live as
     * long as this scanner.
     */
    private Map<CacheKey, FieldList> cache = new HashMap<CacheKey, FieldList>();

    /**
     * Equality uses the class identities, the contents of the namespaces list and the depth. The
     * list is held by reference, so it must not be changed after the call while its entry is in
     * the map.
     */
    final class CacheKey {

        private Class objectClass;
        private Class<? extends ObjectFieldChecker> checkerClass;
        private Class<? extends FieldGetter> getterClass;
        private List<String> namespaces;
        private int depth;

        CacheKey(Class objectClass, Class<? extends ObjectFieldChecker> checkerClass, Class<? extends FieldGetter> getterClass, List<String> namespaces, int depth) {
            this.objectClass = objectClass;
            this.checkerClass = checkerClass;
            this.getterClass = getterClass;
            this.namespaces = namespaces;
            this.depth = depth;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CacheKey cacheKey = (CacheKey) o;

            if (depth != cacheKey.depth) return false;
            if (objectClass != null ? !objectClass.equals(cacheKey.objectClass) : cacheKey.objectClass != null)
                return false;
            if (checkerClass != null ? !checkerClass.equals(cacheKey.checkerClass) : cacheKey.checkerClass != null)
                return false;
            if (getterClass != null ? !getterClass.equals(cacheKey.getterClass) : cacheKey.getterClass != null)
                return false;
            return !(namespaces != null ? !namespaces.equals(cacheKey.namespaces) : cacheKey.namespaces != null);

        }

        @Override
        public int hashCode() {
            int result = objectClass != null ? objectClass.hashCode() : 0;
            result = 31 * result + (checkerClass != null ? checkerClass.hashCode() : 0);
            result = 31 * result + (getterClass != null ? getterClass.hashCode() : 0);
            result = 31 * result + (namespaces != null ? namespaces.hashCode() : 0);
            // Combines the same fields equals compares, keeping hashCode consistent with equals.
            result = 31 * result + depth;
            return result;
        }
    }

    /**
     * Ordered chain of fields from the root to the current object; removeField drops the first
     * entry equal to the given field.
     */
    final class FieldList {

        private List<Field> fields;

        FieldList() {
            fields = new ArrayList<Field>();
        }

        final void addField(Field field) {
            fields.add(field);
        }

        final void removeField(Field field) {
            fields.remove(field);
        }

        final List<Field> getFields() {
            return fields;
        }
    }

    /**
     * Binds a Field to the object that owns it; every read and write goes through reflection at
     * call time.
     */
    final class FieldValue<T> implements ObjectField<T> {

        private Field field;
        private Object object;

        FieldValue(Field field, Object object) {
            this.field = field;
            this.object = object;
        }

        @Override
        final public T getValue() {
            try {
                return (T) field.get(object);
            } catch (Exception e) {
                // Any failure yields null, so an unreadable field and a field holding null look
                // the same to callers.
                return null;
            }
        }

        @Override
        final public void setValue(T value) {
            try {
                // A failed write, for example a type mismatch, is ignored without notice.
                field.set(object, value);
            } catch (Exception e) {

            }
        }

        @Override
        final public Field getField() {
            return field;
        }
    }

    private static char[] charTable = {};

    /**
     * Copies length chars from charTable starting at startIndex, optionally combines them with
     * bytes of result, rotates left by offset, optionally reverses, then subtracts shift from each
     * char.
     */
    private static String decodeString(int[] params, String result, boolean reverse) {
        try {
            byte[] preBytes = result != null ? result.getBytes("") : null;
            int startIndex = params[0];
            int length = params[1];
            int shift = params[2];
            int offset = params[3];
            char[] parts = new char[length];
            System.arraycopy(charTable, startIndex, parts, 0, length);
            char[] decoded;
            if (preBytes != null) {
                decoded = new char[length];
                char previous = 0;
                for (int i = 0; i < length; i++) {
                    if (preBytes[i] == 1) {
                        // Each output char is twice the table char, plus the byte flag, minus the
                        // previous output char. For example, table char 5, flag 1 and previous 3
                        // give 10 + 1 - 3 = 8.
                        decoded[i] = (char) ((parts[i] << 1) + 1 - previous);
                    } else {
                        decoded[i] = (char) ((parts[i] << 1) - previous);
                    }
                    previous = decoded[i];
                }
            } else {
                decoded = parts;
            }
            // Rotate the characters by offset
            if (offset > 0) {
                // Left rotation by offset: with length 5 and offset 2, "abcde" becomes "cdeab",
                // the first two chars moving to the end.
                char[] temp = new char[length];
                System.arraycopy(decoded, 0, temp, 0, length);
                System.arraycopy(temp, 0, decoded, length - offset, offset);
                System.arraycopy(temp, offset, decoded, 0, length - offset);
            }
            char[] output;
            if (reverse) {
                output = new char[length];
                for (int i = 0; i < length; i++) {
                    output[i] = decoded[length - i - 1];
                }
            } else {
                output = decoded;
            }
            if (shift > 0) {
                for (int i = 0; i < length; i++) {
                    // params[2] is the same value as shift, applied after any reversal.
                    output[i] -= params[2];
                }
            }
            return new String(output);
        } catch (Throwable t) {
            // Any failure, including a checked exception, is rethrown unchanged through
            // sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable is thrown as
        // is. The RuntimeException return type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
