/*
 * Runs a content-resolver query against the shared uri and turns each cursor row into an item
 * through the subclass's readItem. query gets a cursor from queryCursor, hands it to readAll to
 * walk every row, and closes it in a finally block. readFirst reads only the first row and also
 * closes the cursor it is given. Callers can tell a query that produced no cursor (null) from one
 * with no rows (empty list).
 */
package com.melvovan.odbc.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * E is the row type built by readItem. uri must be set before queryList or query run, and a
 * Context is needed for any query.
 */
public abstract class BaseDao<E> {
    protected Context context;
    protected Uri uri;

    public BaseDao(Context context){
        this.context = context;
    }

    public void setUri(Uri uri){
        this.uri = uri;
    }

    public abstract E readItem(Cursor cursor);

    public List<E> queryList(String orderClause){
        return query(null, null, null, orderClause);
    }

    /**
     * 查询
     */
    public List<E> query(String[] projection, String selection, String[] selectionArgs, String orderClause){
        Cursor cursor = queryCursor(uri, projection, selection, selectionArgs, orderClause);
        // A null or already closed cursor yields null rather than an empty list, so callers must
        // check for null.
        if(cursor == null || cursor.isClosed()){
            return null;
        }

        List<E> items;
        try {
            items = readAll(cursor);
        } finally {
            // Closed even when readItem throws.
            closeCursor(cursor);
        }
        return items;
    }

    /**
     * 读取第一条
     */
    public E readFirst(Cursor cursor) {
        E item = null;
        // Any exception from moving to or reading the row is printed and swallowed, so a failing
        // row gives null just like an empty cursor; the cursor is closed in either case.
        try {
            if(cursor == null){
                return null;
            }

            if( cursor.moveToFirst() ){
                item = readItem(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return item;
    }

    /**
     * 内部查询Cursor
     */
    public Cursor queryCursor(Uri path, String[] projection, String selection, String[] selectionArgs, String orderClause) {
        return context.getContentResolver().query(path,
                projection, selection, selectionArgs, orderClause);
    }

    /**
     * 关闭cursor
     */
    public void closeCursor(Cursor cursor){
        if(cursor == null || cursor.isClosed()){
            return ;
        }
        cursor.close();
    }

    /**
     * 读取全部
     */
    public List<E> readAll(Cursor cursor) {
        if(cursor == null){
            return null;
        }

        List<E> items = new ArrayList<>();
        // An empty result gives an empty list, not null; this method leaves the cursor open for
        // the caller to close.
        if( !cursor.moveToFirst() ){
            return items;
        }

        do {
            E item = readItem(cursor);
            // Rows for which readItem returns null are dropped, so the list can be shorter than
            // the cursor's row count.
            if(item != null){
                items.add(item);
            }
        } while (cursor.moveToNext());
        return items;
    }
}
