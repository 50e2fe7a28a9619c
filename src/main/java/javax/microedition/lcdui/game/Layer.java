/*
 * Holds the position, size and visibility shared by drawable layers; subclasses set width and
 * height and supply paint.
 */
package javax.microedition.lcdui.game;

import javax.microedition.wrapper.Graphics;

public abstract class Layer {

	private boolean visible = true;

	protected int width;
	protected int height;
	
	private int x, y;

	public final int getWidth() {
		return width;
	}
	public final int getX(){
		return x;
	}
	
	public void setPosition(int x, int y){
		this.x = x;
		this.y = y;
	}
	
	public abstract void paint(Graphics g);
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final int getY(){
		return y;
	}
	
	/**
	 * Shifts relative to the current position: from (10, 5), move(-3, 2) gives (7, 7).
	 */
	public void move(int offsetX, int offsetY){
		this.x += offsetX;
		this.y += offsetY;
	}
	public final int getHeight() {
		return height;
	}
	
	public final boolean isVisible() {
		return visible;
	}
	
}
