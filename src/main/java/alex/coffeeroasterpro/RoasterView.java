/*
 * Edits one roaster record with a name, model and notes. For an existing currentId, loadData reads
 * the row into a Roaster and fills the three fields. saveData inserts or updates the row from
 * those fields inside a transaction, and onDeleted refuses to delete while any roast refers to the
 * roaster. The Roaster object carries the values between the fields, the saved-state bundle and
 * the database.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.data.Roaster;
import alex.coffeeroasterpro.database.RoastTable;
import alex.coffeeroasterpro.database.RoasterTable;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

public class RoasterView extends BaseRoastActivity
{
	private Cursor roasterCursor;
	private Roaster roaster;
	
	private EditText nameEdit; 
	private EditText modelEdit;
	private EditText notesEdit;

	@Override
	protected void onDeleted()
	{
		boolean ok = true;
		//before deleting we need to check if there are objects in other tables depending of this one and warn user.
		final Cursor c = db.getReadableDatabase().query(RoastTable.tableName + 
				" INNER JOIN " + RoasterTable.tableName + 
				" ON roast.roaster = roaster._id ",
				RoastTable.roasterJoinColumns,
				RoasterTable.tableName + "." + RoasterTable.idColumn + " = ?", 
				new String[] { String.valueOf(currentId) }, null, null, RoastTable.tableName + "." + RoastTable.createDateColumn + " DESC");
		startManagingCursor(c);
		// Any roast that refers to this roaster blocks the delete: a toast warns the user and ok
		// becomes false, with no option to delete anyway.
		if (c.moveToFirst())
		{
			Toast.makeText(this, R.string.messageroasterwarning, Toast.LENGTH_LONG).show();
			ok = false;
		}
		else
		{
			try
			{
				db.getWritableDatabase().beginTransaction();
				// A single delete inside a transaction; an SQLException rolls it back and sets ok
				// to false.
				db.getWritableDatabase().execSQL(RoasterTable.deleteSql, new Object[] {currentId});
				db.getWritableDatabase().setTransactionSuccessful();
			}
			catch(SQLException e)
			{
				ok = false;
			}
			finally
			{
				db.getWritableDatabase().endTransaction();
			}
		}
		// Always reached, with ok false when the delete was blocked or failed.
		openMainActivity(ok);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the values that onSaveInstanceState stored, including unsaved text that was
		// copied in there.
		roaster = savedInstanceState.getParcelable("roaster");
		editMode = savedInstanceState.getInt("editmode");
		populateFields();
		updateButtons();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The current text is copied into roaster first, so unsaved edits are part of the saved
		// state.
		readFieldsIntoRoaster();
		savedInstanceState.putParcelable("roaster", roaster);
		savedInstanceState.putInt("editmode", editMode);
	}
	
	@Override
	protected void loadData()
	{
		//load roaster object from DB if editing an existing roaster.
		if (currentId >= 0)
		{
			roasterCursor = db.getReadableDatabase().query(RoasterTable.tableName, RoasterTable.columns, RoasterTable.idColumn + " = ?", new String[] { String.valueOf(currentId) }, null, null, null);
			startManagingCursor(roasterCursor);
			roasterCursor.moveToFirst();
			// An id with no row leaves roaster null and the fields empty.
			if(roasterCursor != null && roasterCursor.isFirst())
			{
				roaster = new Roaster(roasterCursor);
				populateFields();
			}
		}	
	}
	
	@Override 
	protected void setupButtons()
	{
		super.setupButtons();
		
		nameEdit = ((EditText)findViewById(R.id.etRoasterName));
		modelEdit = ((EditText)findViewById(R.id.etRoasterType));
		notesEdit = ((EditText)findViewById(R.id.etRoasterInfo));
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
			readFieldsIntoRoaster();
			// A negative id inserts a new row; otherwise the update targets the row whose id is
			// passed as the last argument.
			if(this.currentId < 0)
			{
				db.getWritableDatabase().execSQL(RoasterTable.insertSql, new Object[] {roaster.getName(), roaster.getModel(), roaster.getNotes()});
			}
			else
			{
				db.getWritableDatabase().execSQL(RoasterTable.updateSql, new Object[] {roaster.getName(), roaster.getModel(), roaster.getNotes(), currentId});
			}
			db.getWritableDatabase().setTransactionSuccessful();
		}
		finally
		{
			db.getWritableDatabase().endTransaction();
		}
		// Returns 0 in both the insert and update cases.
		return 0;
	}
	
	@Override
	protected void initViews()
	{
		this.inputViews = new ArrayList<>(); 
		this.inputViews.add(notesEdit);
		this.inputViews.add(nameEdit);
		this.inputViews.add(modelEdit);
	}

	@Override
	protected void setLayout()
	{
		this.setContentView(R.layout.roasterview); 
	}
	
	/**
	 * add fields values to edit controls if any
	 */
	protected void populateFields()
	{
		// A new record has no roaster yet, so the fields are left as they are.
		if (this.roaster != null) 
		{
			nameEdit.setText(roaster.getName());
			modelEdit.setText(roaster.getModel());
			notesEdit.setText(roaster.getNotes());
			
		}
	}
	
	/**
	 * read values from edit controls into the roaster object
	 */
	protected void readFieldsIntoRoaster()
	{
		// Created on first use, so saving or rotating a new record always has an object to fill.
		if (this.roaster == null) this.roaster = new Roaster();
		roaster.setName(nameEdit.getText().toString());
		roaster.setModel(modelEdit.getText().toString());
		roaster.setNotes(notesEdit.getText().toString());
	}	
}
