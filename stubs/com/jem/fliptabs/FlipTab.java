/*
 * A small working replacement for the FlipTabs library (com.jem.fliptabs.FlipTab), written for
 * this project. Two tabs side by side, the left one selected at the start. The labels come from
 * the layout's app:leftTabText and app:rightTabText (attributes the app declares in its
 * res/values/attrs.xml). A tap on the other tab selects it and calls onTabSelected; a tap on the
 * selected tab calls onTabReselected. selectLeftTab/selectRightTab only move the selection, without
 * a callback, and switch at once (there is no flip animation).
 */
package com.jem.fliptabs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FlipTab extends LinearLayout {
    private final TextView left_tab;
    private final TextView right_tab;
    private boolean is_left_selected = true;
    private TabSelectedListener tab_selected_listener;

    public interface TabSelectedListener {
        void onTabSelected(boolean isLeftTab, String tabTextValue);

        void onTabReselected(boolean isLeftTab, String tabTextValue);
    }

    public FlipTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        left_tab = CreateTab(context, ReadLabel(context, attrs, "leftTabText"));
        right_tab = CreateTab(context, ReadLabel(context, attrs, "rightTabText"));
        addView(left_tab);
        addView(right_tab);

        left_tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TabClicked(true);
            }
        });
        right_tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TabClicked(false);
            }
        });

        ShowSelection();
    }

    public void setTabSelectedListener(TabSelectedListener listener) {
        tab_selected_listener = listener;
    }

    /**
     * withAnimation is kept for the callers' signature; the selection changes at once.
     */
    public void selectLeftTab(boolean withAnimation) {
        is_left_selected = true;
        ShowSelection();
    }

    public void selectRightTab(boolean withAnimation) {
        is_left_selected = false;
        ShowSelection();
    }

    private void TabClicked(boolean is_left_tab) {
        String tab_text = (is_left_tab ? left_tab : right_tab).getText().toString();
        if (is_left_tab == is_left_selected) {
            if (tab_selected_listener != null) {
                tab_selected_listener.onTabReselected(is_left_tab, tab_text);
            }
            return;
        }
        is_left_selected = is_left_tab;
        ShowSelection();
        if (tab_selected_listener != null) {
            tab_selected_listener.onTabSelected(is_left_tab, tab_text);
        }
    }

    /**
     * The selected tab is drawn bold and fully opaque, the other one dimmed.
     */
    private void ShowSelection() {
        left_tab.setSelected(is_left_selected);
        right_tab.setSelected(!is_left_selected);
        left_tab.setTypeface(null, is_left_selected ? Typeface.BOLD : Typeface.NORMAL);
        right_tab.setTypeface(null, is_left_selected ? Typeface.NORMAL : Typeface.BOLD);
        left_tab.setAlpha(is_left_selected ? 1f : 0.5f);
        right_tab.setAlpha(is_left_selected ? 0.5f : 1f);
    }

    private static TextView CreateTab(Context context, CharSequence label) {
        TextView tab = new TextView(context);
        tab.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        tab.setGravity(Gravity.CENTER);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding, padding, padding);
        tab.setText(label);
        return tab;
    }

    /**
     * The attribute is looked up by name in the app's own resources, so this view needs no
     * resources of its own. A label the layout does not set stays empty.
     */
    private static CharSequence ReadLabel(Context context, AttributeSet attrs, String attr_name) {
        int attr_id = context.getResources().getIdentifier(attr_name, "attr", context.getPackageName());
        if (attr_id == 0) {
            return "";
        }
        TypedArray values = context.obtainStyledAttributes(attrs, new int[]{attr_id});
        CharSequence label = values.getText(0);
        values.recycle();
        return label == null ? "" : label;
    }
}
