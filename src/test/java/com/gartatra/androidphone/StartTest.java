/*
 * Starts AppHost under Robolectric, sends 114 through a Pc opened on Pc.MSG, and expects a reply
 * of type 114 whose body decodes to "12".
 */
package com.gartatra.androidphone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void activityAndBroadcastServeVersionRequest() throws Exception {
        AppHost.start();
        // Try-with-resources closes the Pc even when an assertion fails.
        try (Pc pc = new Pc(Pc.MSG)) {
            Pc.Reply r = pc.send(114).read();
            assertEquals(114, r.type);
            assertEquals("12", Pc.Reply.string(new DataInputStream(new ByteArrayInputStream(r.body))));
        }
    }
}
