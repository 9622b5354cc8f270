/*
 * Abstract ContentProvider base that holds one Boolean flag per calling thread in a ThreadLocal,
 * unset until that thread stores a value.
 */
package com.mivorio.dev626263.app689520;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	/** A per-thread flag. */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
