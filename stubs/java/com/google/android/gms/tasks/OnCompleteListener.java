/* Stand-in for Google Play services' OnCompleteListener: told when a Task has finished. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
