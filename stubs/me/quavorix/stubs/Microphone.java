/*
 * Stands in for the microphone: Robolectric's MediaRecorder records nothing, so this shadow of
 * MediaRecorder writes what the recording produced when it is stopped, an MPEG-4 audio file (an
 * ftyp box and an mdat box) holding as many bytes as the set bit rate gives for the time it ran.
 * The microphone hears silence. Register it with @Config(shadows = Microphone.class).
 */
package me.quavorix.stubs;

import android.media.MediaRecorder;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long bytes = (System.currentTimeMillis() - startedAt) * getAudioEncodingBitRate() / 8000;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getOutputPath()))) {
            out.writeInt(24);
            out.write("ftypM4A \0\0\0\0isomM4A ".getBytes(StandardCharsets.US_ASCII));
            out.writeInt((int) (8 + bytes));
            out.write("mdat".getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[(int) bytes]);
        } catch (IOException e) {
            throw new RuntimeException("stop failed", e);
        }
    }
}
