package javax.a.a;

import java.util.Calendar;
import java.util.Date;

/**
 * Implementation of TextMessage interface to represent textual message which has only one part.
 */
public class TextMessageImpl implements TextMessage {
	private String payloadText = "";
	private String address = "";

	/**
	 * Both fields start as empty strings rather than null.
	 */
	public TextMessageImpl() {
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public void setPayloadText(String paramText){
		payloadText = paramText;
	}

	@Override
	public String getPayloadText() {
		return payloadText;
	}

	/**
	 * Returns the current time on every call instead of a stored send or receive time.
	 */
	@Override
	public Date getTimestamp() {
		Calendar c = Calendar.getInstance();
		return c.getTime();
	}

	@Override
	public void setAddress(String paramAddress) {
		// keep only the text after the last '/', dropping the protocol prefix
		address = paramAddress.substring(paramAddress.lastIndexOf("/") + 1);
	}
}
