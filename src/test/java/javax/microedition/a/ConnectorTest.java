package javax.microedition.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.SmsManager;

import com.solsatra.android.driver.J2meSandboxRunner;
import com.solsatra.android.wrapper.AndroidWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.a.a.MessageConnection;
import javax.a.a.TextMessage;
import javax.microedition.sensor.AndroidSensor;
import javax.microedition.sensor.SensorData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(J2meSandboxRunner.class)
public class ConnectorTest {
    @Before
    public void setUp() {
        AndroidWrapper.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void httpUrlReadsTheServersReply() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            byte[] body = ("got " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            HttpConnection c = (HttpConnection) Connector.open("http://127.0.0.1:" + server.getAddress().getPort() + "/file", Connector.READ_WRITE);
            c.setRequestMethod(HttpConnection.GET);
            c.setRequestProperty("X-Game", "MPL3");
            assertEquals(HttpConnection.HTTP_OK, c.getResponseCode());
            InputStream in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            c.close();
            assertEquals("got GET MPL3", out.toString("UTF-8"));
        } finally {
            server.stop(0);
        }
        assertNull(Connector.open("socket://127.0.0.1:1", Connector.READ));
    }

    @Test
    public void smsConnectionSendsThroughTheSmsManager() {
        MessageConnection c = (MessageConnection) Connector.open("sms://5550100");
        TextMessage message = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
        message.setPayloadText("BUY MPL3");
        c.send(message);
        assertEquals("5550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("BUY MPL3", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void accelerometerDeliversDataToTheListener() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(accelerometer);
        AndroidSensor sensor = (AndroidSensor) Connector.open("android://sensorinfo_JSR256_acceleration");
        final SensorData[][] received = new SensorData[1][];
        sensor.subscribe((s, data, valid) -> received[0] = data, 1);
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {1.5f, -2f, 9.8f}).build());
        // The old SensorListener interface that AndroidSensor uses reports the axes negated.
        assertEquals(3, received[0].length);
        assertEquals(-9.8, received[0][2].getDoubleValues()[0], 0.001);
        assertEquals(2, received[0][1].getIntValues()[0]);
    }
}
