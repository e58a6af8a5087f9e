/*
 * Runs the game as a MIDlet: startApp builds one GameCanvas, starts the canvas's own thread and
 * shows it, while destroyApp and exit save the game before the platform is told the MIDlet is
 * gone. readStrings decodes a short count followed by that many modified-UTF strings, giving null
 * when a read fails.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * The start: shows one GameCanvas and lets its own thread load the game.
 */
public class GMIDlet extends MIDlet {
    private GameCanvas canvas;

    public void startApp() {
        // Checked so that a resume after pauseApp shows the same canvas and does not start a
        // second thread on it.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            new Thread(this.canvas).start();
        }
        this.canvas.display.setCurrent(this.canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        this.canvas.saveGame();
    }

    public void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    /**
     * Reads a short count and then that many UTF strings.
     */
    public static String[] readStrings(InputStream in) {
        try {
            DataInputStream dataInputStream = new DataInputStream(in);
            String[] strings = new String[dataInputStream.readShort()];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            return strings;
        } catch (IOException e) {
            return null;
        }
    }
}
