// Small replacement for the expandable RecyclerView adapter, written from its callers.
// Flat positions: each group's header row, followed by its children while that group is expanded.
// All groups start collapsed; a click on a header toggles its group.
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

@SuppressWarnings("rawtypes")
public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_CHILD = 1;
    private static final int TYPE_GROUP = 2;

    private final List<? extends ExpandableGroup> groups;
    /**
     * Expansion state lives only in this array; unlike the library's adapter, which offers
     * onSaveInstanceState and onRestoreInstanceState, this stub cannot keep it, so a rebuilt
     * adapter starts with every group collapsed.
     */
    private final boolean[] expanded;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expanded = new boolean[groups.size()];
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    /** Rows shown by group g: its header plus, while expanded, its children. */
    private int rowsOf(int g) {
        return 1 + (expanded[g] ? groups.get(g).getItemCount() : 0);
    }

    /** Returns {group index, child index}; child index -1 means the group's header row. */
    private int[] locate(int flatPosition) {
        int start = 0;
        for (int g = 0; g < groups.size(); g++) {
            int rows = rowsOf(g);
            if (flatPosition < start + rows) {
                return new int[]{g, flatPosition - start - 1};
            }
            start += rows;
        }
        throw new IndexOutOfBoundsException("flat position " + flatPosition);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int g = 0; g < groups.size(); g++) {
            count += rowsOf(g);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? TYPE_GROUP : TYPE_CHILD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_GROUP) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setOnGroupClickListener(flatPosition -> toggleGroupAt(flatPosition, holder));
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] where = locate(position);
        ExpandableGroup group = groups.get(where[0]);
        if (where[1] < 0) {
            onBindGroupViewHolder((GVH) holder, position, group);
        } else {
            onBindChildViewHolder((CVH) holder, position, group, where[1]);
        }
    }

    /** Toggles the group whose header is at flatPosition; returns true if it is now expanded. */
    public boolean toggleGroup(int flatPosition) {
        int[] where = locate(flatPosition);
        if (where[1] >= 0) {
            return expanded[where[0]];
        }
        int g = where[0];
        int count = groups.get(g).getItemCount();
        expanded[g] = !expanded[g];
        if (count > 0) {
            if (expanded[g]) {
                notifyItemRangeInserted(flatPosition + 1, count);
            } else {
                notifyItemRangeRemoved(flatPosition + 1, count);
            }
        }
        return expanded[g];
    }

    private void toggleGroupAt(int flatPosition, GroupViewHolder holder) {
        if (toggleGroup(flatPosition)) {
            holder.expand();
        } else {
            holder.collapse();
        }
    }
}
