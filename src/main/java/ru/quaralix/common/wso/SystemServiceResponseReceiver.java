/*
 * Logs the broadcast's action, then each extra as "key: value" under the tag "wsossr"; it sends no
 * answer and changes no state.
 */
package ru.quaralix.common.wso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.quaralix.common.GhLogger;

/**
 * Receives the agent's system service replies (MESSAGE_PROCESSED) and logs each extra.
 */
public class SystemServiceResponseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GhLogger.log("wsossr", "response: " + intent.getAction());
        Bundle extras = intent.getExtras();
        // An intent sent without extras gives a null Bundle, so only the action line is logged.
        if (extras != null) {
            for (String key : extras.keySet()) {
                GhLogger.log("wsossr", key + ": " + extras.get(key));
            }
        }
    }
}
