/*
 * Tests ExtSQLiteOpenHelper with a database file placed in a chosen directory. onCreate builds the
 * schema from SQL that DatabaseBuilder derives from the annotated constants of Schema. Reopening
 * with a higher version runs onUpgrade and keeps the data, while an older version or a failing
 * upgrade makes getDatabase throw IllegalStateException. A later call tries again.
 */
package ma.util.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import ma.util.android.db.builder.DatabaseBuilder;
import ma.util.android.db.builder.annotation.Constraint;
import ma.util.android.db.builder.annotation.PrimaryKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtSQLiteOpenHelperTest {

    /** The schema as the builder reads it: TBL_ tables and COL_<table>__ columns. */
    public static class Schema {
        public static final String TBL_CITY = "city";
        @PrimaryKey
        @Constraint(type = DatabaseBuilder.SQLITETYPE_INTEGER)
        public static final String COL_CITY__ID = "city_id";
        @Constraint(type = DatabaseBuilder.SQLITETYPE_TEXT, notNull = true, unique = true)
        public static final String COL_CITY__NAME = "name";

        public static final String TBL_JUNCTION = "junction";
        @PrimaryKey
        @Constraint(type = DatabaseBuilder.SQLITETYPE_INTEGER)
        public static final String COL_JUNCTION__ID = "junction_id";
        /**
         * A foreign key column that shares its name with the city key. The builder test expects
         * REFERENCES city for it, and the join in the upgrade test relies on both tables using
         * city_id.
         */
        @Constraint(type = DatabaseBuilder.SQLITETYPE_INTEGER, notNull = true, foreignKey = true)
        public static final String COL_JUNCTION__CITY = "city_id";
    }

    static class Helper extends ExtSQLiteOpenHelper {
        /**
         * Old version seen by the last successful call to onUpgrade, and 0 when no upgrade has
         * run.
         */
        int upgradedFrom;

        Helper(File dir, int version) {
            // The database file becomes edu.sqlite3 inside the given directory.
            super(dir, "edu", version);
        }

        @Override
        protected void onCreate(SQLiteDatabase db) {
            for (String sql : new DatabaseBuilder().generateSql(new Schema())) {
                db.execSQL(sql);
            }
        }

        @Override
        protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            upgradedFrom = oldVersion;
            // Adds the column whatever the versions are, which works only because each test takes
            // a single step from version 1 to 2.
            db.execSQL("ALTER TABLE junction ADD COLUMN accidents INTEGER");
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createsTheFileInTheFolderAndUpgradesIt() throws Exception {
        // The subdirectory does not exist yet, so the file check below shows the helper creates
        // it.
        File dir = new File(folder.getRoot(), "db");
        Helper helper = new Helper(dir, 1);
        SQLiteDatabase db = helper.getDatabase();
        assertTrue(new File(dir, "edu.sqlite3").isFile());
        // Rows are written before the upgrade so the query afterwards proves they survived it.
        db.execSQL("INSERT INTO city (city_id, name) VALUES (?, ?)", new Object[] {1, "Brno"});
        db.execSQL("INSERT INTO junction (junction_id, city_id) VALUES (?, ?)", new Object[] {1, 1});
        helper.close();

        // Same directory and file, higher version, so opening runs onUpgrade from 1 to 2.
        Helper upgraded = new Helper(dir, 2);
        db = upgraded.getDatabase();
        assertEquals(1, upgraded.upgradedFrom);
        assertEquals(2, db.getVersion());
        db.execSQL("UPDATE junction SET accidents = ? WHERE junction_id = ?", new Object[] {3, 1});
        Cursor cursor = db.rawQuery("SELECT name, accidents FROM city JOIN junction USING (city_id)", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Brno", cursor.getString(0));
        assertEquals(3, cursor.getInt(1));
        cursor.close();
        upgraded.close();
    }

    @Test
    public void theBuilderWritesConstraints() {
        List<String> sql = new DatabaseBuilder().generateSql(new Schema());
        // One CREATE statement for each TBL_ constant.
        assertEquals(2, sql.size());
        // Runs of whitespace are collapsed so the checks do not depend on how the builder lays out
        // its SQL.
        String all = sql.toString().replaceAll("\\s+", " ");
        assertTrue(all, all.contains("city_id INTEGER PRIMARY KEY"));
        assertTrue(all, all.contains("name TEXT NOT NULL UNIQUE"));
        assertTrue(all, all.contains("REFERENCES city"));
    }

    private static void assertRefused(ExtSQLiteOpenHelper helper) {
        // fail() throws an AssertionError, which the catch does not intercept, so a getDatabase
        // that succeeds fails the test.
        try {
            helper.getDatabase();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aRefusedOrFailedOpenIsCheckedAgainOnTheNextCall() {
        File dir = folder.getRoot();
        // The file is left at version 3, so opening it as version 2 is refused. The second refusal
        // shows the outcome is not cached between calls.
        new Helper(dir, 3).getDatabase().close();
        Helper older = new Helper(dir, 2);
        assertRefused(older);
        assertRefused(older);

        File other = new File(dir, "other");
        new Helper(other, 1).getDatabase().close();
        // The first upgrade throws and the retry delegates to the normal upgrade. upgradedFrom
        // being 1 afterwards shows the failed attempt left the stored version at 1.
        Helper failingOnce = new Helper(other, 2) {
            boolean failed;

            @Override
            protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (!failed) {
                    failed = true;
                    throw new IllegalStateException("disk full");
                }
                super.onUpgrade(db, oldVersion, newVersion);
            }
        };
        assertRefused(failingOnce);
        assertEquals(2, failingOnce.getDatabase().getVersion());
        assertEquals(1, failingOnce.upgradedFrom);
        failingOnce.close();
    }
}
