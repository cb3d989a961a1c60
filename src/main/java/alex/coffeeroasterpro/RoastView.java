/*
 * Shows and edits one stored roast: loadData reads the roast row joined with its batch and roaster
 * into a Roast, populateFields copies it into the widgets, and readFields copies the widgets back
 * before saveData writes them in one transaction. Measuring points live in the Roast as one
 * ";"-separated string; refreshMPoints turns them into buttons, and each button or the "+" button
 * opens Edit with request code 6, whose result onActivityResult merges back into that string.
 * Pictures come from the camera or the gallery into pictureFile, and saveData copies that file
 * onto roast_<id>.jpg. The shared fields selectedMPoint, imagePath and pictureFile carry state
 * between the launching call and the matching onActivityResult branch, so that branch relies on
 * them still holding what was set before the launch.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.data.Coffee;
import alex.coffeeroasterpro.data.Input;
import alex.coffeeroasterpro.data.MeasurePoint;
import alex.coffeeroasterpro.data.Roast;
import alex.coffeeroasterpro.data.Roaster;
import alex.coffeeroasterpro.database.RoastBatchTable;
import alex.coffeeroasterpro.database.RoastTable;
import alex.coffeeroasterpro.database.RoasterTable;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RoastView extends BaseRoastActivity {

	/**
	 * Cursor over the joined roast query; the chart button and the request-6 result branch move it
	 * back to its first row.
	 */
	private Cursor roastCursor;
	/**
	 * Model that every widget reads from and writes to; it comes from the database, from the saved
	 * instance state, or is created empty by readFields.
	 */
	private Roast roast;
	private TextView roastBatchName;
	private TextView coffeeName;
	private EditText batchSize;
	private TextView einbrandLabel;
	private EditText einbrandInput;
	private EditText finalWeightInput;
	private EditText aInfo;
	private EditText roastName;
	private Spinner roasterSpinner;
	/**
	 * Each adapter item id is a roaster row id, which lets populateFields and readFields map
	 * between the spinner position and roast.getRoasterId().
	 */
	private Cursor roasterCursor;
	private SimpleCursorAdapter roasterAdapter;
	private EditText aTemperature;
	private CheckBox extCooling;
	private EditText aInfoTaste;
	private Spinner degreeSpinner;
	private Spinner tasteSpinner;
	private TextView idLabel;

	private TextView mPointLabel;

	private ImageView roastImage;

	private LinearLayout mPointLayout;

	private TextView dtrLabel;

	private Button expandButton;
	private Button expandWithTextButton;
	/**
	 * While true, every measuring point gets a button; while false, at most six do.
	 */
	private boolean expanded;
	/**
	 * Only meaningful while expanded: then only points whose text is not empty get a button.
	 */
	private boolean expandWithText;

	/**
	 * The keys read here must match those written in onSaveInstanceState; the widgets are refilled
	 * from the restored roast afterwards.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		roast = savedInstanceState.getParcelable("roast");
		dateChanged = savedInstanceState.getBoolean("roastDateChanged");
		editMode = savedInstanceState.getInt("editmode");
		imagePath = savedInstanceState.getString("imagepath");
		populateFields();
		updateButtons();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// readFields runs first so that edits not yet saved are captured in the parcelled roast.
		super.onSaveInstanceState(outState);
		readFields();
		outState.putParcelable("roast", roast);
		outState.putInt("editmode", editMode);
		outState.putBoolean("roastDateChanged", dateChanged);
		outState.putString("imagepath", imagePath);
	}

	@Override
	protected void loadData() {
		// A negative id loads nothing, so roast keeps whatever it held before.
		if (currentId >= 0) {
			imageFileName = "roast_" + currentId + ".jpg";
			SQLiteDatabase database = db.getReadableDatabase();
			// The batch join is a LEFT OUTER JOIN, so a roast without a batch still loads; the
			// roaster join is INNER, so a roast whose roaster row is missing yields no row.
			String table = "(" + RoastTable.tableName + " LEFT OUTER JOIN " + RoastBatchTable.tableName
					+ " ON roastbatch._id = roast.roastbatchid) INNER JOIN "
					+ RoasterTable.tableName + " ON roast.roaster = roaster._id ";

			this.roastCursor = database.query(table, RoastTable.allJoinedColumns,
					RoastTable.tableName + "." + RoastTable.idColumn + " = ?",
					new String[] { String.valueOf(currentId) }, null, null, null);
			startManagingCursor(this.roastCursor);
			roastCursor.moveToFirst();

			// isFirst is false on an empty cursor, which skips building the Roast and populating
			// the fields.
			if (roastCursor != null && roastCursor.isFirst()) {
				roast = new Roast(roastCursor);
				roast.loadRelated(this, db);
				populateFields();
			}
		}
	}

	@Override
	protected void setupButtons() {
		super.setupButtons();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Both preferences are stored as strings; scaleType 1 later selects "°C" in new measuring
		// point entries, and any other value selects "°F".
		scaleType = Integer.parseInt(prefs.getString("scaleType", "1"));
		pictureQuality = Integer.parseInt(prefs.getString("picturequality", "70"));
		imageFileName = "roast_" + currentId + ".jpg";
		roastBatchName = (TextView) findViewById(R.id.etRoastBatch);
		coffeeName = (TextView) findViewById(R.id.tvCoffee);
		mPointLayout = (LinearLayout) findViewById(R.id.layoutAP);
		batchSize = (EditText) findViewById(R.id.etBatchSize);
		batchSize.setEnabled(false);
		einbrandLabel = (TextView) findViewById(R.id.tvEinbrand);
		einbrandInput = (EditText) findViewById(R.id.etEinbrand);
		// When focus leaves, final weight is derived as batch minus einbrand, but only if both are
		// positive and batch is larger; batch 500 and einbrand 75 give "425.0". A parse failure
		// leaves both at 0, so nothing is derived.
		einbrandInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					float batch = 0;
					float einbrand = 0;
					try {
						batch = Float.valueOf(batchSize.getText().toString());
						einbrand = Float.valueOf(einbrandInput.getText().toString());
					} catch (NumberFormatException nf) {
					}
					if (batch > 0 && einbrand > 0 && batch > einbrand) {
						finalWeightInput.setText("" + (batch - einbrand));
					}
					updatePercentage();
				}
			}
		});
		finalWeightInput = (EditText) findViewById(R.id.etFinalWeight);
		// Reverse of the einbrand rule: batch 500 and final weight 425 set einbrand to "75.0" when
		// both are positive and batch is larger.
		finalWeightInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					float batch = 0;
					float finalWeight = 0;
					try {
						batch = Float.valueOf(batchSize.getText().toString());
						finalWeight = Float.valueOf(finalWeightInput.getText().toString());
					} catch (NumberFormatException nf) {
					}
					if (batch > 0 && finalWeight > 0 && batch > finalWeight) {
						einbrandInput.setText("" + (batch - finalWeight));
					}
					updatePercentage();
				}
			}
		});
		// Same rule as the einbrand listener, so changing the batch also updates final weight and
		// the percentage label.
		batchSize.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					float batch = 0;
					float einbrand = 0;
					try {
						batch = Float.valueOf(batchSize.getText().toString());
						einbrand = Float.valueOf(einbrandInput.getText().toString());
					} catch (NumberFormatException nf) {
					}
					if (batch > 0 && einbrand > 0 && batch > einbrand) {
						finalWeightInput.setText("" + (batch - einbrand));
					}
					updatePercentage();
				}
			}
		});
		aInfo = (EditText) findViewById(R.id.etAInfo);
		roastName = (EditText) findViewById(R.id.etRoastName);
		idLabel = (TextView) findViewById(R.id.tvID);
		dtrLabel = (TextView) findViewById(R.id.tfDTR);
		roasterSpinner = (Spinner) findViewById(R.id.etRoaster);
		// get Data from sqlite cursor
		SQLiteDatabase database = db.getReadableDatabase();
		// All roasters, with no filter and no ordering.
		roasterCursor = database.query(RoasterTable.tableName, RoasterTable.columns, null, null,
				null, null, null);
		startManagingCursor(this.roasterCursor);
		// from columns defined in the db
		String[] from = new String[] { "_id" };
		// the fields to bind to in our xml
		int[] to = new int[] { android.R.id.text1 };
		// The "_id" column is only a binding anchor; the view binder below replaces the text with
		// the roaster's full description.
		roasterAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, roasterCursor, from, to);
		roasterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		roasterAdapter.setViewBinder(new ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				TextView textView = (TextView) view;
				// The cursor argument and roasterCursor are the same object, which the adapter has
				// moved to the row being bound, so each item shows its own roaster.
				textView.setText(new Roaster(roasterCursor).formatDescription(true));
				return true;
			}
		});
		roasterSpinner.setAdapter(roasterAdapter);
		aTemperature = (EditText) findViewById(R.id.etATemperature);
		extCooling = (CheckBox) findViewById(R.id.cbxExtCooling);
		aInfoTaste = (EditText) findViewById(R.id.etAInfoTaste);
		degreeSpinner = (Spinner) findViewById(R.id.spRoastDegree);
		// The spinner positions are stored directly as the roast's degree index and taste score,
		// so the order of these array resources must not change.
		ArrayAdapter<CharSequence> degreeadapter = ArrayAdapter.createFromResource(this,
				R.array.roastdegree, R.layout.spinneritem);

		degreeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		degreeSpinner.setAdapter(degreeadapter);
		tasteSpinner = (Spinner) findViewById(R.id.spTaste);
		ArrayAdapter<CharSequence> tasteadapter = ArrayAdapter.createFromResource(this,
				R.array.taste, R.layout.spinneritem);
		tasteadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tasteSpinner.setAdapter(tasteadapter);

		mPointLabel = (TextView) findViewById(R.id.tvMPoint);
		expandButton = (Button) findViewById(R.id.btnExpand);
		expandWithTextButton = (Button) findViewById(R.id.btnExpandWithText);
		// Toggles between six and all points and hides the other expand button while expanded; it
		// always clears expandWithText.
		expandButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (expanded) {
					expandButton.setText(R.string.btnShowMP);
					expandWithTextButton.setVisibility(View.VISIBLE);
				} else {
					expandButton.setText(R.string.btnCollapseMP);
					expandWithTextButton.setVisibility(View.GONE);
				}
				expanded = !expanded;
				expandWithText = false;
				refreshMPoints();
				updateButtons();
			}
		});
		// expandWithText follows expanded, so collapsing through this button turns the text filter
		// off again.
		expandWithTextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (expanded) {
					expandWithTextButton.setText(R.string.btnShowMPWithText);
					expandButton.setVisibility(View.VISIBLE);
				} else {
					expandWithTextButton.setText(R.string.btnCollapseMP);
					expandButton.setVisibility(View.GONE);
				}
				expanded = !expanded;
				expandWithText = expanded;
				refreshMPoints();
				updateButtons();
			}
		});
		takePictureButton = (Button) findViewById(R.id.btnTakePicture);
		takePictureButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				takePicture();
			}
		});
		addImageButton = (Button) findViewById(R.id.btnAddImage);
		addImageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickImage();
			}
		});
		dateButton = (Button) findViewById(R.id.btnRoastDate);
		dateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// dateChanged is set even if the dialog is then dismissed; readFields then takes
				// the date from the button text, and saveData uses the statement that also writes
				// the date.
				dateChanged = true;
				showDialog(0);
			}
		});

		viewChartButton = (Button) findViewById(R.id.btnViewChart);
		viewChartButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(RoastView.this, Chart.class);
				if (roastCursor != null) {
					roastCursor.moveToFirst();
				}
				if (roast != null) {
					// The chart gets the raw ";"-separated measuring point string plus a title
					// from describeEntry.
					i.putExtra("mpoints", roast.getMeasuringPoints());
					Coffee singleCoffee = null;
					// A single coffee is passed for the title only when the roast has a coffee id
					// of zero or more and at least one coffee.
					if (roast.getCoffeeId() >= 0 && roast.getCoffees().size() > 0) {
						singleCoffee = roast.getCoffees().get(0);
					}
					i.putExtra("name",
							roast.describeEntry(true, singleCoffee, getApplicationContext()));
					startActivity(i);
				}
			}

		});

		saveExportButton = (Button) findViewById(R.id.btnSaveAndExport);
		saveExportButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveAndExport();
			}
		});
		roastImage = (ImageView) findViewById(R.id.ivImage);
		// A reported width of 0 falls back to 200 so that the scaling division below stays finite.
		int width = getWindowManager().getDefaultDisplay().getWidth() == 0 ? 200
				: getWindowManager().getDefaultDisplay().getWidth();
		// When external storage is not mounted, pictureFile is not set here and the picture
		// controls are hidden.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			roastImage.setVisibility(View.GONE);
			takePictureButton.setVisibility(View.GONE);
			addImageButton.setVisibility(View.GONE);
		} else {
			// pictureFile starts as this roast's saved image; a capture or a picked image replaces
			// what saveData later copies onto that name.
			pictureFile = new File(getExternalFilesDir(null), imageFileName);
			if (pictureFile.exists()) {
				Options opts = new Options();
				// resample 4:1
				opts.inSampleSize = 4;
				Bitmap bm = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), opts);
				if (bm != null) {
					takePictureButton.setText(R.string.btnTakeNewPicture);
					float scaling = (float) bm.getWidth() / width;
					bm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() / scaling),
							(int) (bm.getHeight() / scaling), true);
					roastImage.setImageBitmap(bm);
				}
			}
		}
		// Opens the image in an external viewer: the last captured file if imagePath is set,
		// otherwise the saved roast image, shared through FileProvider with read permission.
		roastImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				File imageFile = null;
				if (imagePath != null && imagePath.length() > 0) {
					imageFile = new File(imagePath);
				} else {
					imageFile = new File(getExternalFilesDir(null), "roast_"
							+ currentId + ".jpg");
				}
				Uri photoURI = FileProvider.getUriForFile(RoastView.this,
						"alex.coffeeroasterfree", imageFile);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(photoURI, "image/*");
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);
			}
		});
		// In no-action mode editing, deleting and exporting are blocked; updateButtons applies the
		// same rule again after each refresh.
		if (actionType.equals(LstView.NO_ACTION_ALLOWED)) {
			editButton.setEnabled(false);
			deleteButton.setEnabled(false);
			saveExportButton.setEnabled(false);
		}
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.roastview);
	}

	/**
	 * Without storage permission only a toast appears; otherwise the result arrives in
	 * onActivityResult under STORAGE_REQUEST.
	 */
	protected void pickImage() {
		if (storageGranted) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, STORAGE_REQUEST);
		} else {
			Toast.makeText(this, "No permission for external storage", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Uri uri = null;
		File file = null;
		// CAMERA_REQUEST is the camera capture started in takePicture; imagePath was set by
		// createImageFile just before.
		if (requestCode == CAMERA_REQUEST) {
			if (resultCode == RESULT_OK) {
				// Without a path from createImageFile the uri stays null and the capture is
				// reported as failed.
				if (imagePath != null) {
					file = new File(imagePath);
					uri = FileProvider.getUriForFile(RoastView.this,
							"alex.coffeeroasterfree", file);
				}
				if (uri == null) {
					Toast.makeText(this, "Sorry. Taking picture didn't work.", Toast.LENGTH_SHORT).show();
					return;
				}
				// From now on saveData copies this temporary capture file onto roast_<id>.jpg.
				pictureFile = file;
				getContentResolver().notifyChange(uri, null);
				ContentResolver cr = getContentResolver();
				Bitmap bm = null;
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The preview decodes at one fifth per side before it is scaled to the screen.
					options.inSampleSize = 5;
					AssetFileDescriptor fileDescriptor = null;
					try {
						fileDescriptor = cr.openAssetFileDescriptor(uri, "r");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						// a missing descriptor ends in the outer catch
						try {
							bm = BitmapFactory.decodeFileDescriptor(
									fileDescriptor.getFileDescriptor(), null, options);
							fileDescriptor.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (bm != null) {
						takePictureButton.setText(R.string.btnTakeNewPicture);
						roastImage.setImageBitmap(AppUtils.scaleToScreen(bm, this));
					}
				} catch (Exception e) {
					Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "Sorry. Taking photo didn't work.", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == STORAGE_REQUEST && resultCode == RESULT_OK && intent != null) {
			Uri imageUri = intent.getData();

			getContentResolver().notifyChange(imageUri, null);
			String[] projection = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(imageUri, projection, null, null, null);
			String filePath = null;
			if (cursor != null) {
				// a provider without the path column leaves the path null
				int columnIndex = cursor.getColumnIndex(projection[0]);
				if (cursor.moveToFirst() && columnIndex >= 0) filePath = cursor.getString(columnIndex);
				cursor.close();
			}
			// Either way the picked image is copied into the file pictureFile names, so it is the
			// file saveData later stores for this roast.
			try {
				if (filePath == null) {
					// the image is read from the provider itself
					AppUtils.copyImage(getContentResolver().openInputStream(imageUri), pictureFile);
					filePath = pictureFile.getPath();
				} else {
					AppUtils.copyImageKeep(new File(filePath), pictureFile, -1);
				}
				AppUtils.scanMedia(self, pictureFile);
			} catch (IOException e) {
				Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show();
				return;
			}

			// Decodes at full size from either the original path or the copy.
			Bitmap bm = BitmapFactory.decodeFile(filePath);
			roastImage.setImageBitmap(AppUtils.scaleToScreen(bm, this));

		} else if (resultCode == RESULT_OK && requestCode == 6) {
			roastCursor.moveToFirst();
			Bundle extras = null;
			String customInput = "";
			String customInputDetails = "";
			if (intent.hasExtra("custominput")) {
				extras = intent.getExtras();
				if (extras.getString("custominput") != null) {
					customInput = extras.getString("custominput");
				}
			}
			if (intent.hasExtra("custominputdetails")) {
				extras = intent.getExtras();
				if (extras.getString("custominputdetails") != null) {
					customInputDetails = extras.getString("custominputdetails");
				}
			}
			// "||" is added only before a non-empty part, so an entry without custom input ends
			// right after the action text.
			customInputDetails =  (customInputDetails.length()>0)?"||"+customInputDetails:"";
			customInput =  (customInput.length()>0)?"||"+customInput:"";
			// Built as time, " @ ", temperature with unit, an optional "/ " second value, then
			// action and inputs; temp 180 with scaleType 1, no temp2 and action "Crack" gives
			// "<time> @ 180 °C Crack".
			String entry = AppUtils.formatMmSs(intent.getExtras().getInt("time")) + " @ "
					+ intent.getExtras().getInt("temp")
					+ ((scaleType == 1) ? " °C " : " °F ")
					+ ((intent.hasExtra("temp2")) ? "/ " + intent.getExtras().getInt("temp2")
							+ ((scaleType == 1) ? " °C " : " °F ") : "")
					+ intent.getExtras().getString("action") + customInputDetails + customInput;

			// selectedMPoint is empty after every refreshMPoints() and "+", so the "+" button leads here
			// to append, while an entry button sets it and leads to replacement.
			if (selectedMPoint.equals("")) {
				// Entries are separated by ";", so a new entry is appended with its own trailing
				// ";".
				roast.setMeasuringPoints(roast.getMeasuringPoints() + entry + ";");
			} else {
				// String.replace swaps every occurrence of the selected text, so identical entries
				// change together.
				roast.setMeasuringPoints(roast.getMeasuringPoints().replace(selectedMPoint, entry));
			}
			refreshMPoints();
		} else if (resultCode == 10) {
			if (!selectedMPoint.equals("")) {
				roast.setMeasuringPoints(roast.getMeasuringPoints().replace(selectedMPoint + ";", ""));
				refreshMPoints();
			}
		}
	}

	/**
	 * saveData stores the widgets, loadData then rebuilds roast from the database so that the CSS,
	 * XML and CSV exports use stored values, and the main screen opens with the activities above
	 * it cleared.
	 */
	protected void saveAndExport() {
		readFields();
		saveData();
		loadData();
		writeCssFile();
		roast.exportToXml(currentId, getApplicationContext());
		roast.exportToCsv(currentId, getApplicationContext());
		Intent mIntent = new Intent(RoastView.this, CoffeeRoasterPro.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mIntent);
	}

	/**
	 * Recreates roast.css in the app's external files directory from a string resource; errors are
	 * only logged.
	 */
	private void writeCssFile() {
		File cssFile = new File(self.getExternalFilesDir(null), "roast.css");
		if (cssFile.exists()) {
			cssFile.delete();
		}
		try {
			cssFile.createNewFile();
		} catch (IOException e) {
			Log.e("IOException", "exception in saveCSS() method");
		}
		// write the contents
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(cssFile);
			PrintStream ps = new PrintStream(fos);
			try {
				ps.println(getResources().getString(R.string.css));
				ps.close();
				AppUtils.scanMedia(this, cssFile);
			} catch (Exception e) {
				Log.e("Exception", "error occurred while creating css file");
			} finally {
				ps.close();
			}
		} catch (FileNotFoundException e) {
			Log.e("FileNotFoundException", "can't create FileOutputStream");
		}
	}

	@Override
	protected long saveData() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		AppUtils.saveTime(prefs, 0);
		readFields();
		try {
			db.getWritableDatabase().beginTransaction();
			if (dateChanged) {
				db.getWritableDatabase().execSQL(
						RoastTable.updateExternalIdSql,
						new Object[] { roast.getRoastInfo(), roast.getTasteScore(),
								roast.getTasteNote(), roast.getBatchSize(),
								roast.getDegreeIndex(), "", roast.isExternalCooling() ? 1 : 0,
								roast.getAmbientTemp(), roast.getRoasterId(),
								roast.getMeasuringPoints(), roast.getRoastDate(),
								roast.getWeightLoss(), roast.getRoastName(), currentId });
			} else {
				db.getWritableDatabase().execSQL(
						RoastTable.updateSql,
						new Object[] { roast.getRoastInfo(), roast.getTasteScore(),
								roast.getTasteNote(), roast.getBatchSize(),
								roast.getDegreeIndex(), "", roast.isExternalCooling() ? 1 : 0,
								roast.getAmbientTemp(), roast.getRoasterId(),
								roast.getMeasuringPoints(), roast.getWeightLoss(),
								roast.getRoastName(), currentId });
			}
			// A failed image copy only shows a toast; the database update is still committed.
			if (pictureFile != null && pictureFile.exists()) {
				try {
					AppUtils.copyImage(pictureFile,
									new File(getExternalFilesDir(null),
											"roast_" + currentId + ".jpg"),
									pictureQuality, true);
				} catch (IOException e) {
					Toast.makeText(this, "Renaming image failed.", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				AppUtils.scanMedia(this, pictureFile);
			}
			db.getWritableDatabase().setTransactionSuccessful();
		} finally {
			db.getWritableDatabase().endTransaction();
		}
		return 0;
	}

	@Override
	protected void initViews() {
		// refreshMPoints appends each measuring point button and the "+" button to this same list.
		inputViews = new ArrayList<View>();
		inputViews.add(dateButton);
		inputViews.add(degreeSpinner);
		inputViews.add(einbrandInput);
		inputViews.add(finalWeightInput);
		inputViews.add(aInfo);
		inputViews.add(roastName);
		inputViews.add(tasteSpinner);
		inputViews.add(aInfoTaste);
		inputViews.add(roasterSpinner);
		inputViews.add(extCooling);
		inputViews.add(aTemperature);
		inputViews.add(takePictureButton);
		inputViews.add(addImageButton);
		inputViews.add(batchSize);
	}

	/**
	 * Raw text of the entry being edited, matched against the measuring point string on return;
	 * empty means a new entry is added.
	 */
	private String selectedMPoint = "";
	/**
	 * Absolute path of the last file created by createImageFile; kept across restarts through the
	 * instance state.
	 */
	private String imagePath;

	private void refreshMPoints() {
		selectedMPoint = "";
		// All buttons are rebuilt from the string, and selectedMPoint is cleared, so any earlier
		// selection is lost.
		mPointLayout.removeViews(0, mPointLayout.getChildCount());
		// Six or more points while collapsed get a fixed 200 dp height; at density 2.0 that is
		// (int)(400 + 0.5) = 400 px.
		if (roast.getMeasuringPointEntries().size() >= 6 && !expanded) {
			// fixed layout height
			mPointLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					(int) (200 * getResources().getDisplayMetrics().density + 0.5f)));
		} else {
			// Fewer than six points leaves nothing to expand, so both expand buttons disappear.
			if (roast.getMeasuringPointEntries().size() < 6) {
				expandButton.setVisibility(View.GONE);
				expandWithTextButton.setVisibility(View.GONE);
			}
			mPointLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
		}
		int num = 0;
		if (expanded) {
			num = roast.getMeasuringPointEntries().size();
		} else {
			num = Math.min(roast.getMeasuringPointEntries().size(), 6);
		}
		String derivedRatio = AppUtils.getDevelopmentRatio(roast);
		dtrLabel.setText(getResources().getString(R.string.tfDTR) + ": " + derivedRatio);
		// This list is shared by the whole loop: each point's secondary note, split on "|", adds
		// inputs, and each button is formatted with every input gathered so far.
		List<Input> inputs = new ArrayList<Input>();
		for (int i = 0; i < num; i++) {
			// Entries of length 0 or 1 get no button.
			if (roast.getMeasuringPointEntries().get(i).length() > 1) {
				// show these buttons!
				final MeasurePoint mPoint = new MeasurePoint(roast.getMeasuringPointEntries().get(i));
				if (mPoint.getSecondaryNote().length() > 0) {
					String[] inputArray = mPoint.getSecondaryNote().split("\\|");
					for (int j = 0; j < inputArray.length; j++) {
						inputs.add(new Input(inputArray[j]));
					}
				}
				// With expandWithText set, points with empty text are skipped.
				if (!expandWithText || !mPoint.getText().equals("")) {
					Button button = (Button) getLayoutInflater().inflate(R.layout.buttontemplate,
							null);
					button.setText(mPoint.formatWithInputs(inputs));
					// The tag holds the raw entry string so the edit result can find and replace
					// it in the measuring point list.
					button.setTag(roast.getMeasuringPointEntries().get(i));
					button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							selectedMPoint = (String) v.getTag();
							MeasurePoint point = new MeasurePoint(selectedMPoint);
							Intent intent = new Intent(RoastView.this, Edit.class);
							// Custom input extras are sent only when some point built so far had
							// secondary notes.
							if (inputs != null && inputs.size() > 0) {
								intent.putExtra("custominput", point.getPrimaryNote());
								intent.putExtra("custominputdetails", point.getSecondaryNote());
							}
							intent.putExtra("action", point.getText());
							// Numbers go to Edit as strings, while the result branch reads "time"
							// and "temp" back with getInt.
							intent.putExtra("temp", "" + point.getTemperature());
							intent.putExtra("time", "" + point.getSeconds());
							intent.putExtra("temp2", "" + point.getFanSpeed());
							startActivityForResult(intent, 6);
						}
					});
					mPointLayout.addView(button);
					inputViews.add(button);
				}
			}
		}
		// add the last button for adding
		Button addMPoint = (Button) getLayoutInflater().inflate(R.layout.buttontemplate, null);
		addMPoint.setText("+");
		addMPoint.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedMPoint = "";
				Intent intent = new Intent(RoastView.this, Edit.class);
				intent.putExtra("action", "");
				intent.putExtra("temp", "0");
				intent.putExtra("time", "0");
				intent.putExtra("newmp", "");
				startActivityForResult(intent, 6);
			}
		});
		inputViews.add(addMPoint);
		mPointLayout.addView(addMPoint);
	}

	private String imageFileName;
	/**
	 * Needs camera permission and an app that handles the capture intent; the temporary file also
	 * sets imagePath, which the CAMERA_REQUEST branch reads.
	 */
	private void takePicture() {
		if (cameraGranted) {

			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			    // Create the File where the photo should go
			    File photoFile = null;
			    try {
			        photoFile = createImageFile("tmp");
			    } catch (IOException ex) {
			        // Error occurred while creating the File
			        Toast.makeText(this, "Sorry. Taking picture didn't work.", Toast.LENGTH_SHORT).show();
			    }
			    
			    // Continue only if the File was successfully created
			    if (photoFile != null) {
			        Uri photoURI = FileProvider.getUriForFile(this,
			                "alex.coffeeroasterfree",
			                photoFile);
			        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			        startActivityForResult(takePictureIntent, CAMERA_REQUEST);
			    }
			}
			
		} else {
			Toast.makeText(this, "No permission for taking picture", Toast.LENGTH_SHORT).show();
		}
	}

	private int scaleType;

	private int pictureQuality;

	/**
	 * Needs the views and roasterAdapter assigned in setupButtons; a null roast leaves every
	 * widget as it is.
	 */
	protected void populateFields() {
		if (roast != null) {
			coffeeName.setText(roast.getCoffeeSummary());
			roastBatchName.setText(roast.getBatchDisplayName());
			batchSize.setText(String.valueOf(roast.getBatchSize()));
			einbrandInput.setText(roast.getWeightLoss());
			degreeSpinner.setSelection(roast.getDegreeIndex(), true);
			aInfo.setText(roast.getRoastInfo());
			roastName.setText(roast.getRoastName());
			idLabel.setText(getResources().getString(R.string.internalid) + " "
					+ roast.getRoastId());
			// With no adapter row matching the roaster id, the first roaster stays selected.
			int pos = 0;
			for (int i = 0; i < roasterAdapter.getCount(); i++) {
				if (roasterAdapter.getItemId(i) == roast.getRoasterId()) {
					pos = i;
					break;
				}
			}
			roasterSpinner.setSelection(pos);
			aTemperature.setText(roast.getAmbientTemp());
			if (roast.isExternalCooling()) {
				extCooling.setChecked(true);
			}
			tasteSpinner.setSelection(roast.getTasteScore(), true);
			aInfoTaste.setText(roast.getTasteNote());
			String newDate = roast.getRoastDate();
			// Keeps the text up to two characters after the last dash, dropping a trailing time
			// part of the stored date.
			dateButton.setText(newDate.substring(0, newDate.lastIndexOf('-') + 3));

			Calendar calendar = Calendar.getInstance();
			// Year, month and day feed the date picker; the month is stored zero-based, and
			// unparsable text falls back to today.
			if (dateButton.getText().length() > 0) {
				String dateText = dateButton.getText().toString();
				int firstDash = dateText.indexOf('-');
				int lastDash = dateText.lastIndexOf('-');
				try {
					day = Integer.parseInt(dateText.substring(lastDash + 1, lastDash + 3));
					month = Integer.parseInt(dateText.substring(firstDash + 1, lastDash)) - 1;
					year = Integer.parseInt(dateText.substring(0, firstDash));
				} catch (NumberFormatException enf) {
					this.year = calendar.get(Calendar.YEAR);
					this.month = calendar.get(Calendar.MONTH);
					this.day = calendar.get(Calendar.DAY_OF_MONTH);
				}
			} else {
				this.year = calendar.get(Calendar.YEAR);
				this.month = calendar.get(Calendar.MONTH);
				this.day = calendar.get(Calendar.DAY_OF_MONTH);
			}
			// Without measuring points neither buttons nor the "+" button are built, and the label
			// is hidden.
			if (roast.getMeasuringPoints() != null) {
				refreshMPoints();
			} else {
				mPointLabel.setVisibility(View.GONE);
			}
			// Final weight is derived from batch and einbrand by the same rule as the focus
			// listeners.
			float batch = 0;
			float einbrand = 0;
			try {
				batch = Float.valueOf(batchSize.getText().toString());
				einbrand = Float.valueOf(einbrandInput.getText().toString());
			} catch (NumberFormatException nf) {
			}
			if (batch > 0 && einbrand > 0 && batch > einbrand) {
				finalWeightInput.setText("" + (batch - einbrand));
			}
			updatePercentage();
		}
	}

	protected void readFields() {
		// A roast that was never loaded is created empty, so the save and export paths always have
		// one.
		if (roast == null) {
			roast = new Roast();
		}
		try {
			// Unparsable batch text is stored as 0.
			roast.setBatchSize(Double.valueOf(batchSize.getText().toString()));
		} catch (NumberFormatException enf) {
			enf.printStackTrace();
			roast.setBatchSize(0);
		}
		roast.setRoastInfo(aInfo.getText().toString());
		roast.setRoastName(roastName.getText().toString());
		roast.setTasteScore(tasteSpinner.getSelectedItemPosition());
		roast.setTasteNote(aInfoTaste.getText().toString());
		roast.setDegreeIndex(degreeSpinner.getSelectedItemPosition());
		roast.setExternalCooling(extCooling.isChecked());
		roast.setAmbientTemp(aTemperature.getText().toString());
		// populateFields selects the roaster again by this row id.
		roast.setRoasterId((int) roasterSpinner.getAdapter().getItemId(
				roasterSpinner.getSelectedItemPosition()));
		if (dateChanged) {
			// The stored date is the button text plus a fixed "12:00:00" time.
			roast.setRoastDate(dateButton.getText() + " 12:00:00");
		}
		roast.setWeightLoss(einbrandInput.getText().toString());
	}

	@Override
	protected void preSetup() {
		// These flags ask for camera and storage access; takePicture and pickImage check
		// cameraGranted and storageGranted.
		requiresCamera = true;
		requiresStorage = true;
	}

	@Override
	protected void updateButtons() {
		super.updateButtons();
		if (actionType.equals(LstView.NO_ACTION_ALLOWED)) {
			editButton.setEnabled(false);
			deleteButton.setEnabled(false);
			saveExportButton.setEnabled(false);
		}
	}

	@Override
	protected void onDeleted() {
		boolean success = true;
		try {
			db.getWritableDatabase().beginTransaction();
			db.getWritableDatabase().execSQL(RoastTable.deleteSql,
					new Object[] { currentId });
			db.getWritableDatabase().setTransactionSuccessful();
		} catch(SQLException e) {
			success = false;
		} finally {
			db.getWritableDatabase().endTransaction();
		}
		openMainActivity(success);
	}

	/**
	 * Keeps the picked date in year, month and day and writes it back to the button, where
	 * readFields picks it up.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			RoastView.this.year = year;
			RoastView.this.month = monthOfYear;
			RoastView.this.day = dayOfMonth;
			updateDateButton();
		}
	};
	private Button saveExportButton;
	private Button takePictureButton;
	private Button addImageButton;
	private int year;
	private int month;
	private int day;
	private Button dateButton;
	private boolean dateChanged;
	private Button viewChartButton;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 0:
				return new DatePickerDialog(this, dateSetListener, year, month, day);
		}
		return null;
	}

	/**
	 * Zero-pads month and day: monthOfYear 8 gives "09" and day 3 gives "03".
	 */
	private void updateDateButton() {
		dateButton.setText(new StringBuilder().append(year)
				.append("-")
				.append((month + 1 < 10) ? "0" : "")
				.append(month + 1)
				.append("-")
				.append((day >= 10) ? "" : "0")
				.append(day));
	}

	/**
	 * The label shows einbrand as a share of batch to one decimal: 75 of 500 gives "15.0%";
	 * String.format uses the default locale's decimal separator.
	 */
	private void updatePercentage() {
		float batch = 0;
		float einbrand = 0;
		try {
			batch = Float.valueOf(batchSize.getText().toString());
			einbrand = Float.valueOf(einbrandInput.getText().toString());
		} catch (NumberFormatException nf) {
		}
		if (batch > 0 && einbrand > 0) {
			einbrandLabel.setText(getString(R.string.tfEinbrand) + " ("
					+ String.format("%.1f", (einbrand / batch) * 100f) + "%)");
		}
	}
	
	/**
	 * File.createTempFile inserts random characters between the prefix and ".jpg" and requires a
	 * prefix of at least three characters; setting imagePath here is what the capture result
	 * relies on.
	 */
	public File createImageFile(String prefix) throws IOException {
	    // Create an image file name
	    String imageFileName = prefix;
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        getExternalFilesDir(null)      /* directory */
	    );

	    // Save a file: path for use with ACTION_VIEW intents
	    imagePath = image.getAbsolutePath();
	    return image;
	}

}
