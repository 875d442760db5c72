package com.dalnotia.peerbox.testing;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs a MIDlet in MicroEmulator without a window, as the emulator's own headless mode does, and drives its screens. */
public final class Emulator implements EmulatorContext {

    public final List<String> platformRequests = new CopyOnWriteArrayList<>();
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    private final Common common = new Common(this);

    /** Starts the MIDlet class with the emulator's own start options; the record store lives in memory. */
    public static Emulator start(String midlet, String... options) {
        Emulator emulator = new Emulator();
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system"));
        params.addAll(Arrays.asList(options));
        params.add(midlet);
        emulator.common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.common.initMIDlet(true);
        return emulator;
    }

    /** What of the app outlives it in this JVM and is ended before a restart, as the phone ends it with the app. */
    public static Runnable beforeRestart = () -> { };

    /** Starts the MIDlet again over the same record store, as a second launch on the phone. */
    public void restart() {
        beforeRestart.run();
        common.initMIDlet(true);
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** Waits up to ten seconds for the condition. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Waits until the current screen has this title. */
    public Displayable awaitTitle(String title) {
        await("screen '" + title + "'", () -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    /** Presses the command with this label on the current screen. */
    public void press(String label) {
        Displayable d = current();
        for (Object c : (Vector<?>) call(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) call(d, "getCommandListener")).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on " + d.getTitle());
    }

    /** Presses the key of this game action (Canvas.DOWN, Canvas.FIRE, ...) on the current Canvas. */
    public void key(int gameAction) {
        Canvas canvas = (Canvas) current();
        try {
            Method m = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
            m.setAccessible(true);
            m.invoke(canvas, canvas.getKeyCode(gameAction));
        } catch (NoSuchMethodException e) {
            throw new AssertionError(canvas.getClass() + " takes no keys");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of a Form's string items and text fields, in order; "" for any other screen. */
    public static String text(Displayable d) {
        StringBuilder text = new StringBuilder();
        if (!(d instanceof Form)) {
            return "";
        }
        Form form = (Form) d;
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            text.append(item instanceof StringItem ? ((StringItem) item).getText()
                    : item instanceof TextField ? ((TextField) item).getString() : "").append('\n');
        }
        return text.toString();
    }

    /** Types into the text field with this label on the current Form. */
    public void type(String label, String value) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                ((TextField) form.get(i)).setString(value);
                return;
            }
        }
        throw new AssertionError("no field '" + label + "'");
    }

    /** Whether the MIDlet has ended (notifyDestroyed). */
    public static boolean destroyed(MIDlet midlet) {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    private static Object call(Object target, String name) {
        try {
            Method m = Displayable.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        platformRequests.add(url);
        return false;
    }
}
