/*
 * Handles the game's audio and vibration: nine effect sounds built at construction, one music
 * sound at a time, and two on/off flags loaded from a record store named settings. Each play
 * method does nothing while soundOn is false. The music methods first call stopMusic, so the
 * previous tune is stopped and released before a new one is created.
 */
package TaldaRo;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.rms.RecordStore;

public class SoundManager {
	/**
	 * One sound per row of sfxData, indexed by the id passed to playSfx; ids outside 0 to 8 throw.
	 */
	private Sound[] sounds;
	public boolean vibrationOn;
	public boolean soundOn;
	public Sound music;
	
	public SoundManager() {
		sounds = new Sound[9];
		for (int n=0; n<sounds.length;n++) {
			sounds[n] = new Sound(sfxData[n],1);
		}
		RecordStore rs = null;
		try {
			// Opening creates the store if it is absent. With a record count other than one, a
			// record {1,1} is added and both flags start on; otherwise record 1 holds one byte per
			// flag, sound then vibration, and only the value 1 means on. If any step throws, the
			// exception is printed and any flag not yet assigned stays false.
			rs = RecordStore.openRecordStore("settings",true);
			if (rs.getNumRecords()!=1) {
				byte[] buf = {1,1};
				int record = rs.addRecord(buf,0,2);
				soundOn = true;
				vibrationOn = true;
				System.out.println("Create record " + record);
			} else {
				byte[] record = rs.getRecord(1);
					soundOn = record[0]==1;
					vibrationOn = record[1]==1;
					System.out.println("Read record");
				}
			rs.closeRecordStore();	
		} catch (Exception e) {
			System.out.println("Sound Manager " + e);
		}
	}
	
	public void playSfx(int id) {
		if (soundOn) {
			sounds[id].setGain(70);
			// Gain 70 and a single play; the same sound object is reused on every call.
			sounds[id].play(1);
		}
	}
	
	public void vibrate() {
		// Any exception from the vibration call is ignored, so callers never see one; the
		// vibration lasts 500 ms.
		try {
		if (vibrationOn) {
			DeviceControl.startVibra(30,500L);
		}
		} catch (Exception e) {
			
		}
	}
	
	public void playTheme() {
		if (soundOn) {
			stopMusic();
			music = new Sound(themeData,1);
			music.setGain(90);
			// Loop count 0 repeats the theme until stopMusic; the win and lose tunes pass 1 and
			// play once.
			music.play(0);
		}
	}
	
	public void stopMusic() {
		if (music!=null) {
			music.stop();
			music.release();
		}
		// Clearing the reference makes a second stopMusic call do nothing.
		music = null;
	}
	
	public void playLose() {
		if (soundOn) {
			stopMusic();
			music = new Sound(loseData,1);
			music.setGain(90);
			music.play(1);		
		}
	}
	
	/**
	 * Stops only the music; an effect that is already playing is not stopped here.
	 */
	public void silence() {
		stopMusic();
	}
	
	public void playWin() {
		if (soundOn) {
			stopMusic();
			music = new Sound(winData,1);
			music.setGain(90);
			music.play(1);		
		}
	}
	
	public void stopAll() {
		stopMusic();
	}
	
	private static final short[][] beepNotes = {
		{988,90,830,90},
		{988,90,830,90},
		{988,90,830,90},
		{988,90,830,90},
		{988,90,830,90},
		{988,90,830,90},
		{988,90,830,90},
		{988,90,830,90},
		{988,90,830,90},
	};
	
