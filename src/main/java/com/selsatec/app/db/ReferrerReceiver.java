/*
 * Captures the inviting user's id from the Play install referrer broadcast. It splits the referrer
 * extra on '&', takes the first non-empty ref_id value and saves it as referrerID in preferences
 * unless referrerChecked is already true.
 */
package com.selsatec.app.db;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selsatec.app.util.PreferenceHelper;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        if (action != null && TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER")) {
            // Try getting the extras
            try {

                // For example, "utm_source=x&ref_id=abc" yields "abc". A missing referrer extra
                // gives null, split then throws, and the empty catch swallows it, so the broadcast
                // is ignored.
                String[] params = intent.getStringExtra("referrer").split("&");
                for (String p : params) {
                    if (p.startsWith("ref_id=")) {
                        String content = p.substring("ref_id=".length()).trim();

                        //ref_id is the user id of user who invited
                        if (content.length() > 0) {
                            PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);
                            boolean referrerChecked = preferenceHelper.getBooleanSettingsValue("referrerChecked");
                            //insert only if the referrer hasn't been checked yet
                            if (!referrerChecked) {
                                preferenceHelper.putStringSettingsValue("referrerID", content);
                            }
                            return;
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }
}
