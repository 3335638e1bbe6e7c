package com.misaro.speedreadwithspritzapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;

/**
 * The start command (not a test: it asserts nothing). The stand-in web service is started and
 * named to the app as its API root; Robolectric builds the Application named in the manifest; this
 * class then plays the rest of the host's part: it opens the launcher activity, prints the visible
 * text of the screen and saves a screenshot under the build directory, then taps each entry of
 * -Dtaps (a view's id name or visible text, or Back) as a finger would, following the activities
 * the app starts, and prints and pictures the screen after each tap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static StandInServer webService;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /** A screen of another app the user is on (system settings, browser), or null. */
    private Intent outside;
    private int shots;

    /** The web service's part: runs before the Application is built, so App reads the API root. */
    @BeforeClass
    public static void startWebService() throws Exception {
        webService = StandInServer.start();
        System.setProperty("spritz.apiRoot", webService.getApiRoot());
        System.out.println("web service (stand-in): " + webService.getApiRoot());
    }

    @AfterClass
    public static void stopWebService() {
        webService.stop();
    }

    @Test
    public void start() throws Exception {
        webService.registerClient(app.getString(R.string.client_id), app.getString(R.string.client_secret));
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        show("start");
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                tap(tap.trim());
                settle();
                show("tap " + tap.trim());
            }
        }
    }

    /** The activity manager's part: builds an activity of this app, or leaves for another app's screen. */
    private void open(Intent intent) throws Exception {
        ComponentName component = intent.getComponent() != null
                ? intent.getComponent() : intent.resolveActivity(app.getPackageManager());
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            leaveApp(intent);
            return;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(component.getClassName()).asSubclass(Activity.class), intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
            return;
        }
        if (!activities.isEmpty()) {
            cover(activities.peek());
        }
        activities.push(controller.start().postCreate(null).resume().visible());
    }

    /** Another app's screen: the user is there until Back. */
    private void leaveApp(Intent intent) {
        System.out.println("-> outside the app: " + intent);
        if (!activities.isEmpty()) {
            cover(activities.peek());
        }
        outside = intent;
    }

    private void cover(ActivityController<? extends Activity> controller) {
        controller.pause().stop();
        controller.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
    }

    private void uncover(ActivityController<? extends Activity> controller) {
        controller.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
        controller.restart().resume();
    }

    /** Runs what is due on the main thread, builds started activities and closes finished ones. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            open(started);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ActivityController<? extends Activity> top = activities.peek();
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                close(controller, controller == top && outside == null);
            }
        }
        if (top != activities.peek() && outside == null && !activities.isEmpty()) {
            uncover(activities.peek());
        }
        // The screen is looked at a second later, when its frames have run their animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void close(ActivityController<? extends Activity> controller, boolean resumed) {
        View decor = controller.get().getWindow().getDecorView();
        if (resumed) {
            controller.pause().stop();
        }
        controller.destroy();
        activities.remove(controller);
        if (decor.isAttachedToWindow()) {
            app.getSystemService(WindowManager.class).removeViewImmediate(decor);
        }
    }

    /** The finger: Back, or a tap on the first view in the topmost window that matches. */
    private void tap(String target) {
        List<View> windows = windows();
        if (target.equalsIgnoreCase("Back")) {
            back(windows);
            return;
        }
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), target);
            if (view != null) {
                click(view);
                return;
            }
        }
        System.out.println("-> nothing to tap for '" + target + "'");
    }

    private void back(List<View> windows) {
        if (outside != null) {
            outside = null;
            if (!activities.isEmpty()) {
                uncover(activities.peek());
            }
        } else if (!activities.isEmpty() && !windows.isEmpty()
                && windows.get(windows.size() - 1) == activities.peek().get().getWindow().getDecorView()) {
            activities.peek().get().onBackPressed();
        } else if (!windows.isEmpty()) {
            View top = windows.get(windows.size() - 1);
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    private View find(View view, String target) {
        if (!view.isShown()) {
            return null;
        }
        if (target.equals(idName(view)) || (view instanceof TextView
                && target.contentEquals(((TextView) view).getText()))
                || (view.getContentDescription() != null && target.contentEquals(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), target);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A row of a list (or preference screen) is an item click; anything else clicks its nearest clickable. */
    private void click(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable() && v.isEnabled()) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    /** Visible window roots, bottom to top: activities, dialogs, overlays. */
    private List<View> windows() {
        List<View> shown = new ArrayList<>();
        if (outside == null) {
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                if (root.isShown()) {
                    shown.add(root);
                }
            }
        }
        return shown;
    }

    /** Prints the visible text of the screen and saves its picture. */
    private void show(String step) throws Exception {
        StringBuilder text = new StringBuilder("=== " + step + " ===\n");
        if (outside != null) {
            text.append("(outside the app: ").append(outside.getAction()).append(' ')
                    .append(outside.getDataString() == null ? "" : outside.getDataString()).append(")\n");
        } else if (windows().isEmpty()) {
            text.append("(home screen: the app has no window)\n");
        }
        for (View root : windows()) {
            text.append("--- window ").append(root.getLayoutParams() instanceof WindowManager.LayoutParams
                    ? ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle() : "").append('\n');
            describe(root, text);
        }
        System.out.print(text);
        System.out.println("picture: " + picture(step));
    }

    private void describe(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        String id = idName(view);
        CharSequence words = view instanceof TextView ? ((TextView) view).getText() : null;
        if (words != null && words.length() > 0) {
            text.append(view.isClickable() ? "  [" + words + "]" : "  " + words)
                    .append(id == null ? "" : "  #" + id).append('\n');
        } else if (id != null && view.isClickable()) {
            text.append("  [#").append(id).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), text);
            }
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** As the window's own frame would, draws at the present time, so view animations show their state now. */
    private void setDrawingTime(View root) throws Exception {
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(root);
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        drawingTime.setLong(info, SystemClock.uptimeMillis());
    }

    /** Draws the visible windows onto one screen; a window smaller than the screen is centred. */
    private File picture(String step) throws Exception {
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        for (View root : windows()) {
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
                }
            }
            canvas.save();
            canvas.translate(Math.max(0, (bitmap.getWidth() - root.getWidth()) / 2),
                    Math.max(0, (bitmap.getHeight() - root.getHeight()) / 2));
            setDrawingTime(root);
            root.draw(canvas);
            canvas.restore();
        }
        File file = new File(System.getProperty("buildDir", "target"),
                String.format("start-%02d-%s.png", shots++, step.replaceAll("[^A-Za-z0-9]+", "_")));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
