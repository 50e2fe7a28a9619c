package javax.microedition.sound.controls;

import javax.microedition.sound.Control;

/**
 * A control for playing tone sequences.
 */
public interface ToneControl extends Control {

    /**
     * Version code in the Tone sequence.
     * @see #setSequence(byte[])
     */
    public static final byte VERSION = (byte) (-2);

    /**
     * Tempo code in the Tone sequence.
     * @see #setSequence(byte[])
     */
    public static final byte TEMPO = (byte) (-3);

    /**
     * Resolution code in the Tone sequence.
     * @see #setSequence(byte[])
     */
    public static final byte RESOLUTION = (byte) (-4);

    /**
     * Block Start code in the Tone sequence.
     * @see #setSequence(byte[])
     */
    public static final byte BLOCK_START = (byte) (-5);

    /**
     * Block End code in the Tone sequence.
     * @see #setSequence(byte[])
     */
    public static final byte BLOCK_END = (byte) (-6);

    /**
     * Play Block code in the Tone sequence.
     * @see #setSequence(byte[])
     */
    public static final byte PLAY_BLOCK = (byte) (-7);

    /**
     * Set Volume code in the Tone sequence.
     * @see #setSequence(byte[])
     */
    public static final byte SET_VOLUME = (byte) (-8);

    /**
     * Repeat code in the Tone sequence.
     * @see #setSequence(byte[])
     */
    public static final byte REPEAT = (byte) (-9);

    /**
     * Middle C note in the Tone sequence.
     * @see #setSequence(byte[])
     */
    public static final byte MIDDLE_C = (byte) (60);

    /**
     * Silence in the Tone sequence.
     * @see #setSequence(byte[])
     */
    public static final byte SILENCE = (byte) (-1);

    /**
     * Sets the tone sequence to play.
     * 
     * @param parameters the tone sequence.
     */
    public void setSequence(byte[] parameters);

}
