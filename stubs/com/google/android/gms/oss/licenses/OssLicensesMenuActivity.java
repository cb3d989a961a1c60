// Stand-in for Google's oss-licenses screen: lists the libraries the app ships and their licences.
package com.google.android.gms.oss.licenses;

import alex.coffeeroasterfree.R;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class OssLicensesMenuActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.licenses)));
        setContentView(list);
    }
}
