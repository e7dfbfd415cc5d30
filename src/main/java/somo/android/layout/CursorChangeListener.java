/*
 * Callback interface with two notifications, one without arguments and one carrying a Cursor.
 */
package somo.android.layout;

import android.database.Cursor;

public interface CursorChangeListener {
	
	void onCursorUpdated();
	void onCursorChanged(Cursor cursor);
}
