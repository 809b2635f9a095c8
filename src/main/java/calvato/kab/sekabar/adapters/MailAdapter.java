/*
 * Shows a paged list of mails that grows as the user scrolls, with a spinner row at the end while
 * the next page loads. A null entry in items stands for that spinner row: getItemViewType maps
 * null to type 0, which inflates the loader layout instead of a mail row. The constructor adds a
 * scroll listener that calls onLoadMore once the last row is visible and no load is pending.
 * setLoading appends the null row, and insertData removes it through setLoaded before adding the
 * next page. The loading flag is shared by the scroll listener and these methods, and keeps a
 * second load from starting while one is pending.
 */
package calvato.kab.sekabar.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calvato.kab.sekabar.R;
import calvato.kab.sekabar.helpers.Tools;
import calvato.kab.sekabar.models.Mail;

import java.util.ArrayList;
import java.util.List;

public class MailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context ctx;
    /**
     * Null entries are spinner placeholders, not mails.
     */
    private List<Mail> items;
    private OnItemClickListener mOnItemClickListener;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Type for real mail rows; null entries use type 0.
     */
    private final int VIEW_ITEM = 1;

    /**
     * Set by the scroll listener or by setLoading, and cleared only in setLoaded, which insertData
     * also calls. While it is true, reaching the end of the list does not ask for another page.
     */
    private boolean loading;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Mail obj, int position);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout item;
        private TextView alphabet;
        public TextView user;
        private TextView date;
        private TextView subject;
        private TextView number;

        private ItemViewHolder(View v) {
            super(v);
            item = v.findViewById(R.id.item);
            alphabet = v.findViewById(R.id.alphabet);
            user = v.findViewById(R.id.user);
            date = v.findViewById(R.id.date);
            subject = v.findViewById(R.id.subject);
            number = v.findViewById(R.id.number);
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progress_bar;

        private ProgressViewHolder(View v) {
            super(v);
            progress_bar = v.findViewById(R.id.loader);
        }
    }

    /**
     * The RecyclerView must already have its layout manager, since lastItemViewDetector checks it
     * here. Without a LinearLayoutManager at this point, no scroll listener is added and
     * onLoadMore is never called.
     */
    public MailAdapter(Context ctx, RecyclerView view, List<Mail> items) {
        this.items = items;
        this.ctx = ctx;
        lastItemViewDetector(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) != null ? VIEW_ITEM : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mail_item, parent, false);
            vh = new ItemViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loader_item, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            final Mail mail = items.get(position);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // The alphabet view's background must be a GradientDrawable, or this cast throws
            // ClassCastException. Its fill colour is fetched again from Tools.getRandomColor on
            // every bind.
            GradientDrawable gradientDrawable = (GradientDrawable) itemHolder.alphabet.getBackground();
            gradientDrawable.setColor(Tools.getRandomColor(ctx, "400"));
            // mail.user must be non-null and non-empty. substring(0, 1) throws
            // StringIndexOutOfBoundsException on an empty string.
            itemHolder.alphabet.setText(mail.user.substring(0, 1));

            itemHolder.user.setText(mail.user);
            itemHolder.date.setText(mail.sent_at);
            itemHolder.subject.setText(mail.subject);
            // For example, code "A" and number 12 show as "A / 12". mail.code must be non-null.
            itemHolder.number.setText(mail.code.code + " / " + mail.number);

            // Only is_read == 1 counts as read and gets the plain grey style; any other value gets
            // medium-weight black. Both branches set the typeface and colour because rows are
            // recycled.
            if(mail.is_read == 1) {
                itemHolder.user.setTypeface(null, Typeface.NORMAL);
                itemHolder.user.setTextColor(ctx.getResources().getColor(R.color.colorMediumDark));
                itemHolder.subject.setTypeface(null, Typeface.NORMAL);
                itemHolder.subject.setTextColor(ctx.getResources().getColor(R.color.colorMediumDark));
            } else {
                itemHolder.user.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                itemHolder.user.setTextColor(ctx.getResources().getColor(android.R.color.black));
                itemHolder.subject.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                itemHolder.subject.setTextColor(ctx.getResources().getColor(android.R.color.black));
            }

            itemHolder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, mail, holder.getAdapterPosition());
                    }
                }
            });
        } else {
            ((ProgressViewHolder) holder).progress_bar.setIndeterminate(true);
        }
    }

    /**
     * setLoaded runs first, so the spinner row is gone before init is taken and the page goes
     * after the last real mail. For example, 10 mails plus the spinner make 11 rows; setLoaded
     * leaves 10, and a page of 5 is announced as inserted at (10, 5). An empty page inserts
     * nothing but still clears loading, so scrolling to the end can ask again.
     */
    public void insertData(List<Mail> items) {
        setLoaded();
        int init = getItemCount();
        int size = items.size();
        this.items.addAll(items);

        notifyItemRangeInserted(init, size);
    }

    /**
     * A fresh list replaces the stored one, so the list passed to the constructor is no longer
     * changed by this adapter. The loading flag is left as it is.
     */
    public void resetListData() {
        this.items = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Takes placeholder null rows out of the list, announcing each removal at its index.
     */
    public void setLoaded() {
        loading = false;
        for (int i = 0; i < getItemCount(); i++) {
            if (items.get(i) == null) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    public void setLoading() {
        // On an empty list no spinner row is added and loading is unchanged. Otherwise the null
        // goes at the end; with 10 mails it sits at index 10 and is announced there.
        if (getItemCount() != 0) {
            this.items.add(null);
            notifyItemInserted(getItemCount() - 1);
            loading = true;
        }
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.onLoadMoreListener = mOnLoadMoreListener;
    }

    private void lastItemViewDetector(RecyclerView recyclerView) {
        // GridLayoutManager extends LinearLayoutManager, so it also passes this check; other
        // layout managers get no scroll listener.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Loading starts only when the very last row is visible. For example, with 20
                    // rows that happens when lastPos is 19.
                    int lastPos = layoutManager.findLastVisibleItemPosition();
                    if (!loading && lastPos == getItemCount() - 1 && onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                        // Stays true until setLoaded, so further scrolling at the end does not
                        // repeat the request.
                        loading = true;
                    }
                }
            });
        }
    }

}
