// Stand-in for androidx.appcompat.widget.SuggestionsAdapter (not served by the registries here):
// the members that suggestions.CursorFilter calls, querying the searchable's suggestion provider.
package androidx.appcompat.widget;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.SearchView;

import suggestions.CursorFilter;
import suggestions.CursorOwner;

public class SuggestionsAdapter extends CursorOwner implements CursorFilter.FilterClient {
    public final Context mContext;
    public final SearchView mSearchView;
    public final SearchableInfo mSearchable;

    public SuggestionsAdapter(Context context, SearchView searchView, SearchableInfo searchable) {
        this.mContext = context;
        this.mSearchView = searchView;
        this.mSearchable = searchable;
    }

    /**
     * Asks the searchable's suggestion provider for the query, as a selection argument when the
     * searchable names a selection, else as the last path segment.
     */
    public Cursor h(SearchableInfo searchable, String query) {
        if (searchable == null || searchable.getSuggestAuthority() == null)
            return null;
        Uri.Builder uri = new Uri.Builder().scheme("content").authority(searchable.getSuggestAuthority());
        if (searchable.getSuggestPath() != null)
            uri.appendEncodedPath(searchable.getSuggestPath());
        uri.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
        String selection = searchable.getSuggestSelection();
        String[] selectionArgs = null;
        if (selection != null)
            selectionArgs = new String[] { query };
        else
            uri.appendPath(query);
        return mContext.getContentResolver().query(uri.build(), null, selection, selectionArgs, null);
    }

    /**
     * The suggestion's query column, else its first text line.
     */
    public CharSequence convertToString(Cursor cursor) {
        if (cursor == null)
            return null;
        int column = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        if (column < 0)
            column = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        return column < 0 ? null : cursor.getString(column);
    }

    public void changeCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        if (old != null && old != newCursor)
            old.close();
    }
}
