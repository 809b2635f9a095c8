/*
 * Lists attachments in a RecyclerView, one row per Attachment, showing its file name and, when
 * present, its uploader. Two flags decide what each row offers: showRemoveLink shows a remove
 * icon, and showActions shows a download button and makes the row clickable. The flags are read
 * only during binding, so rows already on screen change only when they are bound again. Every
 * click target reports to the same single listener with the attachment and its current position.
 * insertData and removeData change the backing list and notify the RecyclerView so the rows
 * animate.
 */
package calvato.kab.sekabar.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calvato.kab.sekabar.R;
import calvato.kab.sekabar.models.Attachment;

import java.util.List;

public class AttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is stored as is, not copied, so insertData and removeData change it in
     * place and the caller sees the changes.
     */
    private List<Attachment> items;
    private OnItemClickListener mOnItemClickListener;
    /**
     * By default the remove icon is hidden, and row and download clicks are active.
     */
    private boolean showRemoveLink = false;
    private boolean showActions = true;

    public interface OnItemClickListener {
        void onItemClick(View view, Attachment obj, int position);
    }

    public void setShowRemoveLink(boolean showRemoveLink) {
        this.showRemoveLink = showRemoveLink;
    }

    public void setShowActions(boolean showActions) {
        this.showActions = showActions;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout item;
        private ImageView delete_file;
        private TextView file_name;
        private TextView file_uploader;
        private TextView download_btn;

        private ItemViewHolder(View v) {
            super(v);
            item = v.findViewById(R.id.item);
            delete_file = v.findViewById(R.id.remove_file);
            file_name = v.findViewById(R.id.file_name);
            file_uploader = v.findViewById(R.id.file_uploader);
            download_btn = v.findViewById(R.id.download_btn);
        }
    }

    public AttachmentAdapter(List<Attachment> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_item, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Held in a final local so the click listeners below report the attachment bound here.
        final Attachment attachment = items.get(position);
        ItemViewHolder itemHolder = (ItemViewHolder) holder;

        itemHolder.file_name.setText(attachment.file);
        // Rows are recycled, so both branches set the visibility; GONE also frees the space of an
        // empty uploader line.
        if(attachment.uploader != null) {
            itemHolder.file_uploader.setVisibility(View.VISIBLE);
            itemHolder.file_uploader.setText(attachment.uploader);
        } else {
            itemHolder.file_uploader.setVisibility(View.GONE);
        }
        if(showRemoveLink) {
            itemHolder.delete_file.setVisibility(View.VISIBLE);
            itemHolder.delete_file.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // The position is read when the click happens, not at bind time, so it
                        // follows any later inserts or removals. It is RecyclerView.NO_POSITION
                        // (-1) if the row is being removed.
                        mOnItemClickListener.onItemClick(v, attachment, holder.getAdapterPosition());
                    }
                }
            });
        } else {
            itemHolder.delete_file.setVisibility(View.GONE);
        }
        if(showActions) {
            itemHolder.download_btn.setVisibility(View.VISIBLE);
            // The row and the download button send the same callback, so the view argument is the
            // only thing that tells them apart.
            itemHolder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, attachment, holder.getAdapterPosition());
                    }
                }
            });
            itemHolder.download_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, attachment, holder.getAdapterPosition());
                    }
                }
            });
        } else {
            itemHolder.download_btn.setVisibility(View.GONE);
        }
    }

    public void insertData(Attachment attachment) {
        // The old size is the index the new item takes. For example, with 3 items the new one
        // lands at index 3 and is announced as the range (3, 1).
        int init = getItemCount();
        this.items.add(attachment);

        notifyItemRangeInserted(init, 1);
    }

    /**
     * id is a list position, not an identifier. List.remove(int) throws IndexOutOfBoundsException
     * for a position outside the list. The rows from id onward are then rebound.
     */
    public void removeData(int id) {
        this.items.remove(id);

        notifyItemRemoved(id);
        notifyItemRangeChanged(id, this.items.size());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Passing null is allowed, and clicks are then ignored.
     */
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

}
