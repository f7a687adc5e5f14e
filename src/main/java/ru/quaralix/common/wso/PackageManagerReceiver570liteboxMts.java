/*
 * Applies the same install-time check for one model family, with a single fixed allow list and no
 * model-based choice or developer bypass. Any package-added broadcast for a package not on the
 * list triggers a silent uninstall request through CommonUtils.callSystemApp. Unlike the other
 * receiver, it passes the whole package URI string, not the bare id, as the app identifier.
 */
package ru.quaralix.common.wso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import ru.quaralix.common.GhLogger;

@SuppressWarnings("nls")
public class PackageManagerReceiver570liteboxMts extends BroadcastReceiver {
    private final static String TAG = "pmrLMTS";

    /**
     * Checked with an exact, case-sensitive match against the id taken from the broadcast URI.
     */
    final private static List<String> allowedIds = Arrays.asList(
            "org.fdroid.fdroid",
            "org.ru.quaralix",
            "com.teamviewer.quicksupport.market",
            "com.teamviewer.quicksupport.addon.aosp",
            "ru.android.litebox_instruction",
            "ru.android.litebox",
            "ru.android.liteboxdevelop",
            "ru.android.mtskassa_instruction",
            "ru.android.mtskassa",
            "ru.quaralix.cachboxrmk390",
            "ru.quaralix.cachboxrmkneva",
            "ru.quaralix.cachboxtoucha90paymob",
            "ru.quaralix.cachboxtouchmhr02f",
            "ru.quaralix.cachboxtouchmhr03f",
            "ru.quaralix.cachboxtouchneva",
            "ru.quaralix.cachboxtouchneva570",
            "ru.quaralix.cachboxtouchpardus570",
            "ru.quaralix.cashboxtouch390",
            "ru.quaralix.cashboxtouch570",
            "ru.quaralix.cashboxtouchmanul390",
            "ru.quaralix.cashboxtouchtalpha",
            "ru.quaralix.cashboxtouchtzpro",
            "ru.quaralix.cashboxtouchxac",
            "ru.quaralix.handy.phone6",
            "ru.quaralix.handy.tzpro",
            "ru.quaralix.i80printservice",
            "ru.quaralix.org.alphalauncher",
            "ru.quaralix.org.sdklauncher"
    );

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            GhLogger.log2("pmr", "Action detected: " + action);

            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    // "package:" = 8
                    String currentId = uri.toString().substring(8);
                    GhLogger.log2("pmr", "uri: " + uri + " id:" + currentId);

                    // Any package-added broadcast, including one for a reinstall or update, is
                    // checked, so an unlisted package is removed even if it was installed before.
                    if (!allowedIds.contains(currentId)) {
                        GhLogger.log2("pmr", "detected and removed not allowed app(" + allowedIds.size() + "): " + currentId);
                        // Here appUri gets the full "package:..." string; the empty payload is
                        // sent as an empty command extra.
                        CommonUtils.callSystemApp(context, "SILENT_UNINSTALL_APPLICATION", "", uri.toString());
                    } else {
                        GhLogger.log2("pmr", "detected allowed app intstall: " + currentId);
                    }
                }
            }
        }
    }
}
