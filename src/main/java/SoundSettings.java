/*
 * Holds the player's sound, music, vibration and light switches as bits in one byte, and gates
 * each game API call on them. A background run loads the melodies from the /snd resource through
 * readMelody and then starts melody 0. createMenu builds four on/off items from the /sop labels,
 * and onMenuItemChanged writes a changed item back into the bits, so createMenu must run before
 * item changes are reported.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;

import java.io.DataInputStream;
import java.io.IOException;

public class SoundSettings implements Runnable {
	/**
	 * Pairs of values, one pair per tone id, passed as the two arguments of Sound.playTone; ten
	 * entries allow ids 0 to 4.
	 */
	private static final int[] toneTable = { 1000, 100, 1500, 100, 1000, 50, 
		300, 200, 400, 350 };
	
	/**
	 * Grows by three slots when full; melodyCount is the number of slots filled.
	 */
	private Melody[] melodies;
	private int melodyCount;
	
	private String[] labels;
	
	/*
	 * bit 0 sound
	 * bit 1 music
	 * bit 2 vibrate
	 * bit 3 light
	 */
	protected byte flags = 0x1F;
	
	private MenuItem soundItem;
	private MenuItem musicItem;
 	private MenuItem lightItem;
 	private MenuItem vibrateItem;

	public int menuWidth, menuHeight;
	
	public SoundSettings () {
		labels = GMIDlet.readStrings(this.getClass().getResourceAsStream("/sop"));
	}
	public void setFlag (int flag, boolean value) {
	  	if (value) flags |= flag;
	  	else flags &= ~flag;
	  	
	  	// Enabling the light bit switches the light on at once.
	  	if (flag == 8) lightOn();
	}
	public boolean isFlagSet (int flag) {
		return ((flag & flags) > 0);
	}
	public void lightOn () {
		if ((flags & 8) > 0) Light.setLightOn();
	}
	public void lightOff () {
		if ((flags & 8) > 0) Light.setLightOff();
	}
	public void vibrate (int ms) {
		if ((flags & 4) > 0) Vibrator.triggerVibrator(ms);
	}
	public void playTone (int id) {
		// Tone id 2 reads entries 4 and 5, giving 1000 and 50.
		if ((flags & 1) > 0) Sound.playTone(toneTable[id << 1], toneTable[(id << 1) + 1]);
	}
	public void playMelody (int id) {
		if ((flags & 2) > 0) if (melodies != null && id >= 0 && id < melodyCount) melodies[id].play();
	}
	// melody data: count of following shorts, bpm, then pairs of note and duration
	public void readMelody (DataInputStream dis) throws IOException {
		int len, dur, note;
		if (melodies == null) melodies = new Melody[3];
		MelodyComposer composer = new MelodyComposer();
		
		len = dis.readShort();
		composer.setBPM(dis.readShort());
		
		// After the count and the bpm, len minus 1 shorts remain, so starting at len minus 3 and
		// stepping by two runs once per pair: a count of 5 gives two notes. An exception inside
		// the loop is ignored and the loop goes on.
		for (len -= 3; len >= 0; len -= 2) try {
			note = dis.readShort();
			dur = dis.readShort();
			composer.appendNote(note, dur);
		} catch (Exception e) { }
		
		if (melodies.length == melodyCount) {
			Melody[] newMelodies = new Melody[melodyCount + 3];
			System.arraycopy(melodies, 0, newMelodies, 0, melodyCount);
			melodies = newMelodies;
		}
		
		melodies[melodyCount++] = composer.getMelody();
		composer = null;
	}
	public void run () {
		DataInputStream dis = null;
		
		try {
			dis = new DataInputStream (this.getClass().getResourceAsStream("/snd"));
			if (dis == null) return;

			// The loop ends only through an exception, such as reaching the end of the stream; the
			// handler then closes the stream and plays the first melody.
			for (;;) readMelody(dis);
		} catch (Exception e) {
			try {
				if (dis != null) dis.close();
			} catch (Exception f) { }
			playMelody(0);
		}
	}
	public Menu createMenu () {
		Menu menu = new Menu(menuWidth, menuHeight, 0);
		String[] onoff = { labels[4], labels[5] };
		menu.setText(1, labels[0]);
		soundItem = menu.addItem (0, onoff);
		// Index 0 of each item means on and 1 means off, matching onMenuItemChanged.
		if (!isFlagSet(1)) soundItem.setSelectedIndex(1);
		menu.setText(1, labels[1]);
		musicItem = menu.addItem (0, onoff);
		if (!isFlagSet(2)) musicItem.setSelectedIndex(1);
		menu.setText(1, labels[2]);
		vibrateItem = menu.addItem (0, onoff);
		if (!isFlagSet(4)) vibrateItem.setSelectedIndex(1);
		menu.setText(1, labels[3]);
		lightItem = menu.addItem (0, onoff);
		if (!isFlagSet(8)) lightItem.setSelectedIndex(1);
		menu.show();
		
		return menu;
	}
	public void onMenuItemChanged (MenuItem item) {
		if (item == null) return;
		
		if (item == soundItem) setFlag (1, soundItem.getSelectedIndex() == 0);
		else if (item == musicItem) setFlag (2, musicItem.getSelectedIndex() == 0);
		else if (item == vibrateItem) setFlag (4, vibrateItem.getSelectedIndex() == 0);
		if (item == lightItem) setFlag (8, lightItem.getSelectedIndex() == 0);
	}
}
