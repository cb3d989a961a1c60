/*
 * Shows one kind of stored record (coffees, roasts, roasters, actions, roast batches or inputs) as
 * a tappable list, chosen by the "listtype" intent extra and backed by a matching TableSchema.
 * onCreate picks the schema, and refreshList and queryItems build a cursor that can be filtered by
 * coffee or roast batch, adding a trailing "+" row unless actions are disallowed. Taps, the
 * context menu and the "new" option all go through openItem, which either returns a selected
 * coffee id to the caller or starts the matching detail screen. For roast lists the options menu
 * can also import a roast from an XML file: loadFileList fills the picker dialog, and importFile
 * finds or inserts the coffees, the roast batch and the roast. The two filter ids and the file
 * list are carried through saved instance state.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.data.Action;
import alex.coffeeroasterpro.data.Coffee;
import alex.coffeeroasterpro.data.Input;
import alex.coffeeroasterpro.data.Roast;
import alex.coffeeroasterpro.data.RoastBatch;
import alex.coffeeroasterpro.data.Roaster;
import alex.coffeeroasterpro.database.ActionTable;
import alex.coffeeroasterpro.database.CoffeeTable;
import alex.coffeeroasterpro.database.DatabaseHelper;
import alex.coffeeroasterpro.database.InputTable;
import alex.coffeeroasterpro.database.RoastBatchCoffeeTable;
import alex.coffeeroasterpro.database.RoastBatchTable;
import alex.coffeeroasterpro.database.RoastTable;
import alex.coffeeroasterpro.database.RoasterTable;
import alex.coffeeroasterpro.database.TableSchema;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LstView extends AppCompatActivity {

	/**
	 * Values compared against the "listtype" extra; NO_ACTION_ALLOWED is instead compared against
	 * the "actiontype" extra and turns off menus and the "+" row.
	 */
	public static String ROAST_TYPE="roast";
	public static String ROASTER_TYPE="roaster";
	public static String COFFEE_TYPE="coffee";
	public static String ACTION_TYPE="action";
	public static String ROASTBATCH_TYPE="roastbatch";
	public static String NO_ACTION_ALLOWED="noactionallowed";
	public static String INPUT_TYPE="input";

	
	/**
	 * Shared by both sort options and flipped after each sort, so the first sort runs DESC, the
	 * next ASC, and so on, even when switching between the two sort items.
	 */
	private boolean ascending = true;
	private ListView listView;
	private String listType="";
	private String actionType="";
	private TableSchema query;
    /**
     * Row count of the last query, leaving out the "+" row; if a filter is active it counts only
     * the filtered rows, and openItem checks it against the new-item limits.
     */
    private int itemCount = 0;
    /**
     * Set only for roast lists; it decides whether the filter buttons are shown and their adapters
     * built.
     */
    private boolean hasRoastFilter = false;
	/**
	 * A value of -1 means no filter; queryItems tests the coffee filter first, so the selection
	 * handlers clear the other id to keep a single filter active.
	 */
	private int filterCoffeeId = -1;
	private int filterRoastBatchId = -1;
    /**
     * Names offered by the import picker (dialog 1000); it stays null until loadFileList succeeds.
     */
    private String[] fileList;
    private AdapterView.AdapterContextMenuInfo contextMenuInfo;
	/**
	 * Created lazily in onCreate or queryItems; importFile relies on it already being set, which
	 * holds once the list has been queried.
	 */
	private DatabaseHelper dbHelper;

	private Button selectCoffeeButton, selectRoastBatchButton;

	/**
	 * Cursor adapters over all coffees and all roast batches, used by the filter dialogs; they
	 * stay null when the list is not a roast list.
	 */
	SimpleCursorAdapter coffeeAdapter;
	SimpleCursorAdapter roastBatchAdapter;

	/**
	 * Fills fileList from the app's external files directory, keeping subdirectories and any name
	 * that contains ".xml" anywhere, so "a.xml.bak" also passes; on a SecurityException fileList
	 * keeps its previous value.
	 */
	private void loadFileList() {
		try {
			File directory = new File(getExternalFilesDir(null), "");
            // Creating the directory first means it exists on first use, so the picker shows an
            // empty list rather than taking the else branch.
            directory.mkdirs();
            if (directory.exists()) 
            {
                    fileList = directory.list(new FilenameFilter()
                    {
                            public boolean accept(File dir, String name)
                            {
                                    File f = new File(dir, name);
                                    return name.contains(".xml") ||  f.isDirectory();
                            }
                    });
            }
            else
            {
            	fileList = new String[0];
            }
		} 
		catch(SecurityException e) { Log.e("ROASTLST", "unable to write on the sd card " + e.toString()); }
	}

	/**
	 * Always orders by the order column descending, ignoring the ascending flag; used after filter
	 * changes, a state restore and an import.
	 */
	protected void refreshList() {
		queryItems(query.getOrderColumn() + " DESC");
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		try
		{
			contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		}
		catch(ClassCastException e) {
			return false;
		}
		// The row position becomes a database id through the adapter; the appended "+" row holds
		// -1 in every column except the second, so its id reads as -1 and openItem handles it as a
		// new item.
		long id = listView.getAdapter().getItemId(contextMenuInfo.position);
		if(item.getItemId()==0)
		{
			editMode=0;
		}	
		else
		{
			this.editMode = 1;
		}	
		openItem(id, false);	
		return true;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Restore preferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean lightTheme = settings.getBoolean("lightTheme", false);

		// The theme has to be applied before setContentView, otherwise the inflated layout keeps
		// the default theme.
		if(lightTheme)
		{
			setTheme(R.style.AlexThemeLight);
		}

        setContentView(R.layout.list);

		// Without a "listtype" extra no schema is chosen and no list is built.
		if(getIntent().hasExtra("listtype")) {
			listType = getIntent().getExtras().getString("listtype");
			if(getIntent().hasExtra("actiontype")) {
				actionType = getIntent().getExtras().getString("actiontype");
			}
			if(listType.equals(COFFEE_TYPE))
				query=new CoffeeTable();
			else if(listType.equals(ROAST_TYPE)) {
				query=new RoastTable();
				hasRoastFilter = true;
			}
			else if(listType.equals(ROASTER_TYPE)) {
				query=new RoasterTable();
			}
			else if(listType.equals(ACTION_TYPE)) {
				query=new ActionTable();
			}
			else if(listType.equals(ROASTBATCH_TYPE)) {
				query=new RoastBatchTable();
			}
			else if(listType.equals(INPUT_TYPE)) {
				query=new InputTable();
			}
			// refreshList runs before registerForContextMenu because queryItems is what looks up
			// and assigns listView.
			refreshList();
			registerForContextMenu(listView);
		}

		selectCoffeeButton = (Button)findViewById(R.id.btnSelectCoffee);
		selectRoastBatchButton = (Button)findViewById(R.id.btnSelectRoastBatch);

		// Outside roast lists the filter buttons are hidden; inside them, both filter adapters are
		// built from every coffee and batch, newest first by order column.
		if(!hasRoastFilter)
		{
			selectCoffeeButton.setVisibility(View.GONE);
			selectRoastBatchButton.setVisibility(View.GONE);
		}
		else {
			if (this.dbHelper == null) {
				this.dbHelper = new DatabaseHelper(this);
			}

			TableSchema coffees = new CoffeeTable();
			Cursor coffeesCursor = dbHelper.getReadableDatabase().query(coffees.getFromClause(), coffees.getColumns(), null, null, null, null, coffees.getOrderColumn() + " DESC");
			startManagingCursor(coffeesCursor);

			// Only the "_id" column is mapped, so the binder runs once per row and replaces the id
			// with the coffee's description.
			coffeeAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, coffeesCursor, new String[]{"_id"}, new int[]{android.R.id.text1});
			coffeeAdapter.setViewBinder(new ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int column) {
					TextView v = (TextView) view;
					v.setText
							(new Coffee(cursor).getDescription(true));
					return true;
				}
			});

			TableSchema roastBatches = new RoastBatchTable();
			Cursor roastBatchesCursor = dbHelper.getReadableDatabase().query(roastBatches.getFromClause(), roastBatches.getColumns(), null, null, null, null, roastBatches.getOrderColumn() + " DESC");
			startManagingCursor(roastBatchesCursor);

			roastBatchAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, roastBatchesCursor, new String[]{"_id"}, new int[]{android.R.id.text1});
			roastBatchAdapter.setViewBinder(new ViewBinder() {
				@Override
				public boolean setViewValue(View view, Cursor cursor, int column) {
					TextView v = (TextView) view;
					v.setText
							(new RoastBatch(cursor).formatTitle(true));
					return true;
				}
			});
		}
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

		// Lists opened with NO_ACTION_ALLOWED get no context menu, so a long press does nothing.
		if (this.actionType.equals(NO_ACTION_ALLOWED)) {
			return;
		}

		try
		{
			contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		}
		catch(ClassCastException e) {
			return;
		}

		// The ids 0 and 1 given here are the ones onContextItemSelected switches on to pick view
		// or edit mode.
		menu.add(0, 0, 0, R.string.menuShow);
		menu.add(0, 1, 0, R.string.menuEdit);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Only id 1000, the import file picker, gets content; any other id yields an empty dialog.
		if(id==1000)
		{
			builder.setTitle(R.string.messageImport);
			// If the file list was never loaded, only a titled dialog with no items is returned,
			// so nothing can be picked.
			if(fileList==null)
			{
				Log.e("ROASTLST", "Showing file picker before loading the file list");
				return builder.create();
			}
			builder.setItems(fileList, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	// The list is refreshed right after the import so a newly inserted roast shows
			    	// up at once.
			    	importFile(fileList[which]); 
					refreshList();
			    }
			});
		}
		return builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// A NO_ACTION_ALLOWED list shows no options menu items at all.
		if(actionType.equals(NO_ACTION_ALLOWED))
		{
			return true;
		}		
		MenuInflater inflater = new MenuInflater(this.getApplication()); 
		inflater.inflate(R.menu.lstmenu, menu);
		// The import entry uses the literal id 2, which onOptionsItemSelected tests for; it exists
		// only for roast lists.
		if(listType.equals(ROAST_TYPE))
			menu.add(0, 2, 0, R.string.menuImport);
		return true;		
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

		// Sorting by display column or by order column each re-queries without the coffee or batch
		// filter being reset, so any active filter is kept.
		if (item.getItemId() == R.id.menuSortA) {
			queryItems(query.getDisplayColumn() + (!ascending ? " ASC" : " DESC"));
			ascending = !ascending;
		} else if (item.getItemId() == R.id.menuSortD) {
			queryItems(query.getOrderColumn() + (!ascending ? " ASC" : " DESC"));
			ascending = !ascending;
		} else if (item.getItemId() == R.id.menuNewItem) {
			// A new item always opens in edit mode, with id -1 routing it through the limit check
			// in openItem.
			this.editMode = 1;
			openItem(-1, false);
		} else if (item.getItemId() == 2) {
			// The toast tells the user which folder holds importable files before the picker
			// opens.
			Toast.makeText(this, getResources().getString(R.string.messageImport2) + " " + AppUtils.getDataPath(getExternalFilesDir(null)), Toast.LENGTH_LONG).show();
			loadFileList();
			// the picker is built anew, so it lists the files there are now
			removeDialog(1000);
			showDialog(1000);
		}
		return super.onOptionsItemSelected(item);

    }

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The keys must match those written in onSaveInstanceState; the list is re-queried
		// afterwards so any restored filter takes effect.
		this.fileList = savedInstanceState.getStringArray("filelist");
		this.filterCoffeeId = savedInstanceState.getInt("filterCID");
		this.filterRoastBatchId = savedInstanceState.getInt("filterRBID");
		refreshList();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("filelist", this.fileList);
		outState.putInt("filterCID", this.filterCoffeeId);
		outState.putInt("filterRBID", this.filterRoastBatchId);
	}

	@SuppressWarnings("deprecation")
	public void selectCoffee(View v) {
		// Cancelling the dialog clears both filters and shows every roast again.
		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle(R.string.filterSelectCoffee)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						filterRoastBatchId = -1;
						filterCoffeeId = -1;
						refreshList();
					}})
				.setAdapter(coffeeAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						// The adapter item is its cursor moved to row i, which Coffee reads
						// directly.
						Coffee coffee = new Coffee((Cursor) coffeeAdapter.getItem(i));
						filterCoffeeId = coffee.getId();
						// The batch filter is cleared because queryItems lets the coffee filter
						// win whenever both are set.
						filterRoastBatchId = -1;
						dialog.dismiss();
						refreshList();
					}
				})
				.create();

		alert.show();
	}
	@SuppressWarnings("deprecation")
	public void selectRoastBatch(View v) {
		// Works like selectCoffee, except choosing a batch sets the batch filter and clears the
		// coffee filter.
		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle(R.string.filterSelectRoastBatch)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						filterRoastBatchId = -1;
						filterCoffeeId = -1;
						refreshList();
					}})
				.setAdapter(roastBatchAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						RoastBatch batch = new RoastBatch((Cursor) roastBatchAdapter.getItem(i));
						filterRoastBatchId = batch.getId();
						filterCoffeeId = -1;
						dialog.dismiss();
						refreshList();
					}
				})
				.create();

		alert.show();
	}
    
    private void queryItems(String order) {
		if (this.dbHelper == null) {
			this.dbHelper = new DatabaseHelper(this);
		}
		Cursor mCursor;
		// The filter columns come from RoastTable whatever the list type; the filters are only set
		// from the roast list's buttons.
		if (this.filterCoffeeId >= 0)
		    mCursor = dbHelper.getReadableDatabase().query(query.getFromClause(), query.getColumns(), RoastTable.coffeeIdColumn + "=? ", new String[]{""+this.filterCoffeeId}, null, null, order);		
		else if (this.filterRoastBatchId >= 0)
			mCursor = dbHelper.getReadableDatabase().query(query.getFromClause(), query.getColumns(), RoastTable.roastBatchIdColumn + "=? ", new String[]{""+this.filterRoastBatchId}, null, null, order);
		else
			mCursor = dbHelper.getReadableDatabase().query(query.getFromClause(), query.getColumns(), null, null, null, null, order);

		if(mCursor!=null) {
			this.itemCount = mCursor.getCount();
		}

		SimpleCursorAdapter adapter;
		// Plain lists show only database rows, so nothing can be added from them.
		if(actionType.equals(NO_ACTION_ALLOWED))
		{
			startManagingCursor(mCursor);
		  	adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, mCursor, new String[]{"_id"}, new int[]{android.R.id.text1});
		}
		else
		{
			// Builds a one-row cursor with the same columns, holding "+" in the second column and
			// "-1" in all others; with columns _id, name and date the row is ("-1", "+", "-1"),
			// and MergeCursor places it after every real row.
			MatrixCursor matrixCursor = new MatrixCursor(mCursor.getColumnNames());					
			String[] cols = new String[mCursor.getColumnNames().length];
			for(int i=0; i<cols.length; i++)
			{
				if(i==1) 
				{
					cols[i] = "+";
				}
				else
				{
					cols[i] = "-1";
				}
			}
			matrixCursor.addRow(cols);
			
		    Cursor[] cursors = {mCursor, matrixCursor};    
		    
		    MergeCursor mergeCursor = new MergeCursor(cursors);            
		    startManagingCursor(mergeCursor);
		    adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, mergeCursor, new String[]{"_id"}, new int[]{android.R.id.text1});
		}
		adapter.setViewBinder(new ViewBinder() {	        	
	        @Override
	        public boolean setViewValue(View view, Cursor cursor, int column) {
		        // The "+" row is recognised by the marker in its second column and shows just "+".
		        if(cursor.getString(1)!=null && cursor.getString(1).equals("+")) {
		        	TextView v = ((TextView)view);
		        	v.setText("+");
		        }
		        else {
			        if(listType.equals(COFFEE_TYPE))
			        	((TextView)view).setText(new Coffee(cursor).getDescription(true));
			        else if(listType.equals(ROAST_TYPE)) {
						// A roast row looks up its coffee by id so the description can include it;
						// tmpCoffee stays null when the coffee id is negative or no coffee row
						// matches.
						Roast tmpRoast = new Roast(cursor);
						Coffee tmpCoffee = null;
						if(tmpRoast.getCoffeeId() >= 0) {
							Cursor coffeeCursor = dbHelper.getReadableDatabase().query(CoffeeTable.tableName, CoffeeTable.columns, CoffeeTable.idColumn + " = ?", new String[]{String.valueOf(tmpRoast.getCoffeeId())}, null, null, null);
							startManagingCursor(coffeeCursor);
							coffeeCursor.moveToFirst();
							// isFirst is true only if moveToFirst found a row, so a dangling
							// coffee id still yields a description without a coffee.
							if(coffeeCursor != null && coffeeCursor.isFirst())
								tmpCoffee = new Coffee(coffeeCursor);
						}
						((TextView)view).setText(tmpRoast.describeEntry(true, tmpCoffee, getApplicationContext()));
			        }
			        else if(listType.equals(LstView.ROASTER_TYPE))
			        	((TextView)view).setText(new Roaster(cursor).formatDescription(true));
			        else if(listType.equals(ACTION_TYPE))
			        	((TextView)view).setText(new Action(cursor).getLabel(true));
			        else if(listType.equals(ROASTBATCH_TYPE))
			        	((TextView)view).setText(new RoastBatch(cursor).formatTitle(true));
					else if(listType.equals(INPUT_TYPE))
						((TextView)view).setText(new Input(cursor).getLabel(true));
		        }
	        	return true;
	        }
	    });
		
        // The adapter and click listener are replaced on each query; a plain tap opens the item in
        // view mode with fromRoaster set.
        listView=(ListView)findViewById(R.id.list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new OnItemClickListener()
        {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				editMode=0;
				openItem(id, true);								
			}
        });
    }
    
	/**
	 * 0 opens the target screen for viewing and 1 for editing; callers set it before openItem,
	 * which passes it on as the "editMode" extra.
	 */
	private int editMode=0;
	private void openItem(long id, boolean fromRoaster) {
		if(id==-1)
		{
			editMode=1;
			// New coffees are refused once the last query returned 5 or more rows, and new roasts
			// once it returned 10 or more.
			if((listType.equals(COFFEE_TYPE) && this.itemCount >= 5) || (listType.equals(ROAST_TYPE) && this.itemCount >= 10)) {
				Toast.makeText(this, getResources().getString(R.string.limitreached), Toast.LENGTH_LONG).show();
				return;
			}
		}
		Intent intent = new Intent();
		// Each listType branch holds a complete inner if/else chain, so the following else binds
		// to the outer listType test; adding an inner if without an else would change that
		// binding.
		if(listType.equals(COFFEE_TYPE))
			if(fromRoaster && getIntent().hasExtra("selectCoffeeForRoast") && id>=0)
				intent = new Intent(this, Start.class);
			else if(getIntent().hasExtra("selectCoffee") && id>=0) {
				// In coffee-selection mode, an existing coffee's id goes back to the caller as the
				// result and this screen closes without starting anything.
				intent.putExtra("coffeeid", id);
				setResult(Activity.RESULT_OK, intent);
				finish();
				return;
			}
			else
				intent = new Intent(this, CoffeeView.class);
		else if(listType.equals(ROAST_TYPE))
			if(getIntent().hasExtra("selectRoastForChart"))
				intent = new Intent(this, Chart.class);
			else if(id>=0)
				intent = new Intent(this, RoastView.class);
			else
				intent = new Intent(this, Start.class);
		else if(listType.equals(ROASTER_TYPE))
			intent = new Intent(this, RoasterView.class);
		else if(listType.equals(ACTION_TYPE))
			intent = new Intent(this, ActionView.class);
		else if(listType.equals(ROASTBATCH_TYPE))
			if (fromRoaster && getIntent().hasExtra("selectRoastBatchForRoast") && id >= 0)
				intent = new Intent(this, Start.class);
			else
				intent = new Intent(this, RoastBatchView.class);
		else if(listType.equals(INPUT_TYPE))
			intent = new Intent(this, InputView.class);
		intent.putExtra("editMode", editMode);
		// For chart selection the "id" extra is a comma-separated list of chosen roasts: with
		// "3,7" and id 9 it becomes "3,7,9", with id 7 a toast appears and it stays "3,7", and
		// with no extra it is just "9".
		if(getIntent().hasExtra("selectRoastForChart"))
		{
			String idstr="";
			boolean selectItem = true;
			if(getIntent().hasExtra("id"))
			{
				idstr = getIntent().getExtras().getString("id");
				String[] items = idstr.split(",");
				selectItem = true;
				for (int i=0; i<items.length; i++)
					if (("" + id).equals(items[i])) {
						selectItem = false;
						break;
					}
				if(selectItem) idstr += ",";
			}
			if(selectItem) idstr += id;
			else			
				Toast.makeText(this, getResources().getString(R.string.messageAlreadyAdded), Toast.LENGTH_LONG).show();
			
			intent.putExtra("id", idstr);					
		}
		else
		{
			intent.putExtra("id", id);		
		}
		// Caller extras are passed through, except that "idR" and "idC" get the tapped id instead
		// of the caller's value.
		if(getIntent().hasExtra("actiontype"))
			intent.putExtra("actiontype", getIntent().getExtras().getString("actiontype"));
		if(getIntent().hasExtra("idR"))
			intent.putExtra("idR", id);
		if(getIntent().hasExtra("idC"))
			intent.putExtra("idC", id);
		if(getIntent().hasExtra("justfinish"))
			intent.putExtra("justfinish", "");
		if(getIntent().hasExtra("name"))
			intent.putExtra("name", getIntent().getExtras().getString("name"));
		if(getIntent().hasExtra("mpoints"))
			intent.putExtra("mpoints", getIntent().getExtras().getString("mpoints"));
		startActivity(intent);		
	}
	
	/**
	 * Flattens a temperature curve element into entries of the form time @ temperature unit /
	 * target unit action, each ending in ";"; with scaleType "1", a measuring point at time 90
	 * with temperature "200°" and action Drop gives the formatted time followed by " @ 200 °C
	 * Drop;".
	 */
	private String buildTemperatureSummary(Node node) {
		Element element = (Element) node;
		NodeList nodes = element.getChildNodes();
		String result = "";
		int scale = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("scaleType", "1"));
		// process the child nodes of the temperature curve
		for(int i = 0 ; i < nodes.getLength() ; i++) {
			Node n = nodes.item(i);
			if(n == null){
				break;
			}

			//this is a new element
			if (n.getNodeValue() == null){
				Element el = (Element) n;

				// Nested measuring points, under the element name exactly as spelled here, are
				// summarised recursively and appended in document order.
				if (el.getNodeName().equals("additonal_measuring_points") )
				{
					result += buildTemperatureSummary(el);
				}
				else
				{
					String actionPointTime = el.getAttribute("time");
					// A missing time attribute comes back as "" from getAttribute and is treated
					// as time 0.
					if(actionPointTime.equals("")) {
						actionPointTime="0";
					}

					String actionPointAction = el.getAttribute("action");
					// Elements not named measuring_point... use their own name, without
					// underscores, as the action, e.g. "first_crack" becomes "firstcrack".
					if(!el.getNodeName().startsWith("measuring_point")) {
						actionPointAction = el.getNodeName().replace("_", "");
					}

					String actionPointTempSoll = el.getAttribute("temperature");
					String actionPointTempTarget = el.getAttribute("temperature_target");
					// strip a trailing degree sign
					if (actionPointTempSoll.endsWith("\u00B0")) {
						actionPointTempSoll = actionPointTempSoll.substring(0, actionPointTempSoll.length() - 1);
					}
					if (actionPointTempTarget.endsWith("\u00B0")) {
						actionPointTempTarget = actionPointTempTarget.substring(0, actionPointTempTarget.length() - 1);
					}

					// Both the main and the target temperature are labelled °C when scaleType is 1
					// and °F otherwise; the target part is left out when empty.
					result += AppUtils.formatTime(actionPointTime) + " @ "
							+ actionPointTempSoll+ (scale==1 ? " \u00B0C " : " \u00B0F ")
							+ (actionPointTempTarget.equals("") ? "" : "/ " + actionPointTempTarget + (scale!=1 ? " \u00B0F " : " \u00B0C "))
							+ actionPointAction;

					result += ";";
				}
			}
		}
		return result;
	}

    /**
     * Parses the named file from the external files directory and imports the first roast element;
     * only IO, parser configuration and SAX failures are caught and reported with a toast.
     */
    protected void importFile(String name) {
        try {
                    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = builderFactory.newDocumentBuilder();
                    Document document = builder.parse(new File(getExternalFilesDir(null)+"/"+name));

                    final Element tmpRoast = (Element)document.getElementsByTagName("roast").item(0);
					NodeList coffeeNodes = tmpRoast.getElementsByTagName("coffee");

					// Parallel arrays indexed by the coffee's position in the file; they later
					// become the batch's coffee mappings with their amounts.
					String[] coffeeIdsString = new String[coffeeNodes.getLength()];
					String[] coffeeAmountsString = new String[coffeeNodes.getLength()];
					// parse all coffees
					for(int i = 0 ; i < coffeeNodes.getLength() ; i++) {
						Node n = coffeeNodes.item(i);

						final String coffeeName = getChildText((Element)n, "name");
                                final String country = getChildText((Element)n, "country");
                                final String harvestYear = getChildText((Element)n, "year");
                                final String shop = getChildText((Element)n, "shop");
                                final String processing = getChildText((Element)n, "processing");
                                final String additional_information = getChildText((Element)n, "additional_information");
                                final String purchaseDate = getChildText((Element)n, "purchase_date");
                                final String varietal = getChildText((Element)n, "varietal");
                                coffeeAmountsString[i] = getChildText((Element)n, "amount");

						// A coffee counts as already present when crop year, name (kept in the
						// sort column) and country all match; its first column is then used as the
						// id.
						Cursor coffeeCursor = dbHelper.getReadableDatabase().query(CoffeeTable.tableName, CoffeeTable.columns, CoffeeTable.tableName+"." + CoffeeTable.cropYearColumn + " = ? AND " + CoffeeTable.tableName+"." + CoffeeTable.sortColumn + " = ? AND " + CoffeeTable.tableName+"." + CoffeeTable.countryColumn + " = ?", new String[]{harvestYear, coffeeName, country}, null, null, null);
						startManagingCursor(coffeeCursor);

						if (!coffeeCursor.moveToFirst())
						{
							int	processingId = AppUtils.indexOfSpinnerItem(processing, R.array.processing, this);

							try {
								dbHelper.getWritableDatabase().beginTransaction();
								dbHelper.getWritableDatabase().execSQL(
										CoffeeTable.insertSql,
										new Object[]{
												coffeeName,
												country,
												processingId,
												harvestYear,
												shop,
												additional_information,
												purchaseDate,
												varietal,
										});
								// Reads the rowid of the insert just made inside the same
								// transaction, giving the new coffee's id.
								Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT last_insert_rowid()", null);
								startManagingCursor(c);
								c.moveToFirst();
								coffeeIdsString[i] = String.valueOf(c.getLong(0));
								dbHelper.getWritableDatabase().setTransactionSuccessful();
							}
							finally {
								dbHelper.getWritableDatabase().endTransaction();
							}
						}
						else
						{
							coffeeIdsString[i] = String.valueOf(coffeeCursor.getLong(0));
						}
					}

					long batchId = -1;
					Element tmpBatch = (Element)document.getElementsByTagName("roastbatch").item(0);
					if (tmpBatch == null)
					{
						batchId = -1;
					}
					else
					{
						String batchName = getChildText(tmpBatch, "name");
						String additionalInfo = getChildText(tmpBatch, "additional_information");

						Cursor batchCursor = dbHelper.getReadableDatabase().query(RoastBatchTable.tableName, RoastBatchTable.columns, RoastBatchTable.tableName+"." + RoastBatchTable.nameColumn + " = ? AND " + RoastBatchTable.tableName+"." + RoastBatchTable.additionalInfoColumn + " = ?", new String[]{batchName, additionalInfo}, null, null, null);
						startManagingCursor(batchCursor);
						
						// A batch is inserted, together with its coffee mappings, only when no
						// batch with the same name and additional information exists and the file
						// lists at least one coffee; in the other cases batchId is the existing
						// batch's id or stays -1.
						if(!batchCursor.moveToFirst() && coffeeIdsString.length > 0)
						{
							// insert roast batch

							dbHelper.getWritableDatabase().beginTransaction();
							dbHelper.getWritableDatabase().execSQL(RoastBatchTable.insertSql, new Object[] { batchName, additionalInfo });
							Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT last_insert_rowid()", null);
							startManagingCursor(c);
							c.moveToFirst();

							batchId = c.getLong(0);

							// remove existing coffee mappings ...
							dbHelper.getWritableDatabase().execSQL(RoastBatchCoffeeTable.deleteSql, new Object[] { batchId });

							// insert coffee mappings ...
							for(int j=0; j<coffeeIdsString.length; j++) {
								dbHelper.getWritableDatabase().execSQL(RoastBatchCoffeeTable.insertSql, new Object[] { batchId, coffeeIdsString[j], coffeeAmountsString[j] });
							}
							dbHelper.getWritableDatabase().setTransactionSuccessful();
							dbHelper.getWritableDatabase().endTransaction();								
						}
						else if(batchCursor.isFirst())
						{
							batchId = batchCursor.getLong(0);
						}
					}

					// The converted roast date is both stored and used as the duplicate check
					// below.
					final String roastDate = AppUtils.convertTimezone(getChildText(tmpRoast, "roast_date"), true);

					final String roaster = AppUtils.findOrInsertId(getChildText(tmpRoast, "roaster"), dbHelper, this);
                    
					final String externalCooling = getChildText(tmpRoast, "external_cooling");
					final String batchSize = getChildText(tmpRoast, "batch_size");
					final String weightLoss = getChildText(tmpRoast, "weight_loss");
					final int degreeOfRoast = AppUtils.indexOfSpinnerItem(getChildText(tmpRoast, "degree_of_roast"), R.array.roastdegree, this);
                    String ambientTemperature = getChildText(tmpRoast, "ambient_temperature");
                    String additionalInformation = getChildText(tmpRoast, "additional_roast_information");
                    String roast_name = getChildText(tmpRoast, "roast_name");

					// find the notes node
					final Element notesNode = (Element) document.getElementsByTagName("taste").item(0);
					// The first "taste" element anywhere in the document supplies the notes text
					// and the score attribute, mapped to an index in the taste array.
					String notes = getNodeText(notesNode);
					int tasteScore = AppUtils.indexOfSpinnerItem(notesNode.getAttribute("score"), R.array.taste, this);
					String temperatureCurve = buildTemperatureSummary(tmpRoast.getElementsByTagName("temperature_curve").item(0));
					Cursor roastCursor = dbHelper.getReadableDatabase().query(RoastTable.tableName, RoastTable.columns, RoastTable.tableName+"." + RoastTable.createDateColumn + " = ?",  new String[]{ roastDate }, null, null, null);							
					startManagingCursor(roastCursor);
						
					// A roast is only inserted when no roast with the same creation date exists,
					// so importing the same file twice adds nothing.
					if(!roastCursor.moveToFirst())
					{
						dbHelper.getWritableDatabase().beginTransaction();
						dbHelper.getWritableDatabase().execSQL(
								RoastTable.insertStatusSql,
								new Object[]{
										roastDate,
										batchId,
                                        additionalInformation,
                                        "",
										roaster,
										AppUtils.dropLastChar(ambientTemperature),
										externalCooling.equals("true") ? 1 : 0,
										tasteScore,
										notes,
										batchSize,
										degreeOfRoast,
                                        temperatureCurve,
										weightLoss,
                                        batchId < 0 && coffeeIdsString.length > 0 ? coffeeIdsString[0] : -1,
                                        roast_name
								});
						dbHelper.getWritableDatabase().setTransactionSuccessful();
						dbHelper.getWritableDatabase().endTransaction();
					}
        }
        catch (IOException | ParserConfigurationException | SAXException e) {
            Log.e("Error: ", e.toString());
            Toast.makeText(this, getString(R.string.messageImport) + " " + getString(R.string.messageDownloadFailed), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Searches all descendants, not just direct children, so the first matching tag in document
     * order wins; it returns "" when there is none.
     */
    public String getChildText(Element node, String name)
    {
		Node child = node.getElementsByTagName(name).item(0);
		return getNodeText(child);
    }
    
    /**
     * Returns the value of the first direct child of type TEXT_NODE, e.g. "y" for
     * <name><b>x</b>y</name>; it gives "" for a null node, an empty node or one whose only content
     * is elements or CDATA sections.
     */
    public final String getNodeText(Node node)
    {
		if(node!=null) {
			if(node.hasChildNodes()) {
				Node child = node.getFirstChild();
		        while(child!=null) {
		        	if(child.getNodeType()==Node.TEXT_NODE)
		        		return child.getNodeValue();       
		        	child = child.getNextSibling();
		        }
			}				
		}
		return "";
    }
}
