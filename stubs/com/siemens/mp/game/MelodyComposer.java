// Stand-in for the Siemens phone's melody composer (com.siemens.mp.game.MelodyComposer): it
// counts the notes appended and hands them on as a Melody that prints what the phone would play.
package com.siemens.mp.game;

public class MelodyComposer {
    private int bpm;
    private int notes;

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    /**
     * Note and length are ignored here and only counted. The phone's composer keeps them for play.
     */
    public void appendNote(int note, int length) {
        notes++;
    }

    public Melody getMelody() {
        return new Melody(bpm, notes);
    }
}
