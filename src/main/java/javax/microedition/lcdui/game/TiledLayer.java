/*
 * Presents the tiled-layer interface without keeping any tile data. The constructor and every
 * method only write an error under the tag "Android Wrapper", and methods that return a value give
 * 0.
 */
package javax.microedition.lcdui.game;

import android.util.Log;

import javax.microedition.wrapper.Graphics;
import javax.microedition.wrapper.Image;

public class TiledLayer extends Layer {
	
	
	/**
	 * Sets neither width nor height, so the inherited getWidth and getHeight stay 0, and a Sprite
	 * collision test treats this layer as a zero-size box at its position.
	 */
	public TiledLayer(int p0, int p1, Image p2, int p3, int p4) {
	super();
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public  javax/microedition/lcdui/game/TiledLayer(int p0, int p1, javax.microedition.lcdui.Image p2, int p3, int p4)");
	}
	
	/**
	 * Returns 0 for every request, so each animated tile created here gets the same index.
	 */
	public int createAnimatedTile(int p0){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public  createAnimatedTile(int p0)");
		return 0;
	}
	
	/**
	 * Setters record nothing, so getCell still returns 0 for every cell afterwards.
	 */
	public void setCell(int p0, int p1, int p2){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public  setCell(int p0, int p1, int p2)");
	}
	
	public void fillCells(int p0, int p1, int p2, int p3, int p4){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public  fillCells(int p0, int p1, int p2, int p3, int p4)");
	}
	
	public void setStaticTileSet(Image p0, int p1, int p2){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public  setStaticTileSet(javax.microedition.lcdui.Image p0, int p1, int p2)");
	}
	
	@Override
	public final void paint(Graphics p0){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public final  paint(javax.microedition.lcdui.Graphics p0)");
	}
	
		
	public int getAnimatedTile(int p0){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public  getAnimatedTile(int p0)");
		return 0;
	}	
	
	public void setAnimatedTile(int p0, int p1){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public  setAnimatedTile(int p0, int p1)");
	}
	
	public int getCell(int p0, int p1){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public  getCell(int p0, int p1)");
		return 0;
	}
	
	/**
	 * Cell size, column count and row count all report 0, so integer division by any of them
	 * throws ArithmeticException.
	 */
	public final int getCellWidth(){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public final  getCellWidth()");
		return 0;
	}
	
	public final int getCellHeight(){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public final  getCellHeight()");
	return 0;}
	
	public final int getColumns(){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public final  getColumns()");
	return 0;
	}
	
	public final int getRows(){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/TiledLayer :: public final  getRows()");return 0;
	}
	
}
