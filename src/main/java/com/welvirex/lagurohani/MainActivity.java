/*
 * Builds a plain ListView of screen titles from a string array of class names and starts the
 * matching activity when a row is tapped.
 */
package com.welvirex.lagurohani;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start: lists the screens of R.array.activity_000_classes and opens the one tapped. */
public class MainActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classes.length];

		for (int i = 0; i < classes.length; i++) {
			// The title resource is named after the class's simple name: "com.x.FooActivity" gives
			// "FooActivity_activity_title", and a name with no dot is used whole. Each listed
			// class needs that string, since getIdentifier gives 0 otherwise and getString then
			// fails.
			String name = classes[i].substring(classes[i].lastIndexOf('.') + 1);
			titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent().setClassName(MainActivity.this, classes[position]));
			}
		});
		setContentView(list);
	}
}
