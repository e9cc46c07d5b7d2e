/*
 * Covers the two places a user names an idea word: the entry screen and the no-match screen. Both
 * read the idea field when the search editor action fires. The entry screen saves a valid word to
 * Config and the application's idea list, opens MainActivity and finishes; once a word is saved,
 * it also shows a skip row. The no-match screen saves a typed word or a tapped face and closes.
 * Invalid input only raises a toast and changes nothing.
 */
package com.quabelor.mindate;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.alvaria.cn.R;
import com.quabelor.mindate.activity.ExploreIdeaActivity;
import com.quabelor.mindate.activity.IdeaNoMatchActivity;
import com.quabelor.mindate.activity.MainActivity;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.model.Face;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IdeaEntryTest extends AppTest {

    /**
     * Fires the search editor action on the field directly, as the keyboard's search key would, so
     * no button is involved.
     */
    private static void search(android.app.Activity activity, String text) {
        EditText idea = activity.findViewById(R.id.idea);
        idea.setText(text);
        idea.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** A typed word is trimmed, upper-cased, saved and opens MainActivity; from then on the skip button shows. */
    @Test
    public void typedWordIsSavedAndOpensMain() {
        ExploreIdeaActivity entry = start(ExploreIdeaActivity.class);
        assertEquals(View.GONE, entry.findViewById(R.id.rl_skip).getVisibility());
        search(entry, " coffee ");
        assertEquals(MainActivity.class.getName(), nextStarted(entry).getComponent().getClassName());
        assertTrue(entry.isFinishing());
        assertEquals("COFFEE", Config.getString("user_last_selected_idea"));
        assertEquals("COFFEE", BaseApplication.getMIdeaList().get(0).getWord());

        // A second start reads the word saved by the first, and that saved word is what makes the
        // skip row visible.
        ExploreIdeaActivity again = start(ExploreIdeaActivity.class);
        View skip = again.findViewById(R.id.rl_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    /** An empty word and one over 30 bytes are refused with their toasts and saved nowhere. */
    @Test
    public void emptyOrTooLongWordIsRefused() {
        ExploreIdeaActivity entry = start(ExploreIdeaActivity.class);
        // Spaces alone count as empty once trimmed, so this input gets null_input rather than
        // being saved.
        search(entry, "   ");
        assertEquals(string(R.string.null_input), ShadowToast.getTextOfLatestToast());
        // These are 31 ASCII letters of one byte each, just one byte over the limit.
        search(entry, "ABCDEFGHIJKLMNOPQRSTUVWXYZABCDE");
        assertEquals(string(R.string.idea_length), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertFalse(entry.isFinishing());
        // Neither refusal wrote the last-selected key, so it still reads null.
        assertNull(Config.getString("user_last_selected_idea"));
    }

    /** On the no-match screen a typed word or a tapped face is saved and closes it; an empty search shows null_input. */
    @Test
    public void noMatchChoiceIsSavedAndCloses() {
        IdeaNoMatchActivity noMatch = start(IdeaNoMatchActivity.class);
        search(noMatch, "");
        assertEquals(string(R.string.null_input), ShadowToast.getTextOfLatestToast());
        assertFalse(noMatch.isFinishing());
        search(noMatch, "tea");
        // Unlike the entry screen, this one saves the word exactly as typed, so "tea" stays lower
        // case.
        assertEquals("tea", Config.getString("user_last_selected_idea"));
        assertTrue(noMatch.isFinishing());

        // the grid shows the no-match faces, which need not be all the faces
        List<Face> all = BaseApplication.noMatchFaces;
        // Shows only faces 2 and 3 of the full list, so grid position 1 holds all.get(3). Saving
        // that face proves the grid indexes the no-match list and not the full one.
        BaseApplication.noMatchFaces = all.subList(2, 4);
        try {
            IdeaNoMatchActivity faces = start(IdeaNoMatchActivity.class);
            GridView grid = faces.findViewById(R.id.gridView2);
            // Builds the row view for position 1 and fires the grid's item listener with position
            // 1 and id 1.
            grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
            assertEquals(all.get(3).getFaceID(), Config.getString("user_last_selected_idea"));
            assertTrue(faces.isFinishing());
        } finally {
            // Restores the shared static list so later tests see every face again.
            BaseApplication.noMatchFaces = all;
        }
    }
}
