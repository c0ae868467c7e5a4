// Small replacement for the expandable list's header holder, written from its callers:
// a click on the row toggles its group through the adapter.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /** Told of header clicks; set by the adapter when it creates the holder. */
    public interface OnGroupClickListener {
        void onGroupClick(int flatPosition);
    }

    private OnGroupClickListener listener;

    public GroupViewHolder(@NonNull View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int position = getBindingAdapterPosition();
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onGroupClick(position);
        }
    }

    /** Called when the group opens. Does nothing unless overridden. */
    public void expand() {
    }

    /** Called when the group closes. Does nothing unless overridden. */
    public void collapse() {
    }
}
