/*
 * Robolectric tests that fix how CommonUtils' static helpers behave: the intent that asks the
 * agent's system service for an operation, how a firmware command's autoRetry is filled and
 * remembered, one-time receiver registration, the cached cash-register app lookup, the model name
 * and two activity launches. CommonUtils holds process-wide statics, so resetStatics writes them
 * back through reflection before each test. Packages are installed with Example's helper.
 */
package ru.quaralix.common.wso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quaralix.common.wso.Example.app;
import static ru.quaralix.common.wso.Example.install;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    /**
     * Action of the request intent; the resolution case below registers a service filter for this
     * same action.
     */
    private static final String START = "org.wso2.iot.system.service.START_SERVICE";

    /** The statics live for the process; each test starts as a fresh process would. */
    @Before
    public void resetStatics() throws Exception {
        // Without these resets, a receiver registered by an earlier test would make a later
        // registration a no-op, and a name cached earlier would leak into the lookup test; "" is
        // what lets the next lookup search again.
        setStatic("receiverRegistered", false);
        setStatic("packageRmkName_", "");
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = CommonUtils.class.getDeclaredField(name);
        // The fields are private, hence setAccessible; the null target works because they are
        // static.
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Calls with the fixed appUri "a.b" and returns the service intent that was started, or null
     * if none was.
     */
    private static Intent call(String operation, String payload) {
        CommonUtils.callSystemApp(app(), operation, payload, "a.b");
        return shadowOf(app()).getNextStartedService();
    }

    /**
     * Parses the command extra back into JSON so the autoRetry that was filled in can be read.
     */
    private static JSONObject firmwareCommand(String payload) throws Exception {
        return new JSONObject(call("UPGRADE_FIRMWARE", payload).getStringExtra("command"));
    }

    @Test
    public void callSystemAppStartsTheAgentsService() {
        Intent request = call("REBOOT", "{}");
        assertEquals(START, request.getAction());
        assertEquals("org.wso2.iot.agent", request.getPackage());
        assertEquals("REBOOT", request.getStringExtra("operation"));
        assertEquals("a.b", request.getStringExtra("appUri"));
        assertEquals("{}", request.getStringExtra("command"));
        // With no installed service matching START, the intent names only the agent's package and
        // carries no explicit component.
        assertNull(request.getComponent());
        // The payload "null" leaves the command extra out rather than sending the text.
        assertFalse(call("REBOOT", "null").hasExtra("command"));

        ComponentName service = new ComponentName("org.wso2.iot.agent", "org.wso2.iot.agent.SystemService");
        // Once a service in the agent's package matches START, the started intent carries that
        // component.
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app().getPackageManager()).addIntentFilterForService(service, new IntentFilter(START));
        assertEquals(service, call("REBOOT", "{}").getComponent());
    }

    @Test
    public void firmwareUpgradeFillsAndStoresAutoRetry() throws Exception {
        // A payload without autoRetry gets false written in, and false is also stored under
        // isAutomaticFirmwareUpgrade.
        assertFalse(firmwareCommand("{}").getBoolean("autoRetry"));
        assertTrue(Preference.hasPreferenceKey(app(), "isAutomaticFirmwareUpgrade"));
        assertFalse(Preference.getBoolean(app(), "isAutomaticFirmwareUpgrade"));

        assertTrue(firmwareCommand("{\"autoRetry\":true}").getBoolean("autoRetry"));
        assertTrue(Preference.getBoolean(app(), "isAutomaticFirmwareUpgrade"));
        // After {"autoRetry":true} stored true, a payload without the key gets true, not false, so
        // the stored setting is the default.
        assertTrue(firmwareCommand("{\"url\":\"u\"}").getBoolean("autoRetry"));

        // Text that is not JSON is passed through unchanged, and operationId is present as 0,
        // since the -1 fallback is not returned.
        Intent request = call("UPGRADE_FIRMWARE", "not json");
        assertEquals("not json", request.getStringExtra("command"));
        assertEquals(0, request.getIntExtra("operationId", -1));
    }

    @Test
    public void registerSystemAppReceiverLogsEachReplyOnce() {
        CommonUtils.registerSystemAppReceiver(app());
        // The repeated call must not add a second receiver; the count below expects exactly one
        // filter for the reply action.
        CommonUtils.registerSystemAppReceiver(app());
        Intent reply = new Intent("org.wso2.iot.system.service.MESSAGE_PROCESSED");
        reply.putExtra("code", "200").putExtra("status", "done");
        app().sendBroadcast(reply);
        // Broadcasts are delivered on the main looper, so it is idled before the receivers and
        // logs are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(app()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getIntentFilter().hasAction(reply.getAction())).count());
        String log = ShadowLog.getLogsForTag("wsossr").toString();
        assertTrue(log, log.contains("code: 200") && log.contains("status: done"));
    }

    @Test
    public void getPackageRmkNameFindsTheLastAppInOrderAndCachesIt() throws Exception {
        assertEquals("none", CommonUtils.getPackageRmkName(app()));
        install("com.lifepay.ui", "2.0");
        // Still "none" with com.lifepay.ui installed, because the first answer stays cached until
        // resetStatics clears it.
        assertEquals("none", CommonUtils.getPackageRmkName(app()));

        resetStatics();
        install("ru.quaralix.cachboxrmk570", "5.7");
        // With both apps installed and the cache cleared, com.lifepay.ui is returned with its
        // version name, so it is the one picked of the two.
        assertEquals("com.lifepay.ui 2.0", CommonUtils.getPackageRmkName(app()));
    }

    @Test
    public void getBuildModelIsLowercased() {
        ShadowBuild.setModel("MHR-01-F-3-LTB");
        assertEquals("mhr-01-f-3-ltb", CommonUtils.getBuildModel(app()));
    }

    @Test
    public void startOtherActivityLaunchesInANewTask() {
        install("c.d", "1");
        CommonUtils.startOtherActivity(app(), "c.d");
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals("c.d", started.getComponent().getPackageName());
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, which a start from an application
        // Context needs.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        CommonUtils.startOtherActivity(app(), "e.f");
        // A package that is not installed starts nothing and throws nothing.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void startApkFileOpensThePackageInstaller() {
        CommonUtils.startApkFile(app(), "/sdcard/a.apk");
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The path becomes a file: URI typed as an APK archive, so the view intent goes to the
        // package installer.
        assertEquals("file:///sdcard/a.apk", started.getDataString());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }
}
