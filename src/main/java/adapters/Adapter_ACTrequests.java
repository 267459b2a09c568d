/*
 * Shows the account-change requests an admin must decide, one row per ACTrequest. Each bind fills
 * the row's labels from the request and its profile, loads the three document images with Picasso,
 * and wires the taps. Image taps open a full-screen viewer, the profile panel opens
 * ProfileActivity, and the deny and approve buttons pass the request id to adminActivity. The
 * constructor does not set adminActivity, so the host must assign it before any profile or action
 * tap. The list is kept by reference, so the caller's later edits to it show once the adapter is
 * notified.
 */
package adapters;

import CustomViews.RoundBtnView;

import Fragments.TrustedFragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import classes.ACTrequest;

import com.velbetra.adoptini.AdminActivity;
import com.velbetra.adoptini.Network;
import com.velbetra.adoptini.ProfileActivity;
import com.velbetra.adoptini.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import tools.Tools;

public class Adapter_ACTrequests extends RecyclerView.Adapter<Adapter_ACTrequests.ViewHolder> {

    LayoutInflater inflater;
    List<ACTrequest> data;
    Context context;
    public TrustedFragment trustedFrag;
    /**
     * Public so the hosting screen can set it after construction. The profile tap and both action
     * buttons call into it, so a tap while it is still null throws.
     */
    public AdminActivity adminActivity;

    int colot_tint;

