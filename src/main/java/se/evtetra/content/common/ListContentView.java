/*
 * Specialises ContentView for content shown in a ListView backed by an ArrayAdapterExt, which
 * subclasses build from each content value. Emptiness is judged from the adapter, so content whose
 * adapter has no items is shown through the progress, error or empty children. Item clicks go
 * through an internal listener that calls the subclass's onItemClick. It then passes the adapter
 * item at that position to the subclass hook and to any external listener set with
 * setOnContentItemClickListener.
 */
package se.evtetra.content.common;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import se.evtetra.util.Util;
import se.evtetra.widget.adapter.ArrayAdapterExt;
import se.evrato.droidkit.util.Logger;

public abstract class ListContentView<T, I> extends ContentView<T> implements OnListContentItemClickListener<I>, AdapterView.OnItemClickListener {
    protected ListView mListView;
    protected ArrayAdapterExt<I> mListAdapter;

    private OnListContentItemClickListener<I> mOnListContentItemClick;

    protected AdapterView.OnItemClickListener mOnItemClickListenerInternal;

    public ListContentView(final Context context) {
        super(context);
        init();
    }

    public ListContentView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListContentView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs after the superclass constructor, which has already called onLayoutPrepared and so set
     * mListView.
     */
    private void init() {
        // Hardware layers exist from Honeycomb onward; older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mOnItemClickListenerInternal = new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                ListContentView.this.onItemClick(parent, view, position, id);

                final ListAdapter adapter = mListAdapter;

                // With no adapter only onItemClick runs; the item cast is unchecked, and
                // exceptions from either hook are logged as warnings and swallowed.
                if (adapter != null) {
                    final Object item = adapter.getItem(position);
                    try {
                        onListContentItemClick(parent, view, position, id, (I) item);
                        OnListContentItemClickListener<I> listener = mOnListContentItemClick;
                        if (listener != null) {
                            listener.onListContentItemClick(parent, view, position, id, (I) item);
                        }
                    } catch (final Exception e) {
                        Logger.w(this, e.getMessage(), e);
                    }
                }
            }
        };

        // The ListView gets the internal listener rather than this view itself, so all three
        // callbacks run in order.
        mListView.setOnItemClickListener(mOnItemClickListenerInternal);
    }

    public void setOnContentItemClickListener(final OnListContentItemClickListener<I> listener) {
        mOnListContentItemClick = listener;
    }

    @Override
    protected abstract ArrayAdapterExt<I> makeAdapter(T content);

    @Override
    protected void onLayoutPrepared() {
        super.onLayoutPrepared();
        // Relies on the superclass having found the content child and cast it to ListView.
        mListView = (ListView) mContentView;
        Util.setOverScrollDrawables(mListView);
    }

    @Override
    protected void setContent(final T content) {
        super.setContent(content);

        // Each non-null content builds a fresh adapter; null detaches it, so isEmpty becomes true.
        if (content != null) {
            mListAdapter = makeAdapter(content);
        } else {
            mListAdapter = null;
        }

        mListView.setAdapter(mListAdapter);
    }

    @Override
    public boolean isEmpty() {
        boolean empty = false;

        try {
            final ListAdapter adapter = mListAdapter;

            // A null adapter or one with no items counts as empty; if the check throws, the
            // exception is logged and the view counts as not empty.
            if (adapter == null || adapter.isEmpty()) {
                empty = true;
            }
        } catch (final Exception e) {
            Logger.e("se.evtetra", "Exception checking isEmpty:" + e.getMessage());
        }

        return empty;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    }

    @Override
    public void onListContentItemClick(final AdapterView<?> parent, final View view, final int position, final long id, final I item) {
    }

    public ListAdapter getAdapter() {
        return mListAdapter;
    }
}
