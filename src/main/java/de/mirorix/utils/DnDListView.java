package de.mirorix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.mirorix.alpregio.Churfranken.R;

/**
 * ListView whose rows can be dragged by their drag indicator (R.id.dndItem_dragIndicator of the
 * dnd_list_item rows; it is only visible on rows that hold a waypoint, so empty slots cannot be
 * dragged). While dragging, a copy of the row follows the finger. All coordinates given to the
 * DragPixelListener are relative to this view. The list itself is not changed here: the listener
 * moves or deletes the item when the drag stops.
 */
public class DnDListView extends ListView {

    /**
     * Receives the drag of a row. itemPositionTo is -1 when the drop is on no row.
     */
    public interface DragPixelListener {
        void startDragging(int itemPosition, int x, int y);

        void drag(int x, int y);

        void stopDragging(int itemPositionFrom, int itemPositionTo, int x, int y);
    }

    private DragPixelListener dragPixelListener;

    private int dragPosition = INVALID_POSITION;
    private Bitmap dragBitmap;
    private int dragY;
    private int dragTouchOffsetY;
    private final Paint dragPaint = new Paint();

    public DnDListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(200);
    }

    public void setDragPixelListener(DragPixelListener listener) {
        this.dragPixelListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && dragPixelListener != null) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                View row = getChildAt(position - getFirstVisiblePosition());
                View indicator = row.findViewById(R.id.dndItem_dragIndicator);
                // A touch anywhere in the indicator's column of the row grabs it.
                if (indicator != null && indicator.getVisibility() == View.VISIBLE) {
                    Rect r = new Rect();
                    indicator.getDrawingRect(r);
                    offsetDescendantRectToMyCoords(indicator, r);
                    if (x >= r.left && x <= r.right) {
                        startDrag(position, row, x, y);
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            dragY = y;
            dragPixelListener.drag(x, y);
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            stopDrag(pointToPosition(x, y), x, y);
            break;
        case MotionEvent.ACTION_CANCEL:
            stopDrag(INVALID_POSITION, x, y);
            break;
        }
        return true;
    }

    private void startDrag(int position, View row, int x, int y) {
        // The floating copy: the row drawn onto the drag tile background.
        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dragBitmap);
        Drawable tile = getResources().getDrawable(R.drawable.listview_tile_drag);
        tile.setBounds(0, 0, row.getWidth(), row.getHeight());
        tile.draw(canvas);
        row.draw(canvas);

        dragPosition = position;
        dragY = y;
        dragTouchOffsetY = y - row.getTop();
        dragPixelListener.startDragging(position, x, y);
        invalidate();
    }

    private void stopDrag(int positionTo, int x, int y) {
        int positionFrom = dragPosition;
        dragPosition = INVALID_POSITION;
        dragBitmap = null;
        invalidate();
        dragPixelListener.stopDragging(positionFrom, positionTo, x, y);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragY - dragTouchOffsetY, dragPaint);
        }
    }
}
