/*
 * Runs MainActivity under Robolectric against the simulated speaker and firmware server held by
 * AppRun, to check firmware version display, update and failure paths. Each test builds an AppRun
 * from a model, the speaker's firmware version, a linked flag, a DFU flag and the server's latest
 * version. It then drives the UI and polls with waitFor until a condition holds or a timeout ends.
 * The @After hook stops whichever run app holds last. Checks look at the screens, the speaker's
 * state and the results the server recorded.
 */
package com.valtanix.behringer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtanix.behringer.models.CommandPacket.CommandPacketType;
import com.valtanix.behringer.models.Speaker.SpeakerModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import firmwareserver.FirmwareServer;
import run.AppRun;

/** Firmware checks and updates through MainActivity, the speaker stand-in and the firmware server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {

    private AppRun app;

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Waits up to 60 s for the speaker to leave DFU mode on the given version, then up to 10 s for
     * the screen to show it. It then idles 3 s and checks again, so a late packet cannot revert
     * the label or bring back the DFU or searching screen.
     */
    private void updateTo(String version) {
        assertTrue(app.waitFor(() -> !app.speaker.dfuMode && app.speaker.firmwareVersion.toString().equals(version), 60000));
        assertTrue(app.waitFor(() -> app.visible(R.id.currentFirmwareVersionTextView)
                && app.text(R.id.currentFirmwareVersionTextView).equals("Firmware version " + version), 10000));
        app.idle(3000);
        assertEquals("Firmware version " + version, app.text(R.id.currentFirmwareVersionTextView));
        assertFalse(app.visible(R.id.dfuStateScreen));
        assertFalse(app.visible(R.id.searchingScreen));
    }

    @Test
    public void olderFirmwareIsShownOutdated() throws IOException {
        // The speaker's 1.0.0 against the server's 1.0.1 is outdated. In the second run the
        // versions are equal, which shows no suffix and no update button.
        app = new AppRun(SpeakerModel.iX12, "1.0.0", false, false, "1.0.1").start();
        assertTrue(app.waitFor(() -> app.text(R.id.currentFirmwareVersionTextView).endsWith("(Outdated)"), 10000));
        assertEquals("Firmware version 1.0.0 (Outdated)", app.text(R.id.currentFirmwareVersionTextView));
        assertTrue(app.view(R.id.updateFirmwareButton).getVisibility() == android.view.View.VISIBLE);
        // This run is stopped here because app is reassigned, and the @After hook only stops the
        // last run.
        app.stop();

        app = new AppRun(SpeakerModel.iX12, "1.0.1", false, false, "1.0.1").start();
        app.idle(3000);
        assertEquals("Firmware version 1.0.1", app.text(R.id.currentFirmwareVersionTextView));
        assertFalse(app.view(R.id.updateFirmwareButton).getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void unreachableServerGivesAMessage() throws IOException {
        // With no server version, the app must show a toast naming the firmware server and offer
        // no update.
        app = new AppRun(SpeakerModel.B12X, "1.0.0", false, false, null).start();
        assertTrue(app.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("firmware server"));
        assertFalse(app.visible(R.id.updateFirmwareButton));
    }

    @Test
    public void swipeUpdatesTheSpeakerToTheServersFirmware() throws IOException {
        app = new AppRun(SpeakerModel.iP15B, "0.9.4", false, false, "1.2.0").start();
        assertTrue(app.waitFor(() -> app.visible(R.id.updateFirmwareButton), 10000));
        // The update button sits on the settings page, which the status bar button opens.
        app.view(R.id.status_bar_settings_button).performClick();
        android.view.View updateButton = app.view(R.id.updateFirmwareButton);
        app.swipe(updateButton);

        updateTo("1.2.0");
        // The button's private progressPercent must end at 100 once the upload completes.
        float progress = ReflectionHelpers.getField(updateButton, "progressPercent");
        assertEquals(100f, progress, 0.01f);
        // The first result the server records describes the whole update, with the version it came
        // from and the model name lowercased.
        FirmwareServer.Result result = app.server.results().get(0);
        assertEquals("SUCCESS", result.result());
        assertEquals("0.9.4", result.fromVersion());
        assertEquals("1.2.0", result.toVersion());
        assertEquals("ip15b", result.model());
        assertTrue(app.speaker.receivedTypes().contains(com.valtanix.behringer.models.CommandPacket.CommandPacketType.EnterDFUMode));
    }

    @Test
    public void refusedChunkEndsTheUpdateAsFailed() throws IOException {
        app = new AppRun(SpeakerModel.B12X, "1.0.0", false, false, "1.1.0").start();
        // The speaker refuses the chunk numbered 2, so the upload stops partway and the app must
        // report ERROR.
        app.speaker.refusedChunk = 2;
        assertTrue(app.waitFor(() -> app.visible(R.id.updateFirmwareButton), 10000));
        app.view(R.id.status_bar_settings_button).performClick();
        app.swipe(app.view(R.id.updateFirmwareButton));

        assertTrue(app.waitFor(() -> !app.server.results().isEmpty(), 60000));
        assertEquals("ERROR", app.server.results().get(0).result());
        // After the failure, the speaker stays in DFU mode and the old version stays on screen.
        assertTrue(app.speaker.dfuMode);
        assertFalse(app.text(R.id.currentFirmwareVersionTextView).contains("1.1.0"));
    }

    @Test
    public void speakerFoundInFirmwareUpdateModeIsUpdatedFromItsScreen() throws IOException {
        // The fourth argument starts the speaker in DFU mode, so the app opens on the DFU screen
        // instead of the main page.
        app = new AppRun(SpeakerModel.MPA200BT, "1.0.0", false, true, "1.1.0").start();
        assertTrue(app.visible(R.id.dfuStateScreen));
        // A speaker state before any upload is loaded changes nothing.
        app.speaker.send(CommandPacketType.SpeakerState, new byte[] {0});
        assertTrue(app.visible(R.id.dfuStateScreen));

        // Swiping that screen's button runs the whole update, after which the speaker's normal
        // page and title come back.
        app.swipe(app.view(R.id.dfuStateScreenUpdateSwipeButton));
        updateTo("1.1.0");
        assertEquals("SPEAKER-MPA200BT", app.text(R.id.action_bar_title));
    }
}
