/*
 * Hands package broadcasts straight to each receiver type through Example.deliver and checks which
 * silent uninstalls are asked of the agent. PackageManagerReceiver390 keeps only the apps allowed
 * for the current build model and sends the bare package name, while
 * PackageManagerReceiver570liteboxMts sends the whole package: URI. Started services are read in
 * order, so each expected request is taken off the queue before checking that nothing else was
 * asked.
 */
package ru.quaralix.common.wso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.quaralix.common.wso.Example.app;
import static ru.quaralix.common.wso.Example.deliver;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerReceiverTest {
    private static final String ADDED = Intent.ACTION_PACKAGE_ADDED;

    private static void assertUninstall(String appUri) {
        Intent request = shadowOf(app()).getNextStartedService();
        assertEquals("SILENT_UNINSTALL_APPLICATION", request.getStringExtra("operation"));
        assertEquals(appUri, request.getStringExtra("appUri"));
        // An uninstall request carries an empty command, not a missing extra.
        assertEquals("", request.getStringExtra("command"));
    }

    private static void assertNothingAsked() {
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void receiver390RemovesAppsOffTheModelsList() {
        // On the default model x.y is removed but com.lifepay.ui is kept.
        deliver(PackageManagerReceiver390.class, ADDED, "x.y");
        assertUninstall("x.y");
        deliver(PackageManagerReceiver390.class, ADDED, "com.lifepay.ui");
        assertNothingAsked();

        // On the LTB model com.lifepay.ui is removed and litebox kept; the LFP model below does
        // the reverse.
        ShadowBuild.setModel("MHR-01-F-3-LTB");
        deliver(PackageManagerReceiver390.class, ADDED, "com.lifepay.ui");
        assertUninstall("com.lifepay.ui");
        deliver(PackageManagerReceiver390.class, ADDED, "ru.android.litebox");
        assertNothingAsked();

        ShadowBuild.setModel("MHR-01-F-3-LFP");
        deliver(PackageManagerReceiver390.class, ADDED, "ru.android.litebox");
        assertUninstall("ru.android.litebox");
        deliver(PackageManagerReceiver390.class, ADDED, "com.lifepay.ui");
        assertNothingAsked();
    }

    @Test
    public void receiver390RemovesNothingOnTheDeveloperModelOrForOtherActions() {
        // Neither the DEV model nor an action other than ADDED asks for anything, so a single
        // empty-queue check covers both.
        ShadowBuild.setModel("MHR-01-F-3-DEV");
        deliver(PackageManagerReceiver390.class, ADDED, "x.y");
        ShadowBuild.setModel("MHR-01-F-3-LTB");
        deliver(PackageManagerReceiver390.class, Intent.ACTION_PACKAGE_REMOVED, "x.y");
        assertNothingAsked();
    }

    @Test
    public void receiver570SendsTheFullPackageUri() {
        deliver(PackageManagerReceiver570liteboxMts.class, ADDED, "x.y");
        // Unlike the 390 receiver, appUri keeps the "package:" scheme.
        assertUninstall("package:x.y");
        deliver(PackageManagerReceiver570liteboxMts.class, ADDED, "ru.android.litebox");
        assertNothingAsked();
    }
}