    // data is passed into the constructor
    public Adapter_ACTrequests(Context context, List<ACTrequest> arr){

        this.inflater = LayoutInflater.from(context);
        this.data = arr;
        this.context = context;


        // With resolveRefs true, resolveAttribute follows a theme reference down to its final
        // value, so for a color attribute typedValue.data holds the resolved ARGB int.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        theme.resolveAttribute(R.attr.colorText_secondary, typedValue, true);
        colot_tint = typedValue.data;

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // applies the layout params declared on the XML root.
        View view = inflater.inflate(R.layout.item_actrequest, parent, false);

        return new Adapter_ACTrequests.ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {

        final ACTrequest request = data.get(position);


        // Every row uses the single item_actrequest layout, so the type is always 0.
        return 0;
    }


    @Override
    public void onBindViewHolder(final @NonNull ViewHolder holder, final int position) {


        // bind data to the views in the viewholder
        final ACTrequest item = getItem(position);


        holder.text_changing_to.setText(item.changing_to);
        holder.text_name.setText(item.profile.name);
        // An empty username shows a fixed placeholder handle rather than a lone "@". A non-empty
        // one is prefixed, so "sam" shows "@sam". equals("") is called on the username, so it must
        // be non-null.
        holder.text_username.setText(item.profile.username.equals("") ? "@adoptiniuser" : "@"+item.profile.username);

        // A new Picasso load into an ImageView cancels any earlier load aimed at that view, so a
        // recycled row does not later receive the previous request's picture.
        Picasso.get().load(item.profile.picture).into(holder.profile_image);

        // Each label is a literal prefix joined to the raw field value. For example, have_clinic
        // shows as "have_clinic: " followed by its value's string form.
        holder.text_fullname.setText("full_name: "+item.full_name_first +" "+item.full_name_last);
        holder.text_display_name_as.setText("text_display_name_as: "+item.display_name_as);
        holder.text_have_clinic.setText("have_clinic: "+item.have_clinic);
        holder.text_clinic_name.setText("clinic_name: "+item.clinic_name);
        holder.text_date.setText(Tools.formated_date_notifs(context, item.date));
        holder.text_letter.setText(item.letter);


        Target target_avn = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap_avn, Picasso.LoadedFrom from) {

                holder.image_avn.setImageBitmap(bitmap_avn);

                item.bitmap_avn = bitmap_avn;

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        // The stored document paths are relative to the server, so Network.host is put in front of
        // each one before loading. The same is done for the diploma and identity images.
        Picasso.get().load(Network.host + item.avn).into(holder.image_avn);


        // The listener reads the view's drawable at tap time, not at bind time, so it opens
        // whatever image has loaded by then.
        holder.image_avn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_image(holder.image_avn);
            }
        });



        // The diploma is optional. An empty path skips both the image load and its tap handler,
        // and clears what a recycled holder showed for an earlier request.
        if (item.diplome.length() > 0){

            Picasso.get().load(Network.host + item.diplome).into(holder.image_diplome);
            holder.image_diplome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show_image(holder.image_diplome);
                }
            });

        } else {
            // Cancelling first stops a load still in flight from an earlier bind, which could
            // otherwise fill the view after it has been cleared.
            Picasso.get().cancelRequest(holder.image_diplome);
            holder.image_diplome.setImageDrawable(null);
            holder.image_diplome.setOnClickListener(null);
        }


        // Unlike the diploma, the identity path has no empty check; it is always joined to the
        // host and loaded.
        Picasso.get().load(Network.host + item.identity).into(holder.image_identity);
        holder.image_identity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_image(holder.image_identity);
            }
        });


        // The profile screen is started from adminActivity, not from context, and receives the
        // request's profile id under the "id" extra.
        holder.panel_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(adminActivity, ProfileActivity.class);
                intent.putExtra("id", item.profile.id);
                adminActivity.startActivity(intent);

            }
        });


        // A recycled holder may have hidden the panel for an earlier request, so it is shown again.
        // On success the action panel is hidden so the request cannot be decided twice from this
        // row. On failure the buttons stay visible, so the admin can retry.
        holder.panel_actions.setVisibility(View.VISIBLE);
        // decline_request gets the request id and a requestChanged callback. The callback is built
        // at bind time and holds this holder, so done hides the action panel of whichever request
        // the holder shows when the result arrives.
        holder.btn_deny.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminActivity.decline_request(item.id, new AdminActivity.requestChanged() {
                    @Override
                    public void done() {
                        holder.panel_actions.setVisibility(View.GONE);
                    }

                    @Override
                    public void fail() {

                    }
                });
            }
        });


        // Approval follows the same pattern as denial. Only the AdminActivity method called is
        // different.
        holder.btn_approve.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminActivity.approve_request(item.id, new AdminActivity.requestChanged() {
                    @Override
                    public void done() {
                        holder.panel_actions.setVisibility(View.GONE);
                    }

                    @Override
                    public void fail() {

                    }
                });
            }
        });


    }


    /**
     * Opens a one-image viewer on the drawable the tapped view already shows, so nothing is
     * fetched again. The loader just sets the given drawable. withTransitionFrom animates the
     * opening from the tapped view. Start position 0 is the only entry in the array.
     */
    void show_image(ImageView view){


        // Before any image has loaded there may be no drawable; in that case no viewer is opened.
        if (view.getDrawable() == null) return;

        Drawable drawable = view.getDrawable();

        Drawable[] drawables = { drawable };

        ImageLoader<Drawable> imageLoader = new ImageLoader<Drawable>() {
            @Override
            public void loadImage(ImageView imageView, Drawable image) {
                imageView.setImageDrawable(image);
            }
        };

        new StfalconImageViewer.Builder<>(context, drawables, imageLoader)
                .withTransitionFrom(view)
                .withHiddenStatusBar(false)
                .withStartPosition(0)
                .show();

    }


    // total number of rows
    @Override
    public int getItemCount() {
        // One row per request in the list, with no extra header or footer rows.
        return data.size();
    }


    // convenience method for getting data at click position
    ACTrequest getItem(int id) {
        // No bounds check. Positions come from RecyclerView and stay within getItemCount.
        return data.get(id);
    }

    // allows clicks events to be caught
    void setClickListener(Adapter_ACTrequests.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {





        TextView
                text_changing_to,
                text_name,
                text_username,

                text_fullname,
                text_display_name_as,
                text_have_clinic,
                text_clinic_name,
                text_letter,
                text_date;

        CircleImageView profile_image;

        ImageView image_avn, image_diplome, image_identity;

        LinearLayout panel_profile, panel_actions;

        RoundBtnView btn_deny, btn_approve;


        /**
         * Each id must exist in item_actrequest; if it does not, findViewById returns null and the
         * first bind that touches that field throws.
         */
        ViewHolder(View itemView){
            super(itemView);


            text_changing_to = itemView.findViewById(R.id.text_changing_to);
            text_name = itemView.findViewById(R.id.text_name);
            text_username = itemView.findViewById(R.id.text_username);


            text_fullname = itemView.findViewById(R.id.text_fullname);
            profile_image = itemView.findViewById(R.id.profile_image);
            text_display_name_as = itemView.findViewById(R.id.text_display_name_as);
            text_have_clinic = itemView.findViewById(R.id.text_have_clinic);
            text_clinic_name = itemView.findViewById(R.id.text_clinic_name);
            text_letter = itemView.findViewById(R.id.text_letter);
            text_date = itemView.findViewById(R.id.text_date);


            image_avn = itemView.findViewById(R.id.image_avn);
            image_diplome = itemView.findViewById(R.id.image_diplome);
            image_identity = itemView.findViewById(R.id.image_identity);


            panel_profile = itemView.findViewById(R.id.panel_profile);
            btn_deny = itemView.findViewById(R.id.btn_deny);
            btn_approve = itemView.findViewById(R.id.btn_approve);
            panel_actions = itemView.findViewById(R.id.panel_actions);
        }

        @Override
        public void onClick(View view) {

        }

    }

    private Adapter_ACTrequests.ItemClickListener mClickListener;

}
