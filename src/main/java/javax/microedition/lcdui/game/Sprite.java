/*
 * Draws one frame of an image cut into a grid of equal-sized frames. setImage fixes the frame size
 * and builds a default sequence listing every raw frame, which setFrameSequence may replace. The
 * current frame is a position in that sequence, moved by setFrame, nextFrame and prevFrame. paint
 * looks up the raw frame, finds its cell in the grid and draws it at the layer position with the
 * stored transform, while collision checks compare bounding boxes only.
 */
package javax.microedition.lcdui.game;

import android.util.Log;

import javax.microedition.wrapper.Graphics;
import javax.microedition.wrapper.Image;

public class Sprite extends Layer {
	
	/**
	 * Transform codes are passed unchanged to drawRegion as its transform argument, and
	 * setTransform stores any int without checking it.
	 */
	public static final int TRANS_ROT90 = 5;	        // 0x0005	
	public static final int TRANS_NONE = 0;	        // 0x0000	    
	public static final int TRANS_ROT180 = 3;	    // 0x0003	    
	public static final int TRANS_ROT270 = 6;	    // 0x0006	    
	public static final int TRANS_MIRROR = 2;	    // 0x0002	    
	public static final int TRANS_MIRROR_ROT90 = 7;	// 0x0007	    
	public static final int TRANS_MIRROR_ROT180 = 1;// 0x0001	   
	public static final int TRANS_MIRROR_ROT270 = 4;// 0x0004	    

	private Image image;
	private int frame;
	private int transform;
	private int[] frameSequence;
	
	/**
	 * Bounds come from the sequence length, so with a 3-entry sequence only 0 to 2 pass, even when
	 * the image holds more frames.
	 */
	public void setFrame(int sequenceIndex){		
		if(sequenceIndex < 0 || sequenceIndex >= frameSequence.length)
			throw new IndexOutOfBoundsException("Invalid frame "+sequenceIndex);
		this.frame = sequenceIndex;
	}
	
	/**
	 * Takes only the other sprite's image and frame size; the delegated constructor rebuilds the
	 * default sequence, and frame, transform and position start fresh.
	 */
	public Sprite(Sprite sprite){
		this(sprite.image, sprite.getWidth(), sprite.getHeight());
	}
	
	public Sprite(Image image){
		this(image, image.getWidth(), image.getHeight());
	}

	public void defineCollisionRectangle(int p0, int p1, int p2, int p3){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/Sprite :: public  defineCollisionRectangle(int p0, int p1, int p2, int p3)");
	} 
	
	public void setImage(Image image, int frameWidth, int frameHeight){
		if(image==null)
			throw new NullPointerException();
		this.image = image;
		if(frameWidth<1 || frameHeight<1)
			throw new IllegalArgumentException("invalid width or height ("+frameWidth+","+frameHeight+")");
		// Frames must tile the image exactly: a 64x32 image with 16x16 frames passes and gives 4
		// columns times 2 rows, so 8 raw frames.
		if((image.getWidth()%frameWidth)!=0)
			throw new IllegalArgumentException("Image width "+image.getWidth()+" must be multiple of "+frameWidth);
		if((image.getHeight()%frameHeight)!=0)
			throw new IllegalArgumentException("Image height "+image.getHeight()+" must be multiple of "+frameHeight);
		this.width = frameWidth;
		this.height = frameHeight;
		//default sequence over all frames
		frameSequence = new int[getRawFrameCount()];
		for(int i=0; i<frameSequence.length; i++)
			frameSequence[i] = i;
		// Keeps the current position valid when the new image has fewer frames.
		if(frame >= frameSequence.length)
			frame = 0;
	}
	
	
	public Sprite(Image image, int frameWidth, int frameHeight) {
		setImage(image, frameWidth, frameHeight);
	}
	
