/*
 * Home screen, which selects a coffee or roast batch to roast and opens the list and editor
 * screens. onCreate applies the theme before super.onCreate, wires four buttons, and then, if the
 * intent has an "idR" or "idC" extra, shows that batch or coffee and enables starting a roast.
 * roastBatchId and coffeeId hold the selection; whichever one was not chosen is set to -1.
 * refreshButtons runs on create and on every resume, enables the load buttons only while at least
 * one coffee exists, and keeps the batch button disabled.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.data.Coffee;
import alex.coffeeroasterpro.data.RoastBatch;
import alex.coffeeroasterpro.database.CoffeeTable;
import alex.coffeeroasterpro.database.DatabaseHelper;
import alex.coffeeroasterpro.database.RoastBatchTable;
import alex.coffeeroasterpro.database.RoastTable;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Start activity.
 */
public class Start extends AppCompatActivity
{
	private Cursor cursor;
	private DatabaseHelper dbHelper;
	Button loadCoffeeButton;
	Button loadRoastBatchButton;
	Button newCoffeeButton;
	Button startRoastButton;
	/**
	 * Selected batch id; set to -1 whenever a coffee is chosen instead.
	 */
	long roastBatchId;
	long coffeeId;
	
	private void showCoffee(final Cursor c)
	{
		// On an empty cursor, moveToFirst fails and isFirst is false, so an unknown id leaves the
		// title and the start button unchanged.
		c.moveToFirst();
		if(c != null && c.isFirst())
		{
			final TextView title = (TextView) findViewById(R.id.tfCurrentRoastBatch);
			Coffee coffee = new Coffee(c);
			title.setText(coffee.getDescription(true));
			coffeeId = coffee.getId();
			startRoastButton.setEnabled(true);
		}
	}
	
	private void showRoastBatch(final Cursor c)
	{
		c.moveToFirst();
		if(c != null && c.isFirst())
		{
			final TextView title = (TextView) findViewById(R.id.tfCurrentRoastBatch);
			RoastBatch batch = new RoastBatch(c);
			// Shows the batch title and enables start, with this batch id as the one to roast.
			title.setText(batch.formatTitle(true));
			roastBatchId = batch.getId();
			startRoastButton.setEnabled(true);
		}
	}
	
