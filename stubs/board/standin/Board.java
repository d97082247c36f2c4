/*
 * Everything is installed in the constructor. configure then fills the settings provider,
 * broadcast and touch drain the main looper afterwards, and one CleanupService controller with its
 * running start id lasts across deliverStartedServices calls.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.BoardServiceRegistry;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;

import com.norletor.cleanup.service.CleanupService;
import com.norletor.cleanup.ui.CleanUPActivity;
import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.commonframework.provider.AdvancedSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Board stand-in (run-time): installs what the board's firmware and its other apps give the
 * Cleanup app (the update, IO-control and persistence services under their names, the
 * advanced-settings and launcher settings providers, the browser and launcher packages, two other
 * apps' cleanup receivers), and plays the part of Android that Robolectric leaves to its caller:
 * starting the service and the activity that the app asked for.
 */
public final class Board {

    public static final String BROWSER_PACKAGE = "org.chromium.chrome";
    public static final String LAUNCHER_PACKAGE = "com.android.launcher3";

    public final UpdateService updateService = new UpdateService();
    public final IOControlService ioControl = new IOControlService();
    public final PersistenceStorage storage = new PersistenceStorage();
    public final AdvancedSettingsProvider settings;
    public final LauncherSettingsProvider launcher;
    public final OtherAppReceiver[] otherApps = {new OtherAppReceiver(), new OtherAppReceiver()};

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CleanupService> service;
    private int startId;

    public Board() {
        BoardServiceRegistry.register("SMARTAMX0UpdateService", updateService);
        BoardServiceRegistry.register("SMARTIOControlBSqService", ioControl);
        BoardServiceRegistry.register("SMARTPersistenceStorageService", storage);
        settings = Robolectric.buildContentProvider(AdvancedSettingsProvider.class)
                .create(AdvancedSettings.AUTHORITY).get();
        launcher = Robolectric.buildContentProvider(LauncherSettingsProvider.class)
                .create(LauncherSettingsProvider.AUTHORITY).get();
        installPackage(BROWSER_PACKAGE, null);
        installPackage(LAUNCHER_PACKAGE, LauncherSettingsProvider.AUTHORITY);
        for (OtherAppReceiver receiver : otherApps) {
            app.registerReceiver(receiver, new IntentFilter("com.norletor.kappiq.ui.cleunupui.CLEANUP"),
                    Application.RECEIVER_EXPORTED);
        }
    }

    private void installPackage(String packageName, String providerAuthority) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        if (providerAuthority != null) {
            ProviderInfo provider = new ProviderInfo();
            provider.packageName = packageName;
            provider.name = packageName + ".SettingsProvider";
            provider.authority = providerAuthority;
            provider.applicationInfo = info.applicationInfo;
            info.providers = new ProviderInfo[] {provider};
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Setup complete, the cleanup policy in seconds, and the browser, other-apps and launcher parts. */
    public void configure(int policySeconds, boolean browser, boolean otherApps, boolean launcher) {
        Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", 1);
        settings.set("board_reset_policy_key", policySeconds);
        settings.set("board_reset_browser_key", browser ? 1 : 0);
        settings.set("board_reset_other_apps_key", otherApps ? 1 : 0);
        settings.set("board_restore_launcher_iq_pro_key", launcher ? 1 : 0);
    }

    /** Android's part: sends a broadcast and delivers it to the manifest's receiver. */
    public void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    /** Android's part: starts CleanupService (created once) with each intent the app asked for. */
    public CleanupService deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(CleanupService.class, intent).create();
            }
            // Start ids run 1, 2, 3 across all calls; only the first intent also creates the
            // service.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        return (service != null) ? service.get() : null;
    }

    /** Android's part: opens the activity that the app asked for, or gives null when none was. */
    public ActivityController<CleanUPActivity> openStartedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup() also starts, resumes and shows the activity; each call takes one queued intent.
        return (intent == null) ? null : Robolectric.buildActivity(CleanUPActivity.class, intent).setup();
    }

    /** The board's part: a touch on the panel, told to the update service's user-activity subscribers. */
    public void touch() {
        try {
            updateService.triggerUserActivity(SMARTUpdateService.TOUCH_ACTIVITY);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper's time run in 100 ms steps until the condition holds, 30 s at most. Each
     * step also waits 10 ms of real time for the app's worker thread (the launcher calls).
     */
    public boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // 300 steps of 100 ms make the 30 s limit, and the condition is checked once more after
        // the last step.
        for (int step = 0; step < 300 && !condition.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
