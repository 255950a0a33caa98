/*
 * Items sit at positions 0 to size-1 and the footer, when set, at position size, so rows are split
 * on items.size(). Adding, removing and clearing items and changing the footer each fire the
 * matching notify call, which keeps RecyclerView and observers such as AdvancedRecyclerView in
 * step. Binding the footer row moves the single footer view into whichever frame holder is being
 * bound.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items with an optional footer row after them. Subclasses
 * create and bind the item rows. With selection enabled a tap on a row reports its item to the
 * OnItemClickListener; with it disabled only the row's own controls act.
 */
public abstract class SelectableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_FOOTER = 1;

    protected Context mContext;
    protected LayoutInflater inflater;

    /**
     * Typed as Object so any item type fits; getItem casts back to whatever the caller asks for.
     */
    private final List<Object> items = new ArrayList<>();
    private View footerView;
    private boolean selectionEnabled = true;
    private OnItemClickListener onItemClickListener;

    public SelectableAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
    }

    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_FOOTER) {
            // The footer view changes over time, so its row is a frame that takes in the current one.
            FrameLayout frame = new FrameLayout(mContext);
            frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // An anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(frame) {
            };
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == VIEW_TYPE_FOOTER) {
            FrameLayout frame = (FrameLayout) holder.itemView;
            // A view can have only one parent. If the footer still sits in another frame, such as
            // an older holder, it is detached first, because addView throws for a child that
            // already has a parent.
            if (footerView.getParent() != frame) {
                if (footerView.getParent() != null) {
                    ((ViewGroup) footerView.getParent()).removeView(footerView);
                }
                // Drops an earlier footer view left in this frame after setFooterView replaced it.
                frame.removeAllViews();
                frame.addView(footerView);
            }
            return;
        }

        onBindItemViewHolder(holder, position, holder.getItemViewType());
        // The listener reports the position passed at bind time.
        holder.itemView.setOnClickListener(!selectionEnabled ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
        // setOnClickListener(null) does not clear clickability, so it is set explicitly to match
        // selectionEnabled.
        holder.itemView.setClickable(selectionEnabled);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 items and a footer, positions 0 to 2 are items and position 3 is the
        // footer.
        return position < items.size() ? VIEW_TYPE_ITEM : VIEW_TYPE_FOOTER;
    }

    /**
     * Rows on screen: the items plus the footer row when there is one.
     */
    @Override
    public int getItemCount() {
        return items.size() + (footerView != null ? 1 : 0);
    }

    /**
     * The items alone; the footer row is not one.
     */
    public int getContentItemCount() {
        return items.size();
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException where the caller assigns
     * the result, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getItem(int position) {
        return (T) items.get(position);
    }

    public void addItems(List<?> newItems) {
        int start = items.size();
        items.addAll(newItems);
        // Example: adding 20 items to 20 notifies inserts at positions 20 to 39; the footer shifts
        // to 40 within the same notification.
        notifyItemRangeInserted(start, newItems.size());
    }

    public void remove(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void clear() {
        items.clear();
        // The footer is kept; only the items go, and a full refresh redraws every row.
        notifyDataSetChanged();
    }

    public void setFooterView(View view) {
        // Setting the same view again, including null over null, changes nothing.
        if (view == footerView) {
            return;
        }
        boolean hadFooter = footerView != null;
        footerView = view;
        // The footer row sits at items.size(). With no footer before it is inserted, set to null
        // it is removed, and when swapped it is rebound so onBindViewHolder moves the new view
        // into the frame.
        if (!hadFooter) {
            notifyItemInserted(items.size());
        } else if (view == null) {
            notifyItemRemoved(items.size());
        } else {
            notifyItemChanged(items.size());
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Applies to rows bound after the call; rows already on screen keep their listener until they
     * are rebound.
     */
    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
