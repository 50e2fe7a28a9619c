/*
 * Keeps only the ChannelInfo it was opened with; adding or removing conditions has no effect, and
 * getConditions and getName return null rather than empty values.
 */
package javax.microedition.sensor;

public class SensorConnectionImpl implements SensorConnection {

	private ChannelInfo channelInfo;

	/**
	 * Stores the channel as given, without a null check.
	 */
	public SensorConnectionImpl(ChannelInfo channelInfo) {
		this.channelInfo = channelInfo;
	}

	public ChannelInfo getChannelInfo() {
		return channelInfo;
	}

	public void addCondition(ConditionListener listener, Condition condition) {
	}

	public Condition[] getConditions(ConditionListener listener) {
		return null;
	}

	public String getName() {
		return null;
	}

	public void removeListener(ConditionListener listener) {
	}

	public void removeCondition(ConditionListener listener, Condition condition) {
	}

	@Override
	public void close() {

	}
}
