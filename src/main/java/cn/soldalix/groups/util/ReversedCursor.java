/*
 * Shows the wrapped cursor's rows in reverse order. It keeps its own position and maps each one to
 * count - 1 - position on the wrapped cursor, so with 5 rows, position 0 reads row 4 and position
 * 4 reads row 0. Every move method goes through moveToPosition, which keeps the two positions in
 * step.
 */
package cn.soldalix.groups.util;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * 倒序游标：按相反的顺序读取被包装游标的行（第 0 行是原游标的最后一行）。
 */
public final class ReversedCursor extends CursorWrapper {

    private int position = -1;

    public ReversedCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean moveToPosition(int position) {
        int count = getCount();
        // Moving past the end is mirrored: this cursor sits after its last row, and the wrapped
        // cursor sits before its first row.
        if (position >= count) {
            this.position = count;
            super.moveToPosition(-1);
            return false;
        }
        // Moving before the start is mirrored the same way: the wrapped cursor goes to count,
        // which is after its last row.
        if (position < 0) {
            this.position = -1;
            super.moveToPosition(count);
            return false;
        }
        this.position = position;
        return super.moveToPosition(count - 1 - position);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public boolean isFirst() {
        return position == 0 && getCount() > 0;
    }

    @Override
    public boolean isLast() {
        return position == getCount() - 1 && getCount() > 0;
    }

    @Override
    public boolean isBeforeFirst() {
        // An empty cursor reports both before-first and after-last, whatever the position is.
        return getCount() == 0 || position == -1;
    }

    @Override
    public boolean isAfterLast() {
        return getCount() == 0 || position == getCount();
    }
}
