/*
 * STAND-IN, not the product: the phone's SIM and carrier under Robolectric, for the tests and the
 * start command (a device these machines lack). A Robolectric shadow of SmsManager, registered in
 * robolectric.properties, for a phone with one SIM: it answers a subscription, so the framework's
 * own divideMessage splits the text into SMS parts, and it keeps each multipart message it is
 * handed, with its number, in order in SENT.
 */
package sim;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SmsManager.class)
public class Sim {
    /** The SIM's subscription. */
    public static final int SUB = 1;

    /** One message handed to the carrier. */
    public static class Sms {
        public final String to;
        public final List<String> parts;
        Sms(String to, List<String> parts) { this.to = to; this.parts = parts; }
        public String text() { return String.join("", parts); }
    }

    /** Every message sent, in order. */
    public static final List<Sms> SENT = new ArrayList<>();

    @Implementation
    protected int getSubscriptionId() { return SUB; }

    @Implementation
    protected void sendMultipartTextMessage(String to, String center, ArrayList<String> parts,
            ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
        SENT.add(new Sms(to, new ArrayList<>(parts)));
    }
}
