/*
 * Maps ShoppingListItem objects to rows of the SQLite table SHOPPING_LIST_ITEM for greenDAO's
 * AbstractDao. createTable and dropTable manage the schema, bindValues writes an entity into a
 * prepared statement, and readKey and both readEntity methods turn a cursor row back into an
 * entity. The column order is shared by all of them: the Properties ordinals 0 to 5, the bind
 * indexes 1 to 6 and the cursor columns offset+0 to offset+5 must follow the CREATE TABLE order,
 * so a new column has to be added at the same place in each. A null field becomes SQL NULL, and a
 * NULL column reads back as null.
 */
package com.mirinix.wunderkauf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table SHOPPING_LIST_ITEM, in the form of greenDAO's generator output.
 */
public class ShoppingListItemDao extends AbstractDao<ShoppingListItem, Long> {

    public static final String TABLENAME = "SHOPPING_LIST_ITEM";

    /**
     * Properties of entity ShoppingListItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 must match cursor column offset+0 and bind index 1; "_id" is the primary key
         * column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Checked = new Property(1, Boolean.class, "checked", false, "CHECKED");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Offers_json = new Property(3, String.class, "offers_json", false, "OFFERS_JSON");
        public final static Property Offers_count = new Property(4, Integer.class, "offers_count", false, "OFFERS_COUNT");
        /**
         * The date is stored as an INTEGER of epoch milliseconds, written by bindValues and read
         * by readEntity.
         */
        public final static Property Last_fetch = new Property(5, Date.class, "last_fetch", false, "LAST_FETCH");
    }

    public ShoppingListItemDao(DaoConfig config) {
        super(config);
    }

    public ShoppingListItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the call can run on a database that already has the table without
        // failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Because "_id" is declared INTEGER PRIMARY KEY, it is SQLite's rowid, so a row inserted
        // without an id gets one assigned, which updateKeyAfterInsert then copies into the entity.
        db.execSQL("CREATE TABLE " + constraint + "'SHOPPING_LIST_ITEM' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CHECKED' INTEGER," + // 1: checked
                "'TITLE' TEXT," + // 2: title
                "'OFFERS_JSON' TEXT," + // 3: offers_json
                "'OFFERS_COUNT' INTEGER," + // 4: offers_count
                "'LAST_FETCH' INTEGER);"); // 5: last_fetch
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SHOPPING_LIST_ITEM'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ShoppingListItem entity) {
        // The statement is reused across entities, so without clearing, a null field would keep
        // the previous entity's value instead of becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, one above the property ordinal.
            stmt.bindLong(1, id);
        }

        Boolean checked = entity.getChecked();
        if (checked != null) {
            // Booleans are stored as 1 or 0; readEntity reads them back with getShort != 0, so any
            // nonzero value reads as true.
            stmt.bindLong(2, checked ? 1L : 0L);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String offers_json = entity.getOffers_json();
        if (offers_json != null) {
            stmt.bindString(4, offers_json);
        }

        Integer offers_count = entity.getOffers_count();
        if (offers_count != null) {
            stmt.bindLong(5, offers_count);
        }

        Date last_fetch = entity.getLast_fetch();
        if (last_fetch != null) {
            // Stored as milliseconds since the epoch, for example a Date 1000 ms after the epoch
            // is stored as 1000 and read back as the same Date.
            stmt.bindLong(6, last_fetch.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The offset lets the entity's columns start later in the row; the key is always the first
        // of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    protected ShoppingListItem readEntity(Cursor cursor, int offset) {
        ShoppingListItem entity = new ShoppingListItem( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // checked
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // offers_json
                cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // offers_count
                cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)) // last_fetch
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    protected void readEntity(Cursor cursor, ShoppingListItem entity, int offset) {
        // Fills an existing entity with the row's values instead of building a new one, using the
        // same column order and null rules as the constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChecked(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOffers_json(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOffers_count(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setLast_fetch(cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ShoppingListItem entity, long rowId) {
        // The row id from the insert is the "_id" value, so the entity gets the key SQLite
        // assigned.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    protected Long getKey(ShoppingListItem entity) {
        // A null entity yields a null key instead of failing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run updates on this table's rows.
        return true;
    }

}
