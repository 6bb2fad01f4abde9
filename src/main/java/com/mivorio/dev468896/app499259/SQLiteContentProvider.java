package com.mivorio.dev468896.app499259;

import android.content.ContentProvider;

/**
 * Base class for SQLite backed content providers.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * One flag per thread, so each thread's transaction state is kept apart.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
