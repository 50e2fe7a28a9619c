/*
 * Carries only a channel name; every other getter returns a fixed value, and getMeasurementRanges
 * returns null rather than an empty array.
 */
package javax.microedition.sensor;

public class ChannelInfoImpl implements ChannelInfo{
	
	private String name;
	
	public ChannelInfoImpl(String name){
		this.name = name;
	}

	public static ChannelInfo create(String name) {
		return new ChannelInfoImpl(name);
	}

	public float getResolution() {
		return 0;
	}

	public int getDataType() {
		return 1;
	}

	public MeasurementRange[] getMeasurementRanges() {
		return null;
	}

	public String getName() {
		return name;
	}

	public int getDataCount() {
		return 0;
	}

	public Unit getUnit() {
		// A new Unit on each call, whose toString returns null.
		return new Unit();
	}
}
