/*
 * Shows one trip's statistics: the Trip passed as the "trip" serializable extra is handed to a
 * TripStatsFragment placed in the container view. An options menu is inflated whose settings item
 * is consumed without any action.
 */
package somo.android.file.trips;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import vc.core.R;

public class TripStatsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_stats);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        Trip trip = (Trip) bundle.getSerializable("trip");

        // On recreation the fragment manager restores the fragment itself, so adding it only on
        // first creation avoids a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, TripStatsFragment.newInstance(trip))
                    .commit();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trip_stats, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning true marks the item handled without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
