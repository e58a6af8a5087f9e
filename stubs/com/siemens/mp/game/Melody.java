// Stand-in for a Siemens phone melody (com.siemens.mp.game.Melody), made by MelodyComposer: the
// speaker is not rebuilt, play prints one line saying what the phone would play.
package com.siemens.mp.game;

public class Melody {
    private final int bpm;
    private final int notes;

    Melody(int bpm, int notes) {
        this.bpm = bpm;
        this.notes = notes;
    }

    public void play() {
        System.out.println("Melody: " + notes + " notes at " + bpm + " bpm");
    }
}
