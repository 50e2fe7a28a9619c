/*
 * Adapts the game canvas onto the wrapper canvas class. The constructor records the key-event
 * flag, and each drawing and key-polling method only writes an error under the tag "Android
 * Wrapper", returning null or 0 where a value is due.
 */
package javax.microedition.lcdui.game;

import android.util.Log;

import javax.microedition.wrapper.Graphics;

public abstract class GameCanvas extends javax.microedition.wrapper.GameCanvas {
	
	protected GameCanvas(boolean suppressKeyEvents) {
		this.suppressKeyEvents = suppressKeyEvents;
	}

	private boolean suppressKeyEvents;
	
	/**
	 * Callers receive null, so drawing through the result throws NullPointerException.
	 */
	protected Graphics getGraphics(){
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/GameCanvas :: protected  getGraphics()");
	return null;
	}
	
	public void flushGraphics(int p0, int p1, int p2, int p3){
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/GameCanvas :: public  flushGraphics(int p0, int p1, int p2, int p3)");
	}
	
	@Override
	public void paint(Graphics graphics){
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/GameCanvas :: public  paint(javax.microedition.lcdui.Graphics p0)");
	}
	
	/**
	 * Returns an empty mask, so testing any flag below, such as getKeyStates() & FIRE_PRESSED,
	 * yields 0.
	 */
	public int getKeyStates(){
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/GameCanvas :: public  getKeyStates()");
	return 0;
	}
	
	public void flushGraphics(){
		Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/GameCanvas :: public  flushGraphics()");
	}
	
	/**
	 * Each key constant is a distinct power of two, so several can be combined with bitwise OR;
	 * UP_PRESSED | FIRE_PRESSED gives 258.
	 */
	public static final int GAME_D_PRESSED = 4096;//0x1000;	
	public static final int DOWN_PRESSED = 64;	// 0x40	
	public static final int GAME_B_PRESSED = 1024;//0x400;	
	public static final int GAME_C_PRESSED = 2048;//0x800;	
	public static final int GAME_A_PRESSED = 512;	// 0x200	
	public static final int FIRE_PRESSED = 256;	// 0x100	
	public static final int RIGHT_PRESSED = 32;	// 0x20	
	public static final int LEFT_PRESSED = 4;	// 0x4	
	public static final int UP_PRESSED = 2;	// 0x2	
}
