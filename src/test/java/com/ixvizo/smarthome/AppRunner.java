package com.ixvizo.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.JSStandIn;
import com.facebook.react.bridge.ReactContext;
import com.ixvizo.oprnbase.base.OPRNBaseApplication;
import com.ixvizo.stubs.cloud.CloudServer;
import com.ixvizo.stubs.ble.MeshBridge;
import com.ixvizo.stubs.ble.MeshNode;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Runs the app under Robolectric as a phone would: starts the launcher activity of the manifest,
 * follows every activity it starts (finished ones are destroyed, CLEAR_TASK clears the stack),
 * prints each screen and dialog reached and every message to JS, and takes commands:
 * "Module.method [json args]" (a JS call), "open Activity name=text name:={json as Bundle} ...",
 * "click id_name", "back", "notifications on|off", "relaunch" (start again in the same process), "wait ms",
 * "cloud on", "show ms" (the top screen drawn for ms of real time), "bridge on [password]|off" (the stand-in BLE mesh).
 */
public class AppRunner {
    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<JSStandIn.Call> pending = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> paused = new HashSet<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    private boolean outside;
    private Dialog dialog;

    public AppRunner(PrintStream out) {
        this.out = out;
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
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
    }

    public void run(String command) {
        out.println("> " + command);
        String[] words = command.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "open": open(intent(arg)); break;
            case "click": click(arg); break;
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
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg))); break;
            case "push": PushCommands.run(app, arg, out); break;
            case "cloud": cloudOn(); break;
            case "show": show(Long.parseLong(arg)); break;
            case "bridge": bridge(arg.split("\\s+")); break;
            case "sig": SigCommands.run(app, arg, out); break;
            default: call(words[0], arg);
        }
        settle();
    }

    /** "cloud on": the cloud stand-in on loopback; the SDK's cloud hosts and device access point go to it. */
    private void cloudOn() {
        try {
            out.println("cloud: " + CloudServer.start(0).url());
        } catch (IOException e) {
            out.println("cloud: " + e);
        }
    }

    private void call(String name, String json) {
        int dot = name.indexOf('.');
        try {
            ReactContext context = OPRNBaseApplication.getInstance().getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
            HostModules.register(context, name.substring(0, dot));
            JSStandIn.Call call = JSStandIn.call(context, name.substring(0, dot), name.substring(dot + 1), json);
            HostModules.drainWorkers(context, name.substring(0, dot));
            pending.add(call);
        } catch (RuntimeException | Error e) {
            out.println(name + " => error " + e);
        }
    }

    /**
     * "bridge on [password]": the stand-in BLE mesh with three lights, a sensor and a curtain (MACs
     * A1B2C3D4E501..05), factory-new or in the network of the password (short ids 2..6); "bridge off".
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

    private void click(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null && top() != null) {
            view = top().findViewById(id);
        }
        if (view == null) {
            out.println("no view " + idName);
        } else {
            view.performClick();
        }
    }

    /** The top screen on show for ms of real time: drawn every 20 ms (views that load or animate on the clock). */
    private void show(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (top() != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            View decor = top().getWindow().getDecorView();
            decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void back() {
        if (outside) {
            outside = false;
            resumeTop();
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
                open(next);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    ActivityController<? extends Activity> finished = stack.remove(i);
                    if (wasTop && !stack.isEmpty() && !outside) {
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
                out.println("dialog: " + texts(latest.getWindow().getDecorView()));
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

    private void open(Intent intent) {
        String target = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        Class<? extends Activity> cls = null;
        try {
            cls = target == null ? null : Class.forName(target).asSubclass(Activity.class);
        } catch (ClassNotFoundException ignored) {
        }
        if (cls == null || !target.startsWith(app.getPackageName())) {
            out.println("screen: (outside the app) " + intent.getAction());
            if (!outside && !stack.isEmpty()) {
                outside = true;
                stopTop();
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

    private static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
