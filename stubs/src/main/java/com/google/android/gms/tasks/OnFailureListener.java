package com.google.android.gms.tasks;

/** Stand-in for the Play services tasks API: called with a task's failure. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
