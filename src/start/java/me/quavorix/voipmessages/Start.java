/*
 * The start: a short Robolectric launcher. It copies in the config.json named by -Dconfig (if
 * any), registers the phone's stand-ins (stubs/: SMS/MMS store, SIM, carrier, microphone), opens MainActivity as the launcher would and saves a
 * picture of the screen (with any dialog it shows) to -Dpng, by default target/start.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dconfig=FILE]
 */
package me.quavorix.voipmessages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import me.quavorix.stubs.Microphone;
import me.quavorix.stubs.SimPhone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h640dp", shadows = Microphone.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String config = System.getProperty("config");
        if (config != null && !config.isEmpty()) {
            Files.copy(new File(config).toPath(), new File(app.getFilesDir(), "config.json").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // The phone: its SMS/MMS store, a SIM and the carrier. As on a phone where the app was just
        // installed, the phone's own texting app keeps the SMS role until Settings asks for it.
        SimPhone.install(app);
        SimPhone.setDefaultSmsApp(app, "com.android.messaging");
        MainActivity inbox = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = inbox.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        File png = new File(System.getProperty("png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Opened the inbox; its picture: " + png.getAbsolutePath());
    }
}
