/* Stand-in for Realm's io.realm.RealmRecyclerViewAdapter (android-adapters, not served): a RecyclerView adapter over query results that redraws when they change. */
package io.realm;

import androidx.recyclerview.widget.RecyclerView;
import io.reactivex.disposables.Disposable;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final boolean autoUpdate;
    private OrderedRealmCollection<T> data;
    private Disposable updates;
    private boolean attached;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.data = data;
        this.autoUpdate = autoUpdate;
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public T getItem(int index) {
        return data != null && index >= 0 && index < data.size() ? data.get(index) : null;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        this.data = data;
        listen();
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        attached = true;
        listen();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        attached = false;
        listen();
    }

    private void listen() {
        if (updates != null) updates.dispose();
        updates = null;
        if (autoUpdate && attached && data instanceof RealmResults) {
            // Every change redraws the whole list with notifyDataSetChanged, where Realm's adapter
            // reports the inserted, removed and changed ranges.
            updates = ((RealmResults<?>) data).asFlowable().skip(1).subscribe(r -> notifyDataSetChanged());
        }
    }
}
