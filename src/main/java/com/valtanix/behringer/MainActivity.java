package com.valtanix.behringer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.valtanix.behringer.UIComponents.BehringerRotary;
import com.valtanix.behringer.UIComponents.ButtonRotary;
import com.valtanix.behringer.UIComponents.EQSliders;
import com.valtanix.behringer.UIComponents.OnSwipeTouchListener;
import com.valtanix.behringer.UIComponents.Rotary;
import com.valtanix.behringer.UIComponents.SmallRotary;
import com.valtanix.behringer.UIComponents.SwipeButton;
import com.valtanix.behringer.models.Speaker;
import com.valtanix.behringer.models.packet_payloads.FirmwareVersionPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsADataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsBDataPayload;
import com.valtanix.behringer.networking.AuthenticateRequest;
import com.valtanix.behringer.networking.FirmwareRequest;
import com.valtanix.behringer.networking.models.FirmwareVersionResponseBody;

import java.io.FileInputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Passed to each Speaker it creates, so the Speaker's change callbacks land in the listener
 * methods below. Those methods post view work to uiThreadHandler, so it runs on the main thread
 * whichever thread calls them.
 */
public class MainActivity extends AppCompatActivity implements Speaker.SpeakerChangeListener {

    private static final String TAG = "MainActivity";
    /**
     * Request code sent with the coarse-location permission request so the result can be matched
     * to it.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    private LinearLayout controlOptionsLinearLayout;
    private LinearLayout inputLineSelectLayout;
    private View inputLineSelectBorder;
    private TextView masterInputLineSelect;
    private TextView slaveInputLineSelect;
    private RelativeLayout searchingScreen;
    private ButtonRotary settingsButtonRotary;
    private EQSliders eqSliders;
    private ProgressBar inputAVolumeMasterProgressBar;
    private ProgressBar inputBVolumeMasterProgressBar;
    private ProgressBar inputMP3VolumeProgressBar;
    private ProgressBar inputBluetoothVolumeMasterProgressBar;
    private ProgressBar inputAVolumeSlaveProgressBar;
    private ProgressBar inputBVolumeSlaveProgressBar;
    private Rotary inputAVolumeSlaveRotary;
    private Rotary inputBVolumeSlaveRotary;
    private Rotary inputAVolumeMasterRotary;
    private Rotary inputBVolumeMasterRotary;
    private Rotary inputMP3VolumeRotary;
    private Rotary inputBluetoothVolumeMasterRotary;
    private Rotary volumeMasterRotary;
    private Rotary balanceRotary;
    private Rotary subRotary;
    private LinearLayout volumeRotariesLinearLayout;
    private RelativeLayout eqSelectorLayout;
    private TextView eqSelectorA;
    private TextView eqSelectorB;
    private EditText lockPasswordEditText;
    private RelativeLayout lockSwitchContainer;
    private Switch lockSwitch;
    private TextView lockTextView;
    private ImageView lockedImageView;
    private RelativeLayout dfuStateScreen;
    private SwipeButton updateFirmwareButton;
    private SwipeButton dfuScreenUpdateFirmwareButton;
    private TextView currentFirmwareVersionText;
    /**
     * Width of the slide-in settings panel. setSettingsLayoutOffscreen sets it to screen width
     * minus 150 px, and settingsTransition uses it as the translation distance for both the panel
     * and the main page.
     */
    private int settingsLayoutWidth;
    private int screenWidth;
    private int screenHeight;
    private ScrollView controlOptionsContainerView;
    private RelativeLayout mainRelativeLayout;
    private RelativeLayout rootView;
    /**
     * Handler bound to the main looper; speaker callbacks post view updates through it so they run
     * on the UI thread.
     */
    private Handler uiThreadHandler;
    private LinearLayout settingsLayout;
    private Button settingsButton;
    /**
     * The connected speaker, or null while scanning. getSpeakerRunnable sets it and resetSpeaker
     * clears it, and most page-building methods below dereference it without a check, so they must
     * only run while it is set.
     */
    private Speaker speaker;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Maps each control key to the option button inflated for it. initializeControlOptions fills
     * it, and it is used to restyle, relabel, enable and disable those buttons. A key with no
     * button in the current model's layout has no entry.
     */
    private Map<Speaker.SpeakerControlValueKey, LinearLayout> controlOptionRadioButtons;
    /**
     * Substring that a scanned device name must contain to count as a candidate; read from
     * resources in onCreate.
     */
    String bluetoothDevicePrefix;
    /**
     * True while the settings panel is slid in. settingsTransition flips it, and the swipe
     * handlers read it to decide whether a swipe should toggle.
     */
    private boolean isInSettings;
    private BluetoothLeScanner bluetoothLeScanner;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback bluetoothLeScanCallback;
    /**
     * Signal strength of the best candidate seen so far in the current scan. startLeScan resets it
     * to -1000, so the first matching result replaces it.
     */
    private int highestRssi;
    /**
     * Strongest matching device so far. getSpeakerRunnable polls this field and builds a Speaker
     * once it becomes non-null.
     */
    private BluetoothDevice highestStrengthStereoDevice;
    /**
     * Runs the speaker-search poll. The no-argument Handler constructor binds it to the looper of
     * the thread creating the activity, and stopLeScan removes its pending poll.
     */
    final Handler foundSpeakerHandler = new Handler();
    /**
     * Which side of a linked pair the shared input rotaries and meters show on models that use the
     * input-line selector. It starts on master and is changed only through setMasterSelected.
     */
    private boolean masterSelected = true;
    /**
     * Last link state seen, so speakerDidChangeStereoMode rebuilds the main page only when linking
     * actually changes.
     */
    private boolean isLinked = false;
    /**
     * Whether a second EQ bank is offered; initializeEqSliders sets it to false just before
     * reading it.
     */
    boolean has2EQ;
    /**
     * Index of the EQ bank shown, 0 or 1; slider changes are sent to the speaker only while it is
     * 0.
     */
    int eqSelected;
    /**
     * True between onStart and onStop. The delayed reconnect and rescan tasks scheduled in
     * speakerDisconnected do nothing while it is false.
     */
    private boolean isOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helpers.setDisplayMetrics(this);
        setContentView(R.layout.activity_main);

        bluetoothDevicePrefix = getResources().getString(R.string.speaker_prefix);
        // Bound explicitly to the main looper so posts from any thread run on the UI thread.
        uiThreadHandler = new Handler(Looper.getMainLooper());
        isInSettings = false;
        controlOptionRadioButtons = new HashMap<>();

        rootView = (RelativeLayout) findViewById(R.id.rootView);
        settingsLayout = (LinearLayout) findViewById(R.id.settings_layout);
        // It stays visible because it is hidden by position: setSettingsLayoutOffscreen places it
        // past the right edge.
        settingsLayout.setVisibility(View.VISIBLE);

        controlOptionsContainerView = (ScrollView) findViewById(R.id.control_options_view);
        dfuStateScreen = (RelativeLayout) findViewById(R.id.dfuStateScreen);
        // Stays hidden until a speaker in DFU mode reports ready.
        dfuStateScreen.setVisibility(View.GONE);
        mainRelativeLayout = (RelativeLayout) findViewById(R.id.main_layout);
        // Overwritten with -1000 when startLeScan begins a scan.
        highestRssi = Integer.MIN_VALUE;
        searchingScreen = (RelativeLayout)findViewById(R.id.searchingScreen);

        volumeRotariesLinearLayout = (LinearLayout) findViewById(R.id.control_panel_knob_layout);

        // Must follow the lookup of settingsLayout, since it edits that view's layout params.
        setSettingsLayoutOffscreen();

        requestLocationPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (speaker != null) {
            resetSpeaker();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onStart() {
        super.onStart();
        isOpen = true;
        if (speaker == null) {
            startLeScan();
        } else if (!speaker.connected()){
            speaker.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopLeScan();
        isOpen = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * From Android 6 (API 23), BLE scan results need location permission, so a dialog explains why
     * before asking. The system request is sent from the dialog's dismiss listener, which fires
     * when OK closes the dialog or when it is dismissed another way. On older versions, or when
     * the permission is already granted, nothing is shown.
     */
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("This app needs location access");
                builder.setMessage("Please grant location access so this app can detect beacons.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The inner version check repeats the outer one because requestPermissions
                        // only exists from API 23.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    PERMISSION_REQUEST_COARSE_LOCATION);
                        }
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Clears the previous candidate, registers a callback that keeps the strongest device whose
     * name contains bluetoothDevicePrefix, and starts the 500 ms poll through findSpeaker. The
     * poll starts even when the adapter has no LE scanner; it then keeps re-posting until
     * stopLeScan removes it.
     */
    private void startLeScan() {
        bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        highestStrengthStereoDevice = null;
        highestRssi = -1000;
        if (bluetoothLeScanner != null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    Log.d("onScanFailed", Integer.toString(errorCode));
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    Log.d(TAG, "Got scan results " + results.size());
                    for (ScanResult result : results) {
                        // Locks on the callback object itself, so each candidate update changes
                        // the RSSI and the device together.
                        synchronized (this) {
                            Log.d("onBatchScanResults", result.getDevice().toString());
                            // A result becomes the candidate only if it has a name, the name
                            // contains the prefix, and its RSSI beats the best so far. For
                            // example, matching readings of -70, then -55, then -60 leave the -55
                            // device chosen.
                            if (result.getDevice().getName() != null && result.getRssi() > highestRssi && result.getDevice().getName().contains(bluetoothDevicePrefix)) {
                                highestRssi = result.getRssi();
                                highestStrengthStereoDevice = result.getDevice();
                            }
                        }
                    }
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Log.d(TAG, "Got scan result");
                    synchronized (this) {
                        Log.d(TAG, "onScanResult " + result.getDevice().toString());
                        Log.d(TAG, "onScanResult Name: " + result.getDevice().getName());
                        Log.d(TAG, "onScanResult rssi: " + result.getRssi());
                        Log.d(TAG, "onScanResult state: " + result.getDevice().getBondState());
                        // Same selection rule as the batch path, applied to each single result.
                        if (result.getDevice().getName() != null && result.getRssi() > highestRssi && result.getDevice().getName().contains(bluetoothDevicePrefix)) {
                            highestRssi = result.getRssi();
                            highestStrengthStereoDevice = result.getDevice();
                        }
                    }
                    super.onScanResult(callbackType, result);
                }
            };

            // No filters or settings are passed, so every advertising device is reported and the
            // name check above does the filtering. flushPendingScanResults then asks for any
            // queued results to be delivered now.
            bluetoothLeScanner.startScan(scanCallback);
            bluetoothLeScanner.flushPendingScanResults(scanCallback);
            Log.d(TAG, "Started scan!");
        }
        // Called whether or not a scanner was obtained.
        findSpeaker();
    }

    /**
     * Can be called when no scan is running; it then only removes the pending poll.
     */
    private void stopLeScan() {
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
        foundSpeakerHandler.removeCallbacks(getSpeakerRunnable);
    }

    /**
     * Measures the display, places the settings panel just past the right edge with a matching
     * negative right margin, and sizes it to screen width minus 150 px. On a 1080 px wide screen
     * the left margin is 1079, the right margin -1079 and the width 930.
     */
    private void setSettingsLayoutOffscreen() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        RelativeLayout.LayoutParams settingsLinearLayoutParams = (RelativeLayout.LayoutParams) settingsLayout.getLayoutParams();
        // The left margin is one pixel short of the screen width, so one pixel column of the panel
        // stays on screen.
        settingsLinearLayoutParams.setMargins(screenWidth - 1, 0, -screenWidth + 1, 0);
        settingsLayoutWidth = screenWidth - 150;
        settingsLinearLayoutParams.width = settingsLayoutWidth;
    }

    /**
     * Wires swipe left to open settings, swipe right to close it, and the settings button as a
     * toggle. This runs again on every ready or post-update pass; both setters replace the
     * previous listener rather than adding one.
     */
    private void initializeActionBar() {
        settingsButton = (Button) findViewById(R.id.status_bar_settings_button);

        rootView.setOnTouchListener(new OnSwipeTouchListener(MainActivity.this) {
            @Override
            public void onSwipeLeft() {
                if (!isInSettings) {
                    settingsTransition();
                }
            }

            @Override
            public void onSwipeRight() {
                if (isInSettings) {
                    settingsTransition();
                }
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsTransition();
            }
        });
    }

