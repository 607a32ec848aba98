package suggestions;

import android.database.Cursor;

/**
 * Holds the cursor currently shown, which CursorFilter compares with a new result.
 */
public abstract class CursorOwner {
    public Cursor cursor;
}
