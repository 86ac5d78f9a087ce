package com.ixvizo.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

/**
 * AppRunner's commands for what the user's finger and keyboard do, on the views of the windows on show
 * (pop-up windows and dialogs first, then the top screen; the screens below are not reached), by id name
 * ("tv_title", "android:id/minute") or React tag:
 * "touch ID [X Y] [MS]", "drag ID DX DY", "item ID N [CELL]", "type ID TEXT", "text ID", "click ID".
 * Before a finger lands the window is laid out and the view scrolled into sight; after it lifts,
 * about 400 ms of frames run with the window drawn (as on a phone, in both clocks).
 */
public class Finger {
    private final Application app;
    private final PrintStream out;

    public Finger(Application app, PrintStream out) {
        this.app = app;
        this.out = out;
    }

    public void run(String command, String arg, Predicate<View> screenBelow) {
        String[] words = arg.trim().split("\\s+");
        View view = find(words[0], screenBelow);
        if (view == null) {
            out.println("no view " + words[0]);
            return;
        }
        switch (command) {
            case "click": click(view); break;
            case "touch":
                float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
                if (words.length >= 3) {
                    x = Float.parseFloat(words[1]);
                    y = Float.parseFloat(words[2]);
                }
                touch(view, x, y, words.length == 2 || words.length == 4 ? Long.parseLong(words[words.length - 1]) : 0);
                break;
            case "drag": drag(view, Float.parseFloat(words[1]), Float.parseFloat(words[2])); break;
            case "item": item(view, Integer.parseInt(words[1]), words.length > 2 ? words[2] : null); break;
            case "type": type(view, arg.trim().substring(words[0].length()).trim()); break;
            default: out.println("text " + words[0] + ": " + text(view));
        }
    }

    /** The view of that id (a resource name, or a number: a React tag) on the windows on show, the topmost window first. */
    private View find(String idName, Predicate<View> screenBelow) {
        int id = idName.matches("\\d+") ? Integer.parseInt(idName) : id(idName);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = windows.get(i);
            if (root.getVisibility() != View.VISIBLE || screenBelow.test(root)) continue;
            View view = id == 0 ? null : root.findViewById(id);
            if (view != null) return view;
        }
        return null;
    }

    /** The id of a name of the app's ("tv_title") or of another package ("android:id/minute"). */
    private int id(String name) {
        return name.contains(":") ? app.getResources().getIdentifier(name, null, null) : app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** A click on the view, or on its nearest clickable parent when it has no listener. */
    private void click(View view) {
        View target = view;
        while (!target.hasOnClickListeners() && !target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /** A finger pressed at (x, y) inside the view and lifted after ms (0: a tap, down and up with no frame between). */
    public void touch(View view, float x, float y, long ms) {
        int[] at = land(view);
        long down = SystemClock.uptimeMillis();
        dispatch(view, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y);
        if (ms > 0) {
            frames(view.getRootView(), ms);
        }
        dispatch(view, down, MotionEvent.ACTION_UP, at[0] + x, at[1] + y);
        frames(view.getRootView(), 400);
    }

    private void drag(View view, float dx, float dy) {
        int[] at = land(view);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        dispatch(view, down, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            frames(view.getRootView(), 20);
            dispatch(view, down, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10);
        }
        dispatch(view, down, MotionEvent.ACTION_UP, x + dx, y + dy);
        frames(view.getRootView(), 400);
    }

    /** A tap on row n of a list (on the view cell of that row). */
    private void item(View list, int n, String cell) {
        if (list instanceof ListView) {
            ((ListView) list).setSelection(n);
        } else if (list instanceof RecyclerView) {
            ((RecyclerView) list).scrollToPosition(n);
        }
        land(list);
        View row = row(list, n);
        if (row == null) {
            out.println("no row " + n);
            return;
        }
        View target = cell == null ? row : row.findViewById(id(cell));
        if (target == null) {
            out.println("no view " + cell + " in row " + n);
        } else {
            touch(target, target.getWidth() / 2f, target.getHeight() / 2f, 0);
        }
    }

    private static View row(View list, int n) {
        if (list instanceof AdapterView) {
            return ((AdapterView<?>) list).getChildAt(n - ((AdapterView<?>) list).getFirstVisiblePosition());
        }
        RecyclerView.ViewHolder holder = list instanceof RecyclerView ? ((RecyclerView) list).findViewHolderForAdapterPosition(n) : null;
        return holder == null ? null : holder.itemView;
    }

    /** Text typed into a field at its cursor. */
    private void type(View view, String text) {
        if (!(view instanceof EditText)) {
            out.println("not a text field");
            return;
        }
        land(view);
        view.requestFocus();
        EditText field = (EditText) view;
        Editable editable = field.getText();
        int start = Math.max(0, field.getSelectionStart()), end = Math.max(0, field.getSelectionEnd());
        editable.replace(Math.min(start, end), Math.max(start, end), text);
        frames(view.getRootView(), 20);
    }

    /** "[shown text] visibility", or for a list "N rows 0:[texts] 1:..." (the rows laid out). */
    private static String text(View view) {
        String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
        int rows = view instanceof AdapterView ? ((AdapterView<?>) view).getCount()
                : view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null ? ((RecyclerView) view).getAdapter().getItemCount() : -1;
        if (rows < 0) {
            return texts(view) + " " + visibility;
        }
        StringBuilder sb = new StringBuilder(rows + " rows");
        for (int i = 0; i < rows; i++) {
            View row = row(view, i);
            if (row != null) {
                sb.append(' ').append(i).append(':').append(texts(row));
            }
        }
        return sb + " " + visibility;
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) {
                    sb.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }

    /** The window laid out and the view scrolled into sight; its place in the window. */
    private static int[] land(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at;
    }

    private static void dispatch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The window drawn every 20 ms for ms, in real time and on the looper's clock. */
    public static void frames(View root, long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (root != null) root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
