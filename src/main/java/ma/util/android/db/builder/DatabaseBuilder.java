/*
 * Turns a class of String constants into SQLite CREATE TABLE statements by reflection. generateSql
 * scans the public static final fields of the subject's class. It groups TBL_ fields as tables,
 * and COL_ fields with their PrimaryKey and Constraint annotations as columns under the table
 * named by the part before the double underscore. It then hands each table's column map to
 * createTableSql, which joins the clauses built by createColumnSql. Tables and columns are kept in
 * HashMaps, so neither the statements nor the columns inside one follow the declaration order.
 */
package ma.util.android.db.builder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ma.util.android.db.builder.annotation.Constraint;
import ma.util.android.db.builder.annotation.PrimaryKey;

/**
 * Generator databazoveho schemat, reflexe definice.
 */
public class DatabaseBuilder
{
    public static final String TABLE_PREFIX = "TBL_";
    public static final String COL_PREFIX = "COL_";

    public static final String SQLITETYPE_INTEGER = "INTEGER";
    public static final String SQLITETYPE_TEXT    = "TEXT";
    public static final String SQLITETYPE_REAL    = "REAL";
    public static final String SQLITETYPE_BLOB    = "BLOB";

    /**
     * <p>Metoda, ktera z pridaneho tridniho objektu s konstantami
     * (annotovanych <code>TBL.</code>, <code>COL.</code> a <code>@Constraint.*</code>)
     * vyrobi SQLite skript pro tvorbu cele databaze.</p>
     */
    public List<String> generateSql(final Object subject)
    {
        return generateSql(subject, 0, 0);
    }

    /**
     * <p>Metoda, ktera z pridaneho tridniho objektu s konstantami
     * (annotovanych <code>TBL.</code>, <code>COL.</code> a <code>@Constraint.*</code>)
     * vyrobi SQLite skript pro tvorbu cele databaze.</p>
     */
    public List<String> generateSql(final Object subject, final int oldVersion, final int currentVersion)
    {
        final Map<String, Map<String, String>> tables = new HashMap<String, Map<String, String>>();
        final Map<String, Map<String, Map<String, String>>> columns = new HashMap<String, Map<String,Map<String,String>>>();

        // ----
        // extrakce tabulek a sloupcu
        for (final Field field : subject.getClass().getFields())
        {
            try
            {
                final int modifiers = field.getModifiers();

                if (Modifier.isFinal(modifiers) && Modifier.isStatic(modifiers))
                {
                    String name = field.getName();
                    // Every public static final field is cast here before its prefix is checked. A
                    // constant of any other type throws ClassCastException, which the catch below
                    // does not handle.
                    String value = (String) field.get(subject);

                    // The table key is the field name, for example TBL_USER, and the SQL table
                    // name is the field's value.
                    if (name.indexOf(TABLE_PREFIX) == 0)
                    {
                        tables.put(name, new HashMap<String, String>());

                        tables.get(name).put("name", value);

                        // This keeps any columns already collected for the table when its TBL_
                        // field is reached after them.
                        if (columns.get(name) == null)
                        {
                            columns.put(name, new HashMap<String, Map<String,String>>());
                        }
                    }
                    else if (name.indexOf(COL_PREFIX) == 0)
                    {
                        // A field named COL_USER__NAME is filed under table key TBL_USER. A COL_
                        // name without a double underscore makes substring throw.
                        String table = TABLE_PREFIX +
                                name.substring(
                                    COL_PREFIX.length(),
                                    name.indexOf("__")
                                );

                        if (columns.get(table) == null)
                        {
                            columns.put(table, new HashMap<String, Map<String,String>>());
                        }

                        final Map<String, String> def = new HashMap<String, String>();
                        def.put("name", value);

                        if (field.isAnnotationPresent(PrimaryKey.class))
                        {
                            // This is an empty marker, so the column gets PRIMARY KEY with no
                            // further words.
                            def.put("primaryKey", "");
                        }

                        if (field.isAnnotationPresent(Constraint.class))
                        {
                            final Constraint constraint = field.getAnnotation(Constraint.class);

                            if (! constraint.type().equals("")) def.put("type", constraint.type());
                            if (! constraint.defaultValue().equals("")) def.put("defaultValue", constraint.defaultValue());
                            if (constraint.notNull()) def.put("notNull", "1");
                            // The unique key holds uniqueClause, which is written after the UNIQUE
                            // word.
                            if (constraint.unique()) def.put("unique", constraint.uniqueClause());
                            if (! constraint.check().equals("")) def.put("check", constraint.check());
                            if (! constraint.collate().equals("")) def.put("collate", constraint.collate());

                            if (constraint.foreignKey())
                            {
                                // The reference is derived from the column value. For example,
                                // user_id points to table user, column user_id.
                                def.put("foreignTable",  value.replaceAll("_id$", ""));
                                def.put("foreignColumn", value);
                            }
                            else if (! constraint.foreignTable().equals(""))
                            {
                                def.put("foreignTable",  constraint.foreignTable());
                                def.put("foreignColumn", constraint.foreignColumn());
                                def.put("foreignClause", constraint.foreignClause());
                            }
                        }

                        // Columns are keyed by field name, and their table key may have no TBL_
                        // field. Such columns are collected but never emitted, because the loop
                        // below walks only tables.
                        columns.get(table).put(name, def);
                    }
                }
            }
            catch (IllegalAccessException e)
            {}
        }

        // ----
        final List<String> script = new LinkedList<String>();

        for (final String tableKey : tables.keySet())
        {
            // generateSql always passes false, so its statements are plain CREATE TABLE.
            script.add(
                createTableSql(tables.get(tableKey).get("name"), false, columns.get(tableKey))
            );
        }

        return script;
    }

