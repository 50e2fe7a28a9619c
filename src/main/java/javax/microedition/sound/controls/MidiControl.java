package javax.microedition.sound.controls;

import javax.microedition.sound.Control;

/**
 * A control for MIDI playback.
 */
public interface MidiControl extends Control {
	
    /**
     * Sends raw MIDI data.
     * 
     * @param data the data.
     * @param offset offset of where the data begins in the array.
     * @param length length of the data.
     * @return the number of bytes written.
     */
    public int writeBytes(byte[] data, int offset, int length);

    /**
     * Sends a note to a channel.
     * 
     * @param channel the channel.
     * @param note note value.
     */
    public void setNote(int channel, int note);

    /**
     * Sends a note with a velocity to a channel.
     * 
     * @param channel the channel.
     * @param noteon the note.
     * @param velocity the velocity.
     */
    public void setNoteWithVelocity(int channel, int noteon, int velocity);

    /**
     * @return true if the control is enabled.
     */
    public boolean isEnabled();

    /**
     * Gets the notes of a channel.
     * 
     * @param channel channel requested.
     * @return the notes of the channel.
     */
    public int[] getChannelNotes(int channel);

    /**
     * Gets the active channels.
     */
    public int[] getActiveChannels(boolean array_out);

    /**
     * Gets the program of a channel.
     */
    public int getProgram(int program_change);

    /**
     * Gets the name of a program.
     * 
     * @param bank the bank
     * @param program the program number
     * @return the name of the program
     */
    public String getProgramName(int bank, int program);

    /**
     * Gets the formatted name of a bank and program.
     * 
     * @return the formatted name
     */
    public String formatName(int bank, int program, int formatfunc);

    /**
     * Sets a controller value on a channel.
     * 
     * @param chan the channel
     * @param controller the controller
     * @param c the value
     */
    public void setController(int chan, int controller, int c);

    /**
     * Gets the controller values of a channel.
     * 
     * @return the controller values.
     */
    public int[] getController(int chan);
    
    /**
     * Value to indicate no program.
     */
    public static final int PROGRAM_NONE = 0;
    
    /**
     * Value to indicate no channel.
     */
    public static final int CHANNEL_NONE = 0;
}
