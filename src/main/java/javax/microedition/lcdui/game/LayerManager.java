/*
 * Presents the layer-manager interface but keeps no state. Every method, the constructor included,
 * only writes an error to the Android log under the tag "Android Wrapper".
 */
package javax.microedition.lcdui.game;

import android.util.Log;

import javax.microedition.wrapper.Graphics;

public class LayerManager {
	
	
	public LayerManager() {
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/LayerManager :: public  javax/microedition/lcdui/game/LayerManager()");	
	}
	
	/**
	 * Always 0, since append and insert store nothing, so loops bounded by this size never run.
	 */
	public int getSize(){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/LayerManager :: public  getSize()");
		return 0;
	}
	
	/**
	 * Returns null for every index, negative ones included, without any bounds check.
	 */
	public Layer getLayerAt(int p0){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/LayerManager :: public  getLayerAt(int p0)");
		return null;
	}
	
	public void setViewWindow(int p0, int p1, int p2, int p3){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/LayerManager :: public  setViewWindow(int p0, int p1, int p2, int p3)");	
	}
	
	public void append(Layer p0){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/LayerManager :: public  append(javax.microedition.lcdui.game.Layer p0)");	
	}
	public void insert(Layer p0, int p1){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/LayerManager :: public  insert(javax.microedition.lcdui.game.Layer p0, int p1)");
	}
	
	/**
	 * Draws nothing on the given graphics, and the view window passed to setViewWindow is not kept
	 * either.
	 */
	public void paint(Graphics p0, int p1, int p2){	
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/LayerManager :: public  paint(javax.microedition.lcdui.Graphics p0, int p1, int p2)");
	}
	
	public void remove(Layer p0){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/LayerManager :: public  remove(javax.microedition.lcdui.game.Layer p0)");
	}
	
}
