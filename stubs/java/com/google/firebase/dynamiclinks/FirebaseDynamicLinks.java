/* Stand-in for Firebase Dynamic Links: short links are made locally and kept with their long links for the process;
   an opened short link gives its long link, any other link is the Intent's own data. */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();
    final Map<Uri, Uri> longLinks = new ConcurrentHashMap<>(); // short link -> long link

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    // no link gives a null result, as the real one does
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        final PendingDynamicLinkData data = intent == null || intent.getData() == null ? null : new PendingDynamicLinkData(longLinks.getOrDefault(intent.getData(), intent.getData()));
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> data);
    }
}
