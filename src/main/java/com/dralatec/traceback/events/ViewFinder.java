package com.dralatec.traceback.events;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility for finding and collecting views in Android activity view hierarchies.
 * Instances also carry two int and two long values.
 */
public final class ViewFinder {

    public ViewFinder() {
    }
    
    /**
     * Finds all views of a specific class type within an activity.
     * 
     * @param activity The activity to search within
     * @param viewClass The class type to find (e.g., Button.class, EditText.class)
     * @param recur If true, also search the children of matched views
     * @param filters Optional list of resource IDs to filter by (empty = no filtering)
     * @param results The list to collect matching views into
     * @param <E> The view type to find
     */
    public static <E extends View> void findViews(Activity activity, Class<E> viewClass, boolean recur, List<Integer> filters, List<E> results) {
        findViewsById(activity, viewClass, -1, null, false, recur, filters, results);
    }
    
    /**
     * Finds views by ID with optional class name prefix filtering.
     * 
     * @param activity The activity to search within
     * @param viewClass The class type to find
     * @param viewId Specific view resource ID to find (-1 = no specific ID)
     * @param requiredClassNamePrefix If not null, only collect views whose class name starts with this prefix
     * @param firstOnly If true, stop after finding first result
     * @param recur If true, also search the children of matched views
     * @param viewIds Optional list of view IDs to filter by
     * @param results The list to collect matching views into
     * @param <E> The view type to find
     */
    public static <E extends View> void findViewsById(Activity activity, Class<E> viewClass, int viewId, String requiredClassNamePrefix, boolean firstOnly, boolean recur, List<Integer> viewIds, List<E> results) {
        // If viewId is specified (not -1), try to find view by ID first
        if (viewId != -1) {
            View foundView = activity.findViewById(viewId);
            if (viewClass.isInstance(foundView)) {
                results.add((E)foundView);
                if (firstOnly) {
                    return; // Found first and only requested
                }
            }
            // Search below the found view; a missing view has no children
            collectViews(foundView, viewClass, requiredClassNamePrefix, firstOnly, recur, viewIds, results);
            if (results.size() > 0 && firstOnly) {
                return;
            }
        }

        // Search the whole tree containing the content view
        View contentRoot = activity.findViewById(android.R.id.content);
        if (contentRoot != null) {
            // Views already found below viewId are not added a second time
            List<E> treeResults = new ArrayList<E>();
            searchUpward(contentRoot, viewClass, requiredClassNamePrefix, firstOnly, recur, viewIds, treeResults);
            for (E view : treeResults) {
                if (!results.contains(view)) {
                    results.add(view);
                }
            }
        }
    }
    
    /**
     * Moves up from a view to the topmost view whose parent is a ViewGroup,
     * then collects matching views from there downward.
     * 
     * @param currentView The starting view
     * @param viewClass The class to search for
     * @param requiredClassNamePrefix If not null, only match views whose class name starts with this prefix
     * @param firstOnly If true, stop after finding first result
     * @param recursive If true, also search the children of matched views
     * @param viewIds Optional list of view IDs to filter by
     * @param results The list to collect matching views into
     * @param <E> The view type to find
     */
    private static <E extends View> void searchUpward(View currentView, Class<E> viewClass, String requiredClassNamePrefix, boolean firstOnly, boolean recursive, List<Integer> viewIds, List<E> results) {
        // Traverse up to root
        View rootView = currentView;
        while (rootView.getParent() != null && rootView.getParent() instanceof ViewGroup) {
            rootView = (View)rootView.getParent();
        }
        
        // Now search from root downward
        collectViews(rootView, viewClass, requiredClassNamePrefix, firstOnly, recursive, viewIds, results);
    }

    /**
     * Collects views of a specific type below a starting view, without a class name prefix filter.
     * 
     * @param startView The view to start traversal from
     * @param viewClass The class type to collect
     * @param firstOnly If true, stop after finding first result
     * @param recur If true, also search the children of matched views
     * @param viewIds Optional list of view IDs to filter by
     * @param results The list to collect matching views into
     * @param <E> The view type to find
     */
    public static <E extends View> void collectAllViews(View startView, Class<E> viewClass, boolean firstOnly, boolean recur, List<Integer> viewIds, List<E> results) {
        collectViews(startView, viewClass, null, firstOnly, recur, viewIds, results);
    }
    
