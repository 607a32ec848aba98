/*
 * Tests CursorFilter against a SuggestionsAdapter whose query method is replaced to record each
 * query and return the cursor in answer. The filter must not query while the SearchView is not
 * shown, must swap in each non-empty result and close the replaced cursor, and must keep the old
 * cursor when a query returns null. It must also convert a row to its query column before its
 * first text line. show attaches and reveals the view, and filterFor runs a filter and polls for
 * the published count.
 */
package suggestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;

import androidx.appcompat.widget.SuggestionsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CursorFilterTest {
    final List<String> queries = new ArrayList<String>();
    MatrixCursor answer;
    ActivityController<Activity> controller;
    Activity activity;
    SearchView view;
    SuggestionsAdapter adapter;
    CursorFilter filter;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        view = new SearchView(activity);
        // Overriding h means no content provider is needed, and setting answer to null gives a
        // query that returns no cursor.
        adapter = new SuggestionsAdapter(activity, view, null) {
            @Override
            public Cursor h(SearchableInfo searchable, String query) {
                queries.add(query);
                return answer;
            }
        };
        filter = new CursorFilter(adapter);
    }

    void show() {
        activity.setContentView(view);
        controller.start().resume().visible();
        // Dispatching app visibility to the view root and then idling the main looper completes
        // the shown state; the tests depend on this, because queries happen only while the view is
        // shown.
        view.getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Filters as the widget does, on the filter's thread, and waits for the published count. */
    int filterFor(String text) throws InterruptedException {
        // -1 marks that no result has arrived yet. The callback writes through the array because a
        // lambda cannot assign a local variable.
        final int[] count = { -1 };
        filter.filter(text, found -> count[0] = found);
        // Polls up to 500 times at 10 ms each, about five seconds in all, idling the main looper
        // each time so that results posted to it are delivered. Returns -1 if none arrive.
        for (int i = 0; i < 500 && count[0] < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count[0];
    }

    static MatrixCursor suggestions(String... texts) {
        // _id is the row index, so suggestions("a","b") gives the rows (0, a) and (1, b).
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1 });
        for (int i = 0; i < texts.length; i++)
            cursor.addRow(new Object[] { i, texts[i] });
        return cursor;
    }

    @Test
    public void queriesOnlyWhileTheSearchViewIsShown() throws Exception {
        answer = suggestions("wifi");
        // Before show, the count is 0 and h is never called, so no rows are published without a
        // query.
        assertEquals(0, filterFor("wi"));
        assertTrue(queries.isEmpty());
        assertNull(adapter.cursor);

        show();
        assertEquals(1, filterFor("wi"));
        assertEquals("wi", queries.get(0));
        assertSame(answer, adapter.cursor);
        // Hiding the view stops queries again: the next filter leaves queries with one entry.
        view.setVisibility(View.INVISIBLE);
        filterFor("wif");
        assertEquals(1, queries.size());
    }

    @Test
    public void publishingSwapsInANewCursorAndKeepsTheOldOnAnEmptyResult() throws Exception {
        show();
        MatrixCursor first = suggestions("Macau", "Taipa");
        answer = first;
        filterFor("m");
        assertSame(first, adapter.cursor);
        // A null answer publishes 0 but must leave the first cursor in place.
        answer = null;
        assertEquals(0, filterFor("ma"));
        assertSame(first, adapter.cursor);
        answer = suggestions("Coloane");
        filterFor("c");
        assertSame(answer, adapter.cursor);
        // Swapping in a new cursor must close the one it replaces.
        assertTrue(first.isClosed());

        first = suggestions("Macau", "Taipa");
        // convertResultToString reads the cursor's current row, here row 1.
        first.moveToPosition(1);
        assertEquals("Taipa", filter.convertResultToString(first));
        MatrixCursor query = new MatrixCursor(new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY });
        query.addRow(new Object[] { "shown", "searched" });
        query.moveToFirst();
        // When both columns exist, the query column wins over the displayed text.
        assertEquals("searched", filter.convertResultToString(query));
    }
}
