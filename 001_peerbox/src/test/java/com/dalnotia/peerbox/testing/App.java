package com.dalnotia.peerbox.testing;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.storage.FileInfoStore;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.view.TitledCanvas;
import com.dalnotia.peerbox.visual.BaseForm;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.MainScreen;
import com.dalnotia.peerbox.visual.PurchaseManager;
import com.dalnotia.peerbox.visual.ProgressForm;
import com.dalnotia.peerbox.visual.Channels.SearchForm;
import com.dalnotia.peerbox.visual.UserProfile.MyProfileForm;

/** The app (MobilBoom) in the emulator: its start, its screens' texts and the waits its background threads need. */
public final class App {

    private App() {
    }

    public static String text(String key) {
        return LocalizedStrings.getString(key);
    }

    /**
     * Starts the app anew (see newStart) with these emulator options and waits for its start question (Go Online /
     * offline).
     */
    public static Emulator start(String... options) {
        newStart();
        Emulator emulator = Emulator.start(MobilBoom.class.getName(), options);
        Emulator.await("the start question", () -> emulator.current() instanceof Alert);
        return emulator;
    }

    /** Answers the start question: Go Online (and waits for the app entry) or stay offline; waits for the menu. */
    public static void answer(Emulator emulator, boolean online) {
        emulator.press(text(online ? "cnct" : "ofmod"));
        if (online) {
            Emulator.await("the app entry", () -> MobilBoom.getInstance().appVersion == 97);
        }
        Emulator.await("the main menu", () -> emulator.current() instanceof MainScreen);
    }

    /** Starts the app and answers the start question. */
    public static Emulator start(boolean online, String... options) {
        Emulator emulator = start(options);
        answer(emulator, online);
        return emulator;
    }

    /** Stores a video account (as after its login) while the start question shows. */
    public static void account(String nick, String vimei) {
        // the app's own threads open the same record store meanwhile
        Emulator.await("the account in the record store", () -> {
            try {
                FileInfoStore.getInstance().setVideoImei(vimei);
                FileInfoStore.getInstance().setNick(nick);
                return nick.equals(FileInfoStore.getInstance().getNick());
            } catch (RuntimeException e) {
                return false;
            }
        });
        // the settings (a static of this JVM) cache it
        SettingsManager.getInstance().setOutputDirectory(vimei);
    }