    /**
     * Collects matching descendants of a view.
     * 
     * <ol>
     * <li>Iterate through all child views of the current view group</li>
     * <li>A matching child is added; if firstOnly is true, stop immediately</li>
     * <li>If recur is true, also collect below a matched child</li>
     * <li>A child that does not match is always searched</li>
     * </ol>
     * 
     * @param startView The view to start traversal from
     * @param viewClass The class type to collect (e.g., Button.class)
     * @param requiredClassNamePrefix If not null, only collect views whose class name starts with this prefix
     * @param firstOnly If true, stop after finding first result
     * @param recur If true, recursively search child views even after a match
     * @param viewIds Optional list of view IDs to filter by (empty = no filtering, not-empty = only matching IDs)
     * @param results The list to collect matching views into (never cleared)
     * @param <E> The view type to find
     */
    public static <E extends View> void collectViews(View startView, Class<E> viewClass, String requiredClassNamePrefix, boolean firstOnly, boolean recur, List<Integer> viewIds, List<E> results) {
        if (startView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) startView;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                
                // Check if this child matches our criteria
                if (matches(childView, viewClass, requiredClassNamePrefix, viewIds)) {
                    // Add to results
                    results.add((E) childView);
                    
                    // Stop immediately if firstOnly
                    if (firstOnly) {
                        return;
                    }
                    
                    // Recursively search children if requested
                    if (recur) {
                        collectViews(childView, viewClass, requiredClassNamePrefix, firstOnly, recur, viewIds, results);
                    }
                } else {
                    // Not a match, but search children anyway
                    collectViews(childView, viewClass, requiredClassNamePrefix, firstOnly, recur, viewIds, results);
                    
                    // Check if we've found enough
                    if (results != null && results.size() > 0 && firstOnly) {
                        return;
                    }
                }
            }
        }
        // If startView is NOT a ViewGroup, there are no children to collect
    }

    /**
     * Checks if a view matches all filter criteria.
     * All conditions must be true for a match.
     *
     * @param view The view to check
     * @param viewClass The class to match (uses isInstance)
     * @param requiredClassNamePrefix If not null, view's class name must start with this
     * @param viewIds If not null or empty, view's ID must be in this list
     * @param <E> The view type
     * @return True if view matches all criteria
     */
    public static <E extends View> boolean matches(View view, Class<E> viewClass, String requiredClassNamePrefix, List<Integer> viewIds) {
        // All three conditions must pass for a match (AND logic)
        // Condition 1: Must be instance of viewClass
        if (!viewClass.isInstance(view)) {
            return false;
        }

        // Condition 2: View ID filter (optional)
        // If viewIds is not empty, ONLY collect views whose ID is in the list
        if (viewIds != null && !viewIds.isEmpty() && !viewIds.contains(view.getId())) {
            return false;
        }

        // Condition 3: Class name prefix filter (optional)
        // If requiredClassNamePrefix is not null, ONLY collect views whose class name starts with this prefix
        if (requiredClassNamePrefix != null) {
            String className = view.getClass().getName();
            if (!className.startsWith(requiredClassNamePrefix)) {
                return false;
            }
        }

        // All conditions passed
        return true;
    }
    
    /**
     * Gets the activity that contains a view.
     * Moves up the parent chain until reaching android.R.id.content or a view
     * without a View parent, then searches that view's context chain.
     *
     * @param view The view to get activity from
     * @return The owning activity, or null if not found
     */
    public static Activity getActivity(View view) {
        if (view == null) {
            return null;
        }

        // If view already has android.R.id.content, start from there
        if (view.getId() == android.R.id.content) {
            return getActivityFromContextChain(view);
        }

        // Otherwise, traverse up the parent chain
        while (view.getId() != android.R.id.content && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }

        // Get the Activity from the reached view's context
        return getActivityFromContextChain(view);
    }

    /**
     * Extracts Activity from view's context chain.
     * Traverses Context hierarchy until finding Activity instance.
     *
     * @param view The view to extract context from
     * @return The activity, or null if not found
     */
    private static Activity getActivityFromContextChain(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private int type;

    private int mode;

    private long startTime;

    private long endTime;
    
    public final int getType() {
        return type;
    }
    
    public final int getMode() {
        return mode;
    }
    
    public final long getStartTime() {
        return startTime;
    }
    
    public final long getEndTime() {
        return endTime;
    }

    public ViewFinder(int type, int mode, long startTime, long endTime) {
        this.type = type;
        this.mode = mode;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