    private String createTableSql(final String tableName, final boolean createIfNotExists, final Map<String, Map<String, String>> columns)
    {
        String sql = "";

        sql += "CREATE TABLE " + tableName;

        if (createIfNotExists)
        {
            sql += " IF NOT EXISTS";
        }

        sql += " (";

        int i = 0;

        for (final Map<String, String> col : columns.values())
        {
            // A counter puts a comma before each column except the first.
            if (i > 0)
            {
                sql += ", ";
            }

            sql += createColumnSql(
                col.get("name"),
                col.get("type"),
                col.get("primaryKey"),
                col.get("defaultValue"),
                col.get("notNull") != null && col.get("notNull").equals("1"),
                col.get("unique"),
                col.get("check"),
                col.get("collate"),
                col.get("foreignTable"),
                col.get("foreignColumn"),
                col.get("foreignClause")
            );

            i++;
        }

        return sql + ")";
    }

    private String createColumnSql(
        final String name,
        String type,
        final String primaryKey,
        final String defaultValue,
        final boolean notNull,
        final String unique,
        final String check,
        final String collate,
        final String foreignTable,
        final String foreignColumn,
        final String foreignClause
    )
    {
        // columns ending with "_id" default to INTEGER
        if (type == null && name.toLowerCase().endsWith("_id"))
        {
            type = SQLITETYPE_INTEGER;
        }

        String sql = name + " ";

        // A column with no type and no _id ending becomes TEXT.
        sql += (type != null ? type.toUpperCase() : SQLITETYPE_TEXT) + " ";

        // Each clause adds a trailing space even when empty, so unused clauses leave only extra
        // whitespace, which SQLite accepts.
        sql += (primaryKey != null ? "PRIMARY KEY " + primaryKey : "") + " ";

        sql += notNull ? "NOT NULL " : " ";

        sql += (unique != null ? "UNIQUE " + unique : "") + " ";

        // An empty check string is treated like a missing one.
        sql += (check != null && ! check.equals("") ? "CHECK (" + check + ") " : " ");

        // text defaults are quoted, others are written as they are
        sql += (defaultValue != null ? ("DEFAULT " + (type == null || type.toUpperCase().equals(SQLITETYPE_TEXT) ? "'" + defaultValue + "'" : defaultValue) ) : "") + " ";

        // The collation name is written unquoted, as given in the annotation.
        sql += (collate != null ? "COLLATE " + collate : "") + " ";

        // For the user_id example this gives "REFERENCES user (user_id) " followed by any
        // foreignClause, such as ON DELETE rules from the annotation.
        sql += (foreignTable != null ? "REFERENCES " + foreignTable + " (" + foreignColumn + ") " + (foreignClause == null ? "" : foreignClause) : "");

        return sql;
    }
}