	private void refreshButtons()
	{
		//if no coffees exist then we can't allow to load anything 
		cursor = dbHelper.getReadableDatabase().query(CoffeeTable.tableName, CoffeeTable.columns, null, null, null, null, CoffeeTable.createDateColumn + " DESC");
		startManagingCursor(cursor);
		// moveToFirst returns false only when the coffee table is empty, so nothing can be loaded
		// or roasted.
		if(!cursor.moveToFirst())
		{
			loadRoastBatchButton.setEnabled(false);
			loadCoffeeButton.setEnabled(false);
			startRoastButton.setEnabled(false);
		}
		else
		{
			loadRoastBatchButton.setEnabled(true);
			loadCoffeeButton.setEnabled(true);
		}
		//not implemented yet
		loadRoastBatchButton.setEnabled(false);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    	// The theme or window background is chosen before super.onCreate and setContentView so the
    	// layout is built with it.
    	if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lightTheme", false))
    		getWindow().setBackgroundDrawableResource(R.drawable.bg);
    	else
    		this.setTheme(R.style.AlexThemeLight);
    	
		super.onCreate(savedInstanceState);
 		this.setContentView(R.layout.start);
		dbHelper = new DatabaseHelper(this);
		
		loadRoastBatchButton = ((Button)findViewById(R.id.btnLoadRoastBatch));
		// The button text adds the notavailableshort string to the normal label.
		loadRoastBatchButton.setText(getString(R.string.btnLoadRoastBatch) + " - " + getString(R.string.notavailableshort));
		loadRoastBatchButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				//Show the roast batches list activity
				Intent intent = new Intent(Start.this, LstView.class); 
				intent.putExtra("listtype", LstView.ROASTBATCH_TYPE);	
				intent.putExtra("idR", -1L);
				intent.removeExtra("idC");
				intent.putExtra("selectRoastBatchForRoast", "true");
				intent.putExtra("justfinish","");
				startActivity(intent);
			} 
		});
				
		loadCoffeeButton = ((Button)findViewById(R.id.btnLoadCoffee));
		loadCoffeeButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				//Show the coffees list activity
				Intent intent = new Intent(Start.this, LstView.class); 
				intent.putExtra("listtype", LstView.COFFEE_TYPE);	
				intent.putExtra("idC", -1L);
				intent.removeExtra("idR");
				intent.putExtra("selectCoffeeForRoast", "true");
				intent.putExtra("justfinish","");
				startActivity(intent);
			} 
		});
		
		newCoffeeButton = (Button)findViewById(R.id.btnNewCoffee);
		newCoffeeButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				Cursor c = new DatabaseHelper(getBaseContext()).getReadableDatabase().query(CoffeeTable.tableName, CoffeeTable.columns, null, null, null, null, null);
				int count = c != null ? c.getCount() : 0;
				// With five or more stored coffees the editor does not open: four coffees let it
				// open, five show the limit toast.
				if(count >= 5)
				{
					Toast.makeText(getBaseContext(), getResources().getString(R.string.limitreached), Toast.LENGTH_LONG).show();		
				}
				else
				{
					//Show an empty coffee view 
					Intent intent = new Intent(Start.this, CoffeeView.class); 
					// An id of -1 follows the editors' convention that a negative id is a new
					// record.
					intent.putExtra("id", -1L);
					intent.putExtra("editMode", 1);
					intent.putExtra("justfinish","");
					startActivity(intent);
				}
			} 
		});
		
		startRoastButton = (Button)findViewById(R.id.btnStartRoast);
		startRoastButton.setEnabled(false);
		startRoastButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				Cursor c = new DatabaseHelper(getBaseContext()).getReadableDatabase().query(RoastTable.tableName, RoastTable.columns, null, null, null, null, null);
				int count = c != null ? c.getCount() : 0;
				// Starting is refused once ten roasts are stored; nine still allow it.
				if(count >= 10)
				{
					Toast.makeText(getBaseContext(), getResources().getString(R.string.limitreached), Toast.LENGTH_LONG).show();		
				}
				else
				{
					Intent intent = new Intent(Start.this, RoastingView.class); 
					// A non-negative batch id is sent as idR; otherwise the coffee id is sent as
					// idC.
					if(roastBatchId >= 0)
						intent.putExtra("idR", roastBatchId);
					else
						intent.putExtra("idC", coffeeId);
					startActivity(intent);
				}
			} 
		});
		
		refreshButtons();
		
		if(getIntent().hasExtra("idR")) 
		{
			roastBatchId = getIntent().getExtras().getLong("idR");
			coffeeId = -1;
			Cursor c = dbHelper.getReadableDatabase().query(RoastBatchTable.tableName, RoastBatchTable.columns, RoastBatchTable.idColumn + " = ?", new String[] { String.valueOf(roastBatchId) }, null, null, null);
			startManagingCursor(c);
			showRoastBatch(c);
		}
		
		// If both extras are present, idC is handled last and wins, leaving roastBatchId at -1.
		if(getIntent().hasExtra("idC")) 
		{
			coffeeId = getIntent().getExtras().getLong("idC");
			roastBatchId = -1;
			Cursor c = dbHelper.getReadableDatabase().query(CoffeeTable.tableName, CoffeeTable.columns, CoffeeTable.idColumn + " = ?", new String[] { String.valueOf(coffeeId) }, null, null, null);
			startManagingCursor(c);
			showCoffee(c);
		}
	}

	@Override
	protected void onResume()
	{
		// Runs again on return so that coffees added on other screens enable the load buttons.
		super.onResume();
		//update buttons activation status
		refreshButtons();
	}	

}
