/*
 * Builds Main through its full Robolectric setup and prints what its screen shows. For each of the
 * three buttons it prints the label and whether it is enabled. It then prints the watermark status
 * text, the console text and the latest toast's text.
 */
package com.renvatra.moraya;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.pelvivex.syncnow.example.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Starts Main in Robolectric, the app's host here, and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class MainLauncher {

    @Test
    public void launch() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Runs everything queued on the main looper during setup, so the printed views include any
        // text posted there.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.buttonDetect, R.id.buttonRecord, R.id.buttonGetWatermarkPresence}) {
            Button button = main.findViewById(id);
            System.out.println("[" + button.getText() + "] " + (button.isEnabled() ? "enabled" : "disabled"));
        }
        System.out.println(((TextView) main.findViewById(R.id.wmkPresenceTxtView)).getText());
        System.out.println("--- console ---");
        System.out.print(((TextView) main.findViewById(R.id.textToDisplay)).getText());
        System.out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
    }
}
