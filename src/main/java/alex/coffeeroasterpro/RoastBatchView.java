/*
 * Edits one roast batch, which has a name, notes and a list of coffees with a weight for each,
 * stored in a batch table and a batch-to-coffee link table. For an existing id, loadData reads the
 * linked coffees and the batch row, and populateFields builds one card per coffee. The add button
 * opens a coffee list, and its result (request code 0) appends a coffee. The coffees list is the
 * shared state: each card's weight field writes into its Coffee, its remove button takes that
 * Coffee out, and saveData rewrites every link row from the list.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.data.Coffee;
import alex.coffeeroasterpro.data.RoastBatch;
import alex.coffeeroasterpro.database.CoffeeTable;
import alex.coffeeroasterpro.database.RoastBatchCoffeeTable;
import alex.coffeeroasterpro.database.RoastBatchTable;
import alex.coffeeroasterpro.database.RoastTable;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class RoastBatchView extends BaseRoastActivity 
{
	private Cursor batchCursor;
	private Cursor coffeesCursor;
	private RoastBatch batch;
	
	private EditText nameEdit;
	private EditText additionalInfoEdit;
	private TableLayout coffeesLayout;
	private Button addCoffeeButton;
	/**
	 * Coffees in this batch, each carrying its weight in the batch; the cards, the save button
	 * state and the saved link rows are all derived from this list.
	 */
	private ArrayList<Coffee> coffees;
	
	/* (non-Javadoc)
	 * @see alex.coffeeroasterpro.BaseRoastActivity#onDeleted()
	 */
	@Override
	protected void onDeleted()
	{
		//before deleting we need to check if there are objects in other tables depending of this one and warn user.
		final Cursor c = db.getReadableDatabase().query(RoastTable.tableName + 
				" INNER JOIN " + RoastBatchTable.tableName + 
				" ON roast.roastbatchid = roastbatch._id ",
				RoastTable.roastBatchJoinColumns,
				RoastBatchTable.tableName + "." + RoastBatchTable.idColumn + " = ?", 
				new String[] { String.valueOf(currentId) }, null, null, RoastTable.tableName + "." + RoastTable.createDateColumn + " DESC");
		startManagingCursor(c);
		// When at least one roast refers to this batch, the user must confirm. Yes deletes those
		// roast rows through AppUtils.deleteRows using this same cursor and then deletes the
		// batch; No leaves everything in place.
		if (c.moveToFirst())
		{
			new AlertDialog.Builder(this)
				.setMessage(R.string.messageroastbatchwarning)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int id) 
			        {
			        	AppUtils.deleteRows(db, c);
			        	deleteBatch();
			        }
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int id)
			        {
			        	//nothing here
			        }
				})
		        .show();
		}
		else
		{
			// No roast depends on the batch, so it is deleted without asking.
			deleteBatch();
		}
	}
	
	/**
	 * Deletes the current roast batch.
	 */
	private void deleteBatch()
	{
		// ok stays true unless an SQLException is caught, and it is handed to openMainActivity
		// either way.
		boolean ok = true;
		try
		{
			db.getWritableDatabase().beginTransaction();
			// The batch row and its coffee link rows are deleted in one transaction, so a failure
			// in either statement rolls both back.
			db.getWritableDatabase().execSQL(RoastBatchTable.deleteSql, new Object[] {currentId});
			db.getWritableDatabase().execSQL(RoastBatchCoffeeTable.deleteSql, new Object[] {currentId});
			db.getWritableDatabase().setTransactionSuccessful();
		}
		catch(SQLException e)
		{
			ok = false;
		}
		finally
		{
			// endTransaction commits only if setTransactionSuccessful was reached; otherwise it
			// rolls back.
			db.getWritableDatabase().endTransaction();
		}
		openMainActivity(ok);
	}
		
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 0 is the coffee picker started by the add button; any other code, or a
		// result other than RESULT_OK, is ignored.
		if(requestCode == 0)
		{
			if(resultCode == RESULT_OK)
			{
				// Get the selected coffee id
				Bundle extras = data.getExtras();
				long coffeeId = extras.getLong("coffeeid");
				// The result carries only the coffee id, so the full coffee row is read again
				// here.
				Cursor c = db.getReadableDatabase().query(CoffeeTable.tableName, CoffeeTable.columns, CoffeeTable.idColumn + " = ?", new String[] { String.valueOf(coffeeId) }, null, null, null);
				startManagingCursor(c);
				c.moveToFirst();
				// An id with no matching row leaves the list and the cards unchanged.
				if(c != null && c.isFirst())
				{
					Coffee coffee = new Coffee(c);
					// A coffee that contains already finds in the list gets no second card or
					// entry.
					if(!coffees.contains(coffee))
					{
						coffees.add(coffee);
						addCoffeeRow(coffee);
						updateSaveButton();
					}
				}
			}
		}
	}
			
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Restores what onSaveInstanceState stored; populateFields then clears the cards and
		// rebuilds them from the restored coffees, so typed weights come back.
		batch = savedInstanceState.getParcelable("roastbatch");
		coffees = savedInstanceState.getParcelableArrayList("lstcoffees");
		editMode = savedInstanceState.getInt("editmode");
		populateFields();
		updateButtons();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Copies the current name and notes text into batch first, creating it if needed, so
		// unsaved edits survive recreation.
		readFieldsIntoBatch();
		savedInstanceState.putParcelable("roastbatch", batch);
		savedInstanceState.putParcelableArrayList("lstcoffees", coffees);
		savedInstanceState.putInt("editmode", editMode);
	}
	
	@Override
	protected void loadData() 
	{
		//load coffee objects from DB if editing an existing roast batch.
		coffees = new ArrayList<Coffee>();
		// Only an existing batch (currentId of zero or more) is read from the database; a new
		// batch starts with the empty list.
		if(currentId >= 0 && coffees.size() == 0)
		{
			coffeesCursor = db.getReadableDatabase().query(RoastBatchCoffeeTable.tableName + 
					" INNER JOIN " + CoffeeTable.tableName + " ON " + RoastBatchCoffeeTable.tableName + "." + RoastBatchCoffeeTable.coffeeIdColumn + " = " +  CoffeeTable.tableName + "." + CoffeeTable.idColumn, 
					RoastBatchCoffeeTable.columns, 
					RoastBatchCoffeeTable.roastBatchIdColumn + " = ?", new String[] { String.valueOf(currentId) }, null, null, null);
			startManagingCursor(coffeesCursor);
			coffeesCursor.moveToFirst();
			
			if(coffeesCursor != null && coffeesCursor.isFirst())
			{
				while (!coffeesCursor.isAfterLast())
				{
					Coffee coffee = new Coffee(coffeesCursor);
					// Column 11 of the join holds this coffee's weight in the batch; it is stored
					// on the Coffee, so the card and later saves use the per-batch amount.
					coffee.setWeight(coffeesCursor.getDouble(11)); //coffee weight in the batch
					coffees.add(coffee);
					coffeesCursor.moveToNext();
				}
			}
			
			//load batch data from DB if editing an existing roast batch.
			batchCursor = db.getReadableDatabase().query(RoastBatchTable.tableName, RoastBatchTable.columns, RoastBatchTable.idColumn + " = ?", new String[] { String.valueOf(currentId) }, null, null, null);
			startManagingCursor(batchCursor);
			batchCursor.moveToFirst();
			
			if(batchCursor != null && batchCursor.isFirst())
			{
				batch = new RoastBatch(batchCursor);
				// Fills the name and notes fields and builds a card for each coffee loaded above.
				populateFields();
			}
		}
		
		// Opens the coffee list for picking, with request code 0 so that onActivityResult handles
		// the chosen coffee.
		addCoffeeButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(RoastBatchView.this, LstView.class); 
				intent.putExtra("listtype", LstView.COFFEE_TYPE);	
				intent.putExtra("selectCoffee", "");
				intent.putExtra("justfinish", "");
				intent.putExtra("actiontype", LstView.NO_ACTION_ALLOWED);
				startActivityForResult(intent,0); 
			} 
		});
	}
	
	@Override
	protected void setupButtons()
	{
		super.setupButtons();
		
		nameEdit = ((EditText)findViewById(R.id.etRoastBatchName));
		// Each change to the name re-checks the save button, because an empty name keeps it
		// disabled.
		nameEdit.addTextChangedListener(new TextWatcher() 
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
            	updateSaveButton();
            }
			@Override
			public void afterTextChanged(Editable s){}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
        });
		
		additionalInfoEdit = ((EditText)findViewById(R.id.etRoastBatchAdditionalInfo));
		addCoffeeButton = (Button) findViewById(R.id.btnRoastBatchAddCoffee);
		coffeesLayout = ((TableLayout)findViewById(R.id.tblRoastBatchCoffees));
		
		// coffees may not be set yet here; updateSaveButton then disables save.
		updateSaveButton();
	}
	
	/* (non-Javadoc)
	 * @see alex.coffeeroasterpro.BaseRoastActivity#saveData()
	 */
	@Override
	protected long saveData() 
	{
		try
		{
			db.getWritableDatabase().beginTransaction();
			// The edit fields are copied into batch before anything is written.
			readFieldsIntoBatch();
			// A negative id means a new batch: it is inserted, and last_insert_rowid() supplies
			// its id, which becomes currentId so that the link rows below point to it.
			if(currentId < 0)
			{
				db.getWritableDatabase().execSQL(RoastBatchTable.insertSql, new Object[] {batch.getName(), batch.getNotes()});
				Cursor cursor = db.getReadableDatabase().rawQuery("SELECT last_insert_rowid()", null);
				startManagingCursor(cursor);
				cursor.moveToFirst();
				currentId = cursor.getLong(0);
			}
			else
			{
				db.getWritableDatabase().execSQL(RoastBatchTable.updateSql, new Object[] {batch.getName(), batch.getNotes(), currentId});
			}
			// Link rows are replaced in full: all old rows for the batch are deleted, then one row
			// per coffee is inserted with its id and weight. For example, two coffees of 0.5 and
			// 1.2 leave exactly two link rows, and a removed coffee leaves none.
			db.getWritableDatabase().execSQL(RoastBatchCoffeeTable.deleteSql, new Object[] {currentId});
			for(int i=0; i<coffees.size();i++)
			{
				db.getWritableDatabase().execSQL(RoastBatchCoffeeTable.insertSql, new Object[] {currentId, coffees.get(i).getId(), coffees.get(i).getWeight()});
			}
			db.getWritableDatabase().setTransactionSuccessful();
		}
		finally
		{
			// There is no catch, so an SQL error rolls back here and then propagates to the
			// caller.
			db.getWritableDatabase().endTransaction();
		}
		return 0;
	}
	
	@Override
	protected void initViews()
	{
		inputViews = new ArrayList<>();
		inputViews.add(nameEdit);
		inputViews.add(additionalInfoEdit);
		// These are the fixed inputs; addCoffeeRow later appends the weight field and remove
		// button of each card.
		inputViews.add(addCoffeeButton);
	}

	@Override
	protected void setLayout()
	{
		setContentView(R.layout.roastbatchview); 
	}

	protected void updateSaveButton()
	{
		// For example, a name of "Morning" with zero coffees keeps save disabled, and so does an
		// empty name with three coffees.
		if(nameEdit.getText() != null && nameEdit.getText().length() > 0 && coffees != null && coffees.size() > 0)
			saveButton.setEnabled(true);
		else
			saveButton.setEnabled(false);
	}
	
	/**
	 * add fields values to edit controls if any
	 */
	protected void populateFields()
	{
		// The existing cards are removed first, so calling this again after a load or a restore
		// does not duplicate them.
		coffeesLayout.removeAllViews();
		if (batch != null) 
		{
			nameEdit.setText(batch.getName());
			additionalInfoEdit.setText(batch.getNotes());
		}
		for(int i=0; i<coffees.size();i++)
		{
			addCoffeeRow(coffees.get(i));
		}
		updateSaveButton();
	}
	
	/**
	 * read values from edit controls into the roastbatch object
	 */
	protected void readFieldsIntoBatch()
	{
		if (batch == null) batch = new RoastBatch();
		batch.setName(nameEdit.getText().toString());
		batch.setNotes(additionalInfoEdit.getText().toString());
	}
	
	/**
	 * Builds one card for a coffee with three rows: its description spanning two columns, a weight
	 * label and field, and a remove button. Every widget is bound to this Coffee instance.
	 */
	private void addCoffeeRow(final Coffee coffee)
	{
		TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams();
		tableLayoutParams.setMargins(10, 15, 10, 15);
		
		// Create a new Table for the coffee
		final TableLayout coffeeLayout = new TableLayout(this);
		coffeeLayout.setLayoutParams(tableLayoutParams);
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lightTheme", false))
			coffeeLayout.setBackgroundResource(R.drawable.customshapelighttheme);
		else
			coffeeLayout.setBackgroundResource(R.drawable.customshape);
		coffeeLayout.setStretchAllColumns(true);
		
		// Create rows to add to the table
		TableRow nameRow = new TableRow(this);
		TableRow batchRow = new TableRow(this);
		TableRow removeRow = new TableRow(this);
		
		// Create name textview for the name row
		TableRow.LayoutParams nameParams = new TableRow.LayoutParams(0);
		nameParams.span = 2;
		nameParams.setMargins(25, 8, 25, 8);
		TextView name = new TextView(this);
		name.setLayoutParams(nameParams);
		name.setText(coffee.getDescription(true));
	         
		// Create remove button for the remove row
		final Button remove = (Button)getLayoutInflater().inflate(R.layout.buttontemplate, null);
		// The Coffee is kept as the button's tag; a click removes this card and removes that tag
		// object from coffees.
		remove.setTag(coffee);
		remove.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(final View v) 
			{
				coffeesLayout.removeView(coffeeLayout);
				coffees.remove(v.getTag());
				updateSaveButton();
			}
		});
		remove.setText(R.string.btnRoastBatchRemoveCoffee);
		// Reuses nameParams, so the button also spans two columns with the same margins.
		remove.setLayoutParams(nameParams);
		
		// Create batch textview and edittext for the batch row
		TextView batchText = new TextView(this);
		batchText.setText(R.string.tvRoastBatchAmount);
		TableRow.LayoutParams batchTextParams = new TableRow.LayoutParams(0);
		batchTextParams.setMargins(25, 2, 5, 2);
		batchText.setLayoutParams(batchTextParams);
		
		EditText batchWeight = (EditText)getLayoutInflater().inflate(R.layout.edittexttemplate, null);
		TableRow.LayoutParams batchWeightParams = new TableRow.LayoutParams(1);
		batchWeightParams.setMargins(5,2, 25, 2);
		batchWeight.setLayoutParams(batchWeightParams);
		batchWeight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// A negative weight is shown as 0.0, so a stored -1 shows "0.0" while 0.75 shows "0.75".
		batchWeight.setText("" + Math.max(0.0, coffee.getWeight()));
		batchWeight.addTextChangedListener(new TextWatcher() 
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
            	// Each change parses the whole text into the Coffee's weight; typing "1.5" sets
            	// 1.0 and then 1.5, and clearing the field keeps the last parsed value.
            	if(s.length()>0)
            	{
            		try
            		{
            			coffee.setWeight(Double.parseDouble(String.valueOf(s))); //update coffee weight
            		}
            		catch(NumberFormatException e)
            		{
            			//incomplete number such as "." keeps the previous weight
            		}
            	}
            }
			@Override
			public void afterTextChanged(Editable s){}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
        });
		
		batchRow.addView(batchText);
		batchRow.addView(batchWeight);
		
		nameRow.addView(name);
		removeRow.addView(remove);
	
		//keep track of all added input views.
		inputViews.add(batchWeight);
		inputViews.add(remove);
		
		coffeeLayout.addView(nameRow);
		coffeeLayout.addView(batchRow);
		coffeeLayout.addView(removeRow);
		coffeesLayout.addView(coffeeLayout);
	}
	
}
