/*
 * Shows a dialog pinned to the bottom of the screen, with an optional title, a stack of button
 * rows and an optional cancel row. Each constructor sets the content layout and then runs init,
 * which looks up the views and sizes the window. The title and cancel setters only store text, and
 * show applies it, so changes made after show appear only when show runs again. Button setters, by
 * contrast, append a row to the button container at once, in call order, and that row stays for
 * the life of the dialog.
 */
package soltarel.com.cn.legaldialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class BottomDialog extends Dialog {

    /**
     * Held until show runs; a null or empty value hides the matching view.
     */
    private String mTitleText, mCancelText;

    /**
     * Kept for inflating button rows and reading colors after construction.
     */
    private Context mContext;
    private LinearLayout llButtons;
    private TextView mTitleTv, mCancelTv;


    public BottomDialog(@NonNull Context context) {
        super(context, R.style.BottomDialogStyle);
        mContext = context;
        // The layout must be set before init, because init finds its views in this layout.
        setContentView(R.layout.dialog_bottom);
        init();

    }


    public BottomDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        mContext = context;
        setContentView(R.layout.dialog_bottom);
        init();
    }

    protected BottomDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.BottomDialogStyle);
        mContext = context;
        setContentView(R.layout.dialog_bottom);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        init();
    }

    /**
     * Finds the views, makes the cancel row dismiss the dialog, and sizes and positions the
     * window.
     */
    private void init() {
        mTitleTv = (TextView) findViewById(R.id.tv_dialog_title);
        mCancelTv = (TextView) findViewById(R.id.tv_dialog_cancel);
        mCancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        llButtons = (LinearLayout) findViewById(R.id.bottom_dialog_buttons);

        Window win = getWindow();
        win.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = win.getAttributes();
        Point point = new Point();
        WindowManager wm = win.getWindowManager();
        wm.getDefaultDisplay().getSize(point);
        // The window takes 95% of the display width, so a display 1080 pixels wide gives a dialog
        // 1026 pixels wide.
        lp.width = (int) (point.x * 0.95);
        // Because gravity is BOTTOM, this offset lifts the dialog 20 pixels above the bottom edge.
        lp.y = 20;
        win.setAttributes(lp);
    }

    @Override
    public void show() {
        // With no title, the divider in the first button row is hidden too, so no line shows above
        // the first button; if no row has been added yet, only the title is hidden.
        if (TextUtils.isEmpty(mTitleText)) {
            mTitleTv.setVisibility(View.GONE);
            View lineView = llButtons.getChildAt(0);
            if (lineView != null) {
                lineView.findViewById(R.id.view_line).setVisibility(View.GONE);
            }
        } else {
            mTitleTv.setVisibility(View.VISIBLE);
            mTitleTv.setText(mTitleText);
        }

        if (TextUtils.isEmpty(mCancelText)) {
            mCancelTv.setVisibility(View.GONE);
        } else {
            mCancelTv.setVisibility(View.VISIBLE);
            mCancelTv.setText(mCancelText);
        }

        // The views are updated before the window is shown, so they are correct when it first
        // appears.
        super.show();
    }

    @Override
    public void setTitle(@StringRes int titleId) {
        // Resolves the resource string and delegates, so both overloads set the same stored field.
        setTitle(getContext().getString(titleId));
    }

    public void setTitle(String title) {
        mTitleText = title;
    }

    public void setCancel(@StringRes int cancelId) {
        setCancel(getContext().getString(cancelId));
    }

    public void setCancel(String cancel) {
        mCancelText = cancel;
    }

    /**
     * The three button setters differ only in style: neutral uses the primary color, positive adds
     * bold, and negative uses the accent color. Each call inflates a new row.
     */
    public void setNeutralButton(String text, View.OnClickListener listener) {
        View view = View.inflate(mContext, R.layout.dialog_bottom_line, null);
        TextView lineTv = (TextView) view.findViewById(R.id.tv_dialog_line);
        lineTv.setText(text);
        lineTv.setOnClickListener(listener);
        lineTv.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        llButtons.addView(view);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        View view = View.inflate(mContext, R.layout.dialog_bottom_line, null);
        TextView lineTv = (TextView) view.findViewById(R.id.tv_dialog_line);
        lineTv.setText(text);
        lineTv.setOnClickListener(listener);
        lineTv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        lineTv.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        llButtons.addView(view);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        View view = View.inflate(mContext, R.layout.dialog_bottom_line, null);
        TextView lineTv = (TextView) view.findViewById(R.id.tv_dialog_line);
        lineTv.setText(text);
        lineTv.setOnClickListener(listener);
        lineTv.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        llButtons.addView(view);
    }

    /**
     * Code that changes this view's text or visibility directly is overridden by the stored title
     * on the next show.
     */
    public final TextView getTitleTv() {
        return mTitleTv;
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, @Nullable Menu menu, int deviceId) {
    }

}
