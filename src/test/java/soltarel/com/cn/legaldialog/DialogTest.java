/*
 * Builds BottomDialog and CommonDialog on a Robolectric activity, shows them, and checks their
 * views by id for text, size, style, visibility and clicks. Each click listener from click(name)
 * records its name in clicked[0], so a test can tell which button fired.
 */
package soltarel.com.cn.legaldialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** BottomDialog and CommonDialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh activity and clicked slot.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final String[] clicked = new String[1];

    private View.OnClickListener click(final String name) {
        return v -> clicked[0] = name;
    }

    @Test
    public void bottomDialog_showsTitleRowsAndCancel() {
        BottomDialog dialog = new BottomDialog(activity);
        dialog.setTitle("Share");
        dialog.setPositiveButton("Save", click("save"));
        dialog.setNegativeButton("Delete", click("delete"));
        dialog.setCancel("Cancel");
        dialog.show();
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // Width is 95% of the display width, cut to an int: a display 1000 px wide gives 950.
        assertEquals((int) (size.x * 0.95), dialog.getWindow().getAttributes().width);
        assertEquals("Share", dialog.getTitleTv().getText().toString());
        // Buttons become child rows in the order they were set, so Save is row 0 and Delete row 1.
        LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.bottom_dialog_buttons);
        // With a title set, the first row shows its divider; the next test shows it GONE with no
        // title.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.view_line).getVisibility());
        TextView save = (TextView) rows.getChildAt(0).findViewById(R.id.tv_dialog_line);
        TextView delete = (TextView) rows.getChildAt(1).findViewById(R.id.tv_dialog_line);
        // The positive button is expected in bold and the negative one in colorAccent.
        assertEquals(Typeface.defaultFromStyle(Typeface.BOLD), save.getTypeface());
        assertEquals(activity.getResources().getColor(R.color.colorAccent), delete.getCurrentTextColor());
        delete.performClick();
        assertEquals("delete", clicked[0]);
        TextView cancel = (TextView) dialog.findViewById(R.id.tv_dialog_cancel);
        assertEquals("Cancel", cancel.getText().toString());
        // The cancel row dismisses the dialog.
        cancel.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bottomDialog_withoutTitleOrCancelHidesThem() {
        BottomDialog dialog = new BottomDialog(activity);
        dialog.setNeutralButton("Open", click("open"));
        dialog.show();
        LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.bottom_dialog_buttons);
        assertEquals(View.GONE, dialog.getTitleTv().getVisibility());
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.view_line).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_dialog_cancel).getVisibility());
    }

    @Test
    public void commonDialog_showsTitleAndConfirmCallsListener() {
        CommonDialog dialog = new CommonDialog(activity);
        dialog.setTitle("Try again");
        dialog.setOnEnsureClickListener(click("ensure"));
        dialog.show();
        assertEquals("Try again", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        dialog.findViewById(R.id.btn_dialog_ensure).performClick();
        assertEquals("ensure", clicked[0]);
    }
}
