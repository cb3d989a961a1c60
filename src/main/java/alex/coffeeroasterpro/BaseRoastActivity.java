/*
 * Base for screens that show one record and let the user edit, save or delete it. onCreate runs a
 * fixed sequence: the preSetup hook, permission requests, the optional light theme, setLayout, the
 * database helper, and the id, editMode and actiontype extras. It then calls setupButtons,
 * initViews, loadData and updateButtons. Subclasses supply the layout, input views, loading,
 * saving and the deletion step, and share currentId, editMode, inputViews and pictureFile with
 * this class. editMode 1 makes the inputs editable and shows Save; any other value keeps them
 * read-only and shows Edit.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.database.DatabaseHelper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

abstract public class BaseRoastActivity extends AppCompatActivity {

    protected DatabaseHelper db;
    /**
     * Stays 0 when no id extra is given; only a negative id disables the delete button.
     */
    protected long currentId;
    protected int editMode = 0;
    /**
     * Filled by the subclass in initViews and must be non-null before updateButtons enables or
     * disables each view in it.
     */
    protected ArrayList<View> inputViews;
    protected Button saveButton, editButton, deleteButton;
    /**
     * Set by subclasses; when the file exists, deleting also asks whether to remove the picture.
     */
    protected File pictureFile = null;
    protected String actionType = "";
    /**
     * Request codes that onRequestPermissionsResult uses to tell the two permission answers apart.
     */
    protected static int CAMERA_REQUEST = 99;
    protected static int STORAGE_REQUEST = 100;
    /**
     * The granted flags start true and turn false only when a request is actually sent, which
     * happens from Marshmallow on.
     */
    protected boolean cameraGranted = true;
    protected boolean requiresCamera = false;
    protected boolean storageGranted = true;
    protected boolean requiresStorage = false;
    /**
     * The activity itself, used as the context for scanMedia inside the dialog listeners.
     */
    protected BaseRoastActivity self;

    abstract protected void loadData();

    abstract protected long saveData();

    abstract protected void setLayout();

    abstract protected void initViews();

    abstract protected void onDeleted();

    /**
     * Runs first in onCreate, before the permission checks, so subclasses set requiresCamera and
     * requiresStorage here.
     */
    protected void preSetup() { }

    /**
     * Does nothing unless success is true. CLEAR_TOP reuses the existing main screen and closes
     * the ones above it.
     */
    protected void openMainActivity(boolean success) {
        if (success) {
            Intent intent = new Intent(BaseRoastActivity.this, CoffeeRoasterPro.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Only editMode 1 counts as editing; the delete button is not touched.
     */
    protected void updateButtons() {
        for (int i = 0; i < inputViews.size(); i++) {
            inputViews.get(i).setEnabled(editMode == 1);
        }
        if (editMode == 1) {
            saveButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
        }
        else {
            saveButton.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preSetup();
        if (requiresCamera) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cameraGranted = false;
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
                }
            }
        }
        if (requiresStorage) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    storageGranted = false;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
                }
            }
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be set before setLayout inflates the views, or they keep the default
        // theme.
        if (sharedPrefs.getBoolean("lightTheme", false)) {
            setTheme(R.style.AlexThemeLight);
        }
        setLayout();
        db = new DatabaseHelper(this);
        self = this;
        // Each extra replaces the field's default only when present; a missing actiontype keeps
        // the empty string.
        if (getIntent().hasExtra("id")) {
            currentId = getIntent().getExtras().getLong("id");
        }
        if (getIntent().hasExtra("editMode")) {
            editMode = getIntent().getExtras().getInt("editMode");
        }
        if (getIntent().hasExtra("actiontype")) {
            actionType = getIntent().getExtras().getString("actiontype");
        }
        // setupButtons needs the layout's buttons and the id read above; loadData follows
        // initViews so its views exist, and updateButtons then applies editMode to them.
        setupButtons();
        initViews();
        loadData();
        updateButtons();
    }

    /**
     * Only the first grant result is checked; for storage that is the read permission, listed
     * first in the request. A denial leaves the flag false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQUEST) {
            if (grantResults != null) {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        cameraGranted = true;
                    }
                }
            }
        } else if (requestCode == STORAGE_REQUEST) {
            if (grantResults != null) {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        storageGranted = true;
                    }
                }
            }
        }
    }

    /**
     * The system calls this after onCreate, so the restored id is not seen by that first loadData
     * call.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentId = savedInstanceState.getLong("currentId");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("currentId", currentId);
    }

    /**
     * Needs btnSave, btnEdit and btnDelete in the layout set by setLayout.
     */
    protected void setupButtons() {
        saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a justfinish extra, the screen returns RESULT_OK to its caller and closes.
                // Otherwise it opens the main screen with the saved id, clearing the screens above
                // it.
                long newId = saveData();
                if (getIntent().hasExtra("justfinish")) {
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    Intent intent = new Intent(BaseRoastActivity.this, CoffeeRoasterPro.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("id", newId);
                    startActivity(intent);
                }
            }
        });
        editButton = (Button) findViewById(R.id.btnEdit);
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to editing in place, without reloading data.
                editMode = 1;
                updateButtons();
            }
        });
        deleteButton = (Button) findViewById(R.id.btnDelete);

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(BaseRoastActivity.this)
                        .setMessage(R.string.messageDelete)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The picture question comes only when the file exists, and both
                                // answers go on to onDeleted. Yes first deletes the file and
                                // rescans it so the media index drops it.
                                if (pictureFile != null && pictureFile.exists()) {
                                    new AlertDialog.Builder(BaseRoastActivity.this).setMessage(R.string.deletePicture).setPositiveButton(R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    pictureFile.delete();
                                                    AppUtils.scanMedia(self, pictureFile);
                                                    onDeleted();
                                                }
                                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            onDeleted();
                                        }
                                    }).show();
                                } else {
                                    onDeleted();
                                }
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }
        });
        // Checked once, with the id as read from the intent.
        if (currentId < 0) {
            deleteButton.setEnabled(false);
        }
    }
}
