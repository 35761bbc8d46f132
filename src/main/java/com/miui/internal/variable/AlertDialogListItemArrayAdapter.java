/*
 * Adapts an array of items to the rows of an alert dialog list. ArrayAdapter builds and binds each
 * row, and this class then restyles it. The constructors differ only in which ArrayAdapter
 * constructor they call, and each then caches three padding sizes. For every row, getView sets a
 * themed background, picks a drawable level from 0 to 3 and sets top and bottom padding. It
 * chooses these from the row's position, the item count and whether the alert controller reports a
 * title and buttons. The controller is asked on every call, so its answers should be settled
 * before the list is shown.
 */
package com.miui.internal.variable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miui.internal.R;
import com.miui.internal.app.AlertControllerImpl;

import java.util.List;

import miui.util.AttributeResolver;

public class AlertDialogListItemArrayAdapter<T> extends ArrayAdapter<T> {
    private AlertControllerImpl alertController;
    private int paddingHorizontal;
    private int paddingLarge;
    private int paddingSmall;

    public AlertDialogListItemArrayAdapter(Context context, AlertControllerImpl alertController, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
        init(alertController);
    }

    public AlertDialogListItemArrayAdapter(Context context, AlertControllerImpl alertController, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        init(alertController);
    }

    public AlertDialogListItemArrayAdapter(Context context, AlertControllerImpl alertController, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
        init(alertController);
    }

    public AlertDialogListItemArrayAdapter(Context context, AlertControllerImpl alertController, int resource) {
        super(context, resource);
        init(alertController);
    }

    public AlertDialogListItemArrayAdapter(Context context, AlertControllerImpl alertController, int resource, List<T> objects) {
        super(context, resource, objects);
        init(alertController);
    }

    public AlertDialogListItemArrayAdapter(Context context, AlertControllerImpl alertController, int resource, T[] objects) {
        super(context, resource, objects);
        init(alertController);
    }

    /**
     * Shared by all constructors. Reading the pixel sizes once here keeps resource lookups out of
     * getView, which runs for every visible row.
     */
    private void init(AlertControllerImpl alertController) {
        this.alertController = alertController;
        this.paddingSmall = getContext().getResources().getDimensionPixelSize(R.dimen.list_item_dialog_padding_small);
        this.paddingLarge = getContext().getResources().getDimensionPixelSize(R.dimen.list_item_dialog_padding_large);
        this.paddingHorizontal = getContext().getResources().getDimensionPixelSize(R.dimen.list_item_dialog_padding_horizontal);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = super.getView(position, convertView, parent);
        // The background is reset from the theme attribute on every call, recycled rows included,
        // before its level is chosen below.
        item.setBackground(AttributeResolver.resolveDrawable(getContext(), miui.R.attr.listViewItemBackgroundDialog));
        Drawable background = item.getBackground();
        boolean hasTitle = this.alertController.hasTitle();
        boolean hasButton = this.alertController.hasButton();
        // These starting values from the inflated padding are overwritten in every branch below.
        int top = item.getPaddingTop();
        int bottom = item.getPaddingBottom();
        int total = getCount();
        background.setLevel(0);
        // First row. With no title, a button and 3 items, the top padding is large and the level
        // is 1. With a title, no button and 1 item, the bottom padding is large and the level is
        // 2. With no title, no button and 1 item, both paddings stay small and the level ends at
        // 3, because the check for the large top padding fails.
        if (position == 0) {
            top = this.paddingSmall;
            bottom = this.paddingSmall;
            background.setLevel(0);
            if (!hasTitle) {
                if (hasButton || total != 1) {
                    top = this.paddingLarge;
                    background.setLevel(1);
                }
            }
            if (hasTitle && !hasButton && total == 1) {
                bottom = this.paddingLarge;
                background.setLevel(2);
            }
            if (!hasTitle && !hasButton && total == 1) {
                background.setLevel(3);
            }
        } else if (position == getCount() - 1) {
            // Only reached for positions above 0, so the list has at least two items; a single
            // item is always handled as the first row.
            top = this.paddingSmall;
            bottom = this.paddingLarge;
            if (hasButton) {
                background.setLevel(0);
            } else {
                background.setLevel(2);
            }
        } else {
            top = this.paddingSmall;
            bottom = this.paddingSmall;
            background.setLevel(0);
        }
        item.setBackground(background);
        // Relative padding puts the horizontal inset on start and end, so it follows the layout
        // direction.
        item.setPaddingRelative(this.paddingHorizontal, top, this.paddingHorizontal, bottom);
        return item;
    }
}
