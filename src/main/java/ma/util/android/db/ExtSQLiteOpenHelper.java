/*
 * Opens a SQLite file in dbDir, named after dbName with the .sqlite3 suffix, lazily and under the
 * instance lock, and brings its schema to dbVersion through the subclass's onCreate or onUpgrade.
 * getDatabase and close share the single database field. close clears it, so the next getDatabase
 * reopens the file and repeats the version check. The stored user version picks the path: 0 means
 * create, lower than dbVersion means upgrade, and higher is refused.
 */
package ma.util.android.db;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import ma.util.android.tools.CommonTool;

public abstract class ExtSQLiteOpenHelper
{
    private static final String SUB_TAG = ExtSQLiteOpenHelper.class.getSimpleName();

    protected abstract void onCreate(final SQLiteDatabase db);
    protected abstract void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion);

    private File dbDir;
    private String dbFileName;
    private int dbVersion;


    private SQLiteDatabase database;

    public ExtSQLiteOpenHelper(final File dbDir, final String dbName, final int dbVersion)
    {
        this.dbDir = dbDir;
        this.dbFileName = new File(dbDir, dbName + ".sqlite3").getAbsolutePath();
        this.dbVersion = dbVersion;
    }

    public synchronized SQLiteDatabase getDatabase()
    {
        // A database closed elsewhere is reopened here instead of being returned closed.
        if (database == null || ! database.isOpen())
        {
            if (! dbDir.exists())
            {
                CommonTool.logI(SUB_TAG, "Creating DB directory: " + dbDir + " -> " + dbDir.mkdirs());
            }

            CommonTool.logI(SUB_TAG, "Opening database ...");

            database = SQLiteDatabase.openOrCreateDatabase(dbFileName, null);

            final int oldVersion = database.getVersion();

            // The file is closed before throwing, so the helper holds no open handle to a schema
            // it does not know.
            if (oldVersion > dbVersion)
            {
                close();
                throw new IllegalStateException("db version " + oldVersion + " is too high (max. version: " + dbVersion + ")");
            }

            onOpen(database);

            if (oldVersion < dbVersion)
            {
                database.beginTransaction();

                try
                {
                    if (oldVersion == 0)
                    {
                        CommonTool.logI(SUB_TAG, "creating new database");

                        onCreate(database);
                    }
                    else
                    {
                        CommonTool.logI(SUB_TAG, "creating updating database from version " + oldVersion + " to version " + dbVersion);

                        onUpgrade(database, oldVersion, dbVersion);
                    }

                    // The version is written inside the transaction, so it commits or rolls back
                    // together with the schema changes.
                    database.setVersion(dbVersion);
                    database.setTransactionSuccessful();
                }
                finally
                {
                    database.endTransaction();
                    // A failed create or upgrade closes the file, so the next call tries again.
                    if (database.getVersion() != dbVersion)
                    {
                        close();
                    }
                }
            }
        }

        return database;
    }

    public synchronized void close()
    {
        if (database != null && database.isOpen())
        {
            database.close();
        }

        // Clearing the field even when the database is already closed makes the next getDatabase
        // open a fresh handle.
        database = null;
    }

    protected void onOpen(final SQLiteDatabase db)
    {
        db.execSQL("PRAGMA foreign_keys=ON;");
    }
}
