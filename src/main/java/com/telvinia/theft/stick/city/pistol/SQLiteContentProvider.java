/*
 * Abstract ContentProvider base whose ThreadLocal keeps one Boolean per calling thread.
 */
package com.telvinia.theft.stick.city.pistol;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
