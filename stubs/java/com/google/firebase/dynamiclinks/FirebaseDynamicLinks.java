/* Stand-in for Firebase Dynamic Links: short links are made locally from the long link; an opened link is the Intent's own data. */
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    // no link gives a null result, as the real one does
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        final PendingDynamicLinkData data = intent == null || intent.getData() == null ? null : new PendingDynamicLinkData(intent.getData());
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> data);
    }
}
