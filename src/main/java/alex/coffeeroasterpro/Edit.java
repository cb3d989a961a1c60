/*
 * Shows one event's fields, taken from the launching intent's extras, in a form and hands the
 * edited values back to the caller through setResult. Time arrives as total seconds and is split
 * into minutes and seconds for editing, then put back together on save. The second temperature and
 * the custom input fields appear only when a setting or an extra asks for them. Delete returns
 * result code 10 with no data, while Save returns RESULT_OK with every field as an int or string
 * extra.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// Editor for adding, editing and deleting a single profile event
public class Edit extends AppCompatActivity {

    private TextView actionView;
    private TextView temp2Label;
    private EditText minutesEdit;
    private EditText secondsEdit;
    private EditText tempEdit;
    private EditText temp2Edit;
    private EditText customInputEdit;
    private TextView customInputLabel;
    private String customInputDetails;
    private Button saveButton;
    private Button deleteButton;
    private Intent launchIntent;

    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be applied before setContentView, because views inflated earlier keep the
        // default theme.
        if (defaultPrefs.getBoolean("lightTheme", false))
            setTheme(R.style.AlexThemeLight);

        setContentView(R.layout.edit);

        launchIntent = getIntent();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        actionView = (TextView) findViewById(R.id.etAction);
        deleteButton = (Button) findViewById(R.id.btnDelete);
        temp2Edit = (EditText) findViewById(R.id.etTemp2);
        temp2Label = (TextView) findViewById(R.id.tfTemp2);
        customInputLabel = (TextView) findViewById(R.id.tvCustomInput);
        customInputEdit = (EditText) findViewById(R.id.etCustomInput);

        // "Delete" button closes the editor with result code 10
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The result intent carries no extras, so code 10 alone tells the caller to
                // delete.
                setResult(10, intent);
                finish();
            }
        });

        // Get settings passed via intent extras
        actionView.setText(launchIntent.getExtras().getString("action"));

        // Only the presence of "newmp" matters; its value is never read.
        if (launchIntent.hasExtra("newmp")) {
            deleteButton.setVisibility(View.GONE);
        }

        // Check if user wants 2nd SeekBar
        if (prefs.getBoolean("secondSeekBar", AppFlags.debugMode)) {
            if (launchIntent.hasExtra("temp2"))
                temp2Edit.setText(launchIntent.getExtras().getString("temp2"));
            else
                temp2Edit.setText("0");
        } else {
            temp2Edit.setVisibility(View.GONE);
            temp2Label.setVisibility(View.GONE);
        }

        minutesEdit = (EditText) findViewById(R.id.etTimeM);
        secondsEdit = (EditText) findViewById(R.id.etTimeS);

        if (launchIntent.hasExtra("time")) {
            // The "time" extra is a string of total seconds, e.g. "135" becomes 2 minutes and 15
            // seconds; a non-numeric string makes parseInt throw.
            int time = Integer.parseInt(launchIntent.getExtras().getString("time"));
            int minutes = time / 60;
            int seconds = time % 60;
            minutesEdit.setText("" + minutes);
            secondsEdit.setText("" + seconds);
        }

        tempEdit = (EditText) findViewById(R.id.etTemp);

        if (launchIntent.hasExtra("temp"))
            tempEdit.setText(launchIntent.getExtras().getString("temp"));

        // The details are never shown or edited here; they are passed back unchanged on save, or
        // as "" if absent.
        if (launchIntent.hasExtra("custominputdetails"))
            customInputDetails = launchIntent.getExtras().getString("custominputdetails");
        else
            customInputDetails = "";

        // The custom input row is shown only when the caller supplies an initial value for it.
        if (launchIntent.hasExtra("custominput"))
            customInputEdit.setText(launchIntent.getExtras().getString("custominput"));
        else {
            customInputEdit.setVisibility(View.GONE);
            customInputLabel.setVisibility(View.GONE);
        }

        saveButton = (Button) findViewById(R.id.btnSave);

        // Set operation when "Save" is pressed
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // An empty field counts as 0. Seconds are not capped at 59, so 2 and 75 give
                // 2*60+75 = 195.
                int minutes = minutesEdit.getText().toString().equals("") ? 0 : Integer.parseInt(minutesEdit.getText().toString());
                int seconds = secondsEdit.getText().toString().equals("") ? 0 : Integer.parseInt(secondsEdit.getText().toString());
                intent.putExtra("time", minutes * 60 + seconds);
                // Temperatures come in as strings but go back as ints.
                intent.putExtra("temp", tempEdit.getText().toString().equals("") ? 0 : Integer.parseInt(tempEdit.getText().toString()));
                // Visibility tracks the secondSeekBar setting, so "temp2" is returned only when
                // that field was offered.
                if (temp2Edit.getVisibility() != View.GONE)
                    intent.putExtra("temp2", temp2Edit.getText().toString().equals("") ? 0 : Integer.parseInt(temp2Edit.getText().toString()));
                intent.putExtra("action", actionView.getText().toString());
                // Custom input is always returned, even when its field is hidden.
                intent.putExtra("custominput", customInputEdit.getText().toString());
                intent.putExtra("custominputdetails", customInputDetails);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