	private static final byte[] themeData = { 2,74, 58, 64, 4, 1,-13,20,-125,72,73,-88,25,-127,-90,21,-127, 24, 16,
    -127, 24, 19, 97, 24, 32,-48, 8, 65, 68, 80,-109,-112, 81, 24, 36,-28,13, 64,
   -84, 11, 64,-52, 13, 64,-27, 20, 70,-119, 57, 69, 17,-94, 78, 81, 68,104,-109,
   -108, 81, 26, 36,-56,20, 69, 9, 57, 5, 17,-126, 78, 64,-44, 10,-64,-76, 12,-64,
   -44, 14, 81, 68,104,-109,-108, 81, 26, 36,-27, 20, 70,-119, 57, 69, 17,-94, 76,
  -128,-47, 72, 64,-28, 20, 70,  4,-32, 84,-92,-32, 86,  4,-32, 70,  5, 96,-109,
   80, 33,  3, 80, 33,  3, 80, 33,  3, 80, 51,  2,-80, 32,-62,113, 43, 21, 17,-118,
   77,  0,-84,  8, 64,-84, 11, 64,-84, 10, 64,-84,  8, 64,-84, 11, 64,-84, 10, 64,
  -84,  8, 64,-84, 11, 64,-84, 10, 64,-84,  8, 64,-84, 11, 64,-84, 11, 64,-51, 13,
   80,-51, 13, 80,-51, 13, 80,-51, 13, 80,-51, 13, 80,-51, 13, 80,-77, 10,-64,-124,
   10,-64,-76, 10,-64,-92, 10,-64,-124, 10,-64,-76, 10,-64,-92, 10,-64,-124, 10,
  -64,-76, 10,-64,-92, 10,-64,-124, 10,-64,-76, 10,-64,-76, 12,-48,-75, 12,-48,-75,
   12,-48,-75, 12,-48,-75, 12,-48,-75, 12,-48,-75, 13, 48,-31, 72, 65, 68,104,-109,
  -108, 53, 67, 37, 33,  3,-108, 57, 67,-108, 57,  3, 84, 53, 67, 84, 53,  3, 52, 51,
   67, 52, 51,  2,-44, 45, 66,-44, 43,  2,112, 43,  2,-48, 42,  5, 21,-95,106, 21,
  -95, 74, 17,-126, 77, 64,-27, 20, 70,-119, 57, 67, 84, 45,  2,-80, 43, 66,-44, 51,
   67, 84, 57, 69, 17,-95, 58, 21,-95, 90, 22,-95, 90, 20,-95, 24, 36,-44, 14, 81,
   68,104,-109,-108, 53, 66,-48, 43,  3, 72,  0,
	};
	
	private static final byte[] winData = {2, 74, 58, 64, 4, 0,33,28,-126,113,41,19,17,41,   
18,-15, 53,18,-111, 47, 19,113, 47, 19,  81,73,40,-109,64, 0  
	};
	private static final byte[] loseData = {2 ,74,58,64,4,0,33,28,-126,-52,48,-61,44,73,22,32,-29,82,70,-88,57,82,76,34,-62,   -59,0
	};
	/**
	 * Nine rows, matching the length of the sounds array.
	 */
	private static final byte[][] sfxData = { 
		{2, 74, 58, 64, 4, 0,23,40,-110,84,35,68,28,-95,-86,24,-95, 106,20,-95,42,0,0, },
		{2,74,58,64,4,0,9,40,-126,84,35,64,0,},
		{2,74,58,64,4,0,13,40,-94,52,73,-102,21,-96,0,},
		{2,74,58,64,4,0,23,40,-110,52,39,66,-76,47,67,52,55,69,17,-95,58,0,0,},
		{2,74,58,64,4,0,15,40,-126,-44,73,-86,32,-115,0,0,},
		{2,74,58,64,4,0,15,40,-126,-44,73,-86,32,-115,0,0,},
		{2,74,58,64,4,0,21,40,-125,48,73,24,20,-127,-104,40,-116,10,64,0,},
		{2,74,58,64,4,0,27,40,-94,-48,73,104,40,-76,18,90,10,45,4,-106,-128,0,},
		{2,74,58,64,4,0,27,40,-94,-48,73,104,40,-76,18,90,10,45,4,-106,-128,0,},
	};
}
