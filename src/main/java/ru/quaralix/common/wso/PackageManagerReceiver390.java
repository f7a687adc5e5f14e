/*
 * Watches for package-added broadcasts and asks the system service to silently uninstall any new
 * package that is not on an allow list. The list is chosen by the lowercased device model: two
 * models get their own lists, every other model gets the full list, and the developer model skips
 * removal entirely. Removal goes through CommonUtils.callSystemApp with an empty payload and the
 * bare package id.
 */
package ru.quaralix.common.wso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

import ru.quaralix.common.GhLogger;

@SuppressWarnings("nls")
public class PackageManagerReceiver390 extends BroadcastReceiver {
	private final static String TAG = "pmr390";

	/**
	 * Used for any model not matched below. It contains every entry of the other two lists and
	 * adds the last entry, which appears only here.
	 */
	final private static List<String> allowedIdsAll = Arrays.asList(
			"com.lifepay.ui",
            "org.fdroid.fdroid",
            "org.ru.quaralix",
            "org.ru.ahandytelpo",
			"ru.android.litebox_instruction",
			"ru.android.litebox",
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
            "ru.quaralix.org.sdklauncher",
            "ru.quaralix.org.sdklauncher390",
            "ru.intheflowoflife.myposoid"
	);

	/**
	 * The full list without its first and last entries.
	 */
	final private static List<String> allowedIdsLtb = Arrays.asList(
            "org.fdroid.fdroid",
            "org.ru.quaralix",
            "org.ru.ahandytelpo",
			"ru.android.litebox_instruction",
			"ru.android.litebox",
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
            "ru.quaralix.org.sdklauncher",
            "ru.quaralix.org.sdklauncher390"
    );
	/**
	 * The full list without its four ru.android entries and its last entry.
	 */
	final private static List<String> allowedIdsLfp = Arrays.asList(
			"com.lifepay.ui",
            "org.fdroid.fdroid",
            "org.ru.quaralix",
            "org.ru.ahandytelpo",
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
            "ru.quaralix.org.sdklauncher",
            "ru.quaralix.org.sdklauncher390"
    );
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			GhLogger.log(TAG, "Action detected: " + action);

			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				Uri uri = intent.getData();
				if (uri != null) {
					// "package:" = 8
					String currentId = uri.toString().substring(8);
					GhLogger.log(TAG, "uri: " + uri + " id:" + currentId);

                    String devModel = Build.MODEL.toLowerCase();
                    GhLogger.log(TAG, "DEV_MODEL: " + devModel);
                    // The developer model still gets its list chosen and logged, but the check
                    // below lets every package through.
                    boolean developer = devModel.equals("mhr-01-f-3-dev");
                    if (developer) GhLogger.log(TAG, "detected developer firmware");
                    List<String> allowedIds = allowedIdsAll;
                    // Exact string matches on the lowercased model; any other model keeps the full
                    // list.
                    if (devModel.equals("mhr-01-f-3-ltb")) {
                        allowedIds = allowedIdsLtb;
                        GhLogger.log(TAG, "activate LTB allowed list");
                    } else if (devModel.equals("mhr-01-f-3-lfp")) {
                        allowedIds = allowedIdsLfp;
                        GhLogger.log(TAG, "activate LFP allowed list");
                    }
                    // contains needs an exact, case-sensitive match. The package-added broadcast
                    // can also arrive for a reinstall or update, and those go through the same
                    // check.
                    if (!allowedIds.contains(currentId) && !developer) {
                        GhLogger.log(TAG, "detected and removed not allowed app(" + allowedIds.size() + "): " + currentId);
                        // The empty payload is not the string "null", so it is sent as an empty
                        // command extra, and the package id goes in appUri.
                        CommonUtils.callSystemApp(context, "SILENT_UNINSTALL_APPLICATION", "", currentId);
                    } else {
                        GhLogger.log(TAG, "detected allowed app intstall: " + currentId);
                    }
				}
			}
		}
	}
}
