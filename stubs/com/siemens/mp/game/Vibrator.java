// Stand-in for the Siemens phone's vibrator (com.siemens.mp.game.Vibrator): the device is not
// rebuilt, the call prints one line saying what the phone would do.
package com.siemens.mp.game;

public class Vibrator {

    public static void triggerVibrator(int duration) {
        System.out.println("Vibrator: " + duration + " ms");
    }
}
