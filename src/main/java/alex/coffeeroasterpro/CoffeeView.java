/*
 * Edits, saves and deletes one coffee record and its optional photo. The form is filled from the
 * database row for currentId, from a serialized coffee passed in the intent, or from saved
 * instance state. Form contents pass through currentCoffee by way of readFieldsIntoCoffee and
 * populateFields, and saveData writes them as an update or an insert inside one transaction. A
 * photo from the camera or the gallery first lands in a working file. It is copied to
 * coffee_<id>.jpg in the app's external files directory when the record is saved. Deleting a
 * coffee that roasts or roast batches still reference asks first, then removes those rows before
 * the coffee.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.data.Coffee;
import alex.coffeeroasterpro.database.CoffeeTable;
import alex.coffeeroasterpro.database.RoastBatchCoffeeTable;
import alex.coffeeroasterpro.database.RoastBatchTable;
import alex.coffeeroasterpro.database.RoastTable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class CoffeeView extends BaseRoastActivity  {

	private EditText coffeeNameEdit;
	private EditText countryEdit;
	private Spinner processingSpinner;
	private EditText cropYearEdit;
	private AutoCompleteTextView boughtFromEdit;
	private EditText additionalInfoEdit;
	private EditText varietalEdit;
	private Button takePictureButton;
	private Button addImageButton;
	private ImageView imageView;
	/**
	 * JPEG quality read from the "picturequality" preference in setupButtons, defaulting to 70,
	 * and passed to the image copy in saveData.
	 */
	private int pictureQuality;
	private Button purchaseDateButton;
	private TextView idText;

	private Coffee currentCoffee;
	/**
	 * Name of the stored image: coffee_<id>.jpg for an existing record, or coffee_tmp.jpg while
	 * currentId is -1.
	 */
	private String imageFileName;
	/**
	 * selectedYear, selectedMonth and selectedDay back the date picker; the month is 0-based as in
	 * Calendar and DatePicker, so the shown text adds one.
	 */
	private int selectedYear;
	private int selectedMonth;
	private int selectedDay;
	/**
	 * Absolute path of the temp file the camera writes to; set by createTempImageFile and kept in
	 * the instance state bundle so it outlives recreation of the activity while the camera app is
	 * open.
	 */
	private String imagePath;    



	/**
	 * Asks a camera app to write a full-size photo into a new temp file in the app's external
	 * files directory; the result comes back in onActivityResult under CAMERA_REQUEST. Without
	 * camera permission only a toast is shown, and nothing happens when no app handles the capture
	 * intent.
	 */
	private void takePicture() {

		if(cameraGranted) {

			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			if(intent.resolveActivity(getPackageManager()) != null) {
				File imageFile=null;
				try {
					imageFile = createTempImageFile("tmp");
				} catch (IOException ex) {
					// Error occurred while creating the File
					Toast.makeText(this, "Sorry. Taking picture didn't work.", Toast.LENGTH_SHORT).show();
				}
				// Continue only if the File was successfully created
				if (imageFile != null) {

					// The camera app can't write to a raw file path of this app, so the file is
					// shared as a content URI through the FileProvider with this authority.
					Uri photoURI = FileProvider.getUriForFile(this,
							"alex.coffeeroasterfree",
							imageFile);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							photoURI);
					startActivityForResult(intent, CAMERA_REQUEST);
				}

			}
		} else {
			Toast.makeText(this,"No permission for taking picture",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deletes only the coffee row for currentId, in its own transaction; an SQLException rolls it
	 * back and is passed on to openMainActivity as success false.
	 */
	private void deleteCoffee() {
		boolean success = true;
		try {
			db.getWritableDatabase().beginTransaction();
			db.getWritableDatabase().execSQL(CoffeeTable.deleteSql, new Object[]{currentId});
			db.getWritableDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			success = false;
		} finally {
			// endTransaction commits only when setTransactionSuccessful ran, so a failed delete is
			// rolled back here.
			db.getWritableDatabase().endTransaction();
		}
		openMainActivity(success);
	}

	/**
	 * Writes the date as month-day-year with a trailing space, the format that loadData parses
	 * back.
	 */
	private void updateDateText() {
		purchaseDateButton.setText(new StringBuilder()
				// Month is 0 based so add 1
				.append(selectedMonth + 1).append("-")
				.append(selectedDay).append("-")
				.append(selectedYear).append(" "));
	}

	/**
	 * Receives the picked date from the dialog built in onCreateDialog, then stores and shows it.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener =
			new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					selectedYear = year;
					selectedMonth = monthOfYear;
					selectedDay = dayOfMonth;
					updateDateText();
				}
			};


	@Override
	protected void preSetup() {
		// takePicture and pickImageFromGallery check cameraGranted and storageGranted before they
		// start another app.
		requiresCamera = true;
		requiresStorage = true;
	}

	/**
	 * Looks for roast-batch links and roasts that still point at this coffee. With none, the
	 * coffee is deleted at once. Otherwise a dialog asks: Yes removes the roasts, then each linked
	 * batch with its roasts and links, and finally the coffee. No leaves everything as it was.
	 */
	@Override
	protected void onDeleted() {
		final Cursor batchLinks = db.getReadableDatabase().query(
				RoastBatchCoffeeTable.tableName +
				" INNER JOIN " + 
				CoffeeTable.tableName +
				" ON roastbatch2coffee.coffeeid = coffee._id ", RoastBatchCoffeeTable.columns,
				CoffeeTable.tableName+"."+CoffeeTable.idColumn+" = ?", new String[] {String.valueOf(currentId)}, null, null, null);
		startManagingCursor(batchLinks);
		final Cursor coffeeRoasts = db.getReadableDatabase().query(
				RoastTable.tableName +
				" INNER JOIN " + 
				CoffeeTable.tableName +
				" ON roast.coffeeid = coffee._id ", RoastTable.coffeeJoinColumns,
				CoffeeTable.tableName+"."+CoffeeTable.idColumn+" = ?", new String[] {String.valueOf(currentId)}, null, null, 
				RoastTable.tableName+"."+RoastTable.createDateColumn+" DESC");
		startManagingCursor(coffeeRoasts);

		// moveToFirst returns false on an empty cursor, so this is true only when at least one
		// link or roast exists.
		if (batchLinks.moveToFirst() || coffeeRoasts.moveToFirst()) {
			new AlertDialog.Builder(this)
			.setMessage(R.string.messagecoffeewarning)
			.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {

					// first delete roasts:
					if (coffeeRoasts.moveToFirst()) {
						AppUtils.deleteRows(db, coffeeRoasts);
					}

					// then batches:
					if(batchLinks.moveToFirst()  && batchLinks != null && batchLinks.isFirst()) {

						while (!batchLinks.isAfterLast()) {
							// Column 10 of RoastBatchCoffeeTable.columns is read as the batch id;
							// changing that column list shifts this index.
							int batchid = batchLinks.getInt(10);

							// first delete the roasts of this batch
							final Cursor batchRoasts = db.getReadableDatabase().query(
									RoastTable.tableName +
									" INNER JOIN " + 
									RoastBatchTable.tableName +
									" ON roast.roastbatchid = roastbatch._id ", RoastTable.roastBatchJoinColumns,
									RoastBatchTable.tableName+"."+RoastBatchTable.idColumn+" = ?", new String[] {String.valueOf(batchid)}, null, null, 
									RoastTable.tableName+"."+RoastTable.createDateColumn+" DESC");
							startManagingCursor(batchRoasts);

							// Each batch's own roasts are removed before the batch row, in the
							// same order as for the coffee's roasts.
							if (batchRoasts.moveToFirst()) {
								AppUtils.deleteRows(db, batchRoasts);
							}
							// The batch row and its coffee links are deleted together, both keyed
							// by batchid. An SQLException rolls both back and is ignored, and the
							// loop goes on with the next batch.
							try {
								db.getWritableDatabase().beginTransaction();
								db.getWritableDatabase().execSQL(RoastBatchTable.deleteSql,new Object[]{batchid});
								db.getWritableDatabase().execSQL(RoastBatchCoffeeTable.deleteSql,new Object[]{batchid});
								db.getWritableDatabase().setTransactionSuccessful();
							} catch(SQLException sqle) {
							} finally {
								db.getWritableDatabase().endTransaction();
							}
							batchLinks.moveToNext();
						}
					}
					// Runs after the batch loop whatever its deletes did.
					deleteCoffee();
				}

			})
			.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
				}

			})
			.show();
		}
		else {
			deleteCoffee();
		}
	}
	
	/**
	 * Handles two results: the camera photo for CAMERA_REQUEST and a gallery pick for
	 * STORAGE_REQUEST. A canceled gallery pick or a null intent is ignored silently, while a
	 * failed or canceled camera shot shows a toast.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) { 
		super.onActivityResult(requestCode, resultCode, intent);
		Bitmap image = null;
		if (requestCode == CAMERA_REQUEST ) { // take picture


			if (resultCode == Activity.RESULT_OK) {
				Uri uri = null;
				File file = null;
				// imagePath was set by createTempImageFile before the camera started, or restored
				// from the saved state if the activity was recreated in the meantime.
				if (imagePath != null) {
					file = new File(imagePath);
					uri = FileProvider.getUriForFile(this, 
							"alex.coffeeroasterfree", 
							file);

				} 

				if (uri == null) {
					Toast.makeText(this, "Sorry. Taking picture didn't work.", Toast.LENGTH_SHORT).show();
				} else {			
					// The temp file becomes the working picture that saveData later copies to
					// coffee_<id>.jpg.
					pictureFile = file;
					this.getContentResolver().notifyChange(uri, null);	
					BitmapFactory.Options options = null;
					ContentResolver cr = this.getContentResolver(); 		
					try {
						options = new BitmapFactory.Options();
						// inSampleSize 4 decodes at a quarter of the width and height to save
						// memory for the preview; for example, a 4000x3000 photo becomes 1000x750.
						options.inSampleSize = 4;


						AssetFileDescriptor afd = null;
						try {
							afd = cr.openAssetFileDescriptor(uri, "r");
							image = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(),
									null, 
									options);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} finally {
							try {
								afd.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}


						// A null bitmap means decoding failed; the view and the button then keep
						// their old state.
						if (image != null) {

							takePictureButton.setText(R.string.btnTakeNewPicture);
							imageView.setImageBitmap(AppUtils.scaleToScreen(image, this));
						}


					} catch (Exception e) {
						Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show();
					} 

				}
			} else {
				Toast.makeText(this, "Sorry. Taking photo didn't work.", Toast.LENGTH_SHORT).show();
			}

		} else if (requestCode == STORAGE_REQUEST && resultCode == Activity.RESULT_OK && intent != null) { // pick image
			Uri selectedImage = intent.getData();
			this.getContentResolver().notifyChange(selectedImage, null);

			// Get the cursor
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			String imgDecodableString = null;
			if (cursor != null) {
				// Move to first row; a provider without the path column leaves the path null
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				if (cursor.moveToFirst() && columnIndex >= 0) imgDecodableString = cursor.getString(columnIndex);
				cursor.close();
			}
			try {
				// Without a path, the picked image is streamed into pictureFile and the preview is
				// decoded from that copy. With a path, it is copied from that file and the preview
				// is decoded from the original path.
				if (imgDecodableString == null) {
					// the image is read from the provider itself
					AppUtils.copyImage(getContentResolver().openInputStream(selectedImage), pictureFile);
					imgDecodableString = pictureFile.getPath();
				} else {
					AppUtils.copyImageKeep(new File(imgDecodableString), pictureFile,-1);
				}
				AppUtils.scanMedia(self, pictureFile);
			} catch (IOException e) {
				Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show();
				return;
			}
			// Unlike the camera branch, this decode sets no inSampleSize, so the full-size image
			// is loaded.
			Bitmap original
			= BitmapFactory.decodeFile(imgDecodableString);
			imageView.setImageBitmap(AppUtils.scaleToScreen(original, this));
		}
	}  
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 is the purchase date dialog opened by showDialog(0) in setupButtons; it starts at
		// the currently selected date.
		switch (id) {
		case 0:
			return new DatePickerDialog(this, dateSetListener, selectedYear,
					selectedMonth, selectedDay);
		}
		return null;
	}

	/**
	 * Restores the coffee as it was being edited, not as stored, and puts it back into the views,
	 * overriding what loadData showed.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		currentCoffee = savedInstanceState.getParcelable("coffee");
		editMode = savedInstanceState.getInt("editmode");
		imagePath = savedInstanceState.getString("imagepath");
		populateFields();
		updateButtons();
	}

	/**
	 * Reads the views into currentCoffee first so that unsaved edits are part of the saved state.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		readFieldsIntoCoffee();
		savedInstanceState.putParcelable("coffee", currentCoffee);
		savedInstanceState.putInt("editmode", editMode);
		savedInstanceState.putString("imagepath", imagePath);

	}

	/**
	 * Loads the record for currentId and lets a serialized coffee from the intent replace it. It
	 * then sets the picker date and the image views, relying on the views bound in setupButtons.
	 */
	@Override
	protected void loadData() {
		if (currentId != -1) {
			imageFileName = "coffee_"+currentId+".jpg";
			final Cursor c = db.getReadableDatabase().query(CoffeeTable.tableName, CoffeeTable.columns,
					CoffeeTable.idColumn + " = ?",
					new String[] {String.valueOf(currentId)}, null, null, null);
			startManagingCursor(c);
			c.moveToFirst();
			// The form is filled only when the query found the row; an unknown id leaves the form
			// empty.
			if (c != null && c.isFirst()) {
				currentCoffee = new Coffee(c);
				populateFields();
			}
		} else {
			imageFileName = "coffee_tmp.jpg";
		}

		loadCoffeeFromIntent(getIntent());

		final Calendar calendar = Calendar.getInstance();
		// Parses text written by updateDateText or populateFields. The month comes before the
		// first dash, minus one for the 0-based index. The day lies between the dashes, and the
		// year after the last dash, without the final character (the trailing space). With no
		// text, the picker starts at today.
		if (purchaseDateButton.getText().length() > 0) {
			String date = purchaseDateButton.getText().toString();
			int firstDash = date.indexOf('-');
			int lastDash = date.lastIndexOf('-');
			selectedMonth = Integer.parseInt(date.substring(0, firstDash)) -1;
			selectedDay = Integer.parseInt(date.substring(firstDash+1,lastDash));
			selectedYear = Integer.parseInt(date.substring(lastDash+1,date.length()-1));
		} else {
			selectedYear = calendar.get(Calendar.YEAR);
			selectedMonth = calendar.get(Calendar.MONTH);
			selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
		}

		addImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImageFromGallery();
			}

		});

		takePictureButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				takePicture();
			}

		});



		imageView = (ImageView) findViewById(R.id.ivImage);

		// set image if already taken:
		if(!Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
			imageView.setVisibility(View.GONE);
			takePictureButton.setVisibility(View.GONE);
			addImageButton.setVisibility(View.GONE);
		} else {
			// Points at the stored image for this coffee, or coffee_tmp.jpg for a new one; a later
			// camera shot or gallery pick replaces this working file.
			pictureFile = new File(getExternalFilesDir(null), imageFileName);
			if(pictureFile.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				Bitmap bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(),
						options);

				if (bitmap != null) {
					takePictureButton.setText(R.string.btnTakeNewPicture);

					// Scales the decoded image to the display width while keeping its aspect
					// ratio: for a 1000x750 bitmap on a 500-pixel display, s is 2 and the result
					// is 500x375. A zero width falls back to 200 so the scale stays finite.
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();
					int width = getWindowManager().getDefaultDisplay().getWidth();
					if (width == 0) {
						width = 200;
					}
					float s = (float)w/(float)width;

					Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int)(w/s),(int)(h/s), true);
					imageView.setImageBitmap(newBitmap);
				}

			}
		}


		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the shown image in an external viewer, with read permission granted
				// through the FileProvider. It uses the last camera temp file if imagePath is set,
				// otherwise the stored coffee_<id>.jpg.
				Intent intent = new Intent();
				File file = null;
		
				if (imagePath != null && imagePath.length() > 0) {
					file = new File(imagePath);
				} else {
					file =  new File(getExternalFilesDir(null), "coffee_"+currentId+".jpg");
				}
				Uri uri = FileProvider.getUriForFile(CoffeeView.this, 
						"alex.coffeeroasterfree", 
						file);	
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "image/*");
				intent.setFlags(
						Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);
			}

		});
	}

	/**
	 * Binds the form views, fills the processing spinner and the bought-from suggestions, and
	 * keeps the save button disabled while the name is empty.
	 */
	@Override
	protected void setupButtons() {
		super.setupButtons();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string, so a non-numeric value makes parseInt throw here.
		pictureQuality = Integer.parseInt(settings.getString("picturequality","70"));

		processingSpinner = (Spinner)findViewById(R.id.spProcessing);
		ArrayAdapter<CharSequence> process = ArrayAdapter.createFromResource(this,
				R.array.processing, R.layout.spinneritem);
		process.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		processingSpinner.setAdapter(process);

		idText = (TextView) findViewById(R.id.tvID);

		coffeeNameEdit = (EditText)findViewById(R.id.etCoffee);
		coffeeNameEdit.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Save is enabled only while the coffee name has text.
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
				if (coffeeNameEdit.getText().length() > 0) {
					saveButton.setEnabled(true);
				} else {
					saveButton.setEnabled(false);
				}
			}
		});
		countryEdit = (EditText)findViewById(R.id.etCountry);

		cropYearEdit = (EditText)findViewById(R.id.etCropYear);

		boughtFromEdit = (AutoCompleteTextView)findViewById(R.id.etBoughtFrom);

		// The bought-from value of every coffee is loaded for the suggestions; distinctValues
		// blanks out the repeats.
		final Cursor boughtFromCursor = db.getReadableDatabase().query(CoffeeTable.tableName,  new String[]{CoffeeTable.boughtFromColumn}, null, null, null, null, null);
		startManagingCursor(boughtFromCursor);
		boughtFromCursor.moveToFirst();
		// moveToFirst has to come first because distinctValues reads from the current row onward;
		// with no coffees the field gets no adapter.
		if (boughtFromCursor != null && boughtFromCursor.isFirst()) {
			ArrayAdapter<String> autocompleteAdapter = new  ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, distinctValues(boughtFromCursor));
			boughtFromEdit.setAdapter(autocompleteAdapter);
		} 
		additionalInfoEdit = (EditText)findViewById(R.id.etAInfo);

		varietalEdit = (EditText)findViewById(R.id.etCoffeeVarietal);

		purchaseDateButton = (Button)findViewById(R.id.btnPurchaseDate);
		purchaseDateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(0);

			}

		});

		takePictureButton = (Button)findViewById(R.id.btnTakePicture);
		addImageButton  = (Button)findViewById(R.id.btnAddImage);
		// Covers a name that is empty from the start, when no text change has yet fired the
		// watcher.
		if (coffeeNameEdit.getText().length() == 0) {
			saveButton.setEnabled(false);
		}		
	}

	/**
	 * Writes the form as an update when editing an existing record (editMode 1 and currentId not
	 * negative). Otherwise it inserts, reads the new id back with last_insert_rowid and stores it
	 * in currentId. The working picture is then copied to coffee_<id>.jpg, and the record's id is
	 * returned.
	 */
	@Override
	protected long saveData() {
		readFieldsIntoCoffee();
		try {
			db.getWritableDatabase().beginTransaction();
			if (editMode == 1 && currentId >= 0) {
				db.getWritableDatabase().execSQL(CoffeeTable.updateSql, new Object[] {
						currentCoffee.getName(),  
						currentCoffee.getCountry(), 
						currentCoffee.getProcessing(),  
						currentCoffee.getCropYear(), 
						currentCoffee.getBoughtFrom(),
						currentCoffee.getAdditionalInfo(), 
						currentCoffee.getPurchaseDate(), 
						currentCoffee.getVarietal(), 
						currentId
				});
			} else {
				db.getWritableDatabase().execSQL(CoffeeTable.insertSql, new Object[] {
						currentCoffee.getName(),  
						currentCoffee.getCountry(), 
						currentCoffee.getProcessing(),  
						currentCoffee.getCropYear(), 
						currentCoffee.getBoughtFrom(),
						currentCoffee.getAdditionalInfo(), 
						currentCoffee.getPurchaseDate(), 
						currentCoffee.getVarietal()
				});
				// last_insert_rowid is per connection, so it is read right after the insert and
				// before any other insert on this database.
				Cursor cursor = db.getReadableDatabase().rawQuery("SELECT last_insert_rowid()", null);
				startManagingCursor(cursor);
				cursor.moveToFirst();
				currentId = cursor.getLong(0);
			}
			// A failed copy only shows a toast; the transaction still commits, so the record is
			// saved without its image.
			if(pictureFile != null && pictureFile.exists()) {
				try {

					AppUtils.copyImage(pictureFile, new File(getExternalFilesDir(null), "coffee_"+currentId+".jpg"),pictureQuality,true);
				} catch (IOException e) {
					Toast.makeText(this,"Renaming image failed.",Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				AppUtils.scanMedia(this, pictureFile);
			}
			// An exception thrown before this point skips it, so endTransaction rolls back the row
			// change.
			db.getWritableDatabase().setTransactionSuccessful();


		} finally {
			db.getWritableDatabase().endTransaction();

		}

		return currentId;
	}
	@Override
	protected void initViews() {
		inputViews = new ArrayList<View>();
		inputViews.add(additionalInfoEdit);
		inputViews.add(boughtFromEdit);
		inputViews.add(coffeeNameEdit);
		inputViews.add(varietalEdit);
		inputViews.add(countryEdit);
		inputViews.add(cropYearEdit);
		inputViews.add(processingSpinner);
		inputViews.add(takePictureButton);
		inputViews.add(addImageButton);
		inputViews.add(purchaseDateButton);
	}


	@Override
	protected void setLayout() {
		setContentView(R.layout.coffeeview);

	}
	//Open the gallery:
	protected void pickImageFromGallery() {
		if(storageGranted) {
			Intent i = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, STORAGE_REQUEST);
		} else {
			Toast.makeText(this,"No permission for external storage",Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Copies currentCoffee into the views and does nothing while it is null; the processing value
	 * is used as a spinner position.
	 */
	protected void populateFields() {

		if (null != currentCoffee) {
			coffeeNameEdit.setText(currentCoffee.getName());
			countryEdit.setText(currentCoffee.getCountry());
			processingSpinner.setSelection(currentCoffee.getProcessing(), true);
			cropYearEdit.setText(currentCoffee.getCropYear());
			boughtFromEdit.setText(currentCoffee.getBoughtFrom());
			additionalInfoEdit.setText(currentCoffee.getAdditionalInfo());
			purchaseDateButton.setText(currentCoffee.getPurchaseDate());
			varietalEdit.setText(currentCoffee.getVarietal());
			idText.setText(getResources().getString(R.string.internalid) + " "+currentCoffee.getId());
		}


	}


	/**
	 * Creates currentCoffee on first use, then copies every view into it. Processing is saved as
	 * the spinner's item position and the purchase date as the button text.
	 */
	protected void readFieldsIntoCoffee() {
		if (null == currentCoffee) {
			currentCoffee = new Coffee();
		}
		currentCoffee.setName(coffeeNameEdit.getText().toString());
		currentCoffee.setAdditionalInfo(additionalInfoEdit.getText().toString());
		currentCoffee.setBoughtFrom(boughtFromEdit.getText().toString());
		currentCoffee.setVarietal(varietalEdit.getText().toString());
		currentCoffee.setCountry(countryEdit.getText().toString());
		currentCoffee.setCropYear(cropYearEdit.getText().toString());
		currentCoffee.setProcessing(processingSpinner.getSelectedItemPosition());
		currentCoffee.setPurchaseDate(purchaseDateButton.getText().toString());
	}

	/**
	 * Returns one slot per cursor row, filled from the current row on, with repeats of an earlier
	 * value replaced by an empty string. The array length therefore equals the row count: rows A,
	 * B, A give {A, B, ""}. Leaves the cursor after the last row.
	 */
	private String[] distinctValues(Cursor cursor) {


		String[] result = new String[cursor.getCount()];
		int counter = 0;
		while (!cursor.isAfterLast()) {
			if (!contains(result, cursor.getString(0)))
				result[counter] = cursor.getString(0);
			else
				result[counter] = "";
			cursor.moveToNext();
			counter++;
		}

		return result;
	}


	/**
	 * A "serializedcoffee" extra replaces whatever loadData read from the database; populateFields
	 * runs either way.
	 */
	protected void loadCoffeeFromIntent(Intent i) {
		if (i.hasExtra("serializedcoffee")) {
			currentCoffee = (Coffee) AppUtils.deserialize(i.getExtras().getString("serializedcoffee"));
		}
		populateFields();
	}

	private boolean contains(String[] array, String entry) {
		for (int i=0; i< array.length; i++) {
			// Slots not yet filled are null, so they are skipped.
			if (null != array[i]) {
				if (array[i].equals(entry))
					return true;
			}
		}

		return false;
	}

	/**
	 * Creates a uniquely named file with the given prefix and a .jpg suffix in the app's external
	 * files directory, and records its path in imagePath for onActivityResult.
	 */
	public File createTempImageFile(String prefix) throws IOException {

		File image = File.createTempFile(
				prefix, // 	 prefix
				".jpg",        // suffix
				getExternalFilesDir(null)      // directory
				);

		imagePath = image.getAbsolutePath();
		return image;
	}
}
