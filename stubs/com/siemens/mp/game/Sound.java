// Stand-in for the Siemens phone's tone generator (com.siemens.mp.game.Sound): the device is not
// rebuilt, the call prints one line saying what the phone would play.
package com.siemens.mp.game;

public class Sound {

    public static void playTone(int frequency, int duration) {
        System.out.println("Tone: " + frequency + " Hz, " + duration + " ms");
    }
}
