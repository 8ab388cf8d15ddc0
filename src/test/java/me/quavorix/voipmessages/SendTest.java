package me.quavorix.voipmessages;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sending: the size counter, the 2048 limit and the From picker of an empty thread (sandbox). */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestEnv.reset();
        TestEnv.config("{\"sandbox\":true,\"voipms\":{\"username\":\"u\",\"password\":\"p\"},"
                + "\"dids\":[{\"did\":\"5550001111\"},{\"did\":\"5550002222\"}]}");
    }

    @Test
    public void counterLimitAndFromPicker() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.intent(app, "5550001111", "5553334444")).setup().get();
        TestEnv.idle();
        Spinner from = (Spinner) TestEnv.field(chat, "from");
        assertEquals(View.VISIBLE, ((View) TestEnv.field(chat, "fromRow")).getVisibility());
        from.setSelection(1);
        TestEnv.idle();
        assertEquals("5550002222", chat.did);

        EditText input = (EditText) TestEnv.field(chat, "input");
        TextView counter = (TextView) TestEnv.field(chat, "counter");
        input.setText("hello");
        assertEquals("5/160", counter.getText().toString());
        input.setText("x".repeat(200));
        assertEquals("MMS \u00b7 200/2048", counter.getText().toString());

        input.setText("y".repeat(2049));
        ((View) TestEnv.field(chat, "send")).performClick();
        assertEquals("Too long for an MMS (2048 characters max).", ShadowToast.getTextOfLatestToast());
        assertTrue(Store.get(app).conversations(null).isEmpty());

        input.setText("hi there");
        ((View) TestEnv.field(chat, "send")).performClick();
        TestEnv.await(() -> !Store.get(app).messages("5550002222", "5553334444").isEmpty());
        Store.Msg sent = (Store.Msg) Store.get(app).messages("5550002222", "5553334444").get(0);
        assertEquals("hi there", sent.body);
        assertEquals("delivered", sent.status);
        assertEquals("", input.getText().toString());
    }
}
