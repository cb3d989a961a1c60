/*
 * Edits one Input record: loads it by currentId, fills the form, checks it as the user types, and
 * inserts, updates or deletes the row in a transaction. Type spinner position 0 selects range
 * mode, with min and max fields; any other position shows a values field and an orientation
 * spinner. The overridden hooks fill in the layout, views, loading, saving and deleting for
 * BaseRoastActivity. The input field is the in-memory copy. readViews copies the form into it
 * before saving and before the activity state is kept, and populateViews copies it back into the
 * form.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterpro.data.Input;
import alex.coffeeroasterpro.database.InputTable;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class InputView extends BaseRoastActivity {

    /**
     * Null until a row is loaded, state is restored, or readViews first runs.
     */
    private Input input;
    private Cursor cursor;

    private EditText nameEdit;

    private Spinner typeSpinner;
    private Spinner orientationSpinner;

    private EditText valuesEdit;
    private EditText minEdit;
    private EditText maxEdit;

    private TextView valuesLabel;
    private TextView minLabel;
    private TextView maxLabel;
    private TextView orientationLabel;

    private CheckBox enabledCheckBox;

    /**
     * True when type spinner position 0 is selected; it chooses which fields updateButtons shows.
     */
    private boolean rangeMode;

    /**
     * Save needs a name plus either a non-empty values field (position 1) or both bounds with max
     * strictly above min, e.g. min 5, max 10 enables it and min 10, max 5 does not. Every position
     * other than 1 takes the min/max branch.
     */
    private void updateSaveEnabled() {
        if (nameEdit.getText().length() > 0) {
            if (typeSpinner.getSelectedItemPosition() == 1) {
                if (valuesEdit.getText().length() > 0) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }
            } else {
                if((minEdit.getText().length() > 0 && maxEdit.getText().length() > 0)&& Integer.parseInt(maxEdit.getText().toString()) > Integer.parseInt(minEdit.getText().toString())) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }
            }
        } else {
            //Disable save button
            saveButton.setEnabled(false);
        }
    }

    @Override
    protected void updateButtons() {
        super.updateButtons();
        // Range mode hides the values and orientation fields and shows min and max; list mode does
        // the reverse. Hidden fields keep their text.
        if(rangeMode == true) {
            valuesEdit.setVisibility(View.GONE);
            valuesLabel.setVisibility(View.GONE);
            orientationSpinner.setVisibility(View.GONE);
            orientationLabel.setVisibility(View.GONE);

            minEdit.setVisibility(View.VISIBLE);
            maxEdit.setVisibility(View.VISIBLE);
            minLabel.setVisibility(View.VISIBLE);
            maxLabel.setVisibility(View.VISIBLE);
        } else {
            minEdit.setVisibility(View.GONE);
            maxEdit.setVisibility(View.GONE);
            minLabel.setVisibility(View.GONE);
            maxLabel.setVisibility(View.GONE);

            valuesEdit.setVisibility(View.VISIBLE);
            valuesLabel.setVisibility(View.VISIBLE);
            orientationSpinner.setVisibility(View.VISIBLE);
            orientationLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDeleted() {
        // endTransaction commits only if setTransactionSuccessful was reached, so an SQLException
        // rolls back and reports false to openMainActivity.
        boolean success = true;
        try {
            db.getWritableDatabase().beginTransaction();
            db.getWritableDatabase().execSQL(InputTable.deleteSql, new Object[]{currentId});
            db.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            success = false;
        } finally {
            db.getWritableDatabase().endTransaction();
        }

        openMainActivity(success);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The model is restored first so populateViews and updateButtons rebuild the form from it.
        this.input = savedInstanceState.getParcelable("input");
        this.editMode = savedInstanceState.getInt("editmode");

        populateViews();
        updateButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // readViews runs first so unsaved edits are kept in the parcelled Input.
        readViews();
        outState.putParcelable("input", this.input);
        outState.putInt("editmode", this.editMode);
    }

    @Override
    protected void loadData() {
        // A negative id marks a new input, so there is no row to load.
        if (currentId < 0) {
            return;
        }
        cursor = db.getReadableDatabase().query(
                InputTable.tableName,
                InputTable.columns,
                InputTable.idColumn + " = ?",
                new String[]{String.valueOf(currentId)},
                null,
                null,
                null);
        // Hands the cursor's lifecycle to the activity, which is why it is not closed here.
        startManagingCursor(cursor);
        cursor.moveToFirst();

        // isFirst is true only if moveToFirst found a row; with no match the form stays as it was.
        if (cursor != null && cursor.isFirst()) {
            this.input = new Input(cursor);
            populateViews();
        }
    }

    @Override
    protected void setupButtons() {
        super.setupButtons();

        nameEdit = (EditText) findViewById(alex.coffeeroasterfree.R.id.etInputName);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        typeSpinner = (Spinner) findViewById(alex.coffeeroasterfree.R.id.spInputType);
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this,
                alex.coffeeroasterfree.R.array.inputtype, alex.coffeeroasterfree.R.layout.spinneritem);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Changing the type switches field visibility and rechecks Save at once.
                rangeMode = position == 0;
                updateButtons();
                updateSaveEnabled();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        orientationSpinner = (Spinner) findViewById(alex.coffeeroasterfree.R.id.spInputOrientation);
        ArrayAdapter<CharSequence> orientationAdapter = ArrayAdapter.createFromResource(this,
                alex.coffeeroasterfree.R.array.inputorientation, alex.coffeeroasterfree.R.layout.spinneritem);
        orientationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        orientationSpinner.setAdapter(orientationAdapter);
        orientationLabel = (TextView) findViewById(alex.coffeeroasterfree.R.id.tvInputOrientation);

        maxEdit = (EditText) findViewById(alex.coffeeroasterfree.R.id.etInputMax);
        minEdit = (EditText) findViewById(alex.coffeeroasterfree.R.id.etInputMin);
        valuesEdit = (EditText) findViewById(alex.coffeeroasterfree.R.id.etInputValues);

        maxLabel = (TextView) findViewById(alex.coffeeroasterfree.R.id.tvInputMax);
        minLabel = (TextView) findViewById(alex.coffeeroasterfree.R.id.tvInputMin);
        valuesLabel = (TextView) findViewById(alex.coffeeroasterfree.R.id.tvInputValues);

        // Each bound and the values field rechecks Save on every keystroke, like the name field.
        maxEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        minEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        valuesEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        enabledCheckBox = (CheckBox) findViewById(alex.coffeeroasterfree.R.id.cbxInputEnabled);
    }

    @Override
    protected long saveData() {
        try {
            // readViews and the write share one transaction; if execSQL throws, nothing is
            // committed and the exception propagates.
            db.getWritableDatabase().beginTransaction();

            readViews();
            // A negative id means a new input
            writeInput(input, currentId);

            db.getWritableDatabase().setTransactionSuccessful();
            // Returns 0 after both insert and update; the new row's id is not passed back.
            return 0;
        } finally {
            db.getWritableDatabase().endTransaction();
        }
    }

    @Override
    protected void initViews() {
        // Fills the inherited inputViews list with every editable control on this screen.
        inputViews = new ArrayList<View>();
        inputViews.add(nameEdit);
        inputViews.add(typeSpinner);
        inputViews.add(maxEdit);
        inputViews.add(minEdit);
        inputViews.add(valuesEdit);
        inputViews.add(enabledCheckBox);
        inputViews.add(orientationSpinner);
    }

    @Override
    protected void setLayout() {
        setContentView(alex.coffeeroasterfree.R.layout.inputview);
    }

    protected void populateViews() {
        if (this.input != null) {
            nameEdit.setText(input.getName());
            // Stored type and orientation are spinner positions, so they are selected by index
            // directly.
            typeSpinner.setSelection(input.getType(), true);
            maxEdit.setText("" + input.getMax());
            minEdit.setText("" + input.getMin());
            valuesEdit.setText(input.getValues());
            // Only the value 1 counts as active; any other stored value leaves the box unchecked.
            enabledCheckBox.setChecked(input.getActive() == 1);
            orientationSpinner.setSelection(input.getOrientation(), true);
        }
    }

    protected void readViews() {
        if (this.input == null) {
            this.input = new Input();
        }

        input.setName(nameEdit.getText().toString());
        input.setActive(enabledCheckBox.isChecked() ? 1 : 0);
        // Empty bound fields are stored as 0.
        input.setMin(minEdit.getText().toString().length() > 0 ? Integer.parseInt(minEdit.getText().toString()) : 0);
        input.setMax(maxEdit.getText().toString().length() > 0 ? Integer.parseInt(maxEdit.getText().toString()) : 0);
        input.setValues(valuesEdit.getText().toString());
        // Spinner positions are saved as-is, so reordering the inputtype or inputorientation
        // arrays changes what stored rows mean.
        input.setType(typeSpinner.getSelectedItemPosition());
        input.setOrientation(orientationSpinner.getSelectedItemPosition());
    }

    private void writeInput(Input input, long inputId) {
        // Values must follow InputTable's placeholder order: name, active, type, values, min, max,
        // orientation, and for updates the id last. Both the bounds and the values are written
        // whatever the type.
        if (inputId < 0L) {
            db.getWritableDatabase().execSQL(InputTable.insertSql, new Object[]{
                    input.getName(),
                    input.getActive(),
                    input.getType(),
                    input.getValues(),
                    input.getMin(),
                    input.getMax(),
                    input.getOrientation()
            });
        } else {
            db.getWritableDatabase().execSQL(InputTable.updateSql, new Object[]{
                    input.getName(),
                    input.getActive(),
                    input.getType(),
                    input.getValues(),
                    input.getMin(),
                    input.getMax(),
                    input.getOrientation(),
                    inputId
            });
        }
    }
}
