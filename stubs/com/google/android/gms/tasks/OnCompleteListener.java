// Stand-in for Google Play services' task listener (play-services-tasks is served, but its Activity-scoped
// listener needs androidx.fragment and its chain of AARs, which Maven does not put on a class path).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
