/* Replacement for BalloonOverlayView of the mapviewballoons library (Jeff Gilfelt, Apache-2.0), of
 * which the project carried a customised copy: own code, same use. A balloon showing an item's
 * title and snippet, inflated from the project's layout balloon_overlay, with a close button and an
 * optional delete button. Works with Google Maps v1 and osmdroid items. */
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.mirorix.alpregio.Churfranken.R;

public class BalloonOverlayView extends FrameLayout {

    private final TextView title;
    private final TextView snippet;
    private final View deleteButton;

    /**
     * @param bottomOffset pixels between the balloon's bottom and the point it belongs to (the marker
     *            height)
     * @param withDeleteButton whether the delete button is shown
     */
    public BalloonOverlayView(Context context, int bottomOffset, boolean withDeleteButton) {
        super(context);
        setPadding(10, 0, 10, bottomOffset);
        LayoutInflater.from(context).inflate(R.layout.balloon_overlay, this);
        title = (TextView) findViewById(R.id.balloon_item_title);
        snippet = (TextView) findViewById(R.id.balloon_item_snippet);
        deleteButton = findViewById(R.id.delete_img_button);
        deleteButton.setVisibility(withDeleteButton ? VISIBLE : GONE);
        findViewById(R.id.close_img_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
            }
        });
    }

    public void setData(com.google.android.maps.OverlayItem item) {
        setTexts(item.getTitle(), item.getSnippet());
    }

    public void setData(org.osmdroid.views.overlay.OverlayItem item) {
        setTexts(item.getTitle(), item.getSnippet());
    }

    public void setDeleteButtonOnClickListener(View.OnClickListener listener) {
        deleteButton.setOnClickListener(listener);
    }

    private void setTexts(String titleText, String snippetText) {
        setText(title, titleText);
        setText(snippet, snippetText);
    }

    /** A view whose text is empty is hidden. */
    private static void setText(TextView view, String text) {
        if (text == null || text.length() == 0) {
            view.setVisibility(GONE);
        } else {
            view.setText(text);
            view.setVisibility(VISIBLE);
        }
    }
}
