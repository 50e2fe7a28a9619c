/*
 * Per-channel connection that attaches condition listeners to a channel and reports its
 * ChannelInfo and name.
 */
package javax.microedition.sensor;

public interface SensorConnection {

	ChannelInfo getChannelInfo();

	void addCondition(ConditionListener listener, Condition condition);

	Condition[] getConditions(ConditionListener listener);

	String getName();

	void removeListener(ConditionListener listener);

	void removeCondition(ConditionListener listener, Condition condition);

	void close();
}
