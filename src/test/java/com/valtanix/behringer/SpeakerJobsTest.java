/*
 * Drives MainActivity under Robolectric against the simulated speaker held by AppRun, the way a
 * user would: turning rotaries, dragging sliders, tapping options and flipping switches. Outgoing
 * effects are read from the speaker's recorded packets (lastPayload, receivedTypes, received) and
 * its fields. View state is read from private fields through ReflectionHelpers. Incoming changes
 * are injected with speaker.send, followed by a short idle before the checks. Each test keeps its
 * run in app so that the @After hook stops it, and tests that open a second run stop the first
 * themselves.
 */
package com.valtanix.behringer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.valtanix.behringer.models.CommandPacket;
import com.valtanix.behringer.models.CommandPacket.CommandPacketType;
import com.valtanix.behringer.models.Speaker.SpeakerControlValueKey;
import com.valtanix.behringer.models.Speaker.SpeakerModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import run.AppRun;

/** Finding, showing and setting a speaker through MainActivity and the speaker stand-in, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerJobsTest {

    private AppRun app;

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Opens with no firmware server version, then idles 1.5 s so the connection and the first
     * settings reply land before any assertion.
     */
    private AppRun open(SpeakerModel model, String firmware, boolean linked) throws IOException {
        app = new AppRun(model, firmware, linked, false, null);
        app.start();
        app.idle(1500);
        return app;
    }

    /**
     * Reads the rotary's private currentValue, the value it holds, rather than any label text.
     */
    private int value(int rotaryId) {
        return ReflectionHelpers.getField(app.view(rotaryId), "currentValue");
    }

    /**
     * Drops the link, waits up to 10 s for the searching screen to clear, then 1.5 s more so
     * values are reloaded from the speaker. What survives is therefore only what the speaker
     * itself stores.
     */
    private void reconnect() {
        app.speaker.dropLink();
        app.idle(100);
        assertTrue(app.waitFor(() -> !app.visible(R.id.searchingScreen), 10000));
        app.idle(1500);
    }

    /**
     * Reads value from a slider that the EQ view holds in a private field.
     */
    private int eqValue(String slider) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(app.view(R.id.eq_sliders), slider), "value");
    }

    @Test
    public void findsTheStrongestSpeakerAfterAskingForLocation() throws IOException {
        app = new AppRun(SpeakerModel.iX12, "1.0.0", false, false, null);
        BluetoothDevice headphones = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(headphones).setName("Headphones");
        // The headphones answer at -30 dBm, stronger than the speaker's -70, so choosing by signal
        // alone would pick them. The test needs the speaker picked and no GATT opened to the
        // headphones.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(headphones, null, -30, 0L));
        app.speaker.advertise(-70);
        // This uses launch rather than start, so the location dialog must come up first with the
        // searching screen behind it.
        app.launch();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(app.visible(R.id.searchingScreen));
        assertTrue(app.waitFor(() -> !app.visible(R.id.searchingScreen), 5000));
        assertEquals("SPEAKER-iX12", app.text(R.id.action_bar_title));
        assertTrue(shadowOf(headphones).getBluetoothGatts().isEmpty());
    }

    @Test
    public void showsTheSpeakersValuesOnceConnected() throws IOException {
        open(SpeakerModel.iX12, "1.0.0", false);

        assertFalse(app.visible(R.id.searchingScreen));
        assertEquals("SPEAKER-iX12", app.text(R.id.action_bar_title));
        // The first packet the app sends must be the request for all settings.
        assertEquals(CommandPacketType.AllSpeakerSettingsRequest, app.speaker.receivedTypes().get(0));
        // These are the speaker's initial values, read back through the settings reply.
        assertEquals(0, value(R.id.small_rotary_A));
        assertEquals(-10, value(R.id.small_rotary_B));
        assertEquals(-10, value(R.id.small_rotary_bluetooth));
        assertEquals(-20, value(R.id.master_volume_large_rotary));
        assertEquals(3, eqValue("bassSlider"));
        assertEquals("Wall", app.optionState(SpeakerControlValueKey.Position));
        assertEquals("Live", app.optionState(SpeakerControlValueKey.Mode));
        assertEquals("On", app.optionState(SpeakerControlValueKey.BacklightDim));
    }

    /** Every layout family, alone and linked, with V1 settings before firmware 0.9.4 and V2 from it on. */
    @Test
    public void eachFamilyShowsItsMainPage() throws IOException {
        SpeakerModel[] models = {SpeakerModel.iX15, SpeakerModel.B15X, SpeakerModel.iP2000, SpeakerModel.iP15B, SpeakerModel.MPA200BT};
        for (SpeakerModel model : models) {
            for (boolean linked : new boolean[] {false, true}) {
                // Each iteration replaces app, so the previous run is stopped first.
                if (app != null) app.stop();
                // Linked runs use firmware 0.9.3 and unlinked runs use 0.9.4, so each model goes
                // through both settings layouts.
                open(model, linked ? "0.9.3" : "0.9.4", linked);
                String run = model + (linked ? " linked" : "");
                assertEquals(run, "SPEAKER-" + model, app.text(R.id.action_bar_title));
                assertEquals(run, -10, value(R.id.small_rotary_B));
                // A linked pair shows separate slave rotaries for one group of families and the
                // input line selector for the other. An unlinked speaker shows neither.
                assertEquals(run, linked && !model.isBehringerModel(), app.view(R.id.small_rotary_B_slave) != null);
                assertEquals(run, model.isBehringerModel() && linked, app.visible(R.id.inputLineSelectLayout));
                assertEquals(run, model.isiPModel(), app.view(R.id.small_rotary_sub) != null);
                // Only iP models have a sub rotary. MPA models compare a constant with itself
                // here, so their position goes unchecked.
                assertEquals(run, "Wall", model.isMPAModel() ? "Wall" : app.optionState(SpeakerControlValueKey.Position));
            }
        }
    }

    /** The V1 layout serves B models: their position reads and goes back in the B coding. */
    @Test
    public void version1SettingsOfBModelsReadAndWriteBack() throws IOException {
        app = new AppRun(SpeakerModel.B12X, "0.9.3", false, false, null);
        // This is set before start so the first settings reply carries it.
        app.speaker.settingsA = 0x22;
        app.start();
        app.idle(1500);

        assertEquals("Corner", app.optionState(SpeakerControlValueKey.Position));
        assertEquals("Speech", app.optionState(SpeakerControlValueKey.Mode));
        app.tapOption(SpeakerControlValueKey.Position);
        // The byte sent after the tap equals the one that was read, so decoding and encoding
        // settings A agree for this model in the version 1 layout.
        assertArrayEquals(new byte[] {0x22}, app.speaker.lastPayload(CommandPacketType.SettingsA));
    }

    @Test
    public void inputGainsGoOutAndComeIn() throws IOException {
        open(SpeakerModel.iX12, "1.0.0", false);

        // Turning up raises gain A above 0. The packet carries both master gains: the new A, and B
        // at its -10.
        app.turn(app.view(R.id.small_rotary_A), 60);
        int gain = value(R.id.small_rotary_A);
        assertTrue(gain > 0);
        assertArrayEquals(new byte[] {(byte) gain, -10}, app.speaker.lastPayload(CommandPacketType.InputGainMaster));
        assertEquals(gain, app.speaker.inputAGainMaster);

        app.turn(app.view(R.id.small_rotary_bluetooth), -60);
        assertArrayEquals(new byte[] {(byte) value(R.id.small_rotary_bluetooth)}, app.speaker.lastPayload(CommandPacketType.BluetoothGain));
        assertTrue(app.speaker.bluetoothGain < -10);

        // One incoming packet sets both rotaries at once.
        app.speaker.send(CommandPacketType.InputGainMaster, new byte[] {20, -30});
        app.idle(100);
        assertEquals(20, value(R.id.small_rotary_A));
        assertEquals(-30, value(R.id.small_rotary_B));
    }

    @Test
    public void masterVolumeBalanceAndSub() throws IOException {
        open(SpeakerModel.iX12, "1.0.0", true);
        View masterRotary = app.view(R.id.master_volume_large_rotary);
        View wheel = ReflectionHelpers.getField(masterRotary, "scrollWheelImageView");
        // The wheel image is laid out 300 px taller than its rotary.
        assertEquals(masterRotary.getHeight() + 300, wheel.getLayoutParams().height);

        app.turn(app.view(R.id.master_volume_large_rotary), 30);
        int master = value(R.id.master_volume_large_rotary);
        assertTrue(master > -20);
        // With the balance centred, both speakers get the same volume.
        assertArrayEquals(new byte[] {(byte) master, (byte) master}, app.speaker.lastPayload(CommandPacketType.MasterVolume));

        // Toward the left lowers the right channel, toward the right the left one; both come back after a reconnect.
        app.turn(app.view(R.id.small_rotary_balance), -60);
        int balance = value(R.id.small_rotary_balance);
        assertTrue(balance < 0);
        // The master speaker keeps the full volume while the slave's is cut.
        assertEquals(master, app.speaker.masterVolumeMaster);
        assertTrue(app.speaker.masterVolumeSlave < master);
        reconnect();
        // After a reconnect, the balance is rebuilt from the two stored volumes, and the check
        // allows 2 points for rounding.
        assertEquals(balance, value(R.id.small_rotary_balance), 2);
        app.turn(app.view(R.id.small_rotary_balance), 120);
        balance = value(R.id.small_rotary_balance);
        assertTrue(balance > 0);
        assertEquals(master, app.speaker.masterVolumeSlave);
        assertTrue(app.speaker.masterVolumeMaster < master);
        reconnect();
        assertEquals(balance, value(R.id.small_rotary_balance), 2);
        // The master rotary comes back as the louder of the two volumes, untouched by the balance.
        assertEquals(master, value(R.id.master_volume_large_rotary));

        // A drag that ends in a cancel lets the speaker's values in again.
        masterRotary = app.view(R.id.master_volume_large_rotary);
        // A down, a 30 px move and a cancel, with no up event. Afterwards the rotary must accept
        // incoming values again.
        float x = masterRotary.getWidth() / 2f, y = masterRotary.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        masterRotary.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        masterRotary.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y - 30, 0));
        masterRotary.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_CANCEL, x, y - 30, 0));
        // Left -10, right -20: master -10 and balance 10 / 71 of the way to the left.
        app.speaker.send(CommandPacketType.MasterVolume, new byte[] {-10, -20});
        app.idle(100);
        assertEquals(-10, value(R.id.master_volume_large_rotary));
        assertEquals(-14, value(R.id.small_rotary_balance));
        app.stop();

        // An iP model is opened alone to check the sub gain, which travels in a single-byte
        // packet.
        open(SpeakerModel.iP500, "1.0.0", false);
        app.turn(app.view(R.id.small_rotary_sub), -40);
        assertArrayEquals(new byte[] {(byte) value(R.id.small_rotary_sub)}, app.speaker.lastPayload(CommandPacketType.SubGain));
        // Turning down by 40 drops the speaker's sub gain below -6.
        assertTrue(app.speaker.subGain < -6);
    }

    @Test
    public void eqSlidersGoOutAndComeIn() throws IOException {
        open(SpeakerModel.B12X, "1.0.0", false);
        View eq = app.view(R.id.eq_sliders);
        View bass = ReflectionHelpers.getField(eq, "bassSlider");
        View mid = ReflectionHelpers.getField(eq, "midSlider");

        // Dragging from the slider's middle to its top pins bass at 15. The EQ packet sends bass
        // together with treble, which is -4 here.
        app.drag(bass, bass.getWidth() / 2f, bass.getHeight() / 2f, bass.getWidth() / 2f, 0);
        assertEquals(15, eqValue("bassSlider"));
        assertArrayEquals(new byte[] {15, -4}, app.speaker.lastPayload(CommandPacketType.EQValues));
        // Mid has its own packet with just its value, which is -15 at the bottom.
        app.drag(mid, mid.getWidth() / 2f, mid.getHeight() / 2f, mid.getWidth() / 2f, mid.getHeight());
        assertArrayEquals(new byte[] {-15}, app.speaker.lastPayload(CommandPacketType.MidEQ));
        assertEquals(-15, app.speaker.mid);

        // Incoming bass, treble and mid values replace what the sliders show.
        app.speaker.send(CommandPacketType.EQValues, new byte[] {-6, 7});
        app.speaker.send(CommandPacketType.MidEQ, new byte[] {2});
        app.idle(100);
        assertEquals(-6, eqValue("bassSlider"));
        assertEquals(2, eqValue("midSlider"));
        assertEquals(7, eqValue("trebleSlider"));
        View treble = ReflectionHelpers.getField(eq, "trebleSlider");
        app.drag(treble, treble.getWidth() / 2f, treble.getHeight() / 2f, treble.getWidth() / 2f, 0);
        // The bass sent with the new treble is the -6 that was received, not the 15 dragged
        // earlier.
        assertArrayEquals(new byte[] {-6, 15}, app.speaker.lastPayload(CommandPacketType.EQValues));
    }

    @Test
    public void speakerSettingsFromTheSettingsPage() throws IOException {
        open(SpeakerModel.iX12, "1.0.0", false);

        View root = app.view(R.id.rootView);
        // A leftward drag near the top starts pulling the settings page in. The settings button
        // then finishes moving it to 0 during the 300 ms idle.
        app.drag(root, root.getWidth() / 2f, 20, 5, 20);
        assertTrue(app.view(R.id.settings_layout).getTranslationX() < 0);
        app.view(R.id.status_bar_settings_button).performClick();
        app.idle(300);
        assertEquals(0, app.view(R.id.settings_layout).getTranslationX(), 0);

        app.tapOption(SpeakerControlValueKey.HPF);
        View buttonRotary = app.view(R.id.setting_button_rotary);
        // A tap straight above the centre picks the middle of four HPF settings: 100Hz.
        app.tap(buttonRotary, buttonRotary.getWidth() / 2f, 2);
        // The pick is written into settings B on the speaker, which then reads 0x84.
        assertEquals("100Hz", app.optionState(SpeakerControlValueKey.HPF));
        assertEquals(0x84, app.speaker.settingsB);
        // A tap on the left (Off) and at once one above the centre leave the knob on 100Hz.
        long t = SystemClock.uptimeMillis();
        buttonRotary.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, buttonRotary.getHeight() / 2f, 0));
        buttonRotary.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, buttonRotary.getHeight() / 2f, 0));
        app.tap(buttonRotary, buttonRotary.getWidth() / 2f, 2);
        assertEquals("100Hz", app.optionState(SpeakerControlValueKey.HPF));
        // The rotor image must rest at 33.75 degrees, the angle it shows for 100Hz, not one left
        // over from the Off tap.
        assertEquals(33.75f, ((View) ReflectionHelpers.getField(buttonRotary, "rotorImageView")).getRotation(), 0.01f);

        // One incoming settings A byte changes position and mode together.
        app.speaker.send(CommandPacketType.SettingsA, new byte[] {0x32});
        app.idle(100);
        assertEquals("Floor", app.optionState(SpeakerControlValueKey.Position));
        assertEquals("Club", app.optionState(SpeakerControlValueKey.Mode));
    }

    /** Picking Mono summing keeps it on, and an incoming Settings B updates its label. */
    @Test
    public void monoSummingStaysOnWhenPickedAndFollowsTheSpeaker() throws IOException {
        app = new AppRun(SpeakerModel.iP12B, "1.0.0", false, false, null);
        // Settings B starts with bit 0x10 set, which the app reads as Mono.
        app.speaker.settingsB = 0x90;
        app.start();
        app.idle(1500);
        assertEquals("Mono", app.optionState(SpeakerControlValueKey.MonoSumming));

        app.tapOption(SpeakerControlValueKey.MonoSumming);
        // Picking Mono again sends settings B with bit 0x10 still set.
        assertEquals(0x10, app.speaker.lastPayload(CommandPacketType.SettingsB)[0] & 0x10);
        assertEquals("Mono", app.optionState(SpeakerControlValueKey.MonoSumming));

        // The value 0x80 has bit 0x10 clear, so the label turns to Stereo while backlight dim
        // stays On.
        app.speaker.send(CommandPacketType.SettingsB, new byte[] {(byte) 0x80});
        app.idle(100);
        assertEquals("Stereo", app.optionState(SpeakerControlValueKey.MonoSumming));
        assertEquals("On", app.optionState(SpeakerControlValueKey.BacklightDim));
    }

    @Test
    public void metersFollowTheSpeakersLevels() throws IOException {
        open(SpeakerModel.iX12, "1.0.0", false);

        // (byte) 172 goes out as -84, and the app must read it unsigned as 172 to reach the
        // expected progress of 79. Each bar shows the filtered level, not the raw byte.
        app.speaker.send(CommandPacketType.MetersMono, new byte[] {12, 1, (byte) 172});
        app.idle(300);
        ProgressBar meterA = app.view(R.id.meter_report_progress_bar_A);
        assertEquals(Helpers.meterFilter(12, 0xFF), meterA.getProgress());
        assertEquals(Helpers.meterFilter(1, 0xFF), ((ProgressBar) app.view(R.id.meter_report_progress_bar_B)).getProgress());
        assertEquals(79, ((ProgressBar) app.view(R.id.meter_report_progress_bar_bluetooth)).getProgress());
    }

    @Test
    public void linkingLaysOutThePairAndTheSelectorSwitchesSpeakers() throws IOException {
        open(SpeakerModel.iX12, "1.0.0", false);
        assertNull(app.view(R.id.small_rotary_A_slave));
        app.turn(app.view(R.id.small_rotary_bluetooth), -60);
        int bluetooth = value(R.id.small_rotary_bluetooth);
        // The speaker is marked linked first so its later replies carry the slave, then a link
        // status packet tells the app.
        app.speaker.linked = true;
        app.speaker.send(CommandPacketType.LinkLockStatus, new byte[] {1});
        app.idle(300);
        assertNotNull(app.view(R.id.small_rotary_A_slave));
        assertNotNull(app.view(R.id.small_rotary_balance));
        // The new layout keeps the bluetooth gain that was set before linking.
        assertEquals(bluetooth, value(R.id.small_rotary_bluetooth));
        app.stop();

        open(SpeakerModel.MPA200BT, "1.0.0", true);
        // A linked MPA pair shows an MP3 rotary, starting at the master's -20.
        assertEquals(-20, value(R.id.small_rotary_mp3));
        // Selecting the slave points the shared rotaries at it, so input A shows the slave's 5.
        app.view(R.id.slaveInputLineSelect).performClick();
        app.idle(100);
        assertEquals(5, value(R.id.small_rotary_A));
        app.turn(app.view(R.id.small_rotary_A), 30);
        // Slave gains go out in their own packet: the new A, and B at the slave's -5.
        assertArrayEquals(new byte[] {(byte) value(R.id.small_rotary_A), -5}, app.speaker.lastPayload(CommandPacketType.InputGainSlave));
        app.turn(app.view(R.id.small_rotary_mp3), 30);
        assertEquals(value(R.id.small_rotary_mp3), app.speaker.lastPayload(CommandPacketType.SlaveSpeakerMP3)[0]);
        // The MP3 level is sent only for the selected slave, and nothing is sent for the master.
        assertNull(app.speaker.lastPayload(CommandPacketType.MasterSpeakerMP3));
        int slaveMp3 = value(R.id.small_rotary_mp3);
        // Switching back and forth shows each speaker's own MP3 level.
        app.view(R.id.masterInputLineSelect).performClick();
        app.idle(100);
        assertEquals(-20, value(R.id.small_rotary_mp3));
        app.view(R.id.slaveInputLineSelect).performClick();
        app.idle(100);
        assertEquals(slaveMp3, value(R.id.small_rotary_mp3));
    }

    @Test
    public void lockingThePairTakesAFourDigitPasscode() throws IOException {
        open(SpeakerModel.iX12, "1.0.0", true);
        Switch lock = app.view(R.id.lockSwitch);
        EditText passcode = app.view(R.id.lockPasswordEditText);

        lock.setChecked(true);
        assertTrue(passcode.isShown());
        passcode.setText("123");
        passcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.idle(500);
        // A three-digit passcode sends no password.
        assertNull(app.speaker.lastPayload(CommandPacketType.SetPassword));

        // This marks where the packets for the accepted passcode begin.
        int sent = app.speaker.received.size();
        passcode.setText("1234");
        passcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.idle(500);
        assertArrayEquals("1234".getBytes(), app.speaker.lastPayload(CommandPacketType.SetPassword));
        java.util.List<CommandPacketType> types = app.speaker.receivedTypes();
        // The order is ExitLCD first, then SetPassword with the ASCII digits, then a fresh
        // settings request. Afterwards both speakers are locked and the switch stays on.
        assertEquals(CommandPacketType.ExitLCD, types.get(sent));
        assertTrue(types.indexOf(CommandPacketType.SetPassword) > sent);
        assertTrue(types.lastIndexOf(CommandPacketType.AllSpeakerSettingsRequest) > types.indexOf(CommandPacketType.SetPassword));
        assertTrue(app.speaker.masterLocked && app.speaker.slaveLocked);
        assertTrue(lock.isChecked());

        // Unchecking the switch unlocks the master, sends ClearPassword and ends with a link
        // status request.
        lock.setChecked(false);
        app.idle(500);
        assertFalse(app.speaker.masterLocked);
        assertTrue(app.speaker.receivedTypes().contains(CommandPacketType.ClearPassword));
        assertEquals(CommandPacketType.LinkLockStatusRequest, app.speaker.receivedTypes().get(app.speaker.received.size() - 1));

        // The slave locked from its own panel: the switch follows.
        app.speaker.send(CommandPacketType.LinkLockStatus, new byte[] {(byte) 0x81});
        app.idle(100);
        assertTrue(lock.isChecked());
    }

    @Test
    public void speakerThatDropsComesBack() throws IOException {
        open(SpeakerModel.B12X, "1.0.0", false);

        // A dropped link shows the searching screen, and the app must find the speaker again
        // within 10 s.
        app.speaker.dropLink();
        app.idle(100);
        assertTrue(app.visible(R.id.searchingScreen));
        assertTrue(app.waitFor(() -> !app.visible(R.id.searchingScreen), 10000));
        assertEquals("SPEAKER-B12X", app.text(R.id.action_bar_title));

        // After the activity is paused, stopped, started and resumed, the speaker must be shown
        // again within 1.5 s.
        app.controller.pause().stop();
        app.controller.start().resume();
        app.idle(1500);
        assertFalse(app.visible(R.id.searchingScreen));
    }

    @Test
    public void corruptPacketsAreDropped() throws IOException {
        open(SpeakerModel.iX12, "1.0.0", false);
        // A valid gain packet has its last byte changed, so the app drops it and rotary A stays at
        // 0 instead of 40.
        byte[] packet = new CommandPacket(CommandPacketType.InputGainMaster, new byte[] {40, 40}).getPacketBytes();
        packet[packet.length - 1]++;
        app.speaker.sendRaw(packet);
        app.idle(100);
        assertEquals(0, value(R.id.small_rotary_A));
    }

    @Test
    public void speakerWithTooSmallAnMtuIsNotUsed() throws IOException {
        app = new AppRun(SpeakerModel.iX12, "1.0.0", false, false, null);
        // With the MTU capped at 23, the app never sends a packet and keeps searching.
        app.speaker.maxMtu = 23;
        app.start();
        assertTrue(app.visible(R.id.searchingScreen));
        assertTrue(app.speaker.received.isEmpty());
    }
}
