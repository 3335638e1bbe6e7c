/*
 * Contract for turning the current row of a Cursor into a T and reading that row's integer id.
 */
package com.brirevik.android.sdk.tracking.data;

import android.database.Cursor;

public interface Hydrator<T> {

    int getId(Cursor cursor);

    T hydrate(Cursor cursor);

}
