/*
 * Draws roast temperature curves in a RoastChartView. Series 0 is parsed from the "mpoints" extra
 * and sorted. Roasts listed in the "id" extra are loaded with their batch, roaster and coffee and
 * added as further series, each with a label. buildLabels then gives every point of series 0 an
 * "mm:ss @ rate °C" label, where rate is the temperature change per minute over about
 * deltaSeconds. The options menu toggles rate and text display and colour mode, refits the view,
 * adds roasts through LstView or drops all but the main curve.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.data.Coffee;
import alex.coffeeroasterpro.data.MeasurePoint;
import alex.coffeeroasterpro.data.MeasurePointList;
import alex.coffeeroasterpro.data.Roast;
import alex.coffeeroasterpro.database.CoffeeTable;
import alex.coffeeroasterpro.database.DatabaseHelper;
import alex.coffeeroasterpro.database.RoastBatchTable;
import alex.coffeeroasterpro.database.RoastTable;
import alex.coffeeroasterpro.database.RoasterTable;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.Vector;

public class Chart extends AppCompatActivity {
    
    /**
     * One curve per entry. Index 0 is the main curve from the "mpoints" extra, and any later ones
     * come from stored roasts.
     */
    private Vector<MeasurePointList> series;
    /**
     * One label point per point of series 0, in the same order.
     */
    private MeasurePointList labeledPoints;
    private Vector<String> labels;
    private RoastChartView chartView;
    private Bundle extras;
    /**
     * Window in seconds over which the rate of change is measured, read from the
     * "tempdeltaseconds" preference.
     */
    private int deltaSeconds;
    
    boolean showRateChange = false;
    boolean randomMode = false;
    boolean inProgress = false;
    boolean noMeasurePoints;

    private void buildLabels() {
    	
		// Labels are built only once, so later calls, such as from the rate menu item, reuse the
		// first result.
		if(labeledPoints==null) {
			MeasurePointList original = series.get(0); // original curve
			labeledPoints = new MeasurePointList();
			// rate of the previous labeled point is kept when no time has elapsed
			int rate = 0;
			for(int i=0; i<original.size(); i++) {
				MeasurePoint mp = original.get(i);
				int resIndex = -1;
				// The first point and points at or before deltaSeconds get no rate.
				if(mp.getSeconds()>deltaSeconds && i>0) {
					// elapsed seconds to the point checked before, to pick the one closer to deltaSeconds
					int prevElapsed = Integer.MAX_VALUE; 
					// Walks back until a point lies more than deltaSeconds earlier, then takes
					// that point or the next later one, whichever elapsed time is closer to
					// deltaSeconds; a tie goes to the later one. With deltaSeconds 30 and points
					// at 0, 12, 20 and 45 seconds, the point at 45 checks 20 (25 s) then 12 (33
					// s). 33 is closer, so resIndex is the point at 12.
					for(int k=i-1; k>=0; k--) {
						int elapsedSeconds = mp.getSeconds() - original.get(k).getSeconds();
						if(elapsedSeconds>deltaSeconds) {
							if(Math.abs(elapsedSeconds-deltaSeconds) < Math.abs(prevElapsed-deltaSeconds)) resIndex = k; else resIndex = k + 1;
							break;
						}
						prevElapsed = elapsedSeconds;
					}
				}
				if(resIndex>=0 && resIndex<i ) { // result found
					MeasurePoint resMp = original.get(resIndex);
					int deltaT = (mp.getTemperature() - resMp.getTemperature());
					int deltaS = (mp.getSeconds()-resMp.getSeconds());
					if(deltaS>0) {
						// Degrees per minute: 11 degrees over 33 seconds gives round(11 * 60 / 33)
						// = 20.
						rate = (int) Math.round( deltaT * 60D / deltaS);
					}
					labeledPoints.add(new MeasurePoint(AppUtils.formatMmSs(mp.getSeconds()) + " @ " + rate + " °C"));
				} else {
					MeasurePoint newPoint = new MeasurePoint(AppUtils.formatMmSs(mp.getSeconds()) + " @ " + 0 + " °C");
					newPoint.setVisible(false);
					labeledPoints.add(newPoint);
				}
			}			
		}
    }
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        Cursor c;
        
        noMeasurePoints = false;
        
        series = new Vector<MeasurePointList>();
        labels = new Vector<String>();
        
        // The points text is used only when it contains a semicolon. Otherwise the chart has no
        // main curve.
        if(i.hasExtra("mpoints") && i.getExtras().getString("mpoints")!=null && i.getExtras().getString("mpoints").contains(";")) {
        	MeasurePointList mpl = new MeasurePointList(i.getExtras().getString("mpoints"));
    		Collections.sort(mpl);
        	series.add(mpl);
        } else {
        	noMeasurePoints = true;
        }
        
        if(i.hasExtra("name")) {
        	String name = i.getExtras().getString("name");
        	// The name "roast in progress" marks a live roast, which changes the menu and needs
        	// measure points.
        	if(name.equals("roast in progress")) {
        		inProgress = true;
        		randomMode = false;
        		if(noMeasurePoints) {
 				   Toast.makeText(getApplicationContext(), getResources().getString(R.string.warningNoMeasurePoints), Toast.LENGTH_LONG).show(); 
        		   finish();
        		}
        	}
        	labels.add(name);
        } 
        
        // The chart is shown empty and the roast ids are never read, because buildLabels needs
        // series 0. For the same reason rate, add and remove charts do nothing then.
        if(noMeasurePoints) {
	        chartView = new RoastChartView(this);
	        chartView.setData(null, null, null);
	        chartView.recalcRange();
	        setContentView(chartView);
	        return;
        }
        
        if(i.hasExtra("id")) {
        	// The "id" extra holds comma-separated roast ids, and each must parse as a long.
        	String[] roastIds = i.getExtras().getString("id").split(",");
        	DatabaseHelper db =  new DatabaseHelper(this);
        	for(int indx=0; indx<roastIds.length; indx++) {
	        	long roastId = Long.parseLong(roastIds[indx]);
		        		        
		        // The outer join keeps roasts without a batch. The inner join drops a roast whose
		        // roaster row is absent, so that roast adds no series.
		        c = db.getReadableDatabase().query("(" + RoastTable.tableName
		        		+ " LEFT OUTER JOIN " + RoastBatchTable.tableName + " ON roastbatch._id = roast.roastbatchid) INNER JOIN " 
		        		+ RoasterTable.tableName + " ON roast.roaster = roaster._id ", 
		        		RoastTable.allJoinedColumns, 
		        		RoastTable.tableName + "." + RoastTable.idColumn + " = ?", 
		        		new String[]{String.valueOf(roastId)}, null, null, null);
		        startManagingCursor(c);
		        c.moveToFirst();
		        if(c!=null) {
		        	if(c.isFirst()) {
		        		Roast roast = new Roast(c);
		        		MeasurePointList mpl = new MeasurePointList(roast.getMeasuringPoints());
		        		Collections.sort(mpl);
		        		series.add(mpl);
		        		Coffee coffee = null;
		        		// A negative coffee id means no single coffee, so the label is built with null.
		        		if(roast.getCoffeeId()>=0) {
					        c = db.getReadableDatabase().query(
					        		CoffeeTable.tableName, CoffeeTable.columns, 
					        		CoffeeTable.idColumn + " = ?", 
					        		new String[]{ String.valueOf(roast.getCoffeeId()) }, 
					        		null, null, null);
					        startManagingCursor(c);
					        c.moveToFirst();
					        if(c!=null && c.isFirst()) coffee = new Coffee(c);
		        		}
		        		labels.add(roast.describeEntry(true, coffee, getApplicationContext()));
		        	}
		        }		    
        	}
        }
        // Kept so that adding a chart passes the same extras on to LstView.
        extras = this.getIntent().getExtras();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String v = sp.getString("tempdeltaseconds", "30");
		// An empty preference falls back to 30 seconds.
		if(v.equals("")) v = "30";
		deltaSeconds = Integer.parseInt(v);
        
        buildLabels();

        chartView = new RoastChartView(this);
        chartView.setData(series, labeledPoints, labels);
        chartView.recalcRange();
        setContentView(chartView);	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = new MenuInflater(getApplication());
		inflater.inflate(R.menu.chartmenu, menu);
        // A live roast hides adding, removing and colour choice, and shows Back instead.
        menu.findItem(R.id.menuAddChart).setVisible(!inProgress);
    	menu.findItem(R.id.menuRemoveCharts).setVisible(!inProgress);
    	menu.findItem(R.id.menuRandomC).setVisible(!inProgress);
    	menu.findItem(R.id.menuBack).setVisible(inProgress);
		return true;		
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==R.id.menuShowTempChangeRate && !noMeasurePoints) {
			showRateChange = !showRateChange;
			// Does not rebuild anything, because labeledPoints already exists. Only the view's
			// selection state flips.
			buildLabels();
			chartView.toggleSelected();
			chartView.invalidate();
		} 
		if(item.getItemId()==R.id.menuShowText) {
			chartView.toggleMode();
			chartView.invalidate();
		} else if(item.getItemId()==R.id.menuAddChart && !noMeasurePoints) {
			// Opens the roast list in chart-selection mode. FLAG_ACTIVITY_NO_HISTORY keeps the
			// list off the back stack.
			Intent i = new Intent(this, LstView.class);
			extras.putString("listtype", LstView.ROAST_TYPE);
			extras.putString("selectRoastForChart", "");
			extras.putString("actiontype", LstView.NO_ACTION_ALLOWED);
			i.putExtras(extras);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
		} else if(item.getItemId()==R.id.menuFit) {
			// Recomputes the data range and resets zoom and pan so that all curves fit.
			chartView.recalcRange();
			chartView.resetView();
			chartView.invalidate();
		} else if(item.getItemId()==R.id.menuBack) {
			finish();
		} else if(item.getItemId()==R.id.menuRemoveCharts && !noMeasurePoints) {
			// Only the main curve and its label are kept. The ids are also dropped from extras,
			// which are passed on when another chart is added.
			extras.remove("id");
			MeasurePointList dSeries;
			dSeries = series.get(0);
			series.removeAllElements();
			series.add(dSeries);
			// Truncates labels to its first entry.
			labels.setSize(1);
			chartView.invalidate();
		} else if(item.getItemId()==R.id.menuRandomC) {
			randomMode = !randomMode;
			chartView.setColorMode(randomMode);
			chartView.invalidate();
		}
		// Every item ends here, so the superclass result is what the menu receives.
		return super.onOptionsItemSelected(item);
	}
	
}
