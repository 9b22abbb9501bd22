/*
 * Builds the launcher list from a string array of activity class names. Each name becomes that
 * activity's manifest label, the labels are shown in a ListView, and tapping a row starts the
 * class at the same index. The labels and class names share indices, which is how a tapped
 * position maps back to a class.
 */
package com.mivorio.dev850235.app1031699;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens by their titles and opens the one tapped.
 */
public class HomeActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = getPackageManager();
        String[] labels = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            try {
                labels[i] = String.valueOf(pm.getActivityInfo(
                        new ComponentName(this, classNames[i]), 0).loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                // No such activity in this package, so the row shows the text after the last dot:
                // a.b.RadioActivity gives RadioActivity, and a name without dots stays whole.
                labels[i] = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            }
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same array that produced the labels, so row order and
                // target class always agree.
                startActivity(new Intent().setClassName(HomeActivity.this, classNames[position]));
            }
        });
    }
}