    /**
     * Slides the settings panel and the main page left by settingsLayoutWidth over 100 ms to open,
     * and back to 0 to close, and swaps the button background between the back-button selector and
     * the settings selector. With the 1080 px example, opening moves the panel's left edge from x
     * 1079 to 149.
     */
    private void settingsTransition() {
        if (!isInSettings) {
            isInSettings = true;
            // ViewPropertyAnimator starts on its own at the next frame, so no start() call is
            // needed. Both views move by the same distance, so they stay side by side.
            settingsLayout.animate().translationX(-settingsLayoutWidth).setDuration(100);
            mainRelativeLayout.animate().translationX(-settingsLayoutWidth).setDuration(100);
            settingsButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.settings_page_back_button_selector, null));
        } else {
            isInSettings = false;
            settingsLayout.animate().translationX(0).setDuration(100);
            mainRelativeLayout.animate().translationX(0).setDuration(100);
            settingsButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.settings_button_selector, null));
        }
    }

    // Polls until the scan has found a speaker, then connects to the strongest one
    private Runnable getSpeakerRunnable = new Runnable() {
        @Override
        public void run() {
            // Once the scan has a candidate, a Speaker is built with this activity passed in, and
            // the scan and poll are stopped. Otherwise the poll re-posts itself every 500 ms until
            // stopLeScan removes it.
            if (highestStrengthStereoDevice != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Found speaker: " + highestStrengthStereoDevice);
                        // When this poll runs on the UI thread, runOnUiThread executes the task at
                        // once, so the Speaker exists before stopLeScan runs below.
                        speaker = new Speaker(highestStrengthStereoDevice, MainActivity.this, MainActivity.this);
                    }
                });
                // Stopping here also removes this runnable from the handler, so no further polls
                // follow.
                stopLeScan();
            } else {
                Log.d(TAG, "No speaker: " + highestStrengthStereoDevice);
                if (foundSpeakerHandler != null) {
                    foundSpeakerHandler.postDelayed(this, 500);
                }
            }
        }
    };

    /**
     * Removing first keeps at most one poll pending, even if startLeScan runs again while one is
     * queued.
     */
    private void findSpeaker() {
        foundSpeakerHandler.removeCallbacks(getSpeakerRunnable);
        foundSpeakerHandler.postDelayed(getSpeakerRunnable, 500);
    }

    /**
     * Removes every "DFU" substring before display; for example, a name "XDFU" shows as "X". The
     * call is skipped if the current layout has no title view.
     */
    private void setActionBarTitle(String actionBarTitle) {
        TextView actionBarTextView = (TextView)findViewById(R.id.action_bar_title);
        if (actionBarTextView != null) {
            actionBarTextView.setText(actionBarTitle.replaceAll("DFU", ""));
        }
    }

    /**
     * Inflates the option list for the speaker's model into the scroll view, then walks two levels
     * of child LinearLayouts looking for buttons whose tag names a known control key. Each match
     * is recorded in controlOptionRadioButtons, shows the speaker's current string value, and
     * selects itself on click. Children whose tag maps to no key get no listener. Requires speaker
     * to be non-null.
     */
    private void initializeControlOptions() {
        // Cleared first because a rebuild inflates new buttons, and keys missing from the new
        // layout would otherwise keep pointing at old views.
        controlOptionRadioButtons.clear();
        // Inflated without a parent, so the layout params are set explicitly below.
        controlOptionsLinearLayout = (LinearLayout) this.getLayoutInflater().inflate(getControlOptionsLayoutId(), null);

        RelativeLayout.LayoutParams controlOptionsLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        controlOptionsLinearLayout.setPadding(5,5,5,15);
        // Both paddings are replaced by 5 on every side in addFirmwareUpdateLayout, which runs
        // right after this in the setup chain.
        settingsLayout.setPadding(5,5,5,40);
        controlOptionsLinearLayout.setLayoutParams(controlOptionsLayoutParams);

        // Any previous options list, including its firmware row, is removed before the new one is
        // added.
        controlOptionsContainerView.removeAllViews();
        controlOptionsContainerView.addView(controlOptionsLinearLayout);

        for (int layoutIndex = 0; layoutIndex < controlOptionsLinearLayout.getChildCount(); layoutIndex++) {
            if (controlOptionsLinearLayout.getChildAt(layoutIndex) instanceof LinearLayout) {
                LinearLayout childLayout = (LinearLayout) controlOptionsLinearLayout.getChildAt(layoutIndex);
                for (int radioButtonIndex = 0; radioButtonIndex < childLayout.getChildCount(); radioButtonIndex++) {
                    if (childLayout.getChildAt(radioButtonIndex) instanceof LinearLayout) {
                        LinearLayout controlRadioButton = (LinearLayout)  childLayout.getChildAt(radioButtonIndex);
                        // The tag must be a String. It is looked up in the key enum's map, so a
                        // button only works if its layout tag matches a key there.
                        String tag = (String) controlRadioButton.getTag();
                        Speaker.SpeakerControlValueKey speakerControlValueKey = Speaker.SpeakerControlValueKey.map.get(tag);
                        if (speakerControlValueKey != null) {
                            controlOptionRadioButtons.put(speakerControlValueKey, controlRadioButton);
                            updateControlButtonState(controlRadioButton, speaker.getStringValueForControlOption(speakerControlValueKey));
                            controlRadioButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    selectControlButton((LinearLayout) view);
                                }
                            });
                        }
                    }
                }
            }
        }
        // A HashMap's keySet has no set order. The key the settings rotary starts on, and whose
        // button is selected, is whichever key the map yields first, not necessarily the first
        // button in the layout.
        ArrayList<Speaker.SpeakerControlValueKey> controlKeys = new ArrayList<>(controlOptionRadioButtons.keySet());
        if (controlKeys.size() > 0) {
            // The rotary is set up before the button is selected because selectControlButton only
            // moves the rotary to the key when settingsButtonRotary is non-null.
            initializeSettingsButtonRotary(controlKeys.get(0));
            selectControlButton(controlOptionRadioButtons.get(controlKeys.get(0)));
        }
    }

    /**
     * Appends the firmware row to the options list, shows the current firmware version, and hides
     * the swipe-to-update button until fetchLatestFirmwareVersion finds a newer version. A
     * confirmed swipe downloads the binary for the version already stored on the speaker.
     */
    private void initializeUpdateFirmwareLayout(LinearLayout controlOptionsLinearLayout) {
        LinearLayout updateFirmwareLinearLayout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.update_firmware_layout, null);
        controlOptionsLinearLayout.addView(updateFirmwareLinearLayout);
        currentFirmwareVersionText = (TextView)updateFirmwareLinearLayout.findViewById(R.id.currentFirmwareVersionTextView);
        // If reading or formatting the version throws, the text keeps its inflated content and the
        // error is only logged.
        try {
            currentFirmwareVersionText.setText(getString(R.string.firmware_version, speaker.getFirmwareVersion().toString()));
        } catch (Exception e) {
            Log.e(TAG, "Error intializing firmware layout, ", e);
        }

        updateFirmwareButton = (SwipeButton)updateFirmwareLinearLayout.findViewById(R.id.updateFirmwareButton);
        updateFirmwareButton.initSwipeButton(new SwipeButton.OnChangeListener() {
            @Override
            public void swipeConfirmed() {
                fetchLatestFirmwareBinary();
            }

            @Override
            public void swipeCancelled() {

            }
        });
        updateFirmwareButton.setVisibility(View.GONE);
    }

    /**
     * Picks the options layout by model. The two iX, the two BX and the two iP…B constants share a
     * layout in pairs, MPA200BT has its own, and every other model falls back to
     * ip_control_option.
     */
    private int getControlOptionsLayoutId() {
        int controlOptionsLayoutId;
        switch (speaker.getSpeakerModel()) {
            case iX12:
            case iX15: {
                controlOptionsLayoutId = R.layout.ix_control_option;
            } break;
            case B12X:
            case B15X: {
                controlOptionsLayoutId = R.layout.bx_control_option;
            } break;
            case iP12B:
            case iP15B: {
                controlOptionsLayoutId = R.layout.ipxb_control_options;
            } break;
            case MPA200BT: {
                controlOptionsLayoutId = R.layout.mpa_control_option;
            } break;
            default: {
                controlOptionsLayoutId = R.layout.ip_control_option;
            } break;
        }
        return controlOptionsLayoutId;
    }

    /**
     * Rebuilds the volume area from scratch. It chooses an input-lines layout and a master-volume
     * layout from the model and link state, inflates both into volumeRotariesLinearLayout, and
     * hands them to one of five rotary setup methods. Meter bars and EQ are set up at once, while
     * the rotaries wait for the next layout pass because their sizes come from measured widths. It
     * also runs when the link state changes.
     */
    private void initializeMainPage() {
        volumeRotariesLinearLayout.removeAllViews();
        if (speaker != null) {
            // MPA200BT always gets its own input-lines layout. Otherwise a linked speaker gets a
            // linked layout and an unlinked one keeps the unlinked layout, each in its
            // isBehringerModel variant where that applies.
            int inputLinesLayoutId = R.layout.unlinked_speaker_input_lines;
            if (speaker.getSpeakerModel().isBehringerModel()) {
                inputLinesLayoutId = R.layout.behringer_unlinked_input_lines;
            }
            if (speaker.getSpeakerModel() == Speaker.SpeakerModel.MPA200BT) {
                inputLinesLayoutId = R.layout.mpa200bt_speaker_input_lines;
            } else {
                if (speaker.isLinked()) {
                    if (speaker.getSpeakerModel().isBehringerModel()) {
                        inputLinesLayoutId = R.layout.behringer_linked_input_lines;
                    } else {
                        inputLinesLayoutId = R.layout.linked_speaker_input_lines;
                    }
                }
            }

            // The Sub feature wins over everything, even for isBehringerModel models; otherwise
            // Balance applies only when linked. For example, a linked model with Balance but no
            // Sub and isBehringerModel true ends on behringer_master_volumes_balance.
            int masterVolumeRelativeLayoutId = R.layout.master_volumes;
            if (speaker.getSpeakerModel().isBehringerModel()) {
                masterVolumeRelativeLayoutId = R.layout.behringer_master_volumes;
            }
            if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.Sub)) {
                masterVolumeRelativeLayoutId = R.layout.master_volumes_with_sub;
            } else if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.Balance) && speaker.isLinked()) {
                masterVolumeRelativeLayoutId = R.layout.master_volumes_with_balance;
                if (speaker.getSpeakerModel().isBehringerModel()) {
                    masterVolumeRelativeLayoutId = R.layout.behringer_master_volumes_balance;
                }
            }

            ViewGroup inputLinesLinearLayout = (ViewGroup) this.getLayoutInflater().inflate(inputLinesLayoutId, null);
            RelativeLayout masterVolumeRelativeLayout = (RelativeLayout) this.getLayoutInflater().inflate(masterVolumeRelativeLayoutId, null);
            masterVolumeRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            volumeRotariesLinearLayout.addView(inputLinesLinearLayout);
            volumeRotariesLinearLayout.addView(masterVolumeRelativeLayout);

            // The dispatch follows the same branches as the input-lines choice, so each setup
            // method finds the view ids its layout defines.
            if (speaker.getSpeakerModel() == Speaker.SpeakerModel.MPA200BT) {
                initializeMPA200BTSpeakerRotaries(volumeRotariesLinearLayout, masterVolumeRelativeLayout);
            } else if (speaker.isLinked()) {
                if (speaker.getSpeakerModel().isBehringerModel()) {
                    initializeBehringerLinkedSpeakerRotaries(volumeRotariesLinearLayout, masterVolumeRelativeLayout);
                } else {
                    initializeLinkedSpeakerRotaries(volumeRotariesLinearLayout, masterVolumeRelativeLayout);
                }
            } else {
                if (speaker.getSpeakerModel().isBehringerModel()) {
                    initializeBehringerUnlinkedSpeakerRotaries(volumeRotariesLinearLayout, masterVolumeRelativeLayout);
                } else {
                    initializeUnlinkedSpeakerRotaries(volumeRotariesLinearLayout, masterVolumeRelativeLayout);
                }
            }
            // Runs right after inflation, so the progress bar fields point at the new views before
            // further meter values arrive.
            initializeMeterBars(inputLinesLinearLayout);
            initializeEqSliders();

            // lockTextView is null until initializeLock has run once; on later rebuilds its
            // visibility follows the new link state.
            if (lockTextView != null) {
                if (speaker.isLinked()) {
                    lockTextView.setVisibility(View.VISIBLE);
                } else {
                    lockTextView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Sizes the master volume rotary from the height left below the input rotaries, then sets up
     * the sub or balance rotary if the model and link state call for one. For isBehringerModel
     * models the height is scaled to 70 percent. With 600 px left and a 40 px label, the height is
     * 560 and the width param 280; on an isBehringerModel model they become 392 and 196.
     */
    private void initializeMasterVolumeRotaries(RelativeLayout masterVolumeRelativeLayout, int layoutHeight) {
        int labelSize = (int) getResources().getDimension(R.dimen.input_line_label_height);
        int masterVolumeRotaryHeight = layoutHeight - labelSize;
        int masterVolumeRotaryWidth = masterVolumeRotaryHeight;
        int balanceRotaryWidth = masterVolumeRotaryHeight;
        volumeMasterRotary = (Rotary) masterVolumeRelativeLayout.findViewById(R.id.master_volume_large_rotary);
        if (speaker.getSpeakerModel().isBehringerModel()) {
            ((ViewGroup.MarginLayoutParams) volumeMasterRotary.getLayoutParams()).setMargins(0,0,0,0);
            // The int cast truncates: 560 × 0.7 is exactly 392, while 555 × 0.7 = 388.5 becomes
            // 388.
            masterVolumeRotaryHeight = (int)(masterVolumeRotaryHeight * 0.7);
            masterVolumeRotaryWidth = masterVolumeRotaryHeight;
            balanceRotaryWidth = (int)(masterVolumeRotaryHeight * 0.8);
        }
        volumeMasterRotary.getLayoutParams().height = masterVolumeRotaryHeight;
        volumeMasterRotary.getLayoutParams().width = masterVolumeRotaryWidth / 2;
        // The width just set is passed as the last argument. The listener sends MasterVolume only
        // while a speaker is present.
        volumeMasterRotary.initRotary(-81, 10, true, new Rotary.OnChangeListener() {
            @Override
            public void currentValueChanged(int currentValue) {
                if (speaker != null) {
                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.MasterVolume);
                }
            }
        }, volumeMasterRotary.getLayoutParams().width);
        volumeMasterRotary.setCurrentValue(speaker.getMasterVolume());

        // Sub and balance are exclusive here, with the same precedence as in initializeMainPage,
        // so the rotary looked up matches the inflated layout. Both are found through the activity
        // rather than the passed layout.
        if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.Sub)) {
            subRotary = (Rotary) this.findViewById(R.id.small_rotary_sub);
            subRotary.initRotary(-40, 10, false, new Rotary.OnChangeListener() {
                @Override
                public void currentValueChanged(int currentValue) {
                    if (speaker != null) {
                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.SubVolume);
                    }
                }
            });
            subRotary.setCurrentValue(speaker.getSubVolume());
        } else if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.Balance) && speaker.isLinked()) {
            balanceRotary = (Rotary) this.findViewById(R.id.small_rotary_balance);
            if (speaker.getSpeakerModel().isBehringerModel()) {
                ((ViewGroup.MarginLayoutParams) balanceRotary.getLayoutParams()).setMargins(0,0,30,0);
                // Continuing the earlier numbers: an isBehringerModel model gets width 0.6 × 313 =
                // 187 and height 0.8 × 392 = 313; otherwise both are 0.6 × 560 = 336.
                balanceRotary.getLayoutParams().width = (int)(balanceRotaryWidth * 0.6);
                balanceRotary.getLayoutParams().height = (int)(masterVolumeRotaryHeight * 0.8);
            } else {
                balanceRotary.getLayoutParams().width = (int)(balanceRotaryWidth * 0.6);
                balanceRotary.getLayoutParams().height = (int)(masterVolumeRotaryHeight * 0.6);
            }

            // Passes -100 and 100, and adds a trailing true that the master rotary call does not
            // have.
            balanceRotary.initRotary(-100, 100, true, new Rotary.OnChangeListener() {
                @Override
                public void currentValueChanged(int currentValue) {
                    if (speaker != null) {
                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.Balance);
                    }
                }
            }, balanceRotary.getLayoutParams().width, true);
            balanceRotary.setCurrentValue(speaker.getBalance());
        }
    }

    /**
     * Sets up the shared EQ sliders. It passes whether the model has the MidEQ feature, wires
     * bass, mid and treble changes to the speaker, and loads the speaker's three current values.
     * With has2EQ false, the A/B selector is hidden and its click handlers are not attached.
     */
    private void initializeEqSliders() {
        has2EQ = false;
        eqSelected = 0;
        eqSliders = (EQSliders) findViewById(R.id.eq_sliders);
        eqSelectorLayout = (RelativeLayout) findViewById(R.id.eqSelectorLayout);
        eqSelectorA = (TextView) findViewById(R.id.eqSelectorA);
        eqSelectorB = (TextView) findViewById(R.id.eqSelectorB);
        if (has2EQ) {
            eqSelectorA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setEqSelected(0);
                }
            });
            eqSelectorB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setEqSelected(1);
                }
            });
        } else {
            eqSelectorLayout.setVisibility(View.GONE);
        }
        // Each slider callback checks eqSelected == 0, so only bank 0 changes are sent; with bank
        // 1 selected, moving a slider sends nothing to the speaker.
        eqSliders.initEQ(speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.MidEQ), new EQSliders.OnChangeListener() {
            @Override
            public void bassValueChanged(int bassValue) {
                if (speaker != null && eqSelected == 0) {
                    speaker.setControlValue(bassValue, Speaker.SpeakerControlValueKey.Bass);
                }
            }

            @Override
            public void midValueChanged(int midValue) {
                if (speaker != null && eqSelected == 0) {
                    speaker.setControlValue(midValue, Speaker.SpeakerControlValueKey.Mid);
                }
            }

            @Override
            public void trebleValueChanged(int trebleValue) {
                if (speaker != null && eqSelected == 0) {
                    speaker.setControlValue(trebleValue, Speaker.SpeakerControlValueKey.Treble);
                }
            }
        });
        eqSliders.resetEQWithValues(speaker.getBassVolume(), speaker.getMidVolume(), speaker.getTrebleVolume());
    }

    /**
     * Recolors the A/B selectors and reloads the sliders only when the bank actually changes. Both
     * banks load the same bass, mid and treble getters. Any index other than 0 or 1 is stored but
     * changes no views.
     */
    private void setEqSelected(int eqSelected) {
        if (this.eqSelected != eqSelected) {
            this.eqSelected = eqSelected;
            if (eqSelected == 0) {
                eqSelectorA.setBackgroundColor(ContextCompat.getColor(this, R.color.eqSelectedColor));
                eqSelectorB.setBackgroundColor(ContextCompat.getColor(this, R.color.eqUnselectedColor));
                eqSliders.resetEQWithValues(speaker.getBassVolume(), speaker.getMidVolume(), speaker.getTrebleVolume());
            } else if (eqSelected == 1) {
                eqSelectorA.setBackgroundColor(ContextCompat.getColor(this, R.color.eqUnselectedColor));
                eqSelectorB.setBackgroundColor(ContextCompat.getColor(this, R.color.eqSelectedColor));
                eqSliders.resetEQWithValues(speaker.getBassVolume(), speaker.getMidVolume(), speaker.getTrebleVolume());
            }
        }
    }

    /**
     * Binds the shared settings rotary to a starting key and tells it whether the model is an iP
     * model. Its listener reads the rotary's key at the moment of change, so after
     * selectControlButton moves it to another key, later turns write to that key.
     */
    private void initializeSettingsButtonRotary(Speaker.SpeakerControlValueKey speakerControlValueKey) {
        settingsButtonRotary = (ButtonRotary) findViewById(R.id.setting_button_rotary);
        settingsButtonRotary.setIsIP(speaker.getSpeakerModel().isiPModel());
        settingsButtonRotary.initRotary(speakerControlValueKey, new ButtonRotary.OnChangeListener() {
            @Override
            public void valueChanged(int value) {
                if (speaker != null && settingsButtonRotary != null) {
                    speaker.setControlValue(value, settingsButtonRotary.getValueKey());
                }
            }
        });
    }

    /**
     * Caches the meter bars of the inflated input-lines layout and gives each a max of 90. Bars A,
     * B and Bluetooth are used without a null check, so every input-lines layout must define them.
     * The slave and MP3 bars exist only in some layouts, stay null where absent, and are then
     * skipped by the meter callback.
     */
    private void initializeMeterBars(ViewGroup inputLinesLinearLayout) {
        inputAVolumeMasterProgressBar = (ProgressBar) inputLinesLinearLayout.findViewById(R.id.meter_report_progress_bar_A);
        inputAVolumeMasterProgressBar.setMax(90);
        inputAVolumeSlaveProgressBar = (ProgressBar) inputLinesLinearLayout.findViewById(R.id.meter_report_progress_bar_A_slave);
        if (inputAVolumeSlaveProgressBar != null) {
            inputAVolumeSlaveProgressBar.setMax(90);
        }
        inputBVolumeMasterProgressBar = (ProgressBar) inputLinesLinearLayout.findViewById(R.id.meter_report_progress_bar_B);
        inputBVolumeMasterProgressBar.setMax(90);
        inputBVolumeSlaveProgressBar = (ProgressBar) inputLinesLinearLayout.findViewById(R.id.meter_report_progress_bar_B_slave);
        if (inputBVolumeSlaveProgressBar != null) {
            inputBVolumeSlaveProgressBar.setMax(90);
        }
        inputMP3VolumeProgressBar = (ProgressBar) inputLinesLinearLayout.findViewById(R.id.meter_report_progress_bar_mp3);
        if (inputMP3VolumeProgressBar != null) {
            inputMP3VolumeProgressBar.setMax(90);
        }
        inputBluetoothVolumeMasterProgressBar = (ProgressBar) inputLinesLinearLayout.findViewById(R.id.meter_report_progress_bar_bluetooth);
        inputBluetoothVolumeMasterProgressBar.setMax(90);
    }

    /**
     * Waits for the first layout pass so the measured width is known. It then splits the width
     * into three square rotary cells for inputs A, B and Bluetooth, and gives the remaining height
     * to the master volume rotary. A 1080 px width with 20 px padding gives (1080 - 40) / 3 = 346
     * px cells.
     */
    private void initializeUnlinkedSpeakerRotaries(final LinearLayout volumeRotariesLinearLayout, final RelativeLayout masterVolumeRelativeLayout) {
        volumeRotariesLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int layoutPadding = (int)getResources().getDimension(R.dimen.input_rotaries_layout_padding);
                        int smallRotaryWidth = (volumeRotariesLinearLayout.getMeasuredWidth() - (layoutPadding * 2)) / 3;
                        inputAVolumeMasterRotary = (SmallRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_A);
                        View rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_A_container);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = smallRotaryWidth;
                        // Inputs A and B pass -66 and 90, and Bluetooth passes -31 and 0. The same
                        // pairs recur in every layout variant except MPA200BT, whose A, B and MP3
                        // rotaries use -61 and 10.
                        inputAVolumeMasterRotary.initRotary(-66, 90, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                if (speaker != null) {
                                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputAVolumeMaster);
                                }
                            }
                        });
                        inputAVolumeMasterRotary.setCurrentValue(speaker.getInputAMasterVolume());

                        inputBVolumeMasterRotary = (SmallRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_B);
                        rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_B_container);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = smallRotaryWidth;
                        inputBVolumeMasterRotary.initRotary(-66, 90, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                if (speaker != null) {
                                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputBVolumeMaster);
                                }
                            }
                        });
                        inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBMasterVolume());


                        inputBluetoothVolumeMasterRotary = (SmallRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_bluetooth);
                        rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_bluetooth_container);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = smallRotaryWidth;
                        inputBluetoothVolumeMasterRotary.initRotary(-31, 0, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                if (speaker != null) {
                                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.BluetoothVolume);
                                }
                            }
                        });
                        inputBluetoothVolumeMasterRotary.setCurrentValue(speaker.getInputBluetoothVolume());
                        int meterBarHeight = (int)getResources().getDimension(R.dimen.meter_progress_bar_container_height);
                        int inputLabelHeight = (int)getResources().getDimension(R.dimen.input_line_label_height);
                        // The height left for the master area is the measured height minus one
                        // cell, the meter bar container and the input label. A 1200 px height with
                        // 346 px cells, 60 px meters and 40 px labels leaves 754 px.
                        initializeMasterVolumeRotaries(masterVolumeRelativeLayout, volumeRotariesLinearLayout.getMeasuredHeight() - smallRotaryWidth - meterBarHeight - inputLabelHeight);
                        // Removing the listener makes this a one-shot; left attached, it would run
                        // again and rebind the rotaries on every layout pass.
                        volumeRotariesLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    /**
     * Same flow as the plain unlinked setup, but each cell is half of a third of the width and 1.5
     * times as tall as it is wide. The labels are narrowed to the cell width, and the width is
     * passed into each initRotary. 1040 px usable gives 346 / 2 = 173 px cells, 259 px tall after
     * truncating 259.5.
     */
    private void initializeBehringerUnlinkedSpeakerRotaries(final LinearLayout volumeRotariesLinearLayout, final RelativeLayout masterVolumeRelativeLayout) {
        volumeRotariesLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int layoutPadding = (int)getResources().getDimension(R.dimen.input_rotaries_layout_padding);
                        int smallRotaryWidth = ((volumeRotariesLinearLayout.getMeasuredWidth() - (layoutPadding * 2)) / 3) / 2;

                        inputAVolumeMasterRotary = (BehringerRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_A);
                        TextView rotaryContainerLabelA = (TextView) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_A_container_label);
                        View rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_A_container);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = (int)(smallRotaryWidth * 1.5);
                        rotaryContainerLabelA.getLayoutParams().width = smallRotaryWidth;
                        inputAVolumeMasterRotary.initRotary(-66, 90, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                if (speaker != null) {
                                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputAVolumeMaster);
                                }
                            }
                        }, smallRotaryWidth);
                        inputAVolumeMasterRotary.setCurrentValue(speaker.getInputAMasterVolume());

                        inputBVolumeMasterRotary = (BehringerRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_B);
                        TextView rotaryContainerLabelB = (TextView) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_B_container_label);
                        rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_B_container);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height =  (int)(smallRotaryWidth * 1.5);
                        rotaryContainerLabelB.getLayoutParams().width = smallRotaryWidth;
                        inputBVolumeMasterRotary.initRotary(-66, 90, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                if (speaker != null) {
                                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputBVolumeMaster);
                                }
                            }
                        }, smallRotaryWidth);
                        inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBMasterVolume());

                        inputBluetoothVolumeMasterRotary = (BehringerRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_bluetooth);
                        LinearLayout inputBluetoothVolumeMasterRotaryLabel = (LinearLayout) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_bluetooth_container_label);
                        rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_bluetooth_container);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = (int)(smallRotaryWidth * 1.5);
                        inputBluetoothVolumeMasterRotaryLabel.getLayoutParams().width = smallRotaryWidth;
                        inputBluetoothVolumeMasterRotary.initRotary(-31, 0, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                Log.d(TAG, "BT: " + currentValue);
                                if (speaker != null) {
                                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.BluetoothVolume);
                                }
                            }
                        }, smallRotaryWidth);
                        inputBluetoothVolumeMasterRotary.setCurrentValue(speaker.getInputBluetoothVolume());
                        int meterBarHeight = (int)getResources().getDimension(R.dimen.meter_progress_bar_container_height);
                        int inputLabelHeight = (int)getResources().getDimension(R.dimen.input_line_label_height);
                        initializeMasterVolumeRotaries(masterVolumeRelativeLayout, volumeRotariesLinearLayout.getMeasuredHeight() - smallRotaryWidth - meterBarHeight - inputLabelHeight);
                        volumeRotariesLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    /**
     * Shows the master/slave selector only when linked and wires it to setMasterSelected. On the
     * first layout pass it sizes four cells (A, B, MP3, Bluetooth) at an eighth of the usable
     * width and twice as tall. Each input rotary sends to the master or slave key depending on
     * masterSelected at the moment it is turned, and starts on the side currently selected.
     */
    private void initializeMPA200BTSpeakerRotaries(final LinearLayout volumeRotariesLinearLayout, final RelativeLayout masterVolumeRelativeLayout) {
        inputLineSelectLayout = (LinearLayout) findViewById(R.id.inputLineSelectLayout);
        inputLineSelectBorder = findViewById(R.id.inputLineSelectBorder);

        if (speaker.isLinked()) {
            inputLineSelectLayout.setVisibility(View.VISIBLE);
            inputLineSelectBorder.setVisibility(View.VISIBLE);
            masterInputLineSelect = (TextView) findViewById(R.id.masterInputLineSelect);
            slaveInputLineSelect = (TextView) findViewById(R.id.slaveInputLineSelect);
            masterInputLineSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMasterSelected(true);
                }
            });
            slaveInputLineSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMasterSelected(false);
                }
            });
        } else {
            inputLineSelectLayout.setVisibility(View.GONE);
            inputLineSelectBorder.setVisibility(View.GONE);
        }
        volumeRotariesLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int layoutPadding = (int)getResources().getDimension(R.dimen.input_rotaries_layout_padding);
                        // 1040 px usable gives 1040 / 4 = 260, halved to 130 px cells that are 260
                        // px tall, with selector buttons 390 px each and a 780 px border.
                        int smallRotaryWidth = ((volumeRotariesLinearLayout.getMeasuredWidth() - (layoutPadding * 2)) / 4) / 2;

                        // The selector text views are only looked up when linked, so their widths
                        // are only touched under the same condition.
                        if (speaker != null && speaker.isLinked()) {
                            masterInputLineSelect.getLayoutParams().width = smallRotaryWidth * 3;
                            slaveInputLineSelect.getLayoutParams().width = smallRotaryWidth * 3;
                            inputLineSelectBorder.getLayoutParams().width = smallRotaryWidth * 6;
                        }

                        inputAVolumeMasterRotary = (BehringerRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_A);
                        TextView rotaryContainerLabelA = (TextView) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_A_container_label);
                        View rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_A_container);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = smallRotaryWidth * 2;
                        rotaryContainerLabelA.getLayoutParams().width = smallRotaryWidth;
                        inputAVolumeMasterRotary.initRotary(-61, 10, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                if (speaker != null) {
                                    if (masterSelected) {
                                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputAVolumeMaster);
                                    } else {
                                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputAVolumeSlave);
                                    }

                                }
                            }
                        }, smallRotaryWidth);
                        if (masterSelected) {
                            inputAVolumeMasterRotary.setCurrentValue(speaker.getInputAMasterVolume());
                        } else {
                            inputAVolumeMasterRotary.setCurrentValue(speaker.getInputASlaveVolume());
                        }

                        inputBVolumeMasterRotary = (BehringerRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_B);
                        TextView rotaryContainerLabelB = (TextView) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_B_container_label);
                        rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_B_container);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = smallRotaryWidth * 2;
                        rotaryContainerLabelB.getLayoutParams().width = smallRotaryWidth;
                        inputBVolumeMasterRotary.initRotary(-61, 10, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                if (speaker != null) {
                                    if (masterSelected) {
                                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputBVolumeMaster);
                                    } else {
                                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputBVolumeSlave);
                                    }

                                }
                            }
                        }, smallRotaryWidth);
                        if (masterSelected) {
                            inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBMasterVolume());
                        } else {
                            inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBSlaveVolume());
                        }

                        inputMP3VolumeRotary = (BehringerRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_mp3);
                        TextView rotaryContainerLabelMP3 = (TextView) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_mp3_container_label);
                        rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_mp3_container);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = smallRotaryWidth * 2;
                        rotaryContainerLabelMP3.getLayoutParams().width = smallRotaryWidth;
                        inputMP3VolumeRotary.initRotary(-61, 10, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                if (speaker != null) {
                                    if (masterSelected) {
                                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputMP3VolumeMaster);
                                    } else {
                                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputMP3VolumeSlave);
                                    }

                                }
                            }
                        }, smallRotaryWidth);
                        if (masterSelected) {
                            inputMP3VolumeRotary.setCurrentValue(speaker.getInputMP3MasterVolume());
                        } else {
                            inputMP3VolumeRotary.setCurrentValue(speaker.getInputMP3SlaveVolume());
                        }

                        inputBluetoothVolumeMasterRotary = (BehringerRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_bluetooth);
                        LinearLayout inputBluetoothVolumeMasterRotaryLabel = (LinearLayout) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_bluetooth_container_label);
                        rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_bluetooth_container);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = smallRotaryWidth * 2;
                        inputBluetoothVolumeMasterRotaryLabel.getLayoutParams().width = smallRotaryWidth;
                        inputBluetoothVolumeMasterRotary.initRotary(-31, 0, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                Log.d(TAG, "BT: " + currentValue);
                                if (speaker != null) {
                                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.BluetoothVolume);
                                }
                            }
                        }, smallRotaryWidth);
                        inputBluetoothVolumeMasterRotary.setCurrentValue(speaker.getInputBluetoothVolume());
                        int meterBarHeight = (int)getResources().getDimension(R.dimen.meter_progress_bar_container_height);
                        int inputLabelHeight = (int)getResources().getDimension(R.dimen.input_line_label_height);
                        // Unlike the unlinked setups, the selector row's current height is also
                        // subtracted.
                        initializeMasterVolumeRotaries(masterVolumeRelativeLayout, volumeRotariesLinearLayout.getMeasuredHeight() - smallRotaryWidth - meterBarHeight - inputLabelHeight - inputLineSelectLayout.getHeight());
                        volumeRotariesLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    /**
     * Same selector handling as the MPA200BT setup, but with three cells (A, B, Bluetooth) at a
     * sixth of the width and 1.5 times as tall, selectors two cells wide and a border four cells
     * wide. This method is only reached for linked speakers, so the isLinked checks inside always
     * pass here.
     */
    private void initializeBehringerLinkedSpeakerRotaries(final LinearLayout volumeRotariesLinearLayout, final RelativeLayout masterVolumeRelativeLayout) {
        inputLineSelectLayout = (LinearLayout) findViewById(R.id.inputLineSelectLayout);
        inputLineSelectBorder = findViewById(R.id.inputLineSelectBorder);

        if (speaker.isLinked()) {
            inputLineSelectLayout.setVisibility(View.VISIBLE);
            inputLineSelectBorder.setVisibility(View.VISIBLE);
            masterInputLineSelect = (TextView) findViewById(R.id.masterInputLineSelect);
            slaveInputLineSelect = (TextView) findViewById(R.id.slaveInputLineSelect);
            masterInputLineSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMasterSelected(true);
                }
            });
            slaveInputLineSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMasterSelected(false);
                }
            });
        } else {
            inputLineSelectLayout.setVisibility(View.GONE);
            inputLineSelectBorder.setVisibility(View.GONE);
        }
        volumeRotariesLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int layoutPadding = (int)getResources().getDimension(R.dimen.input_rotaries_layout_padding);
                        // 1040 px usable gives 173 px cells, selectors of 346 px each and a 692 px
                        // border.
                        int smallRotaryWidth = ((volumeRotariesLinearLayout.getMeasuredWidth() - (layoutPadding * 2)) / 3) / 2;

                        if (speaker != null && speaker.isLinked()) {
                            masterInputLineSelect.getLayoutParams().width = smallRotaryWidth * 2;
                            slaveInputLineSelect.getLayoutParams().width = smallRotaryWidth * 2;
                            inputLineSelectBorder.getLayoutParams().width = smallRotaryWidth * 4;
                        }

                        inputAVolumeMasterRotary = (BehringerRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_A);
                        TextView rotaryContainerLabelA = (TextView) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_A_container_label);
                        View rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_A_container);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = (int)(smallRotaryWidth * 1.5);
                        rotaryContainerLabelA.getLayoutParams().width = smallRotaryWidth;
                        inputAVolumeMasterRotary.initRotary(-66, 90, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                if (speaker != null) {
                                    if (masterSelected) {
                                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputAVolumeMaster);
                                    } else {
                                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputAVolumeSlave);
                                    }

                                }
                            }
                        }, smallRotaryWidth);
                        if (masterSelected) {
                            inputAVolumeMasterRotary.setCurrentValue(speaker.getInputAMasterVolume());
                        } else {
                            inputAVolumeMasterRotary.setCurrentValue(speaker.getInputASlaveVolume());
                        }

                        inputBVolumeMasterRotary = (BehringerRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_B);
                        TextView rotaryContainerLabelB = (TextView) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_B_container_label);
                        rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_B_container);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = (int)(smallRotaryWidth * 1.5);
                        rotaryContainerLabelB.getLayoutParams().width = smallRotaryWidth;
                        inputBVolumeMasterRotary.initRotary(-66, 90, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                if (speaker != null) {
                                    if (masterSelected) {
                                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputBVolumeMaster);
                                    } else {
                                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputBVolumeSlave);
                                    }
                                }
                            }
                        }, smallRotaryWidth);
                        if (masterSelected) {
                            inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBMasterVolume());
                        } else {
                            inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBSlaveVolume());
                        }

                        inputBluetoothVolumeMasterRotary = (BehringerRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_bluetooth);
                        LinearLayout inputBluetoothVolumeMasterRotaryLabel = (LinearLayout) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_bluetooth_container_label);
                        rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_bluetooth_container);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = (int)(smallRotaryWidth * 1.5);
                        inputBluetoothVolumeMasterRotaryLabel.getLayoutParams().width = smallRotaryWidth;
                        inputBluetoothVolumeMasterRotary.initRotary(-31, 0, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                Log.d(TAG, "BT: " + currentValue);
                                if (speaker != null) {
                                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.BluetoothVolume);
                                }
                            }
                        }, smallRotaryWidth);
                        inputBluetoothVolumeMasterRotary.setCurrentValue(speaker.getInputBluetoothVolume());
                        int meterBarHeight = (int)getResources().getDimension(R.dimen.meter_progress_bar_container_height);
                        int inputLabelHeight = (int)getResources().getDimension(R.dimen.input_line_label_height);
                        initializeMasterVolumeRotaries(masterVolumeRelativeLayout, volumeRotariesLinearLayout.getMeasuredHeight() - smallRotaryWidth - meterBarHeight - inputLabelHeight - inputLineSelectLayout.getHeight());
                        volumeRotariesLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    /**
     * Linked layout for models where isBehringerModel is false. Master and slave inputs each get
     * their own rotary, so five square cells, each a fifth of the usable width, hold A, B, A
     * slave, B slave and Bluetooth; 1040 px gives 208 px cells. No selector is used, so
     * masterSelected does not affect these rotaries.
     */
    private void initializeLinkedSpeakerRotaries(final LinearLayout volumeRotariesLinearLayout, final RelativeLayout masterVolumeRelativeLayout) {
        volumeRotariesLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int layoutPadding = (int)getResources().getDimension(R.dimen.input_rotaries_layout_padding);
                        int smallRotaryWidth = (volumeRotariesLinearLayout.getMeasuredWidth() - (layoutPadding * 2)) / 5;
                        inputAVolumeMasterRotary = (SmallRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_A);
                        View rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_A_container);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = smallRotaryWidth;
                        inputAVolumeMasterRotary.initRotary(-66, 90, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                if (speaker != null) {
                                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputAVolumeMaster);
                                }
                            }
                        });
                        inputAVolumeMasterRotary.setCurrentValue(speaker.getInputAMasterVolume());

                        inputBVolumeMasterRotary = (SmallRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_B);
                        rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_B_container);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = smallRotaryWidth;
                        inputBVolumeMasterRotary.initRotary(-66, 90, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                if (speaker != null) {
                                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputBVolumeMaster);
                                }
                            }
                        });
                        inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBMasterVolume());

                        inputAVolumeSlaveRotary = (SmallRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_A_slave);
                        rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_A_container_slave);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = smallRotaryWidth;
                        inputAVolumeSlaveRotary.initRotary(-66, 90, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                if (speaker != null) {
                                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputAVolumeSlave);
                                }
                            }
                        });
                        inputAVolumeSlaveRotary.setCurrentValue(speaker.getInputASlaveVolume());

                        inputBVolumeSlaveRotary = (SmallRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_B_slave);
                        rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_B_container_slave);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = smallRotaryWidth;
                        inputBVolumeSlaveRotary.initRotary(-66, 90, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                if (speaker != null) {
                                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputBVolumeSlave);
                                }
                            }
                        });
                        inputBVolumeSlaveRotary.setCurrentValue(speaker.getInputBSlaveVolume());

                        inputBluetoothVolumeMasterRotary = (SmallRotary) volumeRotariesLinearLayout.findViewById(R.id.small_rotary_bluetooth);
                        rotaryContainer = volumeRotariesLinearLayout.findViewById(R.id.small_rotary_bluetooth_container);
                        rotaryContainer.getLayoutParams().width = smallRotaryWidth;
                        rotaryContainer.getLayoutParams().height = smallRotaryWidth;
                        inputBluetoothVolumeMasterRotary.initRotary(-31, 0, false, new Rotary.OnChangeListener() {
                            @Override
                            public void currentValueChanged(int currentValue) {
                                if (speaker != null) {
                                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.BluetoothVolume);
                                }
                            }
                        });
                        inputBluetoothVolumeMasterRotary.setCurrentValue(speaker.getInputBluetoothVolume());
                        int meterBarHeight = (int)getResources().getDimension(R.dimen.meter_progress_bar_container_height);
                        int inputLabelHeight = (int)getResources().getDimension(R.dimen.input_line_label_height);
                        // The master/slave label row is an extra band in this layout, so its
                        // height is subtracted as well.
                        int masterSlaveLabelHeight = (int)getResources().getDimension(R.dimen.master_slave_label_height);
                        initializeMasterVolumeRotaries(masterVolumeRelativeLayout, volumeRotariesLinearLayout.getMeasuredHeight() - smallRotaryWidth - meterBarHeight - inputLabelHeight - masterSlaveLabelHeight);
                        volumeRotariesLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
        });
    }
    /**
     * Binds the lock views, handles passcode entry and shows the master lock state. The initial
     * setLocked call comes before the switch listener is attached, so setting the switch to match
     * the speaker does not open the passcode prompt.
     */
    private void initializeLock() {
        lockSwitchContainer = (RelativeLayout) findViewById(R.id.lockSwitchContainer);
        lockSwitch = (Switch) findViewById(R.id.lockSwitch);
        lockTextView = (TextView) findViewById(R.id.lockTextView);
        lockedImageView = (ImageView) findViewById(R.id.lockedImageView);
        lockPasswordEditText = (EditText) findViewById(R.id.lockPasswordEditText);
        lockPasswordEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A passcode is accepted only on the Done action with exactly four characters;
                // "123" does nothing and the field stays open. The text is read before the field
                // is cleared. Returning false lets the editor's default Done handling still run.
                if (actionId == EditorInfo.IME_ACTION_DONE && v.length() == 4) {
                    String passcode = v.getText().toString();
                    v.setVisibility(View.INVISIBLE);
                    v.setText("");
                    lockSwitchContainer.setVisibility(View.VISIBLE);
                    speaker.setPasscode(passcode);
                }
                return false;
            }
        });
        setLocked(speaker.getLinkLockStatus().isMasterLocked(), false);
        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isLocked) {
                setLocked(isLocked, true);
            }
        });

        // Applies the same visibility rule as initializeMainPage, because on the first build
        // lockTextView was still null there.
        if (speaker.isLinked()) {
            lockTextView.setVisibility(View.VISIBLE);
        } else {
            lockTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates the lock color and icon. When hasInit is true (a user toggle), it also swaps between
     * the passcode field and the switch. Turning the lock on shows the field and keyboard but
     * sends nothing until a four-character code is entered. Turning it off clears the stored
     * passcode and asks the speaker for a fresh lock status, which also happens on the initial
     * unlocked call from initializeLock.
     */
    private void setLocked(boolean isLocked, boolean hasInit) {
        if (isLocked) {
            lockTextView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.locked));
            lockedImageView.setImageResource(R.drawable.lock_locked);
            if (hasInit) {
                lockPasswordEditText.setVisibility(View.VISIBLE);
                lockSwitchContainer.setVisibility(View.INVISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(lockPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
            } else {
                // Runs before initializeLock attaches the switch listener, so no change callback
                // fires.
                lockSwitch.setChecked(true);
            }
        } else {
            lockTextView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.unLocked));
            lockedImageView.setImageResource(R.drawable.lock_unlocked);
            speaker.clearPasscode();
            speaker.requestLockStatusUpdate();
            if (hasInit) {
                lockPasswordEditText.setVisibility(View.INVISIBLE);
                lockSwitchContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Restyles every other option button to the normal look and the given one to the selected
     * look, then points the settings rotary at the given button's key and loads its current value.
     * If the button is not in the map, the rotary falls back to Position while the button is still
     * styled as selected.
     */
    private void selectControlButton(LinearLayout controlButton) {
        Speaker.SpeakerControlValueKey selectedKey = Speaker.SpeakerControlValueKey.Position;
        for (Speaker.SpeakerControlValueKey speakerControlValueKey :controlOptionRadioButtons.keySet()) {
            LinearLayout otherControlButton = controlOptionRadioButtons.get(speakerControlValueKey);
            // View equals is identity, so this matches the exact button instance.
            if (!controlButton.equals(otherControlButton)) {
                TextView textView = (TextView)otherControlButton.findViewWithTag("control_label");
                textView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.control_option_background, null));
                textView.setTextColor(ContextCompat.getColor(this, R.color.controlOptionTextColor));
                textView.setTextAppearance(this, R.style.normalText);

                textView = (TextView)otherControlButton.findViewWithTag("control_state");
                textView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.control_option_state_background, null));
                textView.setTextColor(ContextCompat.getColor(this, R.color.controlOptionStateTextColor));
                textView.setTextAppearance(this, R.style.normalText);

            } else {
                selectedKey = speakerControlValueKey;
            }
        }
        if (settingsButtonRotary != null) {
            settingsButtonRotary.setValueKey(selectedKey);
            settingsButtonRotary.setValue(speaker.getValueForControlOption(selectedKey), true);
        }

        TextView textView = (TextView)controlButton.findViewWithTag("control_label");
        textView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.control_option_background_selected, null));
        textView.setTextColor(ContextCompat.getColor(this, R.color.controlOptionTextColorSelected));
        textView.setTextAppearance(this, R.style.boldText);

        textView = (TextView)controlButton.findViewWithTag("control_state");
        textView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.control_option_state_background_selected, null));
        textView.setTextColor(ContextCompat.getColor(this, R.color.controlOptionStateTextColorSelected));
        textView.setTextAppearance(this, R.style.boldText);


    }

    /**
     * The label is found by the control_state tag, which every option button's layout must carry.
     */
    private void updateControlButtonState(LinearLayout controlButton, String state) {
        TextView textView = (TextView)controlButton.findViewWithTag("control_state");
        textView.setText(state);
    }

    /**
     * Shows the target version on the swipe button when the update starts. The version is read
     * inside the posted task, so it is the speaker's value when the task runs.
     */
    @Override
    public void speakerStartedDFU() {
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (updateFirmwareButton != null) {
                    updateFirmwareButton.updateSwipeBoxText(getString(R.string.updating_firmware) + " to " + speaker.getLatestAvailableFirmwareVersion().toString());
                }
            }
        });
    }

    @Override
    public void speakerDFUFailed() {
        // Reports ERROR to the firmware server before posting the failure text.
        notifyDFUResult("ERROR");
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (updateFirmwareButton != null) {
                    updateFirmwareButton.updateSwipeBoxText("Firmware Update Failed.");
                }
            }
        });
    }

    @Override
    public void speakerFinishedUploadingDFU() {
        // Reports SUCCESS as soon as the upload finishes, then tells the user the speaker is
        // reconnecting.
        notifyDFUResult("SUCCESS");
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (updateFirmwareButton != null) {
                    updateFirmwareButton.updateSwipeBoxText("Update Finished. Reconnecting to Speaker.");
                }
            }
        });
    }

    @Override
    public void speakerFinishedDFUUpdate() {
        Log.d(TAG, "DFU done");
        // After the updated speaker is back, rebuilds the full page after 100 ms in the same order
        // as speakerConnectedAndReady, but without the DFU-mode check. Nothing happens if the
        // speaker was cleared in the meantime.
        uiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (speaker != null) {
                    dfuStateScreen.setVisibility(View.GONE);
                    initializeActionBar();
                    initializeMainPage();
                    initializeControlOptions();
                    addFirmwareUpdateLayout();
                    initializeLock();
                    setActionBarTitle(speaker.getName());
                    // Controls are enabled again only after the whole page has been rebuilt;
                    // updateFirmware had disabled them.
                    unlockAllControls();
                    fetchLatestFirmwareVersion();
                }
            }
        }, 100);
    }

    @Override
    public void speakerDFUProgressUpdated(final float percentageComplete) {
        // percentageComplete is final so the posted task can capture it.
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (updateFirmwareButton != null) {
                    updateFirmwareButton.updateProgressBar(percentageComplete);
                }
            }
        });
    }

    @Override
    public void speakerDidChangeControlValue(final int controlValue, final Speaker.SpeakerControlValueKey speakerControlValueKey) {
        Log.d("speakerDidReceive", "key: " + speakerControlValueKey + " value : " + controlValue);
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (speakerControlValueKey) {
                    case InputAVolumeMaster: {
                        if (inputAVolumeMasterRotary != null) {
                            // For a linked isBehringerModel speaker with slave selected, an
                            // InputAVolumeMaster report leaves the rotary alone.
                            // setMasterSelected(true) then loads the master values the speaker
                            // holds.
                            if (speaker.getSpeakerModel().isBehringerModel()) {
                                if (masterSelected) {
                                    inputAVolumeMasterRotary.setCurrentValue(controlValue);
                                }
                            } else {
                                inputAVolumeMasterRotary.setCurrentValue(controlValue);
                            }
                            if (speaker != null && speaker.isLinked() && !masterSelected) {
                                setMasterSelected(true);
                            }
                        }
                    } break;
                    case InputAVolumeSlave: {
                        // The separate slave rotary is only assigned by
                        // initializeLinkedSpeakerRotaries. When it is null, isBehringerModel
                        // models show the slave value on the shared A rotary, and only while slave
                        // is selected.
                        if (inputAVolumeSlaveRotary != null) {
                            inputAVolumeSlaveRotary.setCurrentValue(controlValue);
                        } else if (inputAVolumeMasterRotary != null && speaker.getSpeakerModel().isBehringerModel()) {
                            if (!masterSelected) {
                                inputAVolumeMasterRotary.setCurrentValue(controlValue);
                            }
                        }
                        // This check sits outside the rotary checks, so the selector moves to
                        // slave even when no A rotary is assigned.
                        if (speaker != null && speaker.isLinked() && masterSelected) {
                            setMasterSelected(false);
                        }
                    } break;
                    case InputBVolumeMaster: {
                        if (inputBVolumeMasterRotary != null) {
                            if (speaker.getSpeakerModel().isBehringerModel()) {
                                if (masterSelected) {
                                    inputBVolumeMasterRotary.setCurrentValue(controlValue);
                                }
                            } else {
                                inputBVolumeMasterRotary.setCurrentValue(controlValue);
                            }
                            if (speaker != null && speaker.isLinked() && !masterSelected) {
                                setMasterSelected(true);
                            }
                        }
                    } break;
                    case InputBVolumeSlave: {
                        if (inputBVolumeSlaveRotary != null) {
                            inputBVolumeSlaveRotary.setCurrentValue(controlValue);
                        } else if (inputBVolumeMasterRotary != null && speaker.getSpeakerModel().isBehringerModel()) {
                            if (!masterSelected) {
                                inputBVolumeMasterRotary.setCurrentValue(controlValue);
                            }
                        }
                        if (speaker != null && speaker.isLinked() && masterSelected) {
                            setMasterSelected(false);
                        }
                    } break;
                    // inputMP3VolumeRotary is only assigned by the MPA200BT setup and serves both
                    // sides, so only the selected side's value is shown.
                    case InputMP3VolumeMaster: {
                        if (inputMP3VolumeRotary != null && masterSelected) {
                            inputMP3VolumeRotary.setCurrentValue(controlValue);
                        }
                    } break;
                    case InputMP3VolumeSlave: {
                        if (inputMP3VolumeRotary != null && !masterSelected) {
                            inputMP3VolumeRotary.setCurrentValue(controlValue);
                        }
                    } break;
                    case BluetoothVolume: {
                        if (inputBluetoothVolumeMasterRotary != null) {
                            inputBluetoothVolumeMasterRotary.setCurrentValue(controlValue);
                        }
                    } break;
                    case MasterVolume: {
                        if (volumeMasterRotary != null) {
                            volumeMasterRotary.setCurrentValue(controlValue);
                        }
                    } break;
                    case SubVolume: {
                        if (subRotary != null) {
                            subRotary.setCurrentValue(controlValue);
                        }
                    } break;
                    case Mid: {
                        if (eqSliders != null) {
                            eqSliders.setMidValue(controlValue);
                        }
                    } break;
                    case Bass: {
                        if (eqSliders != null) {
                            eqSliders.setBassValue(controlValue);
                        }
                    } break;
                    case Treble: {
                        if (eqSliders != null) {
                            eqSliders.setTrebleValue(controlValue);
                        }
                    } break;
                    case Balance: {
                        if (balanceRotary != null) {
                            balanceRotary.setCurrentValue(controlValue);
                        }
                    } break;
                    // Position, Mode and the settings after them turn the raw value into a display
                    // name through the payload enums' maps. Position picks its map by the model's
                    // position feature: iX, then BX, otherwise iP. These names are written only
                    // while the settings rotary exists and the key has a button.
                    case Position: {
                        if (settingsButtonRotary != null) {
                            String state;
                            if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.PositionIX)) {
                                state = SettingsADataPayload.PositionIXSetting.map.get(controlValue).name();
                            } else if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.PositionBX)) {
                                state = SettingsADataPayload.PositionBXSetting.map.get(controlValue).name();
                            } else {
                                state = SettingsADataPayload.PositionIPSetting.map.get(controlValue).name();
                            }
                            LinearLayout controlOptionLayout = controlOptionRadioButtons.get(Speaker.SpeakerControlValueKey.Position);
                            if (controlOptionLayout != null) {
                                updateControlButtonState(controlOptionLayout, state);
                            }
                        }
                    } break;
                    case Mode: {
                        if (settingsButtonRotary != null) {
                            String state = SettingsADataPayload.ModeSetting.map.get(controlValue).name();
                            LinearLayout controlOptionLayout = controlOptionRadioButtons.get(Speaker.SpeakerControlValueKey.Mode);
                            if (controlOptionLayout != null) {
                                updateControlButtonState(controlOptionLayout, state);
                            }
                        }
                    } break;
                    case HPF: {
                        if (settingsButtonRotary != null) {
                            String state = SettingsBDataPayload.HPFSetting.map.get(controlValue).name;
                            LinearLayout controlOptionLayout = controlOptionRadioButtons.get(Speaker.SpeakerControlValueKey.HPF);
                            if (controlOptionLayout != null) {
                                updateControlButtonState(controlOptionLayout, state);
                            }
                        }
                    } break;
                    case LogoSetting: {
                        if (settingsButtonRotary != null) {
                            String state = SettingsBDataPayload.LogoSetting.map.get(controlValue).name;
                            LinearLayout controlOptionLayout = controlOptionRadioButtons.get(Speaker.SpeakerControlValueKey.LogoSetting);
                            if (controlOptionLayout != null) {
                                updateControlButtonState(controlOptionLayout, state);
                            }
                        }
                    } break;
                    case Crossover: {
                        if (settingsButtonRotary != null) {
                            String state = SettingsBDataPayload.Crossover.map.get(controlValue).name;
                            LinearLayout controlOptionLayout = controlOptionRadioButtons.get(Speaker.SpeakerControlValueKey.Crossover);
                            if (controlOptionLayout != null) {
                                updateControlButtonState(controlOptionLayout, state);
                            }
                        }
                    } break;
                    case PhaseInvert: {
                        if (settingsButtonRotary != null) {
                            String state = SettingsBDataPayload.PhaseInvert.map.get(controlValue).name;
                            LinearLayout controlOptionLayout = controlOptionRadioButtons.get(Speaker.SpeakerControlValueKey.PhaseInvert);
                            if (controlOptionLayout != null) {
                                updateControlButtonState(controlOptionLayout, state);
                            }
                        }
                    } break;
                    case MonoSumming: {
                        if (settingsButtonRotary != null) {
                            // Passes controlValue == 1, so only the value 1 counts as true.
                            String state = SettingsBDataPayload.isMonoSummingOnString(controlValue == 1);
                            LinearLayout controlOptionLayout = controlOptionRadioButtons.get(Speaker.SpeakerControlValueKey.MonoSumming);
                            if (controlOptionLayout != null) {
                                updateControlButtonState(controlOptionLayout, state);
                            }
                        }
                    } break;
                    case BacklightDim: {
                        if (settingsButtonRotary != null) {
                            String state = SettingsBDataPayload.isLcdBackLightOnString(controlValue == 1);
                            LinearLayout controlOptionLayout = controlOptionRadioButtons.get(Speaker.SpeakerControlValueKey.BacklightDim);
                            if (controlOptionLayout != null) {
                                updateControlButtonState(controlOptionLayout, state);
                            }
                        }
                    } break;
                }

                // Runs for every key after the switch and writes the speaker's own string form
                // into the state label, so for the settings keys this text replaces the name
                // written above.
                LinearLayout controlOptionButton = controlOptionRadioButtons.get(speakerControlValueKey);
                if (controlOptionButton != null) {
                    TextView stateTextView = (TextView) controlOptionButton.findViewWithTag("control_state");
                    if (stateTextView != null) {
                        stateTextView.setText(speaker.getStringValueForControlOption(speakerControlValueKey));
                    }
                }
                if (settingsButtonRotary != null) {
                    // Only the key the rotary currently edits is synced; reports for other keys
                    // leave it untouched.
                    if (settingsButtonRotary.getValueKey() == speakerControlValueKey) {
                        settingsButtonRotary.setValue(controlValue, false);
                    }
                }
            }
        });
    }

    @Override
    public void speakerDidReceiveMeterValue(final int meterValue, final Speaker.SpeakerMeterKey speakerMeterKey) {
        int mappedMeterValue = Helpers.meterFilter(meterValue, speaker.getClipValue());
        Log.d("speakerDidReceive", "key: " + speakerMeterKey + " value : " + meterValue + ", clip: " + speaker.getClipValue() + ", mapped: " + mappedMeterValue);
        switch (speakerMeterKey) {
            case InputAMaster: {
                if (inputAVolumeMasterProgressBar != null) {
                    if (speaker.getSpeakerModel().isBehringerModel()) {
                        if (masterSelected) {
                            animateMeterInputProgressBarChange(inputAVolumeMasterProgressBar, mappedMeterValue);
                        }
                    } else {
                        animateMeterInputProgressBarChange(inputAVolumeMasterProgressBar, mappedMeterValue);
                    }
                }
            } break;
            case InputASlave: {
                if (inputAVolumeSlaveProgressBar != null) {
                    animateMeterInputProgressBarChange(inputAVolumeSlaveProgressBar, mappedMeterValue);
                } else if (inputAVolumeMasterProgressBar != null && speaker.getSpeakerModel().isBehringerModel()) {
                    if (!masterSelected) {
                        animateMeterInputProgressBarChange(inputAVolumeMasterProgressBar, mappedMeterValue);
                    }
                }
            } break;
            case InputBMaster: {
                if (inputBVolumeMasterProgressBar != null) {
                    if (speaker.getSpeakerModel().isBehringerModel()) {
                        if (masterSelected) {
                            animateMeterInputProgressBarChange(inputBVolumeMasterProgressBar, mappedMeterValue);
                        }
                    } else {
                        animateMeterInputProgressBarChange(inputBVolumeMasterProgressBar, mappedMeterValue);
                    }
                }
            } break;
            case InputBSlave: {
                if (inputBVolumeSlaveProgressBar != null) {
                    animateMeterInputProgressBarChange(inputBVolumeSlaveProgressBar, mappedMeterValue);
                } else if (inputBVolumeMasterProgressBar != null && speaker.getSpeakerModel().isBehringerModel()) {
                    if (!masterSelected) {
                        animateMeterInputProgressBarChange(inputBVolumeMasterProgressBar, mappedMeterValue);
                    }
                }
            } break;
            case InputMP3Master: {
                if (inputMP3VolumeProgressBar != null && masterSelected) {
                    animateMeterInputProgressBarChange(inputMP3VolumeProgressBar, mappedMeterValue);
                }
            } break;
            case InputMP3Slave: {
                if (inputMP3VolumeProgressBar != null && !masterSelected) {
                    animateMeterInputProgressBarChange(inputMP3VolumeProgressBar, mappedMeterValue);
                }
            } break;
            case InputBT: {
                if (inputBluetoothVolumeMasterProgressBar != null) {
                    animateMeterInputProgressBarChange(inputBluetoothVolumeMasterProgressBar, mappedMeterValue);
                }
            } break;
        }
    }

    /**
     * Tints the bar's progress layer with the clipping color at or above 90 percent of its max,
     * and with the normal color otherwise. It then animates progress to the value over 100 ms with
     * a decelerating curve. With max 90 the threshold is 81, so 85 shows as clipping and 80 does
     * not. The progress drawable must be a LayerDrawable with a progress layer.
     */
    private void animateMeterInputProgressBarChange(final ProgressBar progressBar, final int updatedValue) {
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (updatedValue >= (0.9 * progressBar.getMax())) {
                    ((LayerDrawable) progressBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress).setTint(getResources().getColor(R.color.clippingColor));
                } else {
                    ((LayerDrawable) progressBar.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress).setTint(getResources().getColor(R.color.progressBarProgressColor));
                }
                // ObjectAnimator sets the "progress" property through setProgress, which clamps
                // values to the bar's range.
                ObjectAnimator animation = ObjectAnimator.ofInt (progressBar, "progress", updatedValue);
                animation.setDuration (100);
                animation.setInterpolator (new DecelerateInterpolator());
                animation.start ();
            }
        });
    }

    @Override
    public void speakerDidChangeStereoMode(Speaker.SpeakerStereoMode speakerStereoMode) {
        // Rebuilds the main page only when the link state differs from the cached one; the stereo
        // mode argument itself is not read.
        if (isLinked != speaker.isLinked()) {
            isLinked = speaker.isLinked();
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    initializeMainPage();
                }
            });
        }
    }

    @Override
    public void speakerDidChangeLock(Speaker.SpeakerRole speakerRole, final boolean lockStatus) {
        Log.d(TAG, speakerRole.name() + " status " + lockStatus);
        // Only the slave role's status moves the switch. The listener is detached while the
        // checked state is set, so a remote change does not run setLocked and open the passcode
        // prompt or clear the passcode. The same listener logic is then attached again.
        if (lockSwitch != null && speakerRole.equals(Speaker.SpeakerRole.Slave)) {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    lockSwitch.setOnCheckedChangeListener(null);
                    lockSwitch.setChecked(lockStatus);
                    lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,boolean isLocked) {
                            setLocked(isLocked, true);
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the DFU screen and binds its swipe button to updateFirmwareButton, so the progress and
     * status callbacks update this screen's button. A confirmed swipe fetches the latest version
     * and then its binary.
     */
    private void initializeDFUScreen() {
        dfuStateScreen.setVisibility(View.VISIBLE);
        updateFirmwareButton = (SwipeButton)findViewById(R.id.dfuStateScreenUpdateSwipeButton);
        updateFirmwareButton.initSwipeButton(new SwipeButton.OnChangeListener() {
            @Override
            public void swipeConfirmed() {
                fetchLatestFirmwareVersionAndBinary();
            }

            @Override
            public void swipeCancelled() {

            }
        });
    }

    @Override
    public void speakerConnectedAndReady() {
        // Caches the link state, then after 1 s either shows the DFU screen or builds the full
        // page. The DFU screen is chosen only if the speaker is in DFU mode and the searching or
        // DFU screen is currently visible. The build order matters: addFirmwareUpdateLayout needs
        // the list from initializeControlOptions, and fetchLatestFirmwareVersion uses the firmware
        // views it creates. The searching screen is hidden in both cases.
        isLinked = speaker.isLinked();
        uiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (speaker != null) {
                    if (speaker.isInDfuMode() && (searchingScreen.getVisibility() == View.VISIBLE || dfuStateScreen.getVisibility() == View.VISIBLE)) {
                        initializeDFUScreen();
                    } else {
                        dfuStateScreen.setVisibility(View.GONE);
                        initializeActionBar();
                        initializeMainPage();
                        initializeControlOptions();
                        addFirmwareUpdateLayout();
                        initializeLock();
                        setActionBarTitle(speaker.getName());
                        unlockAllControls();
                        fetchLatestFirmwareVersion();
                    }
                    searchingScreen.setVisibility(View.GONE);

                }
            }
        }, 1000);
    }

    @Override
    public void speakerDisconnected() {

        // Schedules a reconnect attempt after 3.5 s and, after 7 s, a full reset and rescan if the
        // speaker is still not connected; both are skipped while the activity is stopped. A normal
        // disconnect shows the searching screen, while one during a firmware upload only changes
        // the swipe button text. speaker must be non-null when this is called.
        uiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isOpen && speaker != null) {
                    Log.d(TAG, "Attempting to reconnect");
                    speaker.reconnect();
                }
            }
        }, 3500);

        uiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isOpen) {
                    if (speaker != null && !speaker.connected()) {
                        Log.d(TAG, "Attempting to scan");
                        resetSpeaker();
                    }
                    // After resetSpeaker the speaker is null, so the scan starts; it also starts
                    // if the speaker was already null.
                    if (speaker == null && isOpen) {
                        startLeScan();
                    }
                }
            }
        }, 7000);

        if (!speaker.isUpgradingDFU()) {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    searchingScreen.setVisibility(View.VISIBLE);
                }
            });
        } else {
            if (updateFirmwareButton != null) {
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateFirmwareButton.updateSwipeBoxText("Reconnecting to Speaker.");
                    }
                });
            }
        }
    }

    /**
     * Opens the downloaded binary from app-private storage, hands the stream to the speaker, and
     * locks all controls until speakerFinishedDFUUpdate rebuilds the page. Nothing happens when no
     * speaker is present or an upgrade is already running. Any exception is logged, and the steps
     * after the failing one do not run.
     */
    private void updateFirmware(String dfuFilePath) {
        if (speaker != null && !speaker.isUpgradingDFU()) {
            try {
                // getFileStreamPath resolves the name inside the app's files directory, so
                // dfuFilePath must be a plain file name; a name containing a path separator makes
                // it throw IllegalArgumentException.
                final FileInputStream fileInputStream = new FileInputStream(getApplicationContext().getFileStreamPath(dfuFilePath));
                speaker.updateDFU(fileInputStream);
                lockAllControls();
                currentFirmwareVersionText.setTextColor(getResources().getColor(R.color.firmwareSwipeConfirmedText));
                currentFirmwareVersionText.setBackgroundColor(getResources().getColor(R.color.masterSlaveUnselectColor));
                if (updateFirmwareButton != null) {
                    updateFirmwareButton.updateSwipeBoxText("Reconnecting to Speaker.");
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Tears down the speaker page: disables controls, disconnects, empties the volume and option
     * areas, clears the title and shows the searching screen. Controls are disabled first, while
     * the widgets still exist. The speaker field is nulled, so onStart or speakerDisconnected
     * start a new scan next time.
     */
    private void resetSpeaker() {
        lockAllControls();
        if (speaker != null) {
            speaker.disconnect();
        }
        if (volumeRotariesLinearLayout != null) {
            volumeRotariesLinearLayout.removeAllViews();
        }
        if (controlOptionRadioButtons != null) {
            controlOptionRadioButtons.clear();
        }
        if (controlOptionsLinearLayout != null) {
            controlOptionsLinearLayout.removeAllViews();
        }
        if (controlOptionsContainerView != null) {
            controlOptionsContainerView.removeAllViews();
        }
        setActionBarTitle("");
        speaker = null;
        searchingScreen.setVisibility(View.VISIBLE);
    }

    /**
     * Disables each widget that has been created. The fields keep pointing at views from the last
     * build even after resetSpeaker has removed them from the screen.
     */
    private void lockAllControls() {
        if (balanceRotary!= null) {
            balanceRotary.setEnabled(false);
        }
        if (subRotary != null) {
            subRotary.setEnabled(false);
        }
        if (inputAVolumeMasterRotary != null) {
            inputAVolumeMasterRotary.setEnabled(false);
        }
        if (inputAVolumeSlaveRotary != null) {
            inputAVolumeSlaveRotary.setEnabled(false);
        }
        if (inputBVolumeSlaveRotary != null) {
            inputBVolumeSlaveRotary.setEnabled(false);
        }
        if (inputBVolumeMasterRotary != null) {
            inputBVolumeMasterRotary.setEnabled(false);
        }
        if (inputMP3VolumeRotary != null) {
            inputMP3VolumeRotary.setEnabled(false);
        }
        if (inputBluetoothVolumeMasterRotary != null) {
            inputBluetoothVolumeMasterRotary.setEnabled(false);
        }
        if (volumeMasterRotary != null) {
            volumeMasterRotary.setEnabled(false);
        }
        if (eqSliders != null) {
            eqSliders.setEnabled(false);
        }
        if (lockSwitch != null) {
            lockSwitch.setEnabled(false);
        }
        if (settingsButtonRotary != null) {
            settingsButtonRotary.setEnabled(false);
        }
        if (updateFirmwareButton != null) {
            updateFirmwareButton.setEnabled(false);
        }
        if (controlOptionRadioButtons != null) {
            for (LinearLayout radioButtonLayout : controlOptionRadioButtons.values()) {
                radioButtonLayout.setEnabled(false);
            }
        }
    }

    /**
     * Counterpart of lockAllControls, called at the end of each page build.
     */
    private void unlockAllControls() {
        if (balanceRotary!= null) {
            balanceRotary.setEnabled(true);
        }
        if (subRotary != null) {
            subRotary.setEnabled(true);
        }
        if (inputAVolumeMasterRotary != null) {
            inputAVolumeMasterRotary.setEnabled(true);
        }
        if (inputAVolumeSlaveRotary != null) {
            inputAVolumeSlaveRotary.setEnabled(true);
        }
        if (inputBVolumeSlaveRotary != null) {
            inputBVolumeSlaveRotary.setEnabled(true);
        }
        if (inputBVolumeMasterRotary != null) {
            inputBVolumeMasterRotary.setEnabled(true);
        }
        if (inputMP3VolumeRotary != null) {
            inputMP3VolumeRotary.setEnabled(true);
        }
        if (inputBluetoothVolumeMasterRotary != null) {
            inputBluetoothVolumeMasterRotary.setEnabled(true);
        }
        if (volumeMasterRotary != null) {
            volumeMasterRotary.setEnabled(true);
        }
        if (eqSliders != null) {
            eqSliders.setEnabled(true);
        }
        if (lockSwitch != null) {
            lockSwitch.setEnabled(true);
        }
        if (settingsButtonRotary != null) {
            settingsButtonRotary.setEnabled(true);
        }
        if (updateFirmwareButton != null) {
            updateFirmwareButton.setEnabled(true);
        }
        if (controlOptionRadioButtons != null) {
            for (LinearLayout radioButtonLayout : controlOptionRadioButtons.values()) {
                radioButtonLayout.setEnabled(true);
            }
        }
    }

    /**
     * Authenticates, then asks the server for the latest version for this model's family and
     * lowercase name. A version string such as "2.1" parses to 2.1.0, and 0.0.0 is treated as no
     * answer. When compare of the latest version against the installed one is positive, the update
     * button appears and "(Outdated)" is appended to the version text. The NullPointerException
     * catch covers a missing current version or firmware views that are not yet built.
     */
    private void fetchLatestFirmwareVersion() {

        new AuthenticateRequest(getApplicationContext()).authenticate(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                handleFirmwareRequestThrowable(t);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // speaker is read when the auth response arrives, not when the request started.
                new FirmwareRequest(getApplicationContext()).getLatestFirmwareVersion(speaker.getSpeakerModel().familyName(),
                        speaker.getSpeakerModel().name().toLowerCase(), new Callback<FirmwareVersionResponseBody>() {
                            @Override
                            public void onFailure(Call<FirmwareVersionResponseBody> call, Throwable t) {
                                handleFirmwareRequestThrowable(t);
                            }

                            @Override
                            public void onResponse(Call<FirmwareVersionResponseBody> call, Response<FirmwareVersionResponseBody> response) {
                                // Splits on a literal dot; missing parts default to 0, so "3"
                                // gives 3.0.0.
                                String[] latestFirmwareVersionParts = response.body().getVersion().split("\\.");
                                final int major = latestFirmwareVersionParts.length > 0 ? Integer.valueOf(latestFirmwareVersionParts[0]) : 0;
                                final int minor = latestFirmwareVersionParts.length > 1 ? Integer.valueOf(latestFirmwareVersionParts[1]) : 0;
                                final int patch = latestFirmwareVersionParts.length > 2 ? Integer.valueOf(latestFirmwareVersionParts[2]) : 0;

                                if (!(major == 0 && minor == 0 && patch == 0)) {
                                    try {
                                        FirmwareVersionPayload latestVersion = new FirmwareVersionPayload(major, minor, patch);
                                        speaker.setLatestAvailableFirmwareVersion(latestVersion);
                                        Log.d("latest", speaker.getLatestAvailableFirmwareVersion().toString());
                                        Log.d("current", speaker.getFirmwareVersion().toString());
                                        if (FirmwareVersionPayload.compare(speaker.getLatestAvailableFirmwareVersion(), speaker.getFirmwareVersion()) > 0) {
                                            updateFirmwareButton.setVisibility(View.VISIBLE);
                                            currentFirmwareVersionText.setText(getString(R.string.firmware_version, speaker.getFirmwareVersion().toString()) + " (Outdated)");
                                        }
                                    } catch (NullPointerException exception) {
                                        Log.e(TAG, "Error checking for firmware updates: ", exception);
                                    }
                                }
                            }
                        });
            }
        });
    }

    /**
     * Downloads the binary for the latest version stored by fetchLatestFirmwareVersion, and does
     * nothing if none is stored. The version is sent in FirmwareVersionPayload's toString form,
     * and a successful download goes straight to updateFirmware.
     */
    private void fetchLatestFirmwareBinary() {
        if (speaker.getLatestAvailableFirmwareVersion() != null) {
            if (updateFirmwareButton != null) {
                updateFirmwareButton.updateSwipeBoxText("Downloading Firmware");
            }
            new FirmwareRequest(getApplicationContext()).getFirmwareBinary(speaker.getSpeakerModel().familyName(),
                    speaker.getSpeakerModel().name().toLowerCase(),
                    speaker.getLatestAvailableFirmwareVersion().toString(),
                    new FirmwareRequest.FirmwareBinaryCallback() {
                        @Override
                        public void onSuccess(String firmwareBinaryFilePath) {
                            updateFirmware(firmwareBinaryFilePath);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            handleFirmwareRequestThrowable(throwable);
                        }
                    });
        }
    }

    /**
     * Used from the DFU screen. It fetches the latest version and downloads its binary in one
     * chain, without comparing against the installed firmware or skipping 0.0.0. The binary
     * request sends the server's raw version string, and the parsed version is stored on the
     * speaker so later callbacks can show and report it.
     */
    private void fetchLatestFirmwareVersionAndBinary() {

        if (updateFirmwareButton != null) {
            updateFirmwareButton.updateSwipeBoxText("Downloading Firmware");
        }
        new AuthenticateRequest(getApplicationContext()).authenticate(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                handleFirmwareRequestThrowable(t);
            }

            @Override
            public void onResponse(Call call, Response response) {
                new FirmwareRequest(getApplicationContext()).getLatestFirmwareVersion(speaker.getSpeakerModel().familyName(),
                        speaker.getSpeakerModel().name().toLowerCase(), new Callback<FirmwareVersionResponseBody>() {
                            @Override
                            public void onFailure(Call<FirmwareVersionResponseBody> call, Throwable t) {
                                handleFirmwareRequestThrowable(t);
                            }

                            @Override
                            public void onResponse(Call<FirmwareVersionResponseBody> call, Response<FirmwareVersionResponseBody> response) {
                                String[] latestFirmwareVersionParts = response.body().getVersion().split("\\.");
                                final int major = latestFirmwareVersionParts.length > 0 ? Integer.valueOf(latestFirmwareVersionParts[0]) : 0;
                                final int minor = latestFirmwareVersionParts.length > 1 ? Integer.valueOf(latestFirmwareVersionParts[1]) : 0;
                                final int patch = latestFirmwareVersionParts.length > 2 ? Integer.valueOf(latestFirmwareVersionParts[2]) : 0;

                                // Unlike fetchLatestFirmwareVersion, there is no zero check here.
                                FirmwareVersionPayload latestVersion = new FirmwareVersionPayload(major, minor, patch);
                                if (speaker != null) {
                                    speaker.setLatestAvailableFirmwareVersion(latestVersion);

                                    new FirmwareRequest(getApplicationContext()).getFirmwareBinary(
                                            speaker.getSpeakerModel().familyName(),
                                            speaker.getSpeakerModel().name().toLowerCase(),
                                            response.body().getVersion(), new FirmwareRequest.FirmwareBinaryCallback() {
                                                @Override
                                                public void onSuccess(String firmwareBinaryFilePath) {
                                                    updateFirmware(firmwareBinaryFilePath);
                                                }

                                                @Override
                                                public void onFailure(Throwable throwable) {
                                                    handleFirmwareRequestThrowable(throwable);
                                                }
                                            });
                                }
                            }
                        });
            }
        });
    }

    /**
     * Must run after initializeControlOptions, which creates controlOptionsLinearLayout; it also
     * resets both paddings to 5 on every side.
     */
    private void addFirmwareUpdateLayout() {
        initializeUpdateFirmwareLayout(controlOptionsLinearLayout);
        controlOptionsLinearLayout.setPadding(5,5,5,5);
        settingsLayout.setPadding(5,5,5,5);
    }

    /**
     * Posts the update result together with the current and target versions, the MAC address and
     * the DFU start and end times. It is sent only when the current firmware version is known.
     */
    private void notifyDFUResult(String result) {
        if (speaker.getFirmwareVersion() != null) {
            new FirmwareRequest(this).postNotifyComplete(speaker.getSpeakerModel().familyName(),
                    speaker.getSpeakerModel().name().toLowerCase(),
                    speaker.getFirmwareVersion().toString(),
                    speaker.getLatestAvailableFirmwareVersion().toString(),
                    speaker.getMacAddress(), result, speaker.getDfuStartTime(), speaker.getDfuEndTime());
        }
    }

    /**
     * UnknownHostException means the server name could not be resolved, usually because there is
     * no network, so it gets its own message; every other failure shows a generic one. Toasts use
     * the application context.
     */
    private void handleFirmwareRequestThrowable(Throwable throwable) {
        if (throwable instanceof UnknownHostException) {
            Toast.makeText(getApplicationContext(), "Unable to connect to firmware server. Make sure you are connected to the internet.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), "Unknown issue occurred retrieving details from the firmware server.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Switches the shared input rotaries between master and slave values and restyles the
     * selector. It only acts for isBehringerModel speakers whose selector has been bound. MPA200BT
     * also switches the MP3 rotary and resets its three meters to 0, so the bars restart from zero
     * for the new side; the other models switch only A and B. The flag changes only if the rotary
     * each branch checks exists.
     */
    private void setMasterSelected(boolean masterSelected) {
        if (speaker != null && speaker.getSpeakerModel().isBehringerModel() && masterInputLineSelect != null) {
            if (speaker.getSpeakerModel() == Speaker.SpeakerModel.MPA200BT) {
                if (masterSelected && inputMP3VolumeRotary != null) {
                    this.masterSelected = true;
                    inputAVolumeMasterRotary.setCurrentValue(speaker.getInputAMasterVolume());
                    inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBMasterVolume());
                    inputMP3VolumeRotary.setCurrentValue(speaker.getInputMP3MasterVolume());
                    animateMeterInputProgressBarChange(inputAVolumeMasterProgressBar, 0);
                    animateMeterInputProgressBarChange(inputBVolumeMasterProgressBar, 0);
                    animateMeterInputProgressBarChange(inputMP3VolumeProgressBar, 0);

                    masterInputLineSelect.setBackgroundResource(R.drawable.input_line_selected_background);
                    slaveInputLineSelect.setBackgroundResource(R.drawable.input_line_unselected_background);
                    masterInputLineSelect.setTextColor(ContextCompat.getColor(this, R.color.masterSlaveSelectColor));
                    slaveInputLineSelect.setTextColor(ContextCompat.getColor(this, R.color.masterSlaveUnselectColor));
                }
                if (!masterSelected && inputMP3VolumeRotary != null) {
                    this.masterSelected = false;
                    inputAVolumeMasterRotary.setCurrentValue(speaker.getInputASlaveVolume());
                    inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBSlaveVolume());
                    inputMP3VolumeRotary.setCurrentValue(speaker.getInputMP3SlaveVolume());
                    animateMeterInputProgressBarChange(inputAVolumeMasterProgressBar, 0);
                    animateMeterInputProgressBarChange(inputBVolumeMasterProgressBar, 0);
                    animateMeterInputProgressBarChange(inputMP3VolumeProgressBar, 0);

                    masterInputLineSelect.setBackgroundResource(R.drawable.input_line_unselected_background);
                    slaveInputLineSelect.setBackgroundResource(R.drawable.input_line_selected_background);
                    masterInputLineSelect.setTextColor(ContextCompat.getColor(this, R.color.masterSlaveUnselectColor));
                    slaveInputLineSelect.setTextColor(ContextCompat.getColor(this, R.color.masterSlaveSelectColor));
                }
            } else {
                if (masterSelected && inputAVolumeMasterRotary != null) {
                    this.masterSelected = true;
                    inputAVolumeMasterRotary.setCurrentValue(speaker.getInputAMasterVolume());
                    inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBMasterVolume());
                    masterInputLineSelect.setBackgroundResource(R.drawable.input_line_selected_background);
                    slaveInputLineSelect.setBackgroundResource(R.drawable.input_line_unselected_background);
                    masterInputLineSelect.setTextColor(ContextCompat.getColor(this, R.color.masterSlaveSelectColor));
                    slaveInputLineSelect.setTextColor(ContextCompat.getColor(this, R.color.masterSlaveUnselectColor));
                }
                if (!masterSelected && inputAVolumeMasterRotary != null) {
                    this.masterSelected = false;
                    inputAVolumeMasterRotary.setCurrentValue(speaker.getInputASlaveVolume());
                    inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBSlaveVolume());
                    masterInputLineSelect.setBackgroundResource(R.drawable.input_line_unselected_background);
                    slaveInputLineSelect.setBackgroundResource(R.drawable.input_line_selected_background);
                    masterInputLineSelect.setTextColor(ContextCompat.getColor(this, R.color.masterSlaveUnselectColor));
                    slaveInputLineSelect.setTextColor(ContextCompat.getColor(this, R.color.masterSlaveSelectColor));
                }
            }
        }
    }
}
