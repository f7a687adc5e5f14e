package ru.quaralix.common.wso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

/**
 * The start: plays Android's part for the two package receivers on the terminal model given, then
 * prints what the agent's system service was asked and the cash-register app found.
 * mvn -q test -Dtest=Example -Dmodel=MHR-01-F-3-LTB -Dpackages=com.lifepay.ui,ru.android.litebox
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a package with a version name and a launcher activity. */
    static void install(String id, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = id;
        info.versionName = versionName;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(id, id + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Calls onReceive, as Android does, on each registered receiver of the given type. */
    static void deliver(Class<? extends BroadcastReceiver> type, String action, String id) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            if (type.isInstance(wrapper.getBroadcastReceiver())) {
                wrapper.getBroadcastReceiver().onReceive(app(), new Intent(action, Uri.parse("package:" + id)));
            }
        }
    }

    @Test
    public void run() {
        ShadowBuild.setModel(System.getProperty("model", "mhr-01-f-3-ltb"));
        for (String id : System.getProperty("packages", "com.lifepay.ui").split(",")) {
            install(id, "1.0");
            deliver(BroadcastReceiver.class, Intent.ACTION_PACKAGE_ADDED, id);
        }
        Intent request;
        while ((request = shadowOf(app()).getNextStartedService()) != null) {
            System.out.println(request.getStringExtra("operation") + " " + request.getStringExtra("appUri"));
        }
        System.out.println("cash-register app: " + CommonUtils.getPackageRmkName(app()));
    }
}
