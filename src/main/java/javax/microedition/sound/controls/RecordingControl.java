package javax.microedition.sound.controls;

import java.io.OutputStream;

import javax.microedition.sound.Control;

/**
 * A control for recording media.
 */
public interface RecordingControl extends Control {
	
    /**
     * Writes the recording to the given stream.
     * 
     * @param stream Recording will be written to this stream.
     */
    public void commitTo(OutputStream stream);
    
    /**
     * Sets where the recording is stored.
     * 
     * @param location the location of the recording
     */
    public void setLocation(String location);

    /**
     * Gets the format of the recording.
     * 
     * @return the format of the recording
     */
    public String getFormat();
    
    /**
     * Starts recording.
     */
    public void startRecording();

    /**
     * Stops recording.
     */
    public void stopRecording();

    /**
     * Discards the current recording.
     */
    public void resetRecording();

    /**
     * Releases the resources used for recording.
     */
    public void closeRecording();

    /**
     * Sets the limit for the recorded data size.
     * 
     * @param bytes The maximum size in bytes.
     * @return Actual maximum size in bytes.
     */
    public int setSizeLimit(int bytes);
    
}
