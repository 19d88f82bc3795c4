// The start: runs MainActivity under Robolectric with the headset stand-in paired, lets it run,
// then prints what the screen shows, label and value, in layout order. Not part of the test run:
//   mvn -q test -Dtest=Start -Dreadings=<file> -Dseconds=<n>
package headset;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.obrozo.thinkgear.TGDevice;
import com.renlatia.application.eegID.MainActivity;
import com.renlatia.application.eegID.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Headset.class)
public class Start {

    @Test
    public void run() throws Exception {
        Headset.pair(System.getProperty("readings", "stubs/headset/readings.txt"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, which under Robolectric does not run them
            // by itself.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ViewGroup main = activity.findViewById(R.id.mainLayout);
        for (int k = 0; k < main.getChildCount(); k++) {
            View child = main.getChildAt(k);
            List<String> texts = new ArrayList<>();
            if (child instanceof ViewGroup) {
                for (int n = 0; n < ((ViewGroup) child).getChildCount(); n++)
                    texts.add(text(((ViewGroup) child).getChildAt(n)));
            } else {
                texts.add(text(child));
            }
            texts.removeIf(String::isEmpty);
            if (!texts.isEmpty())
                System.out.println(String.join("  ", texts));
        }
        stop(activity);
    }

    private static String text(View view) {
        if (view instanceof Spinner)
            return String.valueOf(((Spinner) view).getSelectedItem());
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /**
     * Ends the threads the activity started, as its exit() does, without ending the process: the
     * connection thread, the device, then the headset's feed, and waits for them to end.
     */
    public static void stop(MainActivity activity) throws Exception {
        field("myThreadConnectionTestShouldRun").set(activity, false);
        ((Thread) field("myThreadConnectionTest").get(activity)).join();
        TGDevice device = (TGDevice) field("myTGDevice").get(activity);
        // The field may be null, and then only the feed and the threads are ended.
        if (device != null)
            device.close();
        if (Headset.socket != null)
            shadowOf(Headset.socket).getInputStreamFeeder().close();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits at most six seconds for each thread with one of these names, so a thread that
            // does not end cannot hang the run.
            if (List.of("ConnectThread", "ConnectedThread", "Headset").contains(thread.getName()))
                thread.join(6000);
        }
        Headset.socket = null;
    }

    private static Field field(String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
