/*
 * Feeds a RecyclerView from a list of CatPost rows. Each row's flags pick one of four layouts: a
 * shimmering placeholder while loading, a retry card after a failed load, a native ad, or a normal
 * post card. getItemViewType picks the layout that onCreateViewHolder inflates, and
 * onBindViewHolder fills it by checking the same flags. One Broccoli instance drives the shimmer
 * for every loading row, and clearHolder removes it. Taps on a post open PostActivity, while the
 * like button and the retry card call back into the MainFragment given to the constructor.
 */
package adapters;

import Fragments.MainFragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import classes.CatPost;

import com.velbetra.adoptini.Network;
import com.velbetra.adoptini.PostActivity;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.Session;
import com.velbetra.adoptini.User;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.color.MaterialColors;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.util.ArrayList;
import java.util.List;

import me.samlss.broccoli.Broccoli;
import me.samlss.broccoli.BroccoliGradientDrawable;
import me.samlss.broccoli.PlaceholderParameter;

/**
 * Row adapter whose layout per row depends only on the CatPost flags is_loading, is_reload and
 * is_ad.
 */
public class adapter_posts_loading extends RecyclerView.Adapter<adapter_posts_loading.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Caches child views by id. Which fields end up non-null depends on which of the four layouts
     * onCreateViewHolder inflated for this holder's view type.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View container;
        TextView text_title;
        TextView text_location;
        NativeAdView nativeAdView;
        TextView text_description;
        ImageView photo_1;
        ImageView photo_2;
        ImageView photo_3;
        ImageView photo_4;
        MediaView mediaView;
        TextView text_age;
        Button btn_like;
        ViewPager viewpager;
        DotsIndicator dotsIndicator;

        ViewHolder(View itemView) {
            super(itemView);
            nativeAdView = itemView.findViewById(R.id.nativeAdView);
            mediaView = itemView.findViewById(R.id.mediaView);
            text_description = itemView.findViewById(R.id.text_description);
            container = itemView.findViewById(R.id.card);
            text_title = itemView.findViewById(R.id.title);
            text_age = itemView.findViewById(R.id.text_age);
            text_location = itemView.findViewById(R.id.text_location);
            photo_1 = itemView.findViewById(R.id.photo_1);
            viewpager = itemView.findViewById(R.id.viewpager);
            dotsIndicator = itemView.findViewById(R.id.dotsIndicator);
            btn_like = itemView.findViewById(R.id.btn_like);
        }

        @Override
        public void onClick(View view) {
        }

    }

    List<CatPost> data;
    LayoutInflater inflater;
    private ItemClickListener mClickListener;
    Context context;
    MainFragment frag;
    /**
     * Resolved colorText_secondary color, used to tint the fallback animal icon until a real photo
     * arrives.
     */
    int colot_tint;

    // data is passed into the constructor
    public adapter_posts_loading(Context context, MainFragment frag, List<CatPost> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
        this.frag = frag;
        // resolveRefs is true, so typedValue.data holds the final color int rather than a
        // reference to another attribute.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.colorText_secondary, typedValue, true);
        colot_tint = typedValue.data;
        broccoli = new Broccoli();
        // Shimmer gradient colors come from the theme, falling back to white when an attribute is
        // missing.
        grad1 = MaterialColors.getColor(context, R.attr.colorB_Light, Color.WHITE);
        grad2 = MaterialColors.getColor(context, R.attr.colorB_Light2, Color.WHITE);
        // speeed is the gradient animation duration handed to every BroccoliGradientDrawable.
        // radius rounds the text placeholders, while the photo placeholder passes 0 for square
        // corners.
        speeed = 800;
        radius = 20;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // item_post is the type 0 layout. Types 1 to 3 replace it with their own layout before the
        // holder is built.
        View view = inflater.inflate(R.layout.item_post, parent, false);
        if (viewType==1)
            view = inflater.inflate(R.layout.item_post_placeholder, parent, false);
        else if (viewType==2)
            view = inflater.inflate(R.layout.item_post_failed_to_load, null);
        else if (viewType==3)
            view = inflater.inflate(R.layout.item_post_ad, null);

        return new ViewHolder(view);
    }

    /**
     * Shared by all loading rows: each bind of a loading row adds placeholders to this one
     * instance, so they accumulate until clearHolder.
     */
    Broccoli broccoli;
    int grad1, grad2;
    int speeed, radius;

    @Override
    public int getItemViewType(int position) {
        CatPost catPost = data.get(position);
        if (catPost.is_loading)
            return 1;
        else if (catPost.is_reload)
            return 2;
        else if (catPost.is_ad)
            return 3;
        return 0;
    }


    /**
     * Removes every placeholder added so far across all loading rows, because they share the one
     * Broccoli instance.
     */
    public void clearHolder(){
        broccoli.clearAllPlaceholders();

    }

    // binds the data to the views in each row
    @Override
    public void  onBindViewHolder(final ViewHolder holder, final int position) {
        // Ad rows bind only the headline and body text plus the media view, then return before any
        // post logic runs.
        if (data.get(position).is_ad) {
            NativeAd nativeAd = data.get(position).ad;

            holder.text_title.setText(nativeAd.getHeadline());
            holder.text_description.setText(nativeAd.getBody());


            // Registers the media view with the ad view before setNativeAd, so the ad SDK can
            // place its media content there.
            holder.nativeAdView.setMediaView(holder.mediaView);
            holder.nativeAdView.setNativeAd(nativeAd);
            return;
        }
        if (data.get(position).is_reload){
            // The whole card is the retry target. The fragment's reload does the actual refetch.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    frag.reload();
                }
            });
            return;
        }
        if (data.get(position).is_loading) {
            // Hides the like action so a placeholder row offers nothing to tap.
            holder.btn_like.setVisibility(View.GONE);

            broccoli.addPlaceholder(new PlaceholderParameter.Builder()
                    .setView(holder.photo_1)
                    .setDrawable(new BroccoliGradientDrawable(grad1, grad2, 0, speeed, new LinearInterpolator()))
                    .build());

            broccoli.addPlaceholder(new PlaceholderParameter.Builder()
                    .setView(holder.text_title)
                    .setDrawable(new BroccoliGradientDrawable(grad1, grad2, radius, speeed, new LinearInterpolator()))
                    .build());
            broccoli.addPlaceholder(new PlaceholderParameter.Builder()
                    .setView(holder.text_age)
                    .setDrawable(new BroccoliGradientDrawable(grad1, grad2, radius, speeed, new LinearInterpolator()))
                    .build());
            broccoli.addPlaceholder(new PlaceholderParameter.Builder()
                    .setView(holder.text_location)
                    .setDrawable(new BroccoliGradientDrawable(grad1, grad2, radius, speeed, new LinearInterpolator()))
                    .build());

            // Starts the shimmer on every registered view, including those added by earlier
            // loading rows.
            broccoli.show();
            return;
        }



        // Visibility and the like listener are set again on every bind because holders of this
        // type are reused for other positions.
        holder.btn_like.setVisibility(View.VISIBLE);
        holder.btn_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured when this row was bound, not the holder's current
                // adapter position.
                frag.removePost(position);
            }
        });
        final CatPost post = data.get(position);
        User current_user = Session.currentuser;
        holder.text_title.setText(post.title);


        // Collects the non-empty photo paths in order 1 to 4, and only the first is displayed. For
        // example, photo_1 "" and photo_2 "a.jpg" gives images = ["a.jpg"], which loads into
        // photo_1. Each photo field must be non-null for isEmpty.
        List<String> images = new ArrayList<>();
        ImageView imageView_1 = holder.photo_1;
        ImageView imageView_2 = holder.photo_2;
        ImageView imageView_3 = holder.photo_3;
        ImageView imageView_4 = holder.photo_4;

        if (!post.photo_1.isEmpty()) images.add(post.photo_1);
        if (!post.photo_2.isEmpty()) images.add(post.photo_2);
        if (!post.photo_3.isEmpty()) images.add(post.photo_3);
        if (!post.photo_4.isEmpty()) images.add(post.photo_4);


        // Animal id 1 picks the dog icon. Id 2 and every other id keep the cat icon.
        int placeholder = R.drawable.cat;
        if (post.breed.animal.id == 2)
            placeholder = R.drawable.cat;
        else if (post.breed.animal.id == 1) placeholder = R.drawable.dog;
        // Resets to the centered, tinted icon first, so a reused view never shows the previous
        // post's photo while the new one loads.
        imageView_1.setScaleType(ImageView.ScaleType.CENTER);
        imageView_1.setImageResource(placeholder);
        imageView_1.setColorFilter(colot_tint);
        if (images.size() > 0) {

            // The URL is Network.host followed by the stored relative path. On success the view
            // switches to CENTER_CROP and gets a fully transparent filter, which clears the tint.
            // On error the tinted icon stays.
            Picasso.get().load(Network.host + images.get(0)).placeholder(placeholder).into(imageView_1, new Callback() {
                @Override
                public void onSuccess() {
                    imageView_1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView_1.setColorFilter(Color.argb(0,1,1,1));

                }

                @Override
                public void onError(Exception e) {

                }
            });
        } else {
            // With no photos, the row keeps the same centered, tinted icon state set just above.
            holder.photo_1.setScaleType(ImageView.ScaleType.CENTER);
            imageView_1.setImageResource(placeholder);
            imageView_1.setColorFilter(colot_tint);

        }




        // A card tap opens PostActivity, passing the post id as the "id" extra.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, PostActivity.class);
                intent.putExtra("id", post.id);
                context.startActivity(intent);
            }
        });
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // The count includes placeholder, retry and ad rows, not just real posts.
        return data.size();
    }

    // convenience method for getting data at click position
    CatPost getItem(int id) {
        // No bounds check, so an index outside the list throws from List.get.
        return data.get(id);
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }


}
