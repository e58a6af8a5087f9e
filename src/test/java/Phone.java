import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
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

/**
 * Runs the game headless in MicroEmulator, as its Headless mode does, with the Siemens key
 * profile and record stores in memory, and drives the real canvas with key codes.
 */
public class Phone {
    /**
     * Negative codes are the soft and arrow keys of the Siemens key profile set up in restart.
     * Digits are pressed as their chars, such as '6'.
     */
    static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, PRESS = -26;
    private static Common emulator;
    static GameCanvas canvas;

    /** Starts the game unless it runs, for tests that need the device. */
    static void ready() throws Exception {
        // Only checks that a canvas was ever started, not that it is still shown.
        if (canvas == null) {
            start();
        }
    }

    /** Starts the game with no saved record and waits for its main menu. */
    static GameCanvas start() throws Exception {
        stop();
        // Before the first emulator there is nothing to delete, since records live only in its
        // memory store. A missing store throws, and that is ignored.
        if (emulator != null) {
            try {
                RecordStore.deleteRecordStore("s_l");
            } catch (Exception noRecord) {
            }
        }
        return restart();
    }

    /** Starts the game again, keeping what the last one saved. */
    static GameCanvas restart() throws Exception {
        stop();
        // The emulator is built once and reused, so its in-memory records outlive a restart.
        if (emulator == null) {
            EmulatorContext context = new EmulatorContext() {
                private DisplayComponent displayComponent = new NoUiDisplayComponent();
                private InputMethod inputMethod = new J2SEInputMethod();
                private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public java.io.InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                // Platform requests are always refused.
                public boolean platformRequest(String url) { return false; }
            };
            emulator = new Common(context);
            // The system class loader makes the game's classes the test's own, so the GameCanvas
            // cast below does not fail. "memory" keeps record stores off disk.
            emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--appclassloader", "system", "GMIDlet" })),
                    new DeviceEntry("Siemens keys", null, "org/microemu/device/default/siemens.xml", true, false), J2SEDevice.class);
        }
        emulator.initMIDlet(true);
        // Waits for a new canvas, so the one left from the last run is not taken for it.
        until(() -> display().getCurrent() instanceof GameCanvas && display().getCurrent() != canvas);
        canvas = (GameCanvas) display().getCurrent();
        // State 0 is the main menu.
        waitFor(0);
        return canvas;
    }

    /** Ends a running game the way the Exit item does, its level loop first. */
    private static void stop() throws Exception {
        // Does nothing unless this canvas is still the one on the display.
        if (canvas != null && display() != null && display().getCurrent() == canvas) {
            GameLoop stage = (GameLoop) get(canvas, "stage");
            if (stage != null) {
                stage.stopThread();
            }
            // Exit only once Enemy.nodes is null, failing after 20 s if it never becomes null.
            until(() -> Enemy.nodes == null);
            ((GMIDlet) get(canvas, "midlet")).exit();
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int... keyCodes) throws Exception {
        DisplayAccess display = display();
        for (int keyCode : keyCodes) {
            display.keyPressed(keyCode);
            display.keyReleased(keyCode);
            // Keys are queued as events; a call made serially after them runs once they are done.
            CountDownLatch done = new CountDownLatch(1);
            // Runs after the queued key events, so the key has been handled before the next one is
            // pressed.
            display.getDisplay().callSerially(done::countDown);
            // After 5 s it goes on without failing.
            done.await(5, TimeUnit.SECONDS);
        }
    }

    /** Presses keys in play, each once the level loop has taken the one before. */
    static void play(int... keyCodes) throws Exception {
        // Read once, so every key goes to the level running at the call.
        GameLoop stage = (GameLoop) get(canvas, "stage");
        for (int keyCode : keyCodes) {
            press(keyCode);
            until(() -> !((Boolean) get(stage, "keyPending")).booleanValue());
        }
    }

    static int state() throws Exception {
        return ((Integer) get(canvas, "state")).intValue();
    }

    static String text(int index) throws Exception {
        return ((String[]) get(canvas, "texts"))[index];
    }

    /** Waits up to 20 s for the canvas to reach the state. */
    static void waitFor(int state) throws Exception {
        until(() -> state() == state);
    }

    /** Waits up to 20 s for the condition. */
    static void until(Callable<Boolean> condition) throws Exception {
        // 400 tries of 50 ms make the 20 s, plus the time the checks take.
        for (int i = 0; i < 400; ++i) {
            if (condition.call().booleanValue()) {
                return;
            }
            Thread.sleep(50);
        }
        // The state is added only when a canvas exists.
        throw new AssertionError("waited 20 s in vain" + (canvas != null ? ", state " + state() : ""));
    }

    /** What the stand-ins print while the action runs. */
    interface Action {
        void run() throws Exception;
    }

    /**
     * Captures everything printed while the action runs, including output from other threads such
     * as the Siemens classes. System.out is restored even if the action throws.
     */
    static String printed(Action action) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    /** The lines a menu shows, one per line. */
    static String lines(Menu menu) throws Exception {
        StringBuffer lines = new StringBuffer();
        for (Object item : (java.util.Vector) get(menu, "items")) {
            for (String line : ((MenuItem) item).lines) {
                // Puts newlines between lines, not after the last one. An empty menu gives "".
                lines.append(lines.length() > 0 ? "\n" : "").append(line);
            }
        }
        return lines.toString();
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // Walks up the superclasses for private or inherited fields. If none declares the field,
        // the NoSuchFieldException of the topmost class is thrown.
        for (Class type = target.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
