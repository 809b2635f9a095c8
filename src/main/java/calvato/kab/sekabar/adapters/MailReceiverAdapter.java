/*
 * Lists the receivers of a mail, one row per MailReceiver, with no click handling. Binding picks
 * the row background, the text colour and a labelled badge from status, then shows a second badge
 * from status2, then fills in the date, the user and an optional description. Badge colours are
 * set by tinting the GradientDrawable backgrounds of the two badge views. The Context is used only
 * to look up colours.
 */
package calvato.kab.sekabar.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calvato.kab.sekabar.R;
import calvato.kab.sekabar.models.MailReceiver;

import java.util.List;

public class MailReceiverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context ctx;
    /**
     * Stored as passed; this adapter only reads it.
     */
    private List<MailReceiver> items;

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout item;
        private TextView date;
        public TextView user;
        private TextView description;
        public TextView status;
        public TextView status2;

        private ItemViewHolder(View v) {
            super(v);
            item = v.findViewById(R.id.item);
            date = v.findViewById(R.id.date);
            user = v.findViewById(R.id.user);
            description = v.findViewById(R.id.description);
            status = v.findViewById(R.id.status);
            status2 = v.findViewById(R.id.status2);
        }
    }

    public MailReceiverAdapter(Context ctx, List<MailReceiver> items) {
        this.items = items;
        this.ctx = ctx;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mail_receiver_item, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Each entry must be non-null, since its fields are read directly below.
        MailReceiver mailReceiver = items.get(position);
        ItemViewHolder itemHolder = (ItemViewHolder) holder;

        // Both badge backgrounds must be GradientDrawable instances, or these casts throw
        // ClassCastException. They are fetched before the switch so each case can recolour its
        // badge.
        GradientDrawable gradientDrawable = (GradientDrawable) itemHolder.status.getBackground();
        GradientDrawable gradientDrawable2 = (GradientDrawable) itemHolder.status2.getBackground();

        // Status 1 is green Selesai, 2 is orange Disposisi and 3 is blue Diteruskan. Any other
        // value, such as a copy still awaiting action, shows plain colours and no label, so a
        // recycled row keeps nothing from its previous binding.
        itemHolder.status.setVisibility(View.VISIBLE);
        switch (mailReceiver.status) {
            case 1:
                // selesai
                itemHolder.item.setBackgroundResource(R.drawable.mail_receiver1_bg);
                itemHolder.date.setTextColor(ctx.getResources().getColor(R.color.colorGreen));
                itemHolder.user.setTextColor(ctx.getResources().getColor(R.color.colorGreen));
                itemHolder.description.setTextColor(ctx.getResources().getColor(R.color.colorGreen));
                itemHolder.status.setText("Selesai");
                gradientDrawable.setColor(ContextCompat.getColor(ctx, R.color.colorGreen));
                break;
            case 2:
                // disposisi
                itemHolder.item.setBackgroundResource(R.drawable.mail_receiver2_bg);
                itemHolder.date.setTextColor(ctx.getResources().getColor(R.color.colorOrange));
                itemHolder.user.setTextColor(ctx.getResources().getColor(R.color.colorOrange));
                itemHolder.description.setTextColor(ctx.getResources().getColor(R.color.colorOrange));
                itemHolder.status.setText("Disposisi");
                gradientDrawable.setColor(ContextCompat.getColor(ctx, R.color.colorOrange));
                break;
            case 3:
                // diteruskan
                itemHolder.item.setBackgroundResource(R.drawable.mail_receiver3_bg);
                itemHolder.date.setTextColor(ctx.getResources().getColor(R.color.colorBlue));
                itemHolder.user.setTextColor(ctx.getResources().getColor(R.color.colorBlue));
                itemHolder.description.setTextColor(ctx.getResources().getColor(R.color.colorBlue));
                itemHolder.status.setText("Diteruskan");
                gradientDrawable.setColor(ContextCompat.getColor(ctx, R.color.colorBlue));
                break;
            default:
                // Resource id 0 means no resource, so any background left by an earlier status is
                // removed.
                itemHolder.item.setBackgroundResource(0);
                itemHolder.date.setTextColor(ctx.getResources().getColor(R.color.colorMediumDark));
                itemHolder.user.setTextColor(ctx.getResources().getColor(R.color.colorMediumDark));
                itemHolder.description.setTextColor(ctx.getResources().getColor(R.color.colorMediumDark));
                // A hidden badge is not recoloured; whichever case shows it next sets its colour
                // again.
                itemHolder.status.setVisibility(View.GONE);
                break;
        }

        // Only the value 23 shows the second badge, and it does not depend on status. For example,
        // status 1 with status2 23 shows a green "Selesai" badge and an orange "Disposisi" badge
        // side by side.
        if(mailReceiver.status2 == 23) {
            // disposisi
            itemHolder.status2.setVisibility(View.VISIBLE);
            itemHolder.status2.setText("Disposisi");
            gradientDrawable2.setColor(ContextCompat.getColor(ctx, R.color.colorOrange));
        } else {
            itemHolder.status2.setVisibility(View.GONE);
        }

        // The text is set after the switch, which only changes colours and badges, so every status
        // shows its date and user.
        itemHolder.date.setText(mailReceiver.date);
        itemHolder.user.setText(mailReceiver.user);

        // Null and "" both hide the description. The else branch makes it visible again because a
        // recycled row may have hidden it.
        if(mailReceiver.description == null || mailReceiver.description.isEmpty()) {
            itemHolder.description.setVisibility(View.GONE);
        } else {
            itemHolder.description.setVisibility(View.VISIBLE);
            itemHolder.description.setText(mailReceiver.description);
        }
    }

    @Override
    public int getItemCount() {
        // There is one view type and no placeholder rows, so the count is just the list size.
        return items.size();
    }

}
