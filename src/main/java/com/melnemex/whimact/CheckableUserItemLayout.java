/*
 * List row that implements Checkable, so the ListView's choice mode can mark it checked. Its flag
 * is kept in step with a child CheckBox with id isSelectedCheckBox.
 */
package com.melnemex.whimact;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableUserItemLayout extends LinearLayout implements Checkable {

    private boolean mIsChecked = false;

    public CheckableUserItemLayout(Context context) {
        super(context);
    }

    public CheckableUserItemLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public void setChecked(boolean isChecked) {
        mIsChecked = isChecked;
        CheckBox cb = (CheckBox) this.findViewById(R.id.isSelectedCheckBox);
        // When the row has no such CheckBox, only the internal flag changes.
        if (cb != null)
            cb.setChecked(isChecked);
    }

    @Override
    public void toggle() {
        mIsChecked = !mIsChecked;
        CheckBox cb = (CheckBox) this.findViewById(R.id.isSelectedCheckBox);
        if (cb != null)
            cb.toggle();
    }
}
