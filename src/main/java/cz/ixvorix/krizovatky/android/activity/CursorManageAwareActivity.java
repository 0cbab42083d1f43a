/*
 * Lets other code hand an activity a database helper to own and close.
 */
package cz.ixvorix.krizovatky.android.activity;

import ma.util.android.db.ExtSQLiteOpenHelper;

public interface CursorManageAwareActivity {

	void manageDbHelper(ExtSQLiteOpenHelper dbHelper);

}
