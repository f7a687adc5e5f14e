/*
 * Static helpers for the package receivers: they reach the device's system service, launch apps or
 * APK installs, and detect which cash-register app is installed. callSystemApp builds a
 * START_SERVICE intent and makes it explicit through createExplicitFromImplicitIntent when exactly
 * one service matches. It then adds operation, app and command extras, and for firmware upgrades
 * reconciles the autoRetry flag with a stored preference. getPackageRmkName and
 * registerSystemAppReceiver keep static state for the life of the process: the detected name is
 * cached, and the reply receiver is registered only on the first call.
 */
package ru.quaralix.common.wso;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quaralix.common.GhLogger;

public class CommonUtils {
    public static String TAG = "GH_SST";
    /**
     * Set once the reply receiver is registered and never reset here, so later calls to
     * registerSystemAppReceiver only log.
     */
    private static boolean receiverRegistered = false;
    /**
     * Cache for getPackageRmkName. Empty means not yet computed; any other value, including "none"
     * or "error", is returned unchanged by later calls.
     */
    private static String packageRmkName_ = "";

    /**
     * Returns null unless the query finds exactly one matching service, so callers must be ready
     * to keep using the implicit intent.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentServices(implicitIntent, 0);

        // Make sure only one match was found
        Intent explicitIntent = null;
        // Zero matches, several matches or a null list all leave the result null rather than
        // picking one of several services.
        if (resInfo != null && resInfo.size() == 1) {
            // Get component info and create ComponentName
            ResolveInfo serviceInfo = resInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);
            // Create a new intent. Use the old one for extras and such reuse
            explicitIntent = new Intent(implicitIntent);
            // Set the component to be explicit
            explicitIntent.setComponent(component);
        }
        return explicitIntent;
    }

    /**
     * The flag is set only after registerReceiver returns, so if registration throws, the next
     * call tries again.
     */
    public static void registerSystemAppReceiver(Context context) {

        GhLogger.log("wsocu", "registerSystemAppReceiver");
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter("org.wso2.iot.system.service.MESSAGE_PROCESSED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            SystemServiceResponseReceiver sysResponseReceiver = new SystemServiceResponseReceiver();
            context.registerReceiver(sysResponseReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Falls back to "none" if reading or lowercasing the model fails. The receivers compare
     * against lowercase model strings.
     */
    public static String getBuildModel(Context context) {
        String devModel = "none";
        try {
            devModel = Build.MODEL.toLowerCase();
        } catch (Exception e) {
            GhLogger.log("wsocu", "getBuildModel error: " + e.toString());
        }
        return devModel;
    }

    /**
     * Probes a fixed sequence of packages for a launch intent. Each hit overwrites the previous
     * one, so when several are installed the last one found in this order wins. The result is that
     * package name, a space and its versionName, or "none" or "error".
     */
    public static String getPackageRmkName(Context context) {
        GhLogger.log("wsocu", "getPackageRmkName requested");
        try {
            // The cached value wins, so packages installed or removed after the first call are not
            // seen until the process restarts.
            if (packageRmkName_.length() > 0) {
                return packageRmkName_;
            }
            PackageManager pm = context.getPackageManager();
            Intent touchonly = pm.getLaunchIntentForPackage("ru.quaralix.cachboxtouchonly");
            if (touchonly != null) {
                packageRmkName_ = "ru.quaralix.cachboxtouchonly";
            }
            Intent rmk57 = pm.getLaunchIntentForPackage("ru.quaralix.cachboxrmk570");
            if (rmk57 != null) {
                packageRmkName_ = "ru.quaralix.cachboxrmk570";
            }
            Intent rmk39 = pm.getLaunchIntentForPackage("ru.quaralix.cachboxrmk390");
            if (rmk39 != null) {
                packageRmkName_ = "ru.quaralix.cachboxrmk390";
            }
            Intent rmkneva = pm.getLaunchIntentForPackage("ru.quaralix.cachboxrmkneva");
            if (rmkneva != null) {
                packageRmkName_ = "ru.quaralix.cachboxrmkneva";
            }
            Intent rmkvolga = pm.getLaunchIntentForPackage("ru.quaralix.cachboxrmkvolga");
            if (rmkvolga != null) {
                packageRmkName_ = "ru.quaralix.cachboxrmkvolga";
            }
            Intent rmktzpro = pm.getLaunchIntentForPackage("ru.quaralix.cachboxrmktzpro");
            if (rmktzpro != null) {
                packageRmkName_ = "ru.quaralix.cachboxrmktzpro";
            }
            Intent rmkxac = pm.getLaunchIntentForPackage("ru.quaralix.cachboxrmkxac");
            if (rmkxac != null) {
                packageRmkName_ = "ru.quaralix.cachboxrmkxac";
            }
            Intent rmkalpha = pm.getLaunchIntentForPackage("ru.quaralix.cachboxrmkalpha");
            if (rmkalpha != null) {
                packageRmkName_ = "ru.quaralix.cachboxrmkalpha";
            }
            Intent rmkmyposoid = pm.getLaunchIntentForPackage("ru.intheflowoflife.myposoid");
            if (rmkmyposoid != null) {
                packageRmkName_ = "ru.intheflowoflife.myposoid";
            }
            Intent rmklfp = pm.getLaunchIntentForPackage("com.lifepay.ui");
            if (rmklfp != null) {
                packageRmkName_ = "com.lifepay.ui";
            }
            Intent rmklitebox = pm.getLaunchIntentForPackage("ru.android.litebox");
            if (rmklitebox != null) {
                packageRmkName_ = "ru.android.litebox";
            }
            Intent rmkmtskassa = pm.getLaunchIntentForPackage("ru.android.mtskassa");
            if (rmkmtskassa != null) {
                packageRmkName_ = "ru.android.mtskassa";
            }
            Intent rmkspectrumsuarm = pm.getLaunchIntentForPackage("com.spectrum.suarm");
            if (rmkspectrumsuarm != null) {
                packageRmkName_ = "com.spectrum.suarm";
            }
            // No package found gives "none", which is cached like any other result.
            if (packageRmkName_.length() == 0) {
                packageRmkName_ = "none";
            } else {
                    // getPackageInfo throws if the package is gone by now; the catch below then
                    // turns the whole result into "error".
                    PackageInfo pi = pm.getPackageInfo(packageRmkName_,
                    PackageManager.GET_META_DATA);
                if (pi != null) {
                    packageRmkName_ += " " + pi.versionName;
                }
            }
        } catch (Exception e) {
            // Replaces any partial name found earlier and is cached, so later calls also return
            // "error".
            packageRmkName_ = "error";
            GhLogger.log("wsocu", "getPackageRmkName error: " + e.toString());
        }
        GhLogger.log("wsocu", "getPackageRmkName: " + packageRmkName_);
        return packageRmkName_;
    }

    /**
     * The activity argument is used as a package name; if that package has no launch intent,
     * nothing is started and no error is raised.
     */
    public static void startOtherActivity(Context context, String activity) {
        GhLogger.log("wsocu", "startOtherActivity: " + activity);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(activity);
        if (launchIntent != null) {
            // NEW_TASK lets a non-Activity context, such as a receiver or service, start the
            // activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }

    /**
     * Views the file with the package-archive MIME type, which hands the APK to the system
     * installer.
     */
    public static void startApkFile(Context context, String apkFile) {
        GhLogger.log("wsocu", "startApkFile: " + apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.fromFile(new File(apkFile));
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The payload string "null" counts as no payload, but an empty string is still sent as the
     * command extra. appIdentifier, when not null, goes in the appUri extra.
     */
    public static void callSystemApp(Context context, String operation,
                                     String payload, String appIdentifier) {
        GhLogger.log("wsocu", "callSystemApp: " + operation);
        if (payload.equals("null")) payload = null;
        Intent intent = new Intent("org.wso2.iot.system.service.START_SERVICE");
        Intent explicitIntent = createExplicitFromImplicitIntent(context, intent);
        // If resolution fails, the implicit intent is used; setPackage below still limits it to
        // the agent package.
        if (explicitIntent != null) intent = explicitIntent;
        intent.putExtra("operation", operation);
        intent.setPackage("org.wso2.iot.agent");
        if (appIdentifier != null) intent.putExtra("appUri", appIdentifier);
        if (payload != null) {
            // Three cases. If autoRetry is missing and a preference exists, the stored value is
            // written into the payload; if autoRetry is present, its value is saved to the
            // preference and the payload is left unchanged; if both are missing, false is written
            // to both. Example: payload {} with a stored true becomes {"autoRetry":true}.
            if ("UPGRADE_FIRMWARE".equals(operation)) {
                try {
                    JSONObject upgradeFirmwareObj = new JSONObject(payload);
                    if (upgradeFirmwareObj.isNull("autoRetry") &&
                            Preference.hasPreferenceKey(context, "isAutomaticFirmwareUpgrade")) {
                        boolean isFirmwareUpgradeAutoRetry = Preference.
                                getBoolean(context, "isAutomaticFirmwareUpgrade");
                        upgradeFirmwareObj.put("autoRetry", isFirmwareUpgradeAutoRetry);
                        payload = upgradeFirmwareObj.toString();
                        GhLogger.log("wsoss", "Updated payload: " + payload);
                    } else {
                        if (!upgradeFirmwareObj.isNull("autoRetry")) {
                            Preference.putBoolean(context, "isAutomaticFirmwareUpgrade",
                                    upgradeFirmwareObj.getBoolean("autoRetry"));
                        } else {
                            upgradeFirmwareObj.put("autoRetry", false);
                            payload = upgradeFirmwareObj.toString();
                            Preference.putBoolean(context, "isAutomaticFirmwareUpgrade", false);
                            GhLogger.log("wsoss", "Updated payload: " + payload);
                        }
                    }
                } catch (JSONException e) {
                    // When the payload is not valid JSON it is still sent unchanged as the
                    // command.
                    GhLogger.log("wsoss", "Could not parse Firmware upgrade operation" + e.toString());
                }
                // Added for every firmware upgrade, even when parsing failed. The value is read
                // from the stored preference.
                intent.putExtra("operationId", Preference.
                        getInt(context, "firmwareOperationId"));
            }
            intent.putExtra("command", payload);
        }
        GhLogger.log("wsocu", "callSystemApp: before start service");
        if (context != null) {
            // Starts the service as the user the calling process runs under.
            context.startServiceAsUser(intent, android.os.Process.myUserHandle());
        } else {
            GhLogger.log("wsocu", "callSystemApp: null context");
        }
        GhLogger.log("wsocu", "callSystemApp: after start service");
    }
}
