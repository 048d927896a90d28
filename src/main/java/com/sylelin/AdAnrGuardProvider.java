/*
 * Starts AdAnrGuard with the provider's context when the provider is created, and otherwise serves
 * no data: queries, type lookups and inserts return null, and deletes and updates report zero
 * rows.
 */
package com.sylelin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public final class AdAnrGuardProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    try {
      AdAnrGuard.start(getContext());
    } catch (Throwable t) {
      // Any Throwable from start is logged rather than thrown, and onCreate still returns true, so
      // a failed start does not make provider creation fail.
      Log.e("SyleLin", "Start failed: " + t);
    }
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
