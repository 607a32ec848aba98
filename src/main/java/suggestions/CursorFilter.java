/*
 * Filters search suggestions for a SuggestionsAdapter. Android's Filter calls performFiltering on
 * a worker thread and publishResults on the UI thread. The client is typed as the empty
 * FilterClient interface but is cast to SuggestionsAdapter and CursorOwner, so it must be both.
 */
package suggestions;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import androidx.appcompat.widget.SuggestionsAdapter;

public final class CursorFilter extends Filter {
    public FilterClient adapter;

    public interface FilterClient {
    }

    public CursorFilter(FilterClient client) {
        this.adapter = client;
    }

    @Override
    public final CharSequence convertResultToString(Object obj) {
        return ((SuggestionsAdapter) this.adapter).convertToString((Cursor) obj);
    }

    @Override
    public final FilterResults performFiltering(CharSequence sequence) {
        String query;

        // A null constraint becomes an empty query string.
        if (sequence == null) {
            query = "";
        } else {
            query = sequence.toString();
        }
        Cursor resultCursor = null;
        SuggestionsAdapter suggestionsAdapter = (SuggestionsAdapter) this.adapter;
        // Only query while the search view is actually shown
        if (suggestionsAdapter.mSearchView.getVisibility() == View.VISIBLE && suggestionsAdapter.mSearchView.getWindowVisibility() == View.VISIBLE) {
            try {
                Cursor cursor = suggestionsAdapter.h(suggestionsAdapter.mSearchable, query);
                if (cursor != null) {
                    // Calling getCount here makes the cursor run its query on this worker thread
                    // rather than later on the UI thread.
                    cursor.getCount();
                    resultCursor = cursor;
                }
            } catch (RuntimeException e) {
                // A runtime exception is logged and leaves resultCursor null, so zero results are
                // returned.
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
            }
        }
        FilterResults filterResults = new FilterResults();
        if (resultCursor != null) {
            filterResults.count = resultCursor.getCount();
            filterResults.values = resultCursor;
        } else {
            filterResults.count = 0;
            filterResults.values = null;
        }
        return filterResults;
    }

    @Override
    public final void publishResults(CharSequence sequence, FilterResults filterResults) {
        FilterClient filterClient = this.adapter;
        Cursor cursor = ((CursorOwner) filterClient).cursor;
        Object obj = filterResults.values;
        // The cursor is swapped only when a new, different cursor arrives, so null results keep
        // the current cursor. CursorAdapter.changeCursor also closes the old one.
        if (obj != null && obj != cursor) {
            Cursor newCursor = (Cursor) obj;
            ((SuggestionsAdapter) filterClient).changeCursor(newCursor);
        }
    }
}
