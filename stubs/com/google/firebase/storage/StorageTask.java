// Stand-in for firebase-storage's StorageTask: a Task for a storage operation, answering through
// the gms Task that carries its outcome.
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public abstract class StorageTask<ResultT> extends Task<ResultT> {
    private final Task<ResultT> task;

    StorageTask(Task<ResultT> task) {
        this.task = task;
    }

    /**
     * The operation finishes inside the call that made this task, so there is never anything
     * left to cancel, as with a finished real task.
     */
    public boolean cancel() {
        return false;
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public ResultT getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> ResultT getResult(Class<X> type) throws X {
        return task.getResult(type);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Activity activity, OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    /** The continuation is handed this task, as the real one is. */
    @Override
    public <R> Task<R> continueWithTask(Continuation<ResultT, Task<R>> continuation) {
        return task.continueWithTask(done -> continuation.then(this));
    }
}
