package run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.valtanix.behringer.MainActivity;
import com.valtanix.behringer.R;
import com.valtanix.behringer.models.Speaker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import firmwareserver.FirmwareServer;
import speaker.SpeakerStandIn;

/**
 * Starts MainActivity under Robolectric the way a user starts the app, with the speaker stand-in
 * advertising and the firmware server stand-in listening where the app's setting points, and reads
 * what the screen shows. The start command (Start) and the tests run the app through it.
 */
public class AppRun {

    public final SpeakerStandIn speaker;
    public final FirmwareServer server;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /**
     * serverVersion is the firmware the server holds for the model; null starts no server.
     */
    public AppRun(Speaker.SpeakerModel model, String version, boolean linked, boolean dfuMode, String serverVersion) throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        speaker = new SpeakerStandIn(application.getString(R.string.speaker_prefix), model, version, linked, dfuMode);
        if (serverVersion == null) {
            server = null;
            return;
        }
        Path folder = Files.createTempDirectory("firmware");
        FirmwareServer.writeFirmwareFile(folder, model, serverVersion, 4000);
        server = new FirmwareServer(folder, URI.create(application.getString(R.string.firmware_server_url)).getPort());
        server.start();
    }

    /** Opens the app with location access granted, and waits until the main page or the DFU screen shows. */
    public AppRun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        speaker.advertise(-50);
        launch();
        waitFor(() -> !visible(R.id.searchingScreen), 20000);
        return this;
    }

    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Lets the app's clock run on by ms, in small steps, with a moment of real time for the network in each. */
    public void idle(long ms) {
        waitFor(() -> false, ms);
    }

    /** Idles until the condition holds or maxMs of the app's time has passed; returns the condition. */
    public boolean waitFor(BooleanSupplier condition, long maxMs) {
        for (long t = 0; t < maxMs && !condition.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            pause();
        }
        return condition.getAsBoolean();
    }

    /** Real time for the network threads: 3 ms for each 10 ms of the app's time. */
    private static void pause() {
        try {
            Thread.sleep(3);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    public boolean visible(int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The control option's state label, such as "Wall" for Position. */
    public String optionState(Speaker.SpeakerControlValueKey key) {
        View option = activity.findViewById(R.id.control_options_view).findViewWithTag(key.toString());
        return ((TextView) option.findViewWithTag("control_state")).getText().toString();
    }

    public void tapOption(Speaker.SpeakerControlValueKey key) {
        activity.findViewById(R.id.control_options_view).findViewWithTag(key.toString()).performClick();
        idle(300);
    }

    /** Drags across a view from one point to another, as a finger would, in ten moves. */
    public void drag(View view, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, toX, toY, 0));
        idle(300);
    }

    public void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** Turns a rotary up (dy > 0) or down by dragging vertically through its middle. */
    public void turn(View rotary, float dy) {
        float x = rotary.getWidth() / 2f, y = rotary.getHeight() / 2f;
        drag(rotary, x, y, x, y - dy);
    }

    public void swipe(View swipeButton) {
        float y = swipeButton.getHeight() / 2f;
        drag(swipeButton, 2, y, swipeButton.getWidth() - 2, y);
    }

    /** What the screen shows, a line each. */
    public String report() {
        StringBuilder out = new StringBuilder();
        String screen = visible(R.id.searchingScreen) ? "searching" : visible(R.id.dfuStateScreen) ? "firmware update (DFU)" : "main page";
        out.append("title: ").append(text(R.id.action_bar_title)).append('\n');
        out.append("screen: ").append(screen).append('\n');
        ViewGroup options = view(R.id.control_options_view);
        for (Speaker.SpeakerControlValueKey key : Speaker.SpeakerControlValueKey.values()) {
            if (options.findViewWithTag(key.toString()) != null) {
                out.append("option ").append(key).append(": ").append(optionState(key)).append('\n');
            }
        }
        if (visible(R.id.currentFirmwareVersionTextView)) {
            out.append("firmware: ").append(text(R.id.currentFirmwareVersionTextView))
                    .append(visible(R.id.updateFirmwareButton) ? " [update button shown]" : "").append('\n');
        }
        Switch lock = view(R.id.lockSwitch);
        out.append("lock: ").append(lock.isChecked() ? "locked" : "unlocked").append('\n');
        int[] meters = {R.id.meter_report_progress_bar_A, R.id.meter_report_progress_bar_B, R.id.meter_report_progress_bar_A_slave,
                R.id.meter_report_progress_bar_B_slave, R.id.meter_report_progress_bar_mp3, R.id.meter_report_progress_bar_bluetooth};
        for (int id : meters) {
            ProgressBar meter = view(id);
            if (meter != null) {
                out.append("meter ").append(activity.getResources().getResourceEntryName(id).replace("meter_report_progress_bar_", ""))
                        .append(": ").append(meter.getProgress()).append('/').append(meter.getMax()).append('\n');
            }
        }
        out.append("speaker state: volumes ").append(speaker.masterVolumeMaster).append('/').append(speaker.masterVolumeSlave)
                .append(", gains A ").append(speaker.inputAGainMaster).append(" B ").append(speaker.inputBGainMaster)
                .append(" BT ").append(speaker.bluetoothGain).append(", EQ ").append(speaker.bass).append('/').append(speaker.mid)
                .append('/').append(speaker.treble).append(", settings A 0x").append(Integer.toHexString(speaker.settingsA))
                .append(" B 0x").append(Integer.toHexString(speaker.settingsB)).append(", firmware ").append(speaker.firmwareVersion)
                .append('\n');
        out.append("packets from the app: ").append(speaker.receivedTypes()).append('\n');
        out.append("packets from the speaker: ").append(speaker.sent.size()).append('\n');
        return out.toString();
    }

    /** Draws the window into a PNG file. */
    public void screenshot(File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
