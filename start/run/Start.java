package run;

import com.valtanix.behringer.models.Speaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command: opens the app under Robolectric with the speaker stand-in and the firmware
 * server stand-in, lets it find, connect and show the speaker, prints what the screen shows and
 * saves it as target/start-<model>.png. Options (-D on the mvn command line): model (iX12),
 * linked (false), firmware (1.0.0, the speaker's), server (1.0.1, the server's latest), dfu
 * (false: the speaker starts in firmware update mode), update (false: swipe the update button).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Speaker.SpeakerModel model = Speaker.SpeakerModel.valueOf(System.getProperty("model", "iX12"));
        boolean dfuMode = Boolean.getBoolean("dfu");
        AppRun app = new AppRun(model, System.getProperty("firmware", "1.0.0"), Boolean.getBoolean("linked"), dfuMode,
                System.getProperty("server", "1.0.1"));
        app.start();
        app.idle(3000);
        if (Boolean.getBoolean("update") || dfuMode) {
            System.out.println(app.report());
            app.swipe(app.view(dfuMode ? com.valtanix.behringer.R.id.dfuStateScreenUpdateSwipeButton : com.valtanix.behringer.R.id.updateFirmwareButton));
            app.waitFor(() -> !app.speaker.dfuMode && app.speaker.firmwareVersion.toString().equals(System.getProperty("server", "1.0.1")), 120000);
            app.idle(8000);
        }
        System.out.println(app.report());
        File png = new File("target/start-" + model + ".png");
        app.screenshot(png);
        System.out.println("screen saved as " + png);
        app.stop();
    }
}
