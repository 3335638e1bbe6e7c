package com.misaro.speedreadwithspritzapp;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.AbsListView;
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
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import com.brirevik.android.StandInSdk;
import com.brirevik.android.sdk.LoginBrowser;

import standin.server.StandInServer;

/**
 * The start command (not a test: it asserts nothing). The stand-in web service is started and
 * named to the app as its API root; Robolectric builds the Application named in the manifest; this
 * class then plays the rest of the host's part: it opens the launcher activity, prints the visible
 * text of the screen and saves a screenshot under the build directory, then taps each entry of
 * -Dtaps (a view's id name or visible text, or Back) as a finger would, following the activities
 * the app starts, and prints and pictures the screen after each tap. On the system screens the app
 * opens (text-to-speech, accessibility and overlay permission), a tap sets what that screen sets.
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
    private WebView browsed;
    private static final String TTS_SETTINGS = "com.android.settings.TTS_SETTINGS";
    /** The switch on the system screen that lets the app named in its intent draw over other apps. */
    private static final String ALLOW_OVERLAY = "Allow display over other apps";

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
                browse();
                show("tap " + tap.trim());
            }
        }
        if (System.getProperty("speak") != null) {
            speak(System.getProperty("speak"));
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
        // The screen is looked at a second later, when its frames have run their animations and
        // background work (a logout's event flush) has had real time to answer.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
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
    private void tap(String target) throws Exception {
        List<View> windows = windows();
        if (target.equalsIgnoreCase("Back")) {
            back(windows);
            return;
        }
        if (choose(target)) {
            return;
        }
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), target);
            if (view != null) {
                click(view);
                return;
            }
        }
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = scrollTo(windows.get(i), target);
            if (view != null) {
                click(view);
                return;
            }
        }
        System.out.println("-> nothing to tap for '" + target + "'");
    }

    /** A row of a list that is scrolled out of view: the finger scrolls the list down to it first. */
    private View scrollTo(View view, String target) {
        if (view instanceof AbsListView && view.isShown()) {
            AbsListView list = (AbsListView) view;
            for (int position = 0; position < list.getCount(); position++) {
                list.setSelection(position);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                View found = find(list, target);
                if (found != null) {
                    return found;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = scrollTo(((ViewGroup) view).getChildAt(i), target);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The browser's part: the login dialog's WebView loads the sign-in page (the stand-in answers with the redirect at once). */
    private void browse() throws Exception {
        Activity top = activities.isEmpty() || outside != null ? null : activities.peek().get();
        WebView page = top == null ? null : LoginBrowser.findLoginView(top);
        if (page != null && page != browsed) {
            browsed = page;
            System.out.println("-> browser loads " + shadowOf(page).getLastLoadedUrl().split("\\?")[0]);
            LoginBrowser.signIn(top);
            StandInSdk.await("login", () -> top.getFragmentManager().findFragmentByTag("SpritzLoginState") == null);
            settle();
        }
    }

    /** What the system screen the user is on lists: the TTS engines, or the accessibility services. */
    private List<ResolveInfo> systemChoices() {
        String service = outside == null ? null : TTS_SETTINGS.equals(outside.getAction()) ? TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE
                : android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(outside.getAction()) ? AccessibilityService.SERVICE_INTERFACE : null;
        return service == null ? new ArrayList<>() : app.getPackageManager().queryIntentServices(new Intent(service), 0);
    }

    /**
     * A tap on a listed engine or service sets what that system screen sets: the default engine (and,
     * as that screen does, it runs the engine's voice-data check), or the enabled service (which the
     * system then binds and sends events).
     */
    private boolean choose(String target) throws Exception {
        if (overlayScreen() && target.equals(ALLOW_OVERLAY)) {
            ShadowSettings.setCanDrawOverlays(true);
            System.out.println("-> drawing over other apps allowed for " + outside.getData().getSchemeSpecificPart());
            return true;
        }
        for (ResolveInfo choice : systemChoices()) {
            if (target.contentEquals(choice.loadLabel(app.getPackageManager()))) {
                ServiceInfo info = choice.serviceInfo;
                if (TTS_SETTINGS.equals(outside.getAction())) {
                    android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.TTS_DEFAULT_SYNTH, info.packageName);
                    Intent check = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA).setPackage(info.packageName);
                    Activity checker = Robolectric.buildActivity(Class.forName(check.resolveActivity(app.getPackageManager())
                            .getClassName()).asSubclass(Activity.class), check).create().get();
                    System.out.println("-> default engine " + info.packageName + "; voice data check: result "
                            + shadowOf(checker).getResultCode() + ", available " + shadowOf(checker).getResultIntent()
                            .getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES));
                } else {
                    String component = new ComponentName(info.packageName, info.name).flattenToString();
                    android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, component);
                    AccessibilityService bound = Robolectric.buildService(Class.forName(info.name).asSubclass(AccessibilityService.class)).create().get();
                    bound.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
                    System.out.println("-> accessibility service enabled and bound: " + component);
                }
                return true;
            }
        }
        return false;
    }

    private boolean overlayScreen() {
        return outside != null && android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(outside.getAction());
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
            for (ResolveInfo choice : systemChoices()) {
                text.append("  [").append(choice.loadLabel(app.getPackageManager())).append("]\n");
            }
            if (overlayScreen()) {
                text.append("  [").append(ALLOW_OVERLAY).append("] ").append(android.provider.Settings.canDrawOverlays(app) ? "on" : "off").append('\n');
            }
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

    /**
     * The TTS framework's part (-Dspeak): another app speaks the text. The framework starts the
     * engine service and, on its own thread, hands it one synthesis request per sentence or line
     * while the main looper runs and the overlay plays. Prints each word the overlay shows, pictures
     * it every ten words, and when nothing moves for three seconds while a request still waits, the
     * speaking app stops (onStop).
     */
    private void speak(String text) throws Exception {
        TtsService engine = Robolectric.buildService(TtsService.class).create().get();
        AtomicBoolean stopped = new AtomicBoolean();
        Thread synthesis = new Thread(() -> {
            for (String sentence : text.split("(?<=[.!?])\\s+|\\n")) {
                if (!sentence.trim().isEmpty() && !stopped.get()) {
                    System.out.println("-> synthesis request: " + sentence.trim());
                    engine.onSynthesizeText(new SynthesisRequest(sentence.trim(), new Bundle()), new Synthesis());
                }
            }
        }, "synthesis");
        synthesis.start();
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        Bitmap frame = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        View shown = null;
        String word = "";
        int words = 0;
        long quietSince = System.currentTimeMillis();
        while (synthesis.isAlive() || System.currentTimeMillis() - quietSince < 3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                open(started);
                show("engine opens " + started.getComponent().getShortClassName());
            }
            View overlay = null;
            for (View root : windows()) {
                if (((WindowManager.LayoutParams) root.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                    overlay = root;
                }
            }
            if (overlay != null) {
                overlay.draw(new Canvas(frame)); // the frame the display would draw: the reader ticks on it
            }
            String now = overlay == null ? "" : reading(overlay);
            if (overlay != shown) {
                shown = overlay;
                show(overlay == null ? "overlay closed" : "overlay");
                quietSince = System.currentTimeMillis();
            } else if (!now.equals(word)) {
                if (!now.isEmpty()) {
                    System.out.println("  reading: " + now);
                    if (words++ % 10 == 0) {
                        show("reading " + words);
                    }
                }
                quietSince = System.currentTimeMillis();
            } else if (synthesis.isAlive() && System.currentTimeMillis() - quietSince > 3000) {
                System.out.println("-> the speaking app stops: onStop");
                stopped.set(true);
                engine.onStop();
                quietSince = System.currentTimeMillis();
            }
            word = now;
        }
        show("spoken");
    }

    /** What a reader of the overlay sees as the word: the reading panel's word, else the #spritz text. */
    private String reading(View view) throws Exception {
        if (view instanceof com.brirevik.android.spritzdisplay.view.SpritzReadingPanel) {
            Field word = view.getClass().getDeclaredField("currentWord");
            word.setAccessible(true);
            return view.isShown() && word.get(view) != null ? (String) word.get(view) : "";
        }
        if (view instanceof TextView && "spritz".equals(idName(view))) {
            return view.isShown() ? ((TextView) view).getText().toString() : "";
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String word = reading(((ViewGroup) view).getChildAt(i));
            if (!word.isEmpty()) {
                return word;
            }
        }
        return "";
    }

    /** The framework's end of a synthesis request: the engine writes no audio. */
    private static class Synthesis implements SynthesisCallback {
        private boolean started;
        private boolean finished;

        public int getMaxBufferSize() { return 8192; }
        public int start(int sampleRateInHz, int audioFormat, int channelCount) { started = true; return 0; }
        public int audioAvailable(byte[] buffer, int offset, int length) { return 0; }
        public int done() { finished = true; return 0; }
        public void error() { finished = true; }
        public void error(int errorCode) { finished = true; }
        public boolean hasStarted() { return started; }
        public boolean hasFinished() { return finished; }
    }
}
