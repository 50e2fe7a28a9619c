package javax.microedition.sound.controls;

import javax.microedition.sound.Control;

/**
 * A control for seeking to frames in video content.
 */
public interface FrameSeekControl extends Control {

    /**
     * Converts a frame number to a media time.
     * 
     * @param numberOfFrames the frame number
     * @return the media time
     */
    public long frameToTime(int numberOfFrames);

    /**
     * Converts a media time to a frame number.
     * 
     * @param microseconds the media time
     * @return the frame number
     */
    public int timeToFrame(long microseconds);

    /**
     * Skips the given number of frames from the current position.
     * 
     * @param numOfFrames the number of frames to skip
     * @return the number of frames skipped
     */
    public int skipFrames(int numOfFrames);

    /**
     * Seeks to the given frame.
     * @param frameNumber the number of the frame to seek to
     * @return the number of the frame that was selected
     */
    public int seekFrame(int frameNumber);
    
}