	@Override
	public final void paint(Graphics g){
		int framesPerRowInImage = image.getWidth() / getWidth();
		int rowsPerColumnInImage = image.getHeight() / getHeight();
		
		int drawFrame = frameSequence[frame];
		
		// Frames in the first row sit at column drawFrame. Later frames are found through
		// drawFrame+1, which works out to column drawFrame % columns and row drawFrame / columns.
		// With 4 columns, frame 5 gives column 1 and row 1, and frame 7 takes the zero-remainder
		// branch, giving column 3 and row 8/4 - 1 = 1.
		if( drawFrame < framesPerRowInImage){
			g.drawRegion(image, drawFrame*getWidth(), 0, getWidth(), getHeight(), transform, getX(), getY(), 0);	
		} else {
			int drawFrame2 = (drawFrame+1) % framesPerRowInImage;
			if(drawFrame2 == 0){
				g.drawRegion(image, (framesPerRowInImage-1)*getWidth(), (((drawFrame+1) /framesPerRowInImage)-1)*getHeight(), getWidth(), getHeight(), transform, getX(), getY(), 0);
			}else{
				g.drawRegion(image, (drawFrame2-1)*getWidth(), ((drawFrame+1) /framesPerRowInImage)*getHeight(), getWidth(), getHeight(), transform, getX(), getY(), 0);
			}
			
		}
	}
	
	public void setFrameSequence(int[] sequence){
		// Every entry is checked before anything changes, so a rejected sequence leaves the old
		// one in place; a null array throws NullPointerException at length.
		if(sequence.length == 0)throw new IllegalArgumentException();			
		for(int i=0; i<sequence.length; i++){
			if(sequence[i]<0 || sequence[i]>=getRawFrameCount())throw new ArrayIndexOutOfBoundsException("Invalid frame number "+sequence[i]);				
		}
		// The copy means later changes to the caller's array do not alter playback.
		frameSequence = new int[sequence.length];
		System.arraycopy(sequence, 0, frameSequence, 0, sequence.length);
		frame = 0;
	}
	
	public final boolean collidesWith(TiledLayer tile, boolean pixelLevel){
		if(pixelLevel){
			Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/Sprite :: public final  collidesWith(javax.microedition.lcdui.game.TiledLayer p0, boolean p1)");	
		}
		// Boxes overlap unless one starts strictly beyond the other's far edge, so touching edges
		// count. A 16-wide sprite at x 0 and a tile at x 16 collide. With pixelLevel set, the same
		// box test still runs after the log entry.
		return ( ((getX()>tile.getX()+tile.getWidth())
				|| (getY()>tile.getY()+tile.getHeight())
				|| (tile.getX()>getX()+getWidth())
				|| (tile.getY()>getY()+getHeight()))
				==false);
	}
	
	public final boolean collidesWith(Sprite sprite, boolean pixelLevel){
		if(pixelLevel){
			Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/Sprite :: public final  collidesWith(javax.microedition.lcdui.game.Sprite p0, boolean p1)");
		}
		return ( ((getX()>sprite.getX()+sprite.getWidth())
				|| (getY()>sprite.getY()+sprite.getHeight())
				|| (sprite.getX()>getX()+getWidth())
				|| (sprite.getY()>getY()+getHeight()))
				==false);
	}
	
	public final boolean collidesWith(Image im, int x, int y, boolean pixelLevel){
		if(pixelLevel){
			Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/Sprite :: public final  collidesWith(javax.microedition.lcdui.Image p0, int p1, int p2, boolean p3)");
			
		}
		return ( ((getX()>x+im.getWidth())
				|| (getY()>y+im.getHeight())
				|| (x>getX()+getWidth())
				|| (y>getY()+getHeight()))
				==false);
	}
	
	public void setTransform(int trans){
		transform = trans;
	}
	
	public void defineReferencePixel(int p0, int p1){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/Sprite :: public  defineReferencePixel(int p0, int p1)");
	}
	
	public void setRefPixelPosition(int p0, int p1){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/Sprite :: public  setRefPixelPosition(int p0, int p1)");
	}
	
	public int getRefPixelX(){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/Sprite :: public  getRefPixelX()");
		return 0;
	}
	
	public int getRefPixelY(){
	Log.e("Android Wrapper","Not Implemented! javax/microedition/lcdui/game/Sprite :: public  getRefPixelY()");
		return 0;
	}


	public final int getFrame(){
		return this.frame;
	}	
	
	public int getRawFrameCount(){
		return (image.getWidth() / getWidth()) * (image.getHeight() / getHeight());
	}
	
	public int getFrameSequenceLength(){
		return frameSequence.length;
	}
	
	/**
	 * Wraps at both ends: with 3 entries, nextFrame from 2 gives 0 and prevFrame from 0 gives 2.
	 */
	public void nextFrame(){
		frame++;
		if(frame>=frameSequence.length){
			frame = 0;
		}
	}
	public void prevFrame(){
		frame--;
		if(frame<0){
			frame = frameSequence.length-1;
		}
	}
	
}
