/*
 * Runs a live coffee roast screen. A chronometer counts elapsed seconds while the bean temperature
 * is set on a seek bar, and each measure point appends a text entry to roastLog and adds points to
 * the chart lists. The temperature comes from the +/- buttons (a held press repeats through a
 * single-thread executor that posts to a Handler), from a sensor polled through DeviceRegistry
 * once a second, or from MQTT messages. Action buttons loaded from the database unlock in order,
 * with mandatory ones gating later buttons and the end button. The results button stores roastLog
 * as a roast row and opens RoastView on it.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.data.Action;
import alex.coffeeroasterpro.data.Coffee;
import alex.coffeeroasterpro.data.Input;
import alex.coffeeroasterpro.data.MeasurePoint;
import alex.coffeeroasterpro.data.MeasurePointList;
import alex.coffeeroasterpro.data.RoastBatch;
import alex.coffeeroasterpro.database.ActionTable;
import alex.coffeeroasterpro.database.CoffeeTable;
import alex.coffeeroasterpro.database.DatabaseHelper;
import alex.coffeeroasterpro.database.InputTable;
import alex.coffeeroasterpro.database.RoastBatchTable;
import alex.coffeeroasterpro.database.RoastTable;
import alex.coffeeroasterpro.database.RoasterTable;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import device.sensor.DeviceRegistry;
import device.sensor.ProtocolException;
import device.sensor.TemperatureSensor;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import org.json.JSONObject;

public class RoastingView extends AppCompatActivity implements DialogInterface.OnClickListener,
		View.OnKeyListener, View.OnTouchListener, View.OnClickListener {

	/**
	 * First sensor that the poller finds. It is set back to null whenever it is absent or offline,
	 * so the next tick looks it up again.
	 */
	private TemperatureSensor temperatureSensor;
	/**
	 * The sensor after the first one, found through nextSensor(). It is dropped whenever it goes
	 * offline and is looked up again on a later tick.
	 */
	private TemperatureSensor temperatureSensor2;

	private ArrayList<Action> actions;
	private ArrayList<Input> inputs;
	
	private ArrayList<View> actionButtons;
	private ArrayList<View> inputViews;
	private LinearLayout inputList;
	private LinearLayout mainLayout;
	private RoastChartView roastChart;
	/**
	 * Gets only measurePointList added to it, at the end of onCreate.
	 */
	private Vector<MeasurePointList> measurePointLists;
	private Vector<String> eventLog;
	/**
	 * One MeasurePoint per addMeasurePoint call, holding that call's entry text. Its indices match
	 * measurePointRates, and undo removes the last element of both.
	 */
	private MeasurePointList	measurePointList;
	/**
	 * Rate points that run parallel to measurePointList. A hidden zero-rate point fills the slot
	 * whenever no rate could be computed.
	 */
	private MeasurePointList measurePointRates;
	private DatabaseHelper dbHelper;

	private TextView coffeeInfoText;
	private TextView coffeeText;

	private long coffeeId;
	private long roastId;

	private View scrollView;
	private Chronometer chronometer;
	private TextView timerText;
	private TextView temperatureText;
	private TextView temperatureText2;
	private TextView changeRateText;
	private TextView dtrText;
	private TextView mainSliderLabel;
	private TextView secondSliderLabel;
	private Button startTimerButton;
	private Button stopAlarmButton;
	private Button endTimerButton;
	private Button resultsButton;
	private Button addMeasurePointButton;
	private LinearLayout measurePointsLayout;
	private SeekBar temperatureSeekBar;
	private SeekBar temperatureSeekBar2;
	private Button lessButton;
	private Button moreButton;
	private Button lessButton2;
	private Button moreButton2;
	private EditText optionalMpText;
	/**
	 * Raw main-slider progress (without the offset) for each measure point, kept index for index
	 * with measureTimes for the rate calculation.
	 */
	private Vector<Integer> sliderValues;
	/**
	 * Elapsed second of each measure point. Its last element is used to drop a second unlabeled
	 * point in the same second.
	 */
	private Vector<Integer> measureTimes;
	/**
	 * 1 selects the Celsius paths throughout; any other value takes the Fahrenheit paths.
	 */
	private int scaleType;
	private int ambientTemperature;
	private boolean running;
	/**
	 * Elapsed second at which the "1. crack (start)" action was pressed. 0 means it has not been
	 * pressed, and the DTR text and the crack-button timer update only when this is positive.
	 */
	private long crackTime = 0;
	private Button crackButton = null;
	private String crackLabel = "";
	private long elapsedSeconds = 0;
	/**
	 * -1 means no countdown. A positive value is the seconds left. 0 makes the next tick ring the
	 * alarm.
	 */
	private long alarmRemaining = -1;
	private long alarmTotal = -1;
	private long alarmStartSeconds = -1;
	/**
	 * Seek bar progress equals temperature minus the offset for the active scale. Both offsets are
	 * recomputed in onCreate from the preferences.
	 */
	private int fahrenheitOffset = 30;
	private int celsiusOffset = 0;
	/**
	 * Button whose entry the undo menu can remove. It is cleared after an undo, at roast end and
	 * on restart.
	 */
	private Button pendingButton;
	/**
	 * Concatenation of ';'-terminated entries. It is passed to the chart and saved by the results
	 * button.
	 */
	private String roastLog = "";
	private boolean secondSeekBarEnabled = false;
	private int firstSliderSensor;
	private int secondSliderSensor;
	private boolean yoctoSensorEnabled;
	private boolean mqttEnabled;

	private boolean logEveryClick = false;
	/**
	 * Non-empty only while the end-roast dialog is open. addMeasurePoint then writes into
	 * deferredEntries instead of roastLog.
	 */
	private String endEntries = "";
	private String deferredEntries = "";
	/**
	 * Last entry appended directly to roastLog; undo removes it by text and the menu shows it.
	 */
	private String lastLogEntry = "";
	private Ringtone ringtone;
	private boolean alarmRinging = false;
	private int tempDeltaSeconds = 30;
	/**
	 * Set from an action's getTempUnder(): the alarm rings once when the main temperature falls
	 * below it. 0 or less disables the check.
	 */
	private int maxTriggerTemp = 0;
	/**
	 * Set from an action's getTempOver(): the alarm rings once when the main temperature rises
	 * above it. 0 or less disables the check.
	 */
	private int minTriggerTemp = 0;
	private boolean maxTriggered = false;
	private boolean minTriggered = false;

	private PowerManager.WakeLock wakeLock;
	private Handler handler;
	/**
	 * Counts poller ticks, so the "sensor offline" toast appears on every fifth tick instead of
	 * every second.
	 */
	private int tickCount = 0;
	/**
	 * Cycles 0 to 5, so the device list is refreshed on one tick in six.
	 */
	private double sensorCycle;
	/**
	 * Seconds between automatic sensor measure points, taken from the autoMeasurepoint preference.
	 */
	private int autoMeasureInterval = 1;
	private static boolean mqttConnected;
	private MqttManager mqttConnection;
	private SharedPreferences prefs;
	/**
	 * Non-null while a held +/- button is repeating. onClick ignores clicks during that time, and
	 * startRepeat refuses to start a second one.
	 */
	private ScheduledExecutorService executor;

	/**
	 * Posted through handler, so it runs on the thread that created handler in onCreate. Every run
	 * re-posts itself after 1000 ms, even after a ProtocolException, until onStop removes it.
	 */
	private Runnable sensorPoller = new Runnable() {
		@Override
		public void run() {
			try {
				if (sensorCycle == 0)
					DeviceRegistry.updateDeviceList();
				sensorCycle = (sensorCycle + 1) % 6;

				// Lazy lookup. The unit is set to match scaleType so that readings can be written
				// to the seek bar after subtracting the same offset.
				if (temperatureSensor == null) {
					temperatureSensor = TemperatureSensor.getInstance();
					if (temperatureSensor != null) {
						if (scaleType == 1)
							temperatureSensor.setUnit("C");
						else temperatureSensor.setUnit("F");
					}
				}
				if (temperatureSensor != null && temperatureSensor2 == null) {
					temperatureSensor2 = temperatureSensor.nextSensor();
					if (temperatureSensor2 != null) {
						if (scaleType == 1)
							temperatureSensor2.setUnit("C");
						else temperatureSensor2.setUnit("F");
					}
				}
				// The second sensor feeds sliders only when the second seek bar is enabled.
				// firstSliderSensor and secondSliderSensor pick sensor 1 or 2 for each slider.
				if (temperatureSensor2 != null && temperatureSensor2.isOnline()
						&& secondSeekBarEnabled) {
					if (firstSliderSensor == 2) {
						if (scaleType == 1)
							temperatureSeekBar
									.setProgress((int) temperatureSensor2.getCurrentValue()
											- celsiusOffset);
						else
							temperatureSeekBar
									.setProgress((int) temperatureSensor2.getCurrentValue()
											- fahrenheitOffset);

						// A slider driven by a sensor has its manual +/- buttons disabled. They
						// come back only through the offline branch below or an MQTT connection
						// loss.
						setTemperatureButtonsEnabled(false);
					}
					if (secondSliderSensor == 2) {
						if (scaleType == 1)
							temperatureSeekBar2
									.setProgress((int) temperatureSensor2.getCurrentValue()
											- celsiusOffset);
						else
							temperatureSeekBar2
									.setProgress((int) temperatureSensor2.getCurrentValue()
											- fahrenheitOffset);

						setSecondButtonsEnabled(false);
					}


				}
				if (temperatureSensor != null && temperatureSensor.isOnline()) {

					// Reading 150.7 °C with celsiusOffset 0: the cast truncates it to 150, and 150
					// becomes the progress.
					if (firstSliderSensor == 1) {
						if (scaleType == 1)
							temperatureSeekBar
									.setProgress((int) temperatureSensor.getCurrentValue()
											- celsiusOffset);
						else
							temperatureSeekBar
									.setProgress((int) temperatureSensor.getCurrentValue()
											- fahrenheitOffset);

						setTemperatureButtonsEnabled(false);
					}

					if (secondSliderSensor == 1) {
						if (scaleType == 1)
							temperatureSeekBar2
									.setProgress((int) temperatureSensor.getCurrentValue()
											- celsiusOffset);
						else
							temperatureSeekBar2
									.setProgress((int) temperatureSensor.getCurrentValue()
											- fahrenheitOffset);
							
							setSecondButtonsEnabled(false);
					}

					// Adds a point only while the roast runs and the elapsed second is a multiple
					// of the interval. With interval 2, points land at seconds 0, 2, 4 and so on.
					// A second tick in the same second is dropped by addMeasurePoint's duplicate
					// check.
					if (running && elapsedSeconds % autoMeasureInterval == 0
							&& (firstSliderSensor == 1
									|| firstSliderSensor == 2
									|| secondSliderSensor == 1 || secondSliderSensor == 2)) {
						addMeasurePoint("");
					}
				} else {

					// The first sensor is missing or offline. Manual buttons are re-enabled on the
					// same fifth-tick schedule as the toast.
					if (tickCount % 5 == 0) {
						Toast.makeText(getApplicationContext(),
								"sensor offline", Toast.LENGTH_SHORT).show();

						setTemperatureButtonsEnabled(true);
						setSecondButtonsEnabled(true);
					}

					temperatureSensor = null;
				}

				if (temperatureSensor2 == null || !temperatureSensor2.isOnline()) {
					temperatureSensor2 = null;
				}
				tickCount++;
			} catch (ProtocolException ex) {
				Toast.makeText(
						getApplicationContext(),
						"couldn't get temperature from sensor: "
								+ ex.getLocalizedMessage(), Toast.LENGTH_LONG)
						.show();
			}
			handler.postDelayed(sensorPoller, 1000);
		}
	};

	/**
	 * Leaving asks for confirmation. Yes stops the timer, wake lock, MQTT and notification service
	 * and finishes without saving.
	 */
	@Override
	public void onBackPressed() {

		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.goBack)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopRoast();
						finish();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
		
	}
	
	/**
	 * Click handler for the +/- buttons, both main and input ones. The button's tag is the SeekBar
	 * it steps, and the "  +  " text picks the direction. After a hold, onTouch stops the executor
	 * on ACTION_UP before the click arrives, so the click then steps once more.
	 */
	public void onClick(View v) {
		if (executor != null)
			return;
		// With logEveryClick on, the main buttons log a point before stepping, so the entry
		// records the value before the change. This happens only after the first elapsed second.
		if ((v == moreButton || v == lessButton) && logEveryClick
				&& elapsedSeconds > 0) {
			addMeasurePoint("");
			Log.w("coffeeroaster", "added");
		}
		if (v != null && v instanceof Button) {
			SeekBar sb = (SeekBar) v.getTag();
			if (((Button) v).getText().equals("  +  "))
				sb.setProgress(sb.getProgress() + 1);
			else
				sb.setProgress(sb.getProgress() - 1);
		}
	}

	/**
	 * Reads the preferences, derives the slider ranges, wires all listeners and buttons, and loads
	 * actions and inputs. The later database queries rely on loadActions having created dbHelper.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sliderValues = new Vector<Integer>();
		measureTimes = new Vector<Integer>();

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The theme is applied before setContentView so that the inflated views use it.
		if (settings.getBoolean("lightTheme", false))
			setTheme(R.style.AlexThemeLight);

		setContentView(R.layout.roastingview);

		handler = new Handler();

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired in startTimer and released in stopRoast or onDestroy, keeping the screen on
		// during a roast.
		wakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, "coffeeroasterpro:start roast");
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		logEveryClick = prefs.getBoolean("logEveryClick", false);
		secondSeekBarEnabled = prefs.getBoolean("secondSeekBar",
				AppFlags.debugMode);
		yoctoSensorEnabled = prefs.getBoolean("sensorYocto",
				AppFlags.demoMode);
		mqttEnabled = prefs.getBoolean("sensorMqtt", false);

		// A preference saved as an empty string would make parseInt throw, so empty falls back to
		// the default.
		String s = prefs.getString("autoMeasurepoint", "2");
		if (s.equals(""))
			s = "2";
		autoMeasureInterval = Integer.parseInt(s);
		
		s = prefs.getString("tempdeltaseconds", "30");
		if (s.equals(""))
			s = "30";
		tempDeltaSeconds = Integer.parseInt(s);

		coffeeId = -1;
		roastId = -1;

		// Started either for a roast batch ("idR") or for a coffee ("idC"). The other id stays -1,
		// and both go into the results insert.
		if (getIntent().hasExtra("idR"))
			roastId = getIntent().getExtras().getLong("idR");
		else coffeeId = getIntent().getExtras().getLong("idC");

		if (mqttEnabled)
			connectMqtt();
		
		mainSliderLabel = (TextView) findViewById(R.id.mainslider);
		secondSliderLabel = (TextView) findViewById(R.id.secondslider);
		temperatureText = (TextView) findViewById(R.id.tfTemperature);
		temperatureText2 = (TextView) findViewById(R.id.tfTemperature2);
		changeRateText = (TextView) findViewById(R.id.tfTempChangeRate);
		dtrText = (TextView) findViewById(R.id.tfDTR);
		temperatureSeekBar = (SeekBar) findViewById(R.id.sbTemperature);
		temperatureSeekBar2 = (SeekBar) findViewById(R.id.sbTemperature2);
		timerText = (TextView) findViewById(R.id.tfTimer);

		chronometer = (Chronometer) findViewById(R.id.chrono);
		startTimerButton = (Button) findViewById(R.id.btnStartTimer);

		stopAlarmButton = (Button) findViewById(R.id.btnStopAlarm);
		stopAlarmButton.setVisibility(Button.GONE);

		endTimerButton = (Button) findViewById(R.id.btnEndTimer);
		measurePointsLayout = (LinearLayout) findViewById(R.id.llMeasurePointsLst);
		inputList = (LinearLayout) findViewById(R.id.llInputLst);
		s = prefs.getString("aTemperature", "20");
		if (s.equals(""))
			s = "20";
		ambientTemperature = Integer.parseInt(s);
		
		// The defaults 1000 and -1000 fall into the fallback branches below, which keep the
		// built-in offset and maximum.
		s = prefs.getString("minTemp", "1000");
		if (s.equals(""))
			s = "1000";
		int minTemp = Integer.parseInt(s);

		s = prefs.getString("maxTemp", "-1000");
		if (s.equals(""))
			s = "-1000";
		int maxTemp = Integer.parseInt(s);

		scaleType = Integer.parseInt(prefs.getString("scaleType", "1"));

		firstSliderSensor = Integer.parseInt(prefs.getString("slider1", "1"));
		secondSliderSensor = Integer.parseInt(prefs.getString("slider2", "2"));

		// Celsius: an ambient value outside -20..50 becomes 20. The offset is -20 for sub-zero
		// ambient, and a minTemp under 200 replaces it. With the defaults the slider spans 0..275
		// °C. With minTemp 50 and maxTemp 300 the offset is 50, the max is 250, and the range is
		// 50..300 °C.
		if (scaleType == 1) {
			ambientTemperature = ambientTemperature < -20 || ambientTemperature > 50 ? 20
					: ambientTemperature;
			celsiusOffset = ambientTemperature < 0 ? -20 : 0;

			celsiusOffset = minTemp >= 200 ? celsiusOffset : minTemp;

			temperatureSeekBar
					.setMax((maxTemp <= 150 ? 275 : maxTemp) - celsiusOffset);

			temperatureSeekBar2
					.setMax((maxTemp <= 150 ? 275 : maxTemp) - celsiusOffset);
		} else {
			ambientTemperature = ambientTemperature < 0
					|| ambientTemperature > 120 ? 70 : ambientTemperature;
			fahrenheitOffset = ambientTemperature < 30 ? 0 : fahrenheitOffset;

			fahrenheitOffset = minTemp >= 150 ? fahrenheitOffset : minTemp;

			temperatureSeekBar
					.setMax((maxTemp <= 250 ? 500 : maxTemp) - fahrenheitOffset);

			temperatureSeekBar2
					.setMax((maxTemp <= 250 ? 500 : maxTemp) - fahrenheitOffset);
		}
		// Fires for every progress change, whether from a button, the sensor poller or MQTT. Each
		// trigger rings once and is latched by its flag until an action click or undo clears the
		// flag.
		temperatureSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						temperatureText.setText(formatTemperature());
						if (minTriggerTemp > 0
								&& minTriggerTemp < getTemperature()
								&& !minTriggered) {
							stopAlarmButton.setVisibility(Button.VISIBLE);

							minTriggered = true;
							startAlarm();

						}

						if (maxTriggerTemp > 0
								&& maxTriggerTemp > getTemperature()
								&& !maxTriggered) {
							stopAlarmButton.setVisibility(Button.VISIBLE);
							maxTriggered = true;
							startAlarm();
						}
					}
				});

		temperatureSeekBar2
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						temperatureText2
								.setText(secondTemperatureText(false));
					}
				});
		// Runs after the listeners are attached, so the initial progress also fills both
		// temperature labels.
		resetSliders();
		lessButton = (Button) findViewById(R.id.btnLess);
		lessButton.setOnClickListener(this);
		lessButton.setOnTouchListener(this);
		lessButton.setOnKeyListener(this);

		moreButton = (Button) findViewById(R.id.btnMore);
		moreButton.setOnClickListener(this);
		moreButton.setOnTouchListener(this);
		moreButton.setOnKeyListener(this);

		// The tags bind each button pair to its seek bar for onClick, onTouch and onKey.
		lessButton.setTag(temperatureSeekBar);
		moreButton.setTag(temperatureSeekBar);

		lessButton2 = (Button) findViewById(R.id.btnLess2);
		lessButton2.setOnClickListener(this);
		lessButton2.setOnTouchListener(this);
		lessButton2.setOnKeyListener(this);

		moreButton2 = (Button) findViewById(R.id.btnMore2);
		moreButton2.setOnClickListener(this);
		moreButton2.setOnTouchListener(this);
		moreButton2.setOnKeyListener(this);

		lessButton2.setTag(temperatureSeekBar2);
		moreButton2.setTag(temperatureSeekBar2);

		// With the second slider off, its views are hidden. The main label stays visible only when
		// a sensor source names it.
		if (!secondSeekBarEnabled) {
			lessButton2.setVisibility(View.GONE);
			moreButton2.setVisibility(View.GONE);
			temperatureText2.setVisibility(View.GONE);
			temperatureSeekBar2.setVisibility(View.GONE);
			
			if (!mqttEnabled && !yoctoSensorEnabled)
				mainSliderLabel.setVisibility(View.GONE);
			secondSliderLabel.setVisibility(View.GONE);
		}

		if (mqttEnabled) {
			mainSliderLabel.setText(mainSliderLabel.getText() + " (mqtt)");
		} else if (yoctoSensorEnabled) {
			if (firstSliderSensor != 0)
				mainSliderLabel.setText(mainSliderLabel.getText() + " (Yocto"
						+ firstSliderSensor + ")");
			if (secondSeekBarEnabled && secondSliderSensor != 0)
				secondSliderLabel.setText(secondSliderLabel.getText()
						+ " (Yocto" + secondSliderSensor + ")");

		}

		// loadActions creates dbHelper when it is missing, which the coffee and batch queries
		// further down depend on.
		loadActions();

		loadInputs();

		scrollView = findViewById(R.id.scrollView);

		// The chronometer tick is the only writer of elapsedSeconds. The poller, the alarm and
		// addMeasurePoint all read the value set here.
		chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			public void onChronometerTick(Chronometer ch) {
				long seconds = (SystemClock.elapsedRealtime() - ch.getBase())
						/ 1000;
				updateChronoLabel("" + AppUtils.formatMmSs(seconds), ch);

				timerText.setText("" + AppUtils.formatMmSs(seconds));

				// Reconnect attempt every 10 seconds while MQTT is down. The elapsedSeconds
				// comparison skips a second tick that falls within the same second.
				if (mqttEnabled && !mqttConnected
						&& elapsedSeconds != seconds && seconds % 10 == 0) {
					
					if (mqttConnection != null && mqttConnection.client != null && !mqttConnection.client.isConnected())
						mqttConnection.connect();
				}

				elapsedSeconds = seconds;
				// Runs after elapsedSeconds is updated, because the remaining time is computed
				// from it.
				updateAlarm();
				// After first crack, the crack button shows its label plus the seconds since
				// crack, for example crack at 480 and now 540 gives formatMmSs(60).
				if (crackTime > 0) {

					dtrText.setText(getResources().getString(R.string.tfDTR)
							+ ": "
							+ AppUtils.formatPercent(crackTime, elapsedSeconds));

					crackButton.setText(crackLabel
							+ "\n"
							+ AppUtils.formatMmSs(elapsedSeconds - crackTime));
				}
			}
		});

		// The first press starts the roast. Any press after elapsed time exists asks to restart,
		// and the answer goes to onClick(DialogInterface).
		startTimerButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startTimerButton
						.setText(R.string.btnRestartTimer);

				if (elapsedSeconds != 0) {
					new AlertDialog.Builder(RoastingView.this)
							.setMessage(R.string.restartRoast)
							.setPositiveButton(R.string.yes, RoastingView.this)
							.setNegativeButton(R.string.no, RoastingView.this)
							.show();

				} else {
					startTimer();
					updateButtons(true);
					// The point at second 0 is the one that carries the input header built in
					// buildLogString.
					addMeasurePoint("");
				}
			}
		});

		stopAlarmButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				stopAlarm();
			}
		});

		optionalMpText = (EditText) findViewById(R.id.etOptionalMPText);

		addMeasurePointButton = (Button) findViewById(R.id.btnAddMPoint);
		addMeasurePointButton.setEnabled(false);

		// The entry label is " manual MP" unless text was typed. The point becomes the undo
		// target, and the toast lists the current input values.
		addMeasurePointButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addMeasurePoint(optionalMpText.getText().toString().length() == 0
						? " manual MP"
								: " " + optionalMpText.getText().toString());

				optionalMpText.setText("");
				pendingButton = addMeasurePointButton;
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.messageMPointCreated)
						+ " " + buildLogString("", "", false),
						Toast.LENGTH_LONG).show();
			}
		});
		// The end entry is captured before the dialog opens. Points logged while the dialog is
		// showing collect in deferredEntries.
		endTimerButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				endEntries = buildLogString("", ";", true);
				deferredEntries = "";

				new AlertDialog.Builder(RoastingView.this)
						.setMessage(R.string.endRoast)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {
										// Yes: stop everything, lock the action, end and add
										// buttons, enable results, and append the captured end
										// entry. Points deferred during the dialog are not added.
										stopRoast();

										for (int i = 0; i < actionButtons.size(); i++)
											actionButtons.get(i).setEnabled(
													false);
										endTimerButton.setEnabled(false);
										addMeasurePointButton
												.setEnabled(false);
										resultsButton.setEnabled(true);

										pendingButton = null;
										lastLogEntry = "";

										resetAlarm();
										roastLog += endEntries;
									}
								})
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {
										// No: clearing endEntries sends later points straight to
										// roastLog, and the deferred ones are appended now.
										endEntries = "";
										roastLog += deferredEntries;
									}
								})
						.show();
			}
		});
		endTimerButton.setEnabled(false);

		resultsButton = (Button) findViewById(R.id.btnResults);

		resultsButton.setEnabled(false);

		// Saves roastLog as a new roast row and opens it in RoastView edit mode. The first column
		// of the first roaster row becomes the roast number, or 0 if that table is empty.
		resultsButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				AppUtils.saveTime(settings, 0L);
				try {
					Cursor cursor = dbHelper.getReadableDatabase().query(
							RoasterTable.tableName, RoasterTable.columns, null, null, null,
							null, null);
					startManagingCursor(cursor);
					cursor.moveToFirst();
					int roastNr = (cursor != null && cursor.isFirst()) ? cursor
							.getInt(0) : 0;

					dbHelper.getWritableDatabase().beginTransaction();
					// Arguments follow the column order of RoastTable.insertSql; roastId and
					// coffeeId go in as they are, so one of them is -1.
					dbHelper.getWritableDatabase()
							.execSQL(
									RoastTable.insertSql,

									new Object[] {
											roastId,
											null,
											"",
											roastNr,
											prefs.getString("aTemperature",
													"20"),
											prefs.getBoolean("extCooling",
													false), null, null, null,
											null, roastLog, null, coffeeId, ""

									});
					dbHelper.getWritableDatabase().setTransactionSuccessful();
					dbHelper.getWritableDatabase().endTransaction();
					
					// last_insert_rowid() returns the id of the row just inserted on this
					// connection, which RoastView then loads.
					cursor = dbHelper.getReadableDatabase().rawQuery(
							"SELECT last_insert_rowid()", null);
					startManagingCursor(cursor);
					cursor.moveToFirst();
					
					long rid = cursor.getLong(0);
					
					Intent i = new Intent(RoastingView.this, RoastView.class);
					i.putExtra("id", rid);
					i.putExtra("editMode", 1);
					startActivity(i);

				} finally {
					// If the insert threw before endTransaction, the open transaction is ended
					// here without being marked successful.
					if (dbHelper.getWritableDatabase().inTransaction())
						dbHelper.getWritableDatabase().endTransaction();
				}
			}
		});
		coffeeInfoText = (TextView) findViewById(R.id.tvAInfo);
		coffeeText = (TextView) findViewById(R.id.tvCoffee);
		coffeeInfoText.setVisibility(View.GONE);

		// The header text shows either the coffee description with its optional extra info or the
		// roast batch title.
		if (coffeeId >= 0) {
			Cursor cr = dbHelper.getReadableDatabase().query(CoffeeTable.tableName,
					CoffeeTable.columns, CoffeeTable.idColumn + " = ?",
					new String[] { String.valueOf(coffeeId) }, null, null, null);
			startManagingCursor(cr);

			cr.moveToFirst();
			if (cr != null && cr.isFirst()) {
				Coffee c = new Coffee(cr);
				
				if (c.getAdditionalInfo() != null && c.getAdditionalInfo().length() > 0) {
					coffeeInfoText.setVisibility(View.VISIBLE);
					coffeeInfoText.setText(getResources().getString(
							R.string.tfAInfoCoffee)
							+ " " + c.getAdditionalInfo());
				}

				coffeeText.setText(getResources().getString(
						R.string.tvSelectedRoastBatch)
						+ "\n" + c.getDescription(false));
			}
		} else if (roastId >= 0) {

			Cursor cr = dbHelper.getReadableDatabase().query(
					RoastBatchTable.tableName, RoastBatchTable.columns, RoastBatchTable.idColumn + " = ?",
					new String[] { String.valueOf(roastId) }, null, null, null);
			startManagingCursor(cr);
			cr.moveToFirst();
			if (cr != null && cr.isFirst()) {
				RoastBatch batch = new RoastBatch(cr);
				
				coffeeText.setText(getResources().getString(
						R.string.tvSelectedRoastBatch)
						+ "\n" + batch.formatTitle(true));
			}
		}
		mainLayout = (LinearLayout) findViewById(R.id.layoutMain);
		roastChart = new RoastChartView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0, 1);
		roastChart.setLayoutParams(lp);
		roastChart.recalcRange();
		
		// measurePointList is the first element of measurePointLists, while measurePointRates is
		// held only in its own field.
		measurePointLists = new Vector<MeasurePointList>();
		eventLog = new Vector<String>();
		
		measurePointList = new MeasurePointList();
		measurePointRates = new MeasurePointList();
		measurePointLists.add(measurePointList);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = new MenuInflater(getApplication());
		inflater.inflate(R.menu.roastingviewmenu, menu);
		return true;
	}

	/**
	 * DPAD center or Enter on a +/- button: key down starts repeating on that button's slider and
	 * key up stops it. Returning false leaves normal click handling in place.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		boolean pressed = false;
		boolean released = false;
		boolean ready = false;

		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER) {
			pressed = true;
		}

		if (event.getAction() == KeyEvent.ACTION_UP)
			released = true;

		// ACTION_DOWN is never ACTION_MULTIPLE, so the second test adds nothing beyond the first.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getAction() != KeyEvent.ACTION_MULTIPLE)
			ready = true;

		if (pressed && released) {
			stopRepeating();
		} else if (pressed && ready) {
			if (v == moreButton || v == lessButton)
				startRepeat(v == moreButton, temperatureSeekBar);

			if (v == moreButton2 || v == lessButton2)
				startRepeat(v == moreButton2, temperatureSeekBar2);
		}

		return handled;
	}

	/**
	 * On platforms before Eclair the back key is routed to the same confirmation dialog.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The restart dialog uses this activity as its listener, so only its positive button acts, in
	 * onClick(DialogInterface).
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuRestartTimer) {
			new AlertDialog.Builder(RoastingView.this)
					.setMessage(R.string.restartRoast)
					.setPositiveButton(R.string.yes, RoastingView.this)
					.setNegativeButton(R.string.no, RoastingView.this).show();
		} else if (item.getItemId() == R.id.menuUndo) {
			undo();
		} else if (item.getItemId() == R.id.viewChart) {
			openChart();
		} else if (item.getItemId() == R.id.menuViewRoast) {
			Intent i = new Intent(this, LstView.class);
			i.putExtra("listtype", LstView.ROAST_TYPE);
			i.putExtra("actiontype", LstView.NO_ACTION_ALLOWED);

			startActivity(i);
		}

		if (item.getItemId() == R.id.menuShowLiveChart)
			Toast.makeText(getApplicationContext(),
					getString(R.string.notavailable), Toast.LENGTH_LONG).show();

		if (item.getItemId() == R.id.menuShowFullscreenChart)
			openChart();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Undo is enabled only when there is a target and a non-empty last entry. The title shows that
	 * entry without its trailing ';'.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (pendingButton != null && lastLogEntry != null
				&& lastLogEntry.length() > 0) {

			String logString = lastLogEntry.endsWith(";") ? lastLogEntry
					.substring(0, lastLogEntry.length() - 1) : lastLogEntry;
			menu.findItem(R.id.menuUndo).setTitle(
					getResources().getString(R.string.menuUndo2) + ": "
							+ logString);
			menu.findItem(R.id.menuUndo).setEnabled(true);
		} else {
			menu.findItem(R.id.menuUndo).setTitle(
					getResources().getString(R.string.menuUndo));
			menu.findItem(R.id.menuUndo).setEnabled(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The hub is registered and the poller starts only when the Yocto preference is on. The first
	 * poll comes 100 ms after onStart.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (yoctoSensorEnabled) {
			try {
				DeviceRegistry.enableUsbHost(this);
				DeviceRegistry.registerHub("usb");

			} catch (ProtocolException ex) {
				Toast.makeText(getApplicationContext(),
						"couldn't connect to sensor: " + ex.getLocalizedMessage(),
						Toast.LENGTH_LONG).show();
			}

			handler.postDelayed(sensorPoller, 100);
		}
	}

	/**
	 * Stops polling before the sensor API is freed, so no tick runs against a released API.
	 */
	@Override
	protected void onStop() {
		if (yoctoSensorEnabled) {
			handler.removeCallbacks(sensorPoller);
			DeviceRegistry.freeApi();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// A roast still running when the screen goes holds the wake lock.
		if (wakeLock.isHeld())
			wakeLock.release();
		super.onDestroy();
	}

	/**
	 * Press-and-hold for the +/- buttons: down starts a repeat on the tagged slider, and up or
	 * cancel stops it. Returning false lets the click still be delivered.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean cancelled = false;
		boolean pressed = false;
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL)
			cancelled = true;

		if (event.getAction() == MotionEvent.ACTION_DOWN)
			pressed = true;

		if (cancelled) {
			stopRepeating();
		} else if (pressed && v != null && v instanceof Button) {
			boolean plus = ((Button) v).getText().equals("  +  ");
			startRepeat(plus, (SeekBar) v.getTag());
		}
		return false;
	}


	/**
	 * Reverses the last action or manual point: removes its text from roastLog, restores the
	 * button's bare label, re-enables it, and drops the last element of each parallel list.
	 */
	private void undo() {
		if (pendingButton != null && lastLogEntry != null) {
			resetAlarm();
			roastLog = roastLog.replace(lastLogEntry, "");

			// Action buttons had ": " plus input values appended by buttonLabel. Cutting at the
			// first ": " restores the plain label.
			if (!pendingButton.equals(addMeasurePointButton)) {
				String s = pendingButton.getText().toString();
				pendingButton.setText(s.substring(0, s.indexOf(": ")));
				if (pendingButton.getText().toString()
						.contains("1. crack (start)")) {
					crackTime = 0;
					dtrText.setText(getResources().getString(R.string.tfDTR));

				}
			}
			if (pendingButton.getTag() != null
					&& pendingButton.getTag() instanceof Action) {
				((Action) pendingButton.getTag()).setDone(false);
			}
			pendingButton.setEnabled(true);
			pendingButton = null;

			lastLogEntry = null;
			// -1 disables both temperature triggers, because both checks require a positive value.
			minTriggerTemp = -1;
			maxTriggerTemp = -1;
			minTriggered = false;
			maxTriggered = false;
			// startTimerButton is set in onCreate, so this passes false and only re-evaluates the
			// action and end buttons.
			updateButtons(null == startTimerButton ? true : false);
			if (measureTimes != null && measureTimes.size() > 0) {
				measureTimes.remove(measureTimes.size() - 1);
			}
			if (sliderValues != null && sliderValues.size() > 0) {
				sliderValues.remove(sliderValues.size() - 1);
			}
			
			if (measurePointList != null && measurePointList.size() > 0)
				measurePointList.remove(measurePointList.get(measurePointList.size() - 1));
			
			if (measurePointRates != null && measurePointRates.size() > 0)
				measurePointRates.remove(measurePointRates.get(measurePointRates.size() - 1));
			
			roastChart.invalidate();
		}
	}


	/**
	 * Runs on every tick. After setAlarm(90) at second 100, second 150 gives 90 - 50 = 40. Second
	 * 190 gives 0, and the next tick rings and sets the value to -1.
	 */
	private void updateAlarm() {
		if (alarmRemaining == 0) {
			alarmRemaining = -1;
			startAlarm();
		}

		if (alarmRemaining > 0) {
			alarmRemaining = Math.max(0, alarmTotal
					- (elapsedSeconds - alarmStartSeconds));
			stopAlarmButton.setText(getResources().getString(
					R.string.btnAlarmActive)
					+ " " + alarmRemaining);
		}
	}


	/**
	 * The chart receives roastLog as text, so points logged after it opens do not appear in it.
	 */
	private void openChart() {
		Intent i = new Intent(RoastingView.this, Chart.class);

		i.putExtra("mpoints", roastLog);
		i.putExtra("name", "roast in progress");
		startActivityForResult(i, 0);

	}

	/**
	 * Builds one disabled button per action in the table's order column. Index i in actions
	 * matches index i in actionButtons, which updateButtons and updateButtonEnabled rely on.
	 */
	private void loadActions() {
		actions = new ArrayList<Action>();
		actionButtons = new ArrayList<View>();
		if (dbHelper == null)
			dbHelper = new DatabaseHelper(this);
		ActionTable at = new ActionTable();
		Cursor cr = dbHelper.getReadableDatabase().query(at.getFromClause(), at.getColumns(), null,
				null, null, null, at.getOrderColumn() + " ASC");

		startManagingCursor(cr);
		cr.moveToFirst();
		if (cr != null && cr.isFirst()) {

			while (!cr.isAfterLast()) {
				final Action a = new Action(cr);
				actions.add(a);

				Button b = (Button) getLayoutInflater().inflate(
						R.layout.buttontemplate, null);
				b.setTag(a);
				b.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Action act = ((Action) v.getTag());

						act.setDone(true);

						// The point is logged before the label changes, so the entry carries the
						// plain action label.
						addMeasurePoint(" " + ((Button) v).getText());
						pendingButton = (Button) v;

						pendingButton
								.setText(buttonLabel(pendingButton));

						// A new action cancels any running alarm and replaces both temperature
						// triggers with the action's own values.
						resetAlarm();
						if (act.getAlarmSeconds() > 0)
							setAlarm(act.getAlarmSeconds());

						if (act.getTempOver() > 0)
							minTriggerTemp = act.getTempOver();
						else
							minTriggerTemp = 0;

						if (act.getTempUnder() > 0)
							maxTriggerTemp = act.getTempUnder();
						else
							maxTriggerTemp = 0;

						maxTriggered = false;
						minTriggered = false;
						updateButtons(false);

						// Checked after the label gained its ": " suffix, so crackLabel includes
						// the input values from the moment of the click.
						if (((Button) v).getText() != null
								&& ((Button) v).getText().toString()
										.contains("1. crack (start)")) {
							crackTime = elapsedSeconds;
							crackButton = ((Button) v);
							crackLabel = ((Button) v).getText().toString();
						}

					}
				});
				b.setText(a.formatLabel(true, false));
				b.setEnabled(false);
				actionButtons.add(b);
				measurePointsLayout.addView(b);
				cr.moveToNext();
			}
		}
	}

	/**
	 * Only active inputs get a view. A type-0 input becomes a seek bar with +/- buttons; any other
	 * type becomes a radio group built from its ';'-separated values.
	 */
	private void loadInputs() {
		inputs = new ArrayList<Input>();
		inputViews = new ArrayList<View>();

		inputList.removeAllViews();
		if (dbHelper == null)
			dbHelper = new DatabaseHelper(this);
		InputTable iT = new InputTable();

		Cursor cr = dbHelper.getReadableDatabase().query(iT.getFromClause(), iT.getColumns(), null,
				null, null, null, iT.getOrderColumn() + " ASC");

		startManagingCursor(cr);
		cr.moveToFirst();
		if (cr != null && cr.isFirst()) {

			while (!cr.isAfterLast()) {

				final Input input = new Input(cr);

				if (input.getActive() == 1) {
					inputs.add(input);
					View inputView;

					if (input.getType() == 0) {
						TableLayout l = (TableLayout) getLayoutInflater()
								.inflate(R.layout.seekbartemplate, null);
						Button bMinus = ((Button) ((TableRow) l.getChildAt(0))
								.getChildAt(0));
						final SeekBar seekBar = (SeekBar) ((TableRow) l
								.getChildAt(0)).getChildAt(1);
						inputView = seekBar;

						Button bPlus = ((Button) ((TableRow) l.getChildAt(0))
								.getChildAt(2));

						bMinus.setOnTouchListener(this);
						bMinus.setOnClickListener(this);
						bPlus.setOnTouchListener(this);
						bPlus.setOnClickListener(this);

						bPlus.setTag(seekBar);
						bMinus.setTag(seekBar);

						final TextView label = (TextView) l.getChildAt(1);
						label.setText(input.getName());

						// The seek bar spans max - min and shows progress + min. With min 5 and
						// max 15, the range is 0..10, and progress 3 reads as 8.
						seekBar.setMax(input
								.getMax()
								- input.getMin());

						seekBar
								.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

									public void onStopTrackingTouch(SeekBar v) {

									}

									public void onStartTrackingTouch(SeekBar v) {

									}

									public void onProgressChanged(SeekBar v,
											int progress, boolean fromUser) {
										label.setText(input.getName()
												+ ": "
												+ (progress + input
														.getMin()));
									}
								});
						inputList.addView(l);
					} else {

						String[] labels = input.getValues().split(";");
						final RadioGroup radioGroup = new RadioGroup(this);
						inputView = radioGroup;

						if (input.getOrientation() == 0)
							radioGroup
									.setOrientation(RadioGroup.HORIZONTAL);
						else
							radioGroup
									.setOrientation(RadioGroup.VERTICAL);

						radioGroup.setWeightSum(1f);

						// Only non-empty labels share the weight. Ids keep the label's position
						// plus one, so "a;;b" yields ids 1 and 3, which valueAt and the log use.
						int actualLength = 0;

						for (int i = 0; i < labels.length; i++)
							actualLength += labels[i].length() > 0 ? 1 : 0;

						LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT, 1f / actualLength);

						for (int i = 0; i < labels.length; i++) {

							if (labels[i].length() > 0) {
								RadioButton rb = new RadioButton(this);
								rb.setId(i + 1);
								rb.setText(labels[i]);
								rb.setLayoutParams(parms);

								radioGroup.addView(rb);
							}
						}
						inputList.addView(radioGroup);
					}
					// The Input tag on each view is what buildLogString reads back.
					if (inputView != null) {
						inputView.setTag(input);
						inputViews.add(inputView);
					}
				}

				cr.moveToNext();
			}
		}
	}

	/**
	 * Progress plus the scale offset. With celsiusOffset 0 and progress 200, the result is 200.
	 */
	private int getTemperature() {
		return scaleType == 1 ? temperatureSeekBar.getProgress()
				+ celsiusOffset : temperatureSeekBar.getProgress()
				+ fahrenheitOffset;
	}

	private String formatTemperature() {
		return scaleType == 1 ? temperatureSeekBar.getProgress()
				+ celsiusOffset + " °C" : temperatureSeekBar.getProgress()
				+ fahrenheitOffset + " °F";
	}

	/**
	 * Puts both sliders back at the ambient temperature, expressed as progress for the active
	 * scale.
	 */
	private void resetSliders() {
		if (scaleType == 1) {
			temperatureSeekBar.setProgress(ambientTemperature - celsiusOffset);
			temperatureSeekBar2
					.setProgress(ambientTemperature - celsiusOffset);
		} else {
			temperatureSeekBar.setProgress(ambientTemperature
					- fahrenheitOffset);
			temperatureSeekBar2
					.setProgress(ambientTemperature - fahrenheitOffset);
		}
	}

	/**
	 * Creates the MQTT connection and connects at once. Incoming payloads set the sliders and may
	 * log a point while the roast runs.
	 */
	private void connectMqtt() {

		mqttConnection = new MqttManager(getApplicationContext());

		mqttConnection.setCallback(new MqttCallbackExtended() {

			@Override
			public void connectComplete(boolean reconnect, String serverURI) {
				Toast.makeText(
						getApplicationContext(),
						"MQTT connection established",
						Toast.LENGTH_SHORT).show();

				// The connection state lives in a static field, which the tick handler checks
				// before retrying.
				mqttConnected = true;
				setTemperatureButtonsEnabled(false);
			}

			@Override
			public void connectionLost(Throwable cause) {

				Toast.makeText(getApplicationContext(),
						"MQTT connection lost",
						Toast.LENGTH_SHORT).show();

				mqttConnected = false;
				setTemperatureButtonsEnabled(true);
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) {
				Log.w("Debug", message.toString());
				boolean add;

				// Computed before the slider moves: no point is logged if the last one fell in the
				// current elapsed second.
				add = (measureTimes.size() > 0 && measureTimes.get(measureTimes
						.size() - 1) == elapsedSeconds) ? false : true;

				try {

					// A plain number payload such as "201.6" rounds to 202 and drives the main
					// slider. Anything non-numeric is tried as JSON.
					int t = (int) Math.round(Double.parseDouble(message
							.toString()));
					if (scaleType == 1)
						temperatureSeekBar.setProgress(t - celsiusOffset);
					else
						temperatureSeekBar.setProgress(t - fahrenheitOffset);

					if (running && add == true)
						addMeasurePoint("");

				} catch (NumberFormatException ex) {

					try {
						// JSON message with "value" and/or "value2"
						JSONObject o = new JSONObject(message.toString());

						if (o.has("value")) {
							int t = (int) Math.round(o.getDouble("value"));
							if (scaleType == 1)

								temperatureSeekBar
										.setProgress(t - celsiusOffset);
							else
								temperatureSeekBar.setProgress(t
										- fahrenheitOffset);

						}

						if (o.has("value2")) {
							int t = (int) Math.round(o.getDouble("value2"));
							if (scaleType == 1)

								temperatureSeekBar2
										.setProgress(t - celsiusOffset);
							else
								temperatureSeekBar2.setProgress(t
										- fahrenheitOffset);

						}

						if (!o.has("value") && !o.has("value2")) {
							Toast.makeText(
									getApplicationContext(),
									"No value or value2 key found: "
											+ message.toString(),
									Toast.LENGTH_SHORT).show();
						}

						if ((o.has("value") || o.has("value2")) && running
								&& add == true)

							addMeasurePoint("");
					} catch (Exception jex) {
						Toast.makeText(getApplicationContext(),
								"Cannot parse message: " + message.toString(),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		mqttConnection.connect();
	}

	/**
	 * Cancels any countdown and silences a ringing alarm.
	 */
	private void resetAlarm() {
		alarmRemaining = -1;

		stopAlarm();
	}

	/**
	 * shutdownNow cancels the repeating task. Clearing the field lets the next press start a new
	 * executor.
	 */
	private void stopRepeating() {

		if (executor != null)
			executor.shutdownNow();
		executor = null;
	}

	/**
	 * The alarmRinging flag stops a second ringtone from starting over one already playing. The
	 * alarm stream is raised to its maximum volume before playback.
	 */
	public void startAlarm() {
		if (alarmRinging)
			return;
		alarmRinging = true;
		stopAlarmButton.setEnabled(true);
		stopAlarmButton.setText(R.string.btnStopAlarm);

		// fall back to the notification and ringtone sounds when no alarm sound is set
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		if (alert == null) {
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (alert == null)
				alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
				audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		ringtone = RingtoneManager.getRingtone(getApplicationContext(), alert);
		ringtone.setStreamType(AudioManager.STREAM_ALARM);
		ringtone.play();
	}

	/**
	 * Restarts the chronometer from zero and clears done flags, the parallel vectors, the chart
	 * lists and the DTR text. roastLog is replaced by the caller.
	 */
	public void resetRoast() {
		resetAlarm();
		stopRoast();
		startTimer();

		for (int i = 0; i < actions.size(); i++)
			actions.get(i).setDone(false);

		sliderValues = new Vector<Integer>();
		measureTimes = new Vector<Integer>();
		endEntries = "";
		deferredEntries = "";
		crackTime = 0;
		
		measurePointList.clear();
		measurePointRates.clear();
		roastChart.resetView();
		roastChart.invalidate();

		dtrText.setText(getResources().getString(R.string.tfDTR));
	}

	/**
	 * Setting the base to now makes the next tick read 0 seconds. The notification service runs
	 * alongside the timer until stopRoast.
	 */
	public void startTimer() {
		running = true;
		wakeLock.acquire();
		chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.start();

		startService(new Intent(this, TimerNotification.class));

	}

	protected void stopAlarm() {
		alarmRinging = false;
		stopAlarmButton.setEnabled(false);
		stopAlarmButton.setText(R.string.btnStopAlarm);
		if (ringtone != null) ringtone.stop();
	}

	/**
	 * Also disconnects MQTT and stops the notification service. Both the back dialog and the end
	 * dialog call this.
	 */
	public void stopRoast() {
		running = false;
		if (wakeLock.isHeld())
			wakeLock.release();
		chronometer.stop();

		if (mqttEnabled && mqttConnection != null) {
			if (mqttConnection.client != null
					&& mqttConnection.client.isConnected())
				mqttConnection.disconnect();
		}
		stopService(new Intent(this, TimerNotification.class));
	}

	/**
	 * Disables the button at btnIndex when any earlier mandatory action is not done, or when it or
	 * any later action is done; otherwise it is enabled. With actions A (mandatory), B and C, B
	 * stays disabled until A is done and becomes disabled again once C is done.
	 */
	private void updateButtonEnabled(int btnIndex) {
		for (int i = 0; i < actionButtons.size(); i++) {

			if (i < btnIndex) {
				if (!actions.get(i).isDone()) {
					if (actions.get(i).getMandatory() == 1) {
						actionButtons.get(btnIndex).setEnabled(false);
						return;
					}
				}
			} else if (actions.get(i).isDone()) {
				actionButtons.get(btnIndex).setEnabled(false);
				return;
			}

			actionButtons.get(btnIndex).setEnabled(true);
		}

	}
	
	private void setTemperatureButtonsEnabled(boolean b) {
		lessButton.setEnabled(b);
		moreButton.setEnabled(b);
	}
	
	private void setSecondButtonsEnabled(boolean b) {
		lessButton2.setEnabled(b);
		moreButton2.setEnabled(b);
	}
	
	/**
	 * Starts a countdown of a seconds from the current second. The stop button is shown but stays
	 * disabled until the alarm actually rings.
	 */
	protected void setAlarm(int a) {
		stopAlarmButton.setText(getResources().getString(
				R.string.btnAlarmActive)
				+ " " + a);
		alarmRemaining = alarmTotal = a;
		alarmStartSeconds = elapsedSeconds;

		stopAlarmButton.setVisibility(Button.VISIBLE);
		stopAlarmButton.setEnabled(false);
	}

	/**
	 * When the temperature labels are scrolled out of the visible rect, their text is appended to
	 * the chronometer so the reading stays in view.
	 */
	private void updateChronoLabel(String textStr, Chronometer ch) {
		float f = timerText.getY();
		f += timerText.getHeight();
		Rect r = new Rect();

		scrollView.getDrawingRect(r);
		f = 0;
		View v = temperatureText;
		while (!(v instanceof ScrollView)) {
			f += v.getY();

			v = (View) v.getParent();
		}
		f += temperatureText.getHeight();

		textStr += isOutOfRect(temperatureText, r) ? " | "
				+ temperatureText.getText() : "";

		textStr += secondSeekBarEnabled ? isOutOfRect(temperatureText2, r) ? " | "
				+ temperatureText2.getText()
				: "" : "";

		ch.setText(textStr);
	}

	/**
	 * Empty when the second-slider preference is off. With isExternText the value is prefixed with
	 * "/ " for log entries.
	 */
	private String secondTemperatureText(boolean isExternText) {

		if (!prefs.getBoolean("secondSeekBar", AppFlags.debugMode))
			return "";

		String s = "";
		if (scaleType == 1) {
			s = (isExternText ? "/ " : "")
					+ (temperatureSeekBar2.getProgress() + celsiusOffset)
					+ " °C";
		} else
			s = (isExternText ? "/ " : "")
					+ (temperatureSeekBar2.getProgress() + fahrenheitOffset)
					+ " °F";
		return s;
	}

	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button restarts. Actions are rebuilt from the database and
		// roastLog starts over with a fresh entry.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			resetRoast();
			pendingButton = null;
			lastLogEntry = "";

			resetSliders();

			// Old buttons are removed first, because loadActions adds a new set to the same
			// layout.
			measurePointsLayout.removeAllViews();
			loadActions();
			updateButtons(true);

			roastLog = buildLogString("", ";", true);

		}
	}

	// true when the view is not completely inside the given rect
	private boolean isOutOfRect(View v, Rect r) {
		// Summing getY up to the ScrollView gives the view's top in the scroll content, the same
		// coordinates as the scroll view's drawing rect. A view at 500 with height 40 against a
		// visible range of 0..480 counts as out.
		float f = 0;
		View vn = v;
		while (!(vn instanceof ScrollView)) {
			f += vn.getY();

			vn = (View) vn.getParent();
		}

		float bottom = f + v.getHeight();
		return !(r.top < f) || !(r.bottom > bottom);
	}

	/**
	 * Logs one measure point: appends its entry, records progress and time, and computes the
	 * change rate against the earlier point whose gap is closest to tempDeltaSeconds.
	 */
	protected void addMeasurePoint(String label) {
		Integer currentSecond = Integer.valueOf((int) elapsedSeconds);
		// Unlabeled and "manual MP" points are dropped when one already exists for this second.
		// Action points are always recorded.
		if (!(label.length() > 0) || label.indexOf("manual MP") >= 0)
			if (measureTimes.size() > 0
					&& measureTimes.get(measureTimes.size() - 1).equals(currentSecond))
				return;

		if (endEntries != null && endEntries.length() > 0)
			deferredEntries += buildLogString(label, ";", true);
		else {
			lastLogEntry = buildLogString(label, ";", true);
			roastLog += lastLogEntry;
		}

		sliderValues.add(new Integer(temperatureSeekBar.getProgress()));
		measureTimes.add(currentSecond);
		int intervalIndex = -1;
		int prevDiff = Integer.MAX_VALUE;
		// With tempDeltaSeconds 30, times 0,10,20,28,40,50 and now 50: the search walks back to
		// time 10 (gap 40 > 30). The previous gap of 30 is closer to 30 than 40, so index 2 (time
		// 20) is chosen.
		if (currentSecond > tempDeltaSeconds && measureTimes.size() > 1) {

			for (int i = measureTimes.size() - 2; i >= 0; i--) {
				
				int diff = currentSecond - measureTimes.get(i);
				if (diff > tempDeltaSeconds) {
					intervalIndex = 
						Math.abs(diff - tempDeltaSeconds) < 
						Math.abs(prevDiff - tempDeltaSeconds) ? i : i + 1;
					break;
				}
				prevDiff = currentSecond - measureTimes.get(i);
			}
		}
		
		MeasurePoint mpoint = null;

		if (intervalIndex >= 0
				&& intervalIndex < sliderValues.size()) {
			int degreesDiff = sliderValues
					.get(sliderValues.size() - 1).intValue()
					- sliderValues.get(intervalIndex)
					.intValue();

			int seconds = measureTimes.get(measureTimes.size() - 1)
					.intValue() - measureTimes.get(intervalIndex).intValue();

			// The rate is the progress difference per minute, rounded to one decimal, and the
			// offset cancels out. Progress 150 at second 20 and 165 at second 50 gives 15/30*60 =
			// 30.0.
			if (seconds > 0) {
				double value = Math.round(((double)degreesDiff/(double)seconds) * 60 * 10);
				value /= 10;
				
				changeRateText.setText(getResources().getString(
						R.string.tfTempChangeRate)
						+ " "
						+ value
						+ "° "
						+ getResources().getString(
								R.string.tfTempChangeRatePerMinute));
				
				mpoint = new MeasurePoint(timerText.getText() + " @ "
						+ (int) value + " °C");
			
			}

		} else {
			// Until a point lies more than tempDeltaSeconds back, a hidden zero rate keeps
			// measurePointRates aligned with measurePointList.
			mpoint = new MeasurePoint(timerText.getText() + " @ " + "0" + " °C");
			mpoint.setVisible(false);
		}

		// This call's entry without its ';': on the deferred path lastLogEntry is an older one.
		String logString = buildLogString(label, "", true);

		measurePointList.add(new MeasurePoint(logString));
		measurePointRates.add(mpoint);
		
		roastChart.invalidate();
	}

	/**
	 * The button label becomes the current label plus the input values as "\nname: value" lines.
	 * undo cuts this suffix off at ": ".
	 */
	protected String buttonLabel(Button b) {

		return b.getText() + ": " + buildLogString("", "", false);
	}

	/**
	 * Builds "<timer> @ <temperature>[ / second]<label or space><inputs><delim>". With
	 * includeTime, input values are '|'-separated; without it they become readable "\nname: value"
	 * lines.
	 */
	protected String buildLogString(String label, String delim,
			boolean includeTime) {

		String inputStr = "";

		for (View v : inputViews) {

			Input i = (Input) v.getTag();
			if (v instanceof RadioGroup) {

				// An unchecked group logs RadioGroup's -1 id.
				inputStr += includeTime ? "|" + ((RadioGroup) v).getCheckedRadioButtonId() :

				"\n" + i.getName() + ": "
						+ i.valueAt("" + ((RadioGroup) v).getCheckedRadioButtonId());

			} else if (v instanceof SeekBar)
				inputStr += includeTime ? "|"
						+ (((SeekBar) v).getProgress() + i.getMin())

				: "\n" + i.getName() + ": "
						+ (((SeekBar) v).getProgress() + i.getMin());
		}

		// With inputs present, the entry gets "|"-separated values. At second 0 a header of the
		// serialized inputs comes first, which RoastView reads back with new Input(String).
		if (includeTime) {

			if (inputStr.length() > 0) {
				
				String fill = "";
				// With two inputs, at second 0 the string becomes "||S1|S2||v1|v2", where S1 and
				// S2 are the two serialize() results. At later seconds it is "||v1|v2".
				if (elapsedSeconds == 0) {
					fill = "|";
					for (View v : inputViews) {	
						Input i = (Input) v.getTag();
						
						fill += "|" + i.serialize();
					}
				}
				
				inputStr = fill + "|" + inputStr;
			}
		}
		return timerText.getText() + " @ " + formatTemperature()
				+ (secondSeekBarEnabled ? " " + secondTemperatureText(true) : "")
				+ (label.length() == 0 ? " " : label) + inputStr + delim;
	}

	/**
	 * true is passed when the timer starts, unlocking the add-point button and the first action.
	 * The end button is enabled only when every mandatory action is done, and that includes the
	 * case of no actions at all.
	 */
	protected void updateButtons(boolean activateAddPointButton) {

		if (activateAddPointButton)
			addMeasurePointButton.setEnabled(true);

		if (activateAddPointButton && actionButtons.size() > 0)
			actionButtons.get(0).setEnabled(true);
		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i).isDone())
				actionButtons.get(i).setEnabled(false);
			else
				updateButtonEnabled(i);
		}

		for (int i = 0; i < actions.size(); i++) {
			if (!actions.get(i).isDone())
				if (actions.get(i).getMandatory() == 1) {
					endTimerButton.setEnabled(false);
					return;
				}
		}
		endTimerButton.setEnabled(true);
	}

	/**
	 * Steps the slider every 100 ms after a 100 ms delay while held. The task runs on the executor
	 * thread and only posts messages; the seek bar changes on the Handler's thread.
	 */
	private void startRepeat( final boolean goUp, SeekBar sB) {
		if (executor != null) {
			Log.e(RoastingView.class.getSimpleName(), "Another executor is still active");
			return;
		}
		
		executor = Executors.newSingleThreadScheduledExecutor();
		executor.scheduleAtFixedRate(new ProgressSender(goUp, new ProgressHandler(sB)), 100, 100, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * A Handler created with no looper argument binds to the creating thread's looper, so the
	 * steps run on the thread that called startRepeat.
	 */
	private class ProgressHandler extends Handler {

		SeekBar seekBar;
		
		ProgressHandler(SeekBar sB) {
			this.seekBar = sB;
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			 // what 0 steps up and 1 steps down. SeekBar clamps the progress to 0..max, so holding
			 // at an end does nothing.
			 switch (msg.what) {
		        case 0:
		        	seekBar.setProgress(seekBar.getProgress() + 1);
		            break;
		        case 1:
		        	seekBar.setProgress(seekBar.getProgress() - 1);
		            break;

		        default:
		            super.handleMessage(msg);
		    }
		}
	}
	
	/**
	 * Sends only the direction code each period, keeping view access off the executor thread.
	 */
	private class ProgressSender implements Runnable {

		private boolean goUp;
		private Handler handler;
		
		public ProgressSender(boolean goUp, Handler handler) {
			this.goUp = goUp;
			this.handler = handler;
		}
		@Override
		public void run() {
			if (goUp)
				handler.sendEmptyMessage(0);
			else
				handler.sendEmptyMessage(1);
		}
		
	}

}
