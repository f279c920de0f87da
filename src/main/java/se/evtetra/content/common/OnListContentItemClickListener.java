/*
 * Callback that receives a list item click together with the adapter item at that position, typed
 * as T.
 */
package se.evtetra.content.common;

import android.view.View;
import android.widget.AdapterView;

public interface OnListContentItemClickListener<T> {

    public void onListContentItemClick(final AdapterView<?> parent, final View view, final int position, final long id, final T item);

}
