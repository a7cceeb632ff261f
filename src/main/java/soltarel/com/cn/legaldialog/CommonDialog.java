/*
 * A dialog in the BottomDialogStyle theme, built from dialog_common; its title text and the
 * confirm button's click action come from the two setters, and the dialog adds no action of its
 * own to the click.
 */
package soltarel.com.cn.legaldialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog with a title and one confirm button; the caller sets what the button does.
 */
public class CommonDialog extends Dialog {

    private TextView mTitleTv;
    private Button mEnsureBtn;

    public CommonDialog(@NonNull Context context) {
        super(context, R.style.BottomDialogStyle);
        setContentView(R.layout.dialog_common);
        mTitleTv = (TextView) findViewById(R.id.tv_dialog_title);
        mEnsureBtn = (Button) findViewById(R.id.btn_dialog_ensure);
    }

    /**
     * This overload takes a String; a CharSequence argument goes to Dialog's own setTitle instead.
     */
    public void setTitle(String title) {
        mTitleTv.setText(title);
    }

    public void setOnEnsureClickListener(View.OnClickListener listener) {
        mEnsureBtn.setOnClickListener(listener);
    }
}
