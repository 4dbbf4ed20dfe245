package com.solletia.phone.utils;

import android.database.AbstractCursor;
import android.database.Cursor;

/**
 * Merges cursors that are each sorted by a long column, largest first, into one cursor in that
 * order. Column names and values come from the cursor of the current row. Null cursors are
 * skipped.
 */
public class SortCursor extends AbstractCursor {
	private final Cursor[] mCursors;
	private Cursor mFirstCursor;
	private Cursor mCursor;

	// For each merged row, the index of its cursor and its position in that cursor
	private final int[] mRowCursor;
	private final int[] mRowPosition;

	public SortCursor(Cursor[] cursors, String sortColumn) {
		mCursors = cursors;

		// Read the sort values of every row first
		long[][] values = new long[cursors.length][];
		int total = 0;
		for (int i = 0; i < cursors.length; i++) {
			Cursor cursor = cursors[i];
			if (cursor == null) {
				continue;
			}
			if (mFirstCursor == null) {
				mFirstCursor = cursor;
			}
			int column = cursor.getColumnIndexOrThrow(sortColumn);
			values[i] = new long[cursor.getCount()];
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				values[i][cursor.getPosition()] = cursor.getLong(column);
			}
			total += values[i].length;
		}

		// Merge, taking the largest next value each time. Ties keep the cursors' order.
		mRowCursor = new int[total];
		mRowPosition = new int[total];
		int[] next = new int[cursors.length];
		for (int row = 0; row < total; row++) {
			int best = -1;
			for (int i = 0; i < cursors.length; i++) {
				if (values[i] == null || next[i] >= values[i].length) {
					continue;
				}
				if (best == -1 || values[i][next[i]] > values[best][next[best]]) {
					best = i;
				}
			}
			mRowCursor[row] = best;
			mRowPosition[row] = next[best]++;
		}
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		mCursor = mCursors[mRowCursor[newPosition]];
		return mCursor.moveToPosition(mRowPosition[newPosition]);
	}

	@Override
	public int getCount() {
		return mRowCursor.length;
	}

	@Override
	public String[] getColumnNames() {
		if (mCursor != null) {
			return mCursor.getColumnNames();
		}
		if (mFirstCursor != null) {
			return mFirstCursor.getColumnNames();
		}
		return new String[0];
	}

	@Override
	public String getString(int column) {
		return mCursor.getString(column);
	}

	@Override
	public short getShort(int column) {
		return mCursor.getShort(column);
	}

	@Override
	public int getInt(int column) {
		return mCursor.getInt(column);
	}

	@Override
	public long getLong(int column) {
		return mCursor.getLong(column);
	}

	@Override
	public float getFloat(int column) {
		return mCursor.getFloat(column);
	}

	@Override
	public double getDouble(int column) {
		return mCursor.getDouble(column);
	}

	@Override
	public byte[] getBlob(int column) {
		return mCursor.getBlob(column);
	}

	@Override
	public int getType(int column) {
		return mCursor.getType(column);
	}

	@Override
	public boolean isNull(int column) {
		return mCursor.isNull(column);
	}

	@Override
	public void close() {
		super.close();
		for (Cursor cursor : mCursors) {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