    /**
     * The app's singletons of an earlier start in this JVM go, as on a new start of the phone (whose new emulator
     * has an empty record store): the settings (with the registration id and the account), the downloads, the
     * online state, My Stuff and the channel search. The one place where tests reset the app's static state, with
     * StandIn's reset of the eDonkey server list and connection.
     */
    public static void newStart() {
        MyProfileForm.clearInstance();
        SearchForm.resetInstance();
        try {
            for (Class<?> c : new Class<?>[] {PurchaseManager.class, SettingsManager.class}) {
                set(c, "instance", null, null);
            }
            set(SettingsManager.class, "online", null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a (static, with a null target) field. */
    public static void set(Class<?> owner, String field, Object target, Object value)
            throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Reads a field, private or not. */
    public static Object get(Class<?> owner, String field, Object target) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts drawn on a canvas screen (details, messages, questions), one a line. */
    public static String page(Displayable screen) {
        StringBuilder s = new StringBuilder();
        for (Object e : (Vector<?>) get(TitledCanvas.class, "elements", screen)) {
            String[] lines = (String[]) get(e.getClass(), "lines", e);
            Object text = lines != null ? String.join(" ", lines) : get(e.getClass(), "text", e);
            if (text != null) {
                s.append(text).append('\n');
            }
        }
        return s.toString();
    }

    /** The row titles of a list. */
    public static List<String> rows(BaseForm list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getItemCount(); i++) {
            rows.add(list.getMenuItem(i).getTitle());
        }
        return rows;
    }

    /** The labels of a screen's commands. */
    public static List<String> commands(Displayable d) {
        List<String> labels = new ArrayList<>();
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            for (Object c : (Vector<?>) m.invoke(d)) {
                labels.add(((Command) c).getLabel());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return labels;
    }

    /** A key on a list whose keys BaseForm handles. */
    public static void key(BaseForm list, int gameAction) {
        try {
            Method m = BaseForm.class.getDeclaredMethod("keyPressed", int.class);
            m.setAccessible(true);
            m.invoke(list, list.getKeyCode(gameAction));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the list's selection down to this row. */
    public static void select(BaseForm list, int row) {
        while (list.getSelectedIndex() != row) {
            key(list, list.getSelectedIndex() < row ? Canvas.DOWN : Canvas.UP);
        }
    }

    /** Waits for the main menu, moves its selection to the item with this number and selects it. */
    public static void menu(Emulator emulator, int item) {
        MainScreen menu = (MainScreen) awaitScreen(emulator, "the main menu", d -> d instanceof MainScreen);
        int selected;
        while ((selected = (Integer) get(MainScreen.class, "nowSelected", menu)) != item) {
            emulator.key(selected < item ? Canvas.DOWN : Canvas.UP);
        }
        emulator.press(text("mssl"));
    }

    /** Shows a screen, as an alert's time-out or dismissal does, and waits until it is current. */
    public static <T extends Displayable> T show(Emulator emulator, T screen) {
        MobilBoom.getInstance().show(screen);
        Emulator.await("the screen again", () -> emulator.current() == screen);
        return screen;
    }

    /** Waits for a screen of this kind (see awaitScreen) and returns it. */
    public static <T extends Displayable> T await(Emulator emulator, Class<T> kind) {
        return kind.cast(awaitScreen(emulator, kind.getSimpleName(), kind::isInstance));
    }

    /** Waits for an alert and returns its text. */
    public static String alertText(Emulator emulator) {
        return await(emulator, Alert.class).getString();
    }

    /** Presses a command and answers the question (ConfirmForm) that follows with Yes. */
    public static void pressAndConfirm(Emulator emulator, String label) {
        emulator.press(label);
        await(emulator, ConfirmForm.class);
        emulator.press(text("yscmd"));
    }

    /**
     * Waits for a screen with this condition. A wait screen (ProgressForm) is shown from a thread of its own,
     * started before the request: under load that thread can come after the stand-in's fast answer and cover the
     * answer's screen already shown. Once the wait screens' threads are done, such a late wait screen is put back
     * behind the answer, which is returned.
     */
    public static Displayable awaitScreen(Emulator emulator, String what, Predicate<Displayable> condition) {
        Displayable[] found = new Displayable[1];
        Emulator.await(what, () -> condition.test(found[0] = emulator.current()));
        Emulator.await("the wait screens' threads", () -> !running(App::waitScreenTask));
        if (emulator.current() != found[0] && emulator.current() instanceof ProgressForm) {
            show(emulator, found[0]);
        }
        return found[0];
    }

    /**
     * A question answered Yes (ConfirmForm) waits on a thread of its own for the alert that follows (polling every
     * 100 ms, up to 6 s), then for the alert to go, and then shows the question's return screen: that must happen
     * before the next step, and before the next test's app, whose screens it would cover.
     */
    public static void questionsDone() {
        Emulator.await("the questions' waits", () -> !running(App::question));
    }

    /** The question's thread of ConfirmForm. */
    private static boolean question(StackTraceElement f) {
        return f.getClassName().equals(ConfirmForm.class.getName() + "$1");
    }

    /**
     * Waits until the questions' threads have seen the alert shown (the user reads it): an alert that goes before
     * they poll it leaves them waiting for it 6 s and without the return screen. The thread waits for the alert in
     * ConfirmForm's lines before 144 (its first loop) and for the alert to go after it.
     */
    public static void alertSeen() {
        Emulator.await("the question to see the alert", () -> !running(App::waitingForAlert));
    }

    private static boolean waitingForAlert(StackTraceElement f) {
        return question(f) && f.getLineNumber() < 144;
    }

    /**
     * Dismisses the alert that answered a question, as the user does, and waits for the question's return; an alert
     * that comes meanwhile (a download's end) is dismissed too, or the question would wait for it to go.
     */
    public static void dismiss(Emulator emulator, Displayable alertsScreen) {
        alertSeen();
        if (running(App::question)) {
            endQuestions(alertsScreen, false);
        } else {
            show(emulator, alertsScreen);
        }
    }

    /**
     * At the end of a test: the questions still waiting get an alert, which then goes, so that they end now and not
     * over the next test's app (whose start question is an alert too). An app that has ended has no display: its
     * questions end at their next look at it.
     */
    public static void endQuestions() {
        if (MobilBoom.getInstance() != null && Emulator.destroyed(MobilBoom.getInstance())) {
            Emulator.await("the ended app's questions", () -> !running(App::question));
            return;
        }
        endQuestions(MobilBoom.getInstance() == null ? null : MobilBoom.getInstance().getMainScreen(), true);
    }

    private static void endQuestions(Displayable back, boolean showAlert) {
        if (!running(App::question)) {
            return;
        }
        Display display = MobilBoom.getDisplay();
        Emulator.await("the questions' waits to end", () -> {
            if (!running(App::question)) {
                return true;
            }
            boolean alert = display.getCurrent() instanceof Alert;
            if (!running(App::waitingForAlert)) {
                if (alert) {
                    display.setCurrent(back);
                }
            } else if (!alert && showAlert) {
                display.setCurrent(new Alert("end of the test"));
            }
            return false;
        });
    }

    /**
     * Whether a wait screen's thread is still to show its screen (or a thread just started is not yet running).
     * StandIn holds the app's requests until they are not, as a phone's slow network does.
     */
    static boolean waitScreenPending() {
        return running(App::waitScreenTask);
    }

    /** The app's tasks whose thread only shows a wait screen, started before the request it waits for. */
    private static final List<String> WAIT_SCREEN_TASKS = Arrays.asList("LoginWaitTask", "ForgotPasswordWaitTask",
            "WaitFormTask", "RegistrationLoadTask", "FavoritesLoadTask", "PagedItemListLoader", "BrowseChannelsLoader",
            "FriendsLoader");

    /** A thread's run of a task that shows a wait screen. */
    private static boolean waitScreenTask(StackTraceElement f) {
        String c = f.getClassName();
        return f.getMethodName().equals("run") && c.startsWith("com.dalnotia.peerbox.")
                && WAIT_SCREEN_TASKS.contains(c.substring(c.lastIndexOf('.') + 1));
    }

    /** Whether a live thread is in a frame of this kind, or started and not yet running (no frames yet). */
    private static boolean running(Predicate<StackTraceElement> frame) {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread()
                && (Arrays.stream(e.getValue()).anyMatch(frame) || e.getValue().length == 0
                        && e.getKey().getThreadGroup() != null && !"system".equals(e.getKey().getThreadGroup().getName())));
    }

    /** A request to the music service, made by another phone. */
    public static void request(String pathAndQuery) throws Exception {
        try (InputStream in = new URL("http://api.musicservice.example" + pathAndQuery).openStream()) {
            while (in.read() >= 0) {
                // the answer is not needed
            }
        }
    }
}
