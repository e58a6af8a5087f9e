import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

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
    static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, PRESS = -26;
    private static Common emulator;
    static GameCanvas canvas;

    /** Starts the game and waits for its main menu. */
    static GameCanvas start() throws Exception {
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
                public boolean platformRequest(String url) { return false; }
            };
            emulator = new Common(context);
            emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--appclassloader", "system", "GMIDlet" })),
                    new DeviceEntry("Siemens keys", null, "org/microemu/device/default/siemens.xml", true, false), J2SEDevice.class);
        }
        emulator.initMIDlet(true);
        canvas = null;
        for (int i = 0; i < 100 && canvas == null; ++i) {
            Thread.sleep(50);
            canvas = (GameCanvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        }
        waitFor(0);
        return canvas;
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        }
    }

    static int state() throws Exception {
        return ((Integer) get(canvas, "state")).intValue();
    }

    /** Waits up to 20 s for the canvas to reach the state. */
    static void waitFor(int state) throws Exception {
        for (int i = 0; i < 400 && state() != state; ++i) {
            Thread.sleep(50);
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + ", waited for " + state);
        }
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
