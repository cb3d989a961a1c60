/*
 * Edits one action in a form and stores it in the action table. setupButtons binds the widgets,
 * loadData turns the row for currentId into an Action and fillForm shows it. readForm copies the
 * widgets back into that Action before saving and when instance state is saved. saveData runs in
 * one transaction: it shifts the positions of other actions so the edited one can take its chosen
 * position, then inserts or updates it. onDeleted removes the row for currentId and passes the
 * outcome to openMainActivity.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.data.Action;
import alex.coffeeroasterpro.database.ActionTable;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;

public class ActionView extends BaseRoastActivity {
	
	/**
	 * The record being edited. It is null until loadData finds a row or readForm creates one, and
	 * it is what saveData writes.
	 */
	private Action action;
	private Cursor cursor;
	
	private EditText etActionName;
	private EditText etActionOrder;
	private EditText etActionAlarm;
	private CheckBox cbxActionMandatory;
	private EditText etActionTempOver;
	private EditText etActionTempUnder;
	
	/**
	 * A negative id inserts a new row. Any other id updates that row, bound last after the
	 * serialized action, position, mandatory flag and alarm seconds.
	 */
	private void saveAction(Action action, long id) {
		if(id<0) {
			db.getWritableDatabase().execSQL(ActionTable.insertSql, new Object[] { action.serialize(), action.getPosition(), action.getMandatory(), action.getAlarmSeconds()});
		} else {
			db.getWritableDatabase().execSQL(ActionTable.updateSql, new Object[] { action.serialize(), action.getPosition(), action.getMandatory(), action.getAlarmSeconds(), id });
		}
	}

	@Override
	protected void onDeleted() {
		boolean success = true;
		try {
			// If the delete throws SQLException, setTransactionSuccessful is skipped, so
			// endTransaction in finally rolls back and success is false.
			db.getWritableDatabase().beginTransaction();
			db.getWritableDatabase().execSQL(ActionTable.deleteSql, new Object[] { currentId });
			db.getWritableDatabase().setTransactionSuccessful();
		} catch(SQLException sqle) {
			success = false;
		} finally {
			db.getWritableDatabase().endTransaction();
		}
		
		openMainActivity(success);

	}
	

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        // Reads back the keys written by onSaveInstanceState, then refills the widgets and button
        // states from them.
        action = savedInstanceState.getParcelable("action");
        this.editMode = savedInstanceState.getInt("editmode");        
        this.fillForm();
        this.updateButtons();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Copies unsaved widget text into action first, so typed edits survive recreation.
		this.readForm();
		savedInstanceState.putParcelable("action", action);
        savedInstanceState.putInt("editmode", editMode);
	}

	@Override
	protected void loadData() {
		// A negative currentId means a new action, so nothing is loaded and the form stays empty.
		if(currentId >= 0) {
			cursor = db.getReadableDatabase().query(ActionTable.tableName, ActionTable.columns, ActionTable.idColumn + " = ?", new String[]{String.valueOf(currentId)}, null, null, null);
			startManagingCursor(cursor);
			cursor.moveToFirst();
			if(cursor!=null && cursor.isFirst()) {
				action = new Action(cursor);
				fillForm();
			}
		}
	}

	@Override
	protected void setupButtons() {
		// These fields must be set before fillForm, readForm or initViews use them.
		super.setupButtons();
		
		etActionName = (EditText)findViewById(R.id.etActionName);
		etActionOrder = (EditText)findViewById(R.id.etActionOrder);
		etActionAlarm = (EditText)findViewById(R.id.etActionAlarm);
		etActionTempOver = (EditText)findViewById(R.id.etActionTempOver);
		etActionTempUnder = (EditText)findViewById(R.id.etActionTempUnder);
		cbxActionMandatory = (CheckBox)findViewById(R.id.cbxActionMendatory);
	}
	
	@Override
	protected long saveData() {

		try {
			db.getWritableDatabase().beginTransaction();

			// Fills action with the new position before the stored one is compared against it.
			this.readForm();

			// ord ends up as the action's previous position. For a new action it stays
			// Integer.MAX_VALUE, so the moving-earlier branch shifts every action at or after the
			// new position up by one: inserting at 3 over 1..5 turns 3,4,5 into 4,5,6.
			int ord = Integer.MAX_VALUE;
			boolean rebalance = false;
			if(this.currentId<0) rebalance = true;
			Cursor c = db.getReadableDatabase().query(ActionTable.tableName, ActionTable.columns, null, null, null, null, null);
			startManagingCursor(c);
			c.moveToFirst();
			if(c!=null) {
				if(c.isFirst()) {
					if(currentId >= 0) {
						while(!c.isAfterLast()) {
							Action a = new Action(c);
							// Only the stored row of the edited action sets ord, and only when its
							// position changed. An unchanged position leaves rebalance false, so
							// only the row itself is updated.
							if(currentId == a.getId() && a.getPosition() != action.getPosition()) {
								ord = a.getPosition();
								rebalance = true;
							}
							c.moveToNext();
						}
					}
				}
				if(rebalance) {
					c.moveToFirst();
					if(c.isFirst()) {
						// Moving earlier: orders in [new, old) go up by one. For example, old 5
						// and new 2 turns 2,3,4 into 3,4,5. The bound a.getPosition()<ord excludes
						// the moved action itself.
						if(ord>action.getPosition()) {
							while(!c.isAfterLast()) {
								Action a = new Action(c);
								if(a.getPosition()>=action.getPosition() && a.getPosition()<ord) {
									a.setPosition(a.getPosition() + 1);
									saveAction(a, a.getId());
								}
								c.moveToNext();
							}
						} else {
							// Moving later: orders in (old, new] go down by one. For example, old
							// 2 and new 5 turns 3,4,5 into 2,3,4, and the bound
							// a.getPosition()>ord excludes the moved action itself.
							while(!c.isAfterLast()) {
								Action a = new Action(c);
								if(a.getPosition()<=action.getPosition() && a.getPosition()>ord) {
									a.setPosition(a.getPosition() - 1);
									saveAction(a, a.getId());
								}
								c.moveToNext();
							}													
						}
					}
				}
			}
			
			// Written after the shifts, so it takes the position they left free.
			saveAction(action, currentId);
			
			db.getWritableDatabase().setTransactionSuccessful();		
		} finally {
			db.getWritableDatabase().endTransaction();
		}
		return 0;
	}

	@Override
	protected void initViews() {
		// Gathers the six input widgets into the inherited inputViews list.
		inputViews = new ArrayList<>();
		inputViews.add(etActionName);
		inputViews.add(etActionOrder);
		inputViews.add(etActionAlarm);
		inputViews.add(etActionTempOver);
		inputViews.add(etActionTempUnder);
		inputViews.add(cbxActionMandatory);
	}

	@Override
	protected void setLayout() {
		setContentView(R.layout.actionview);		
	}

    /**
     * Does nothing while action is null. The mandatory flag is stored as 1 or 0, and only 1 checks
     * the box.
     */
    protected void fillForm() {
        if(action != null) {
        	etActionName.setText(action.getName());
        	etActionOrder.setText(Integer.toString(action.getPosition()));
        	etActionAlarm.setText(Integer.toString(action.getAlarmSeconds()));
        	cbxActionMandatory.setChecked(action.getMandatory() == 1);
    		etActionTempOver.setText(Integer.toString(action.getTempOver()));
    		etActionTempUnder.setText(Integer.toString(action.getTempUnder()));
        }
    }
    
    protected void readForm() {
        // A new Action is created when none was loaded. Empty fields become 0, and non-empty text
        // that is not an integer makes Integer.parseInt throw NumberFormatException.
        if(action == null) action = new Action();
        action.setName(etActionName.getText().toString());
        action.setPosition(etActionOrder.getText().toString().length() > 0 ? Integer.parseInt( etActionOrder.getText().toString() ) : 0 );
        action.setAlarmSeconds(etActionAlarm.getText().toString().length() > 0 ? Integer.parseInt( etActionAlarm.getText().toString() ) : 0);
        action.setMandatory( cbxActionMandatory.isChecked() ? 1 : 0);
        action.setTempOver(etActionTempOver.getText().toString().length() > 0 ? Integer.parseInt( etActionTempOver.getText().toString() ) : 0 );
        action.setTempUnder(etActionTempUnder.getText().toString().length() > 0 ? Integer.parseInt( etActionTempUnder.getText().toString() ) : 0 );
    }

}
