package com.ixvizo.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.facebook.react.bridge.JSStandIn;
import com.facebook.react.bridge.ReactContext;
import com.ixvizo.oprnbase.base.OPRNBaseApplication;
import com.ixvizo.stubs.cloud.CloudServer;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.MeshNode;
import com.ixvizo.stubs.ble.WifiBridgeNode;
import com.videogo.openapi.bean.EZStorageStatus;
import com.videogo.standin.Camera;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the app under Robolectric as a phone would: starts the launcher activity of the manifest,
 * follows every activity it starts (finished ones are destroyed, CLEAR_TASK clears the stack),
 * prints each screen and dialog reached and every message to JS, and takes commands:
 * "Module.method [json args]" (a JS call), "open Activity name=text name:={json as Bundle} ...",
 * "back", "notifications on|off", "relaunch" (start again in the same process), "wait ms" or "show ms" (the top
 * screen drawn for ms, in real time and on the looper's clock), "cloud on", "cloud firmware CLASS SKU SOURCETYPE
 * VERSION [SIZE]", "bridge on [password]|off" (the stand-in BLE mesh), "ezviz SERIAL" (a stand-in camera's state), and the phone's
 * side: "permission allow|deny", "pick FILE...", "location LAT,LNG", "wifi join SSID BSSID IP GATEWAY" (PhoneCommands)
 * and the finger's: "click", "touch", "drag", "item", "type", "text" (Finger). A screen started for a result hands its result
 * back to the screen that asked; toasts are printed.
 */
public class AppRunner {
    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<JSStandIn.Call> pending = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> paused = new HashSet<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    /** Who asked for the result of each screen started for one. */
    private final Map<ActivityController<? extends Activity>, Asker> askers = new HashMap<>();
    private final Set<Toast> toasts = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Finger finger;
    /** The screen outside the app on show, if any (its intent), and who asked for its result. */
    private Intent outside;
    private Asker outsideAsker;
    private Dialog dialog;
    private CloudServer cloud;

    /** The screen that asked for a result and the intent it started. */
    private record Asker(Activity screen, Intent request) {
    }

    public AppRunner(PrintStream out) {
        this.out = out;
        this.finger = new Finger(app, out);
        PhoneCommands.setUp(app);
        JSStandIn.addListener(m -> {
            if (!m.module.equals("Promise")) {
                out.println("js: " + m);
            }
        });
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public void launch() {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
        settle();
    }

    public void run(String command) {
        out.println("> " + command);
        String[] words = command.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "open": open(intent(arg), null); break;
            case "back": back(); break;
            case "notifications":
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(arg.equals("on"));
                break;
            case "relaunch":
                while (!stack.isEmpty()) {
                    close(stack.remove(stack.size() - 1));
                }
                launch();
                break;
            case "wait": case "show": Finger.frames(top() == null ? null : top().getWindow().getDecorView(), Long.parseLong(arg)); break;
            case "push": PushCommands.run(app, arg, out); break;
            case "cloud": cloud(arg.split("\\s+")); break;
            case "bridge": bridge(arg.split("\\s+")); break;
            case "sig": SigCommands.run(app, arg, out); break;
            case "ezviz": ezviz(arg); break;
            case "permission": permission(arg.equals("allow")); break;
            case "pick": pick(arg.split("\\s+")); break;
            case "location": case "wifi": PhoneCommands.run(app, words[0], arg, out); break;
            case "click": case "touch": case "drag": case "item": case "type": case "text":
                finger.run(words[0], arg, root -> root != top().getWindow().peekDecorView() && stack.stream().anyMatch(c -> c.get().getWindow().peekDecorView() == root));
                break;
            default: call(words[0], arg);
        }
        settle();
    }

    /**
     * "cloud on": the cloud stand-in on loopback; the SDK's cloud hosts and device access point go to it.
     * "cloud firmware CLASS SKU SOURCETYPE VERSION [SIZE]": a firmware file of SIZE bytes (100) ending with its version.
     */
    private void cloud(String[] words) {
        try {
            if (words[0].equals("firmware")) {
                int version = Integer.decode(words[4]);
                byte[] image = new byte[words.length > 5 ? Integer.parseInt(words[5]) : 100];
                for (int i = 0; i < image.length; i++) {
                    image[i] = (byte) (i * 7);
                }
                image[image.length - 2] = (byte) (version >> 8);
                image[image.length - 1] = (byte) version;
                cloud.publishFirmware(Integer.decode(words[1]), Integer.decode(words[2]), Integer.decode(words[3]), version, image);
                out.println("cloud: firmware published, " + image.length + " bytes");
            } else {
                cloud = CloudServer.start(0);
                out.println("cloud: " + cloud.url());
            }
        } catch (IOException | RuntimeException e) {
            out.println("cloud: " + e);
        }
    }

    /** "ezviz SERIAL": what the stand-in camera keeps. */
    private void ezviz(String serial) {
        Camera camera = Camera.find(serial);
        if (camera == null) {
            out.println("ezviz: no camera " + serial);
            return;
        }
        StringBuilder storages = new StringBuilder();
        for (EZStorageStatus storage : camera.storageStatus()) {
            storages.append(storages.length() == 0 ? "" : ", ").append(storage.getName()).append('=').append(storage.getStatus());
        }
        out.println("ezviz: " + serial + " online=" + camera.online + " wifi=" + camera.wifiSsid + " storages=[" + storages
                + "] pan=" + camera.pan + " tilt=" + camera.tilt + " videoLevel=" + camera.videoLevel
                + " talking=" + camera.talking + " records=" + camera.records.size());
    }

    /** "permission allow|deny": the user's answer on the system's permission screen; the asking screen gets the result. */
    private void permission(boolean allow) {
        String[] names = outside == null ? null : outside.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (names == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(outside.getAction())) {
            out.println("no permission asked");
            return;
        }
        if (allow) {
            shadowOf(app).grantPermissions(names);
        } else {
            shadowOf(app).denyPermissions(names);
        }
        answerPermissions(names);
    }

    private void answerPermissions(String[] names) {
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = app.checkSelfPermission(names[i]);
        }
        out.println("permission: " + String.join(",", names) + " " + Arrays.toString(results));
        returnFromOutside(Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** "pick FILE...": the system picker the app opened hands back these files. */
    private void pick(String[] files) {
        if (outside == null || outsideAsker == null) {
            out.println("no picker open");
            return;
        }
        Intent result = new Intent().setData(Uri.fromFile(new File(files[0])));
        ClipData clip = ClipData.newRawUri("", result.getData());
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(new File(files[i]))));
        }
        result.setClipData(clip);
        returnFromOutside(Activity.RESULT_OK, result);
    }

    /** The screen outside the app closes: its result (if one was asked for) goes to the screen that asked. */
    private void returnFromOutside(int resultCode, Intent result) {
        Asker asker = outsideAsker;
        outside = null;
        outsideAsker = null;
        if (asker != null) {
            shadowOf(asker.screen()).receiveResult(asker.request(), resultCode, result);
        }
        resumeTop();
    }

    private void call(String name, String json) {
        int dot = name.indexOf('.');
        try {
            ReactContext context = OPRNBaseApplication.getInstance().getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
            JSStandIn.Call call = JSStandIn.call(context, name.substring(0, dot), name.substring(dot + 1), json);
            HostModules.drainWorkers(context, name.substring(0, dot));
            pending.add(call);
        } catch (RuntimeException | Error e) {
            out.println(name + " => error " + e);
        }
    }

    /**
     * "bridge on [password]": the stand-in BLE mesh with three lights, a sensor, a curtain and a BLE-to-Wi-Fi bridge
     * (MACs A1B2C3D4E501..06; the bridge's routers in range Home/secret, a wired child D1D2D3D4D5D6 of class 0x300,
     * SKU 1), factory-new or in the network of the password (short ids 2..6, the bridge 7); "bridge off".
     */
    private void bridge(String[] words) {
        if (words[0].equals("off")) {
            if (MeshBridge.current() != null) {
                MeshBridge.current().off();
            }
            return;
        }
        MeshNode[] nodes = {MeshNode.light("A1B2C3D4E501"), MeshNode.light("A1B2C3D4E502"), MeshNode.light("A1B2C3D4E503"),
                MeshNode.sensor("A1B2C3D4E504"), MeshNode.curtain("A1B2C3D4E505")};
        for (int i = 0; words.length > 1 && i < nodes.length; i++) {
            nodes[i].inNetwork(words[1], i + 2);
        }
        WifiBridgeNode wifiBridge = new WifiBridgeNode("A1B2C3D4E506").router("Home", "secret").child("D1D2D3D4D5D6", 0x300, 1);
        if (words.length > 1) {
            wifiBridge.inNetwork(words[1], 7);
        }
        nodes = Arrays.copyOf(nodes, nodes.length + 1);
        nodes[nodes.length - 1] = wifiBridge;
        MeshBridge.on(nodes).setLog(line -> out.println("bridge: " + line));
    }

    /** An intent for an activity of the manifest (by simple name) with string and Bundle extras. */
    private Intent intent(String arg) {
        String[] words = arg.split("\\s+");
        Intent intent = new Intent();
        try {
            for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (info.name.endsWith("." + words[0])) {
                    intent.setClassName(app, info.name);
                }
            }
            for (int i = 1; i < words.length; i++) {
                int eq = words[i].indexOf('=');
                if (words[i].charAt(eq - 1) == ':') {
                    intent.putExtra(words[i].substring(0, eq - 1), bundle(new JSONObject(words[i].substring(eq + 1))));
                } else {
                    intent.putExtra(words[i].substring(0, eq), words[i].substring(eq + 1));
                }
            }
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            throw new IllegalArgumentException(arg, e);
        }
        return intent;
    }

    private static Bundle bundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, bundle((JSONObject) value));
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }

    private void back() {
        if (outside != null) {
            returnFromOutside(Activity.RESULT_CANCELED, null);
        } else if (top() != null) {
            top().onBackPressed();
        }
    }

    /** Runs posted work, then follows started and finished activities until nothing changes. */
    public void settle() {
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                IntentForResult started = ReflectionHelpers.callInstanceMethod(
                        Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()), "getNextStartedActivityForResult");
                open(next, started != null && started.requestCode >= 0 && top() != null ? new Asker(top(), next) : null);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    ActivityController<? extends Activity> finished = stack.remove(i);
                    Asker asker = askers.remove(finished);
                    if (asker != null && !asker.screen().isDestroyed()) {
                        shadowOf(asker.screen()).receiveResult(asker.request(), shadowOf(finished.get()).getResultCode(),
                                shadowOf(finished.get()).getResultIntent());
                    }
                    if (wasTop && !stack.isEmpty() && outside == null) {
                        pause(finished);
                        resumeTop();
                    }
                    close(finished);
                    changed = true;
                }
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != dialog && latest.isShowing()) {
                dialog = latest;
                out.println("dialog: " + Finger.texts(latest.getWindow().getDecorView()));
            }
            for (Toast toast : shadowOf(app).getShownToasts()) {
                if (toasts.add(toast)) {
                    ShadowToast shadow = Shadow.extract(toast);
                    out.println("toast: " + (toast.getView() != null ? Finger.texts(toast.getView()) : ReflectionHelpers.getField(shadow, "text")));
                }
            }
        }
        for (JSStandIn.Call call : new ArrayList<>(pending)) {
            if (!call.result().equals("pending")) {
                pending.remove(call);
                String result = call.result();
                out.println(call.name + " => " + (result.length() > 300 ? result.substring(0, 300) + "..." : result));
            }
        }
    }

    /** Opens the screen of the intent; asker: the screen that asked for its result and the intent, or null. */
    private void open(Intent intent, Asker asker) {
        // The app's screen: the manifest resolves the intent to one of the app's activities.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> cls = null;
        try {
            if (resolved != null && resolved.activityInfo.packageName.equals(app.getPackageName())) {
                cls = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
            }
        } catch (ClassNotFoundException ignored) {
        }
        if (cls == null) {
            out.println("screen: (outside the app) " + intent.getAction());
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            if (outside == null && !stack.isEmpty()) {
                outside = intent;
                outsideAsker = asker;
                if (names == null) {
                    stopTop();
                } else {
                    pause(stack.get(stack.size() - 1)); // the permission screen shows over the app's
                }
                // As the phone does: permissions all granted before are answered without asking.
                if (names != null && Arrays.stream(names).allMatch(n -> app.checkSelfPermission(n) == PackageManager.PERMISSION_GRANTED)) {
                    answerPermissions(names);
                }
            }
            return;
        }
        // As Android does: the old screen pauses, the new one starts, then the old one stops.
        List<ActivityController<? extends Activity>> below = new ArrayList<>(stack);
        if (!stack.isEmpty() && !top().isFinishing()) {
            pause(stack.get(stack.size() - 1));
        }
        out.println("screen: " + cls.getSimpleName());
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        if (asker != null) {
            askers.put(stack.get(stack.size() - 1), asker);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : below) {
                stack.remove(controller);
                close(controller);
            }
        } else if (!below.isEmpty() && paused.remove(below.get(below.size() - 1))) {
            below.get(below.size() - 1).stop();
            stopped.add(below.get(below.size() - 1));
        }
    }

    private void pause(ActivityController<? extends Activity> controller) {
        if (!stopped.contains(controller) && paused.add(controller)) {
            controller.pause();
        }
    }

    private void stopTop() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        pause(top);
        if (paused.remove(top)) {
            top.stop();
            stopped.add(top);
        }
    }

    private void resumeTop() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        if (stopped.remove(top)) {
            out.println("screen: " + top.get().getClass().getSimpleName() + " (back)");
            top.restart().resume();
        } else if (paused.remove(top)) {
            out.println("screen: " + top.get().getClass().getSimpleName() + " (back)");
            top.resume();
        }
    }

    private void close(ActivityController<? extends Activity> controller) {
        if (!stopped.remove(controller)) {
            pause(controller);
            paused.remove(controller);
            controller.stop();
        }
        controller.destroy();
    }
}
