/*
 * Feeds a RecyclerView from a list of CatPost entries, where each entry becomes one of four row
 * kinds chosen from its flags: a loading placeholder, a tap-to-reload row, a native ad, or a full
 * post card. getItemViewType turns the flags into a code, onCreateViewHolder inflates the layout
 * for that code, and onBindViewHolder fills the views that ViewHolder found in it. Post cards show
 * the title, city, age, closed or pending state and the first photo loaded through Picasso, and
 * open PostActivity when tapped. The like button and the admin approve and decline buttons change
 * the bound CatPost in place and send requests through Network or AdminActivity.instance. Theme
 * colors are resolved once in the constructor and shared by every row.
 */
package adapters;

import Fragments.MainFragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import classes.CatPost;

import com.velbetra.adoptini.AdminActivity;
import com.velbetra.adoptini.App;
import com.velbetra.adoptini.Functions;
import com.velbetra.adoptini.Network;
import com.velbetra.adoptini.PostActivity;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.Session;
import com.velbetra.adoptini.User;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.samlss.broccoli.Broccoli;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Tools;

/**
 * One adapter serves every row kind, so the fields below hold values that stay the same for all
 * rows, and all per-row state lives in the CatPost entries and the ViewHolder.
 */
public class adapter_posts extends RecyclerView.Adapter<adapter_posts.ViewHolder> {
    /**
     * Set once in the constructor: grad1 and grad2 from the theme's colorB_Light attributes with
     * white as fallback, speeed to 800 and radius to 20.
     */
    int grad1, grad2, speeed, radius;
    /**
     * Kept as the caller's own list, so any change the caller makes to it is what getItemCount and
     * the binders read next.
     */
    List<CatPost> data;
    Broccoli broccoli;
    private ItemClickListener mClickListener;
    Drawable panel_secondary;
    /**
     * colot_tint and color_text_sec both hold colorText_secondary, and colot_tint_primary and
     * color_text_primary both hold colorText_primary, so changing one attribute changes two
     * fields.
     */
    int colot_tint, colot_tint_primary, color_text_primary, color_text_sec;
    LayoutInflater inflater;
    Context context;
    /**
     * Supplies the is_main flag that decides whether type badges show, the reload() called by
     * reload rows, and the activity passed to the ad notice.
     */
    MainFragment frag;

    // data is passed into the constructor
    public adapter_posts(Context context, MainFragment frag, List<CatPost> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
        this.frag=frag;


        // One TypedValue is shared by all four lookups, so each result is copied out of
        // typedValue.data right after its own resolveAttribute call, before the next call
        // overwrites it.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        panel_secondary = context.getResources().getDrawable(R.drawable.panel_secondary);

        theme.resolveAttribute(R.attr.colorText_secondary, typedValue, true);
        colot_tint = typedValue.data;
        theme.resolveAttribute(R.attr.colorText_primary, typedValue, true);
        colot_tint_primary = typedValue.data;

        theme.resolveAttribute(R.attr.colorText_primary, typedValue, true);
        color_text_primary = typedValue.data;
        theme.resolveAttribute(R.attr.colorText_secondary, typedValue, true);
        color_text_sec = typedValue.data;


        // MaterialColors.getColor returns white when the theme does not define the attribute.
        grad1 = MaterialColors.getColor(context, R.attr.colorB_Light, Color.WHITE);
        grad2 = MaterialColors.getColor(context, R.attr.colorB_Light2, Color.WHITE);
        speeed = 800;
        radius = 20;

    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // item_post is the layout for view type 0, and it is replaced for the other three codes.
        View view = inflater.inflate(R.layout.item_post, parent, false);
        if (viewType == 1)
            view = inflater.inflate(R.layout.item_post_placeholder, parent, false);
        else if (viewType == 2)
            view = inflater.inflate(R.layout.item_post_failed_to_load, null);
        else if (viewType == 3)
            view = inflater.inflate(R.layout.item_post_ad, null);

        // The same ViewHolder class wraps every layout, whatever the view type.
        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Loading is tested before reload, and reload before ad, so an entry with both is_loading
        // and is_ad set gets code 1 and a placeholder layout; 0 means a normal post card.
        CatPost item = data.get(position);
        return item.is_loading ? 1 : item.is_reload ? 2 : item.is_ad ? 3 : 0;
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        // The NativeAd is taken from the CatPost entry; media, body and headline views are
        // registered on nativeAdView before setNativeAd so the ads SDK knows which views carry
        // each asset.
        if (data.get(position).is_ad) {
            NativeAd item = data.get(position).ad;

            holder.text_title.setText(item.getHeadline());
            holder.text_description.setText(item.getBody());
            // The notice text opens the app's explanation of ads on the fragment's activity.
            holder.text_notice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    App.show_why_ads(frag.getActivity());
                }
            });

            holder.mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.nativeAdView.setMediaView(holder.mediaView);

            holder.nativeAdView.setBodyView(holder.text_description);
            holder.nativeAdView.setHeadlineView(holder.text_title);
            holder.nativeAdView.setNativeAd(item);

        } else if (data.get(position).is_reload) {
            // A tap anywhere on the failed-to-load card asks the fragment to load the list again.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    frag.reload();
                }
            });
        } else if (data.get(position).is_loading) {
            // placeholder rows need no binding
        } else {
            // The like button is shown again here because the admin branch below hides it, and a
            // recycled holder may still carry that hidden state.
            holder.btn_like.setVisibility(View.VISIBLE);
            CatPost post = data.get(position);
            // The user is read once at bind time and used by the click handler below, while
            // like_post and unlike_post check Session.currentuser again when they run.
            User user = Session.currentuser;
            // A liked post gets the filled heart tinted with colorStatusBusy, and any other post
            // gets the empty heart in the primary text color; both cases are set so a recycled
            // holder cannot keep the last post's icon.
            if (post.liked) {
                holder.btn_like.setIcon(context.getResources().getDrawable(R.drawable.heart));
                holder.btn_like.setIconTint(ColorStateList.valueOf(context.getResources().getColor(R.color.colorStatusBusy)));
            } else {
                holder.btn_like.setIcon(context.getResources().getDrawable(R.drawable.heart_empty));
                holder.btn_like.setIconTint(ColorStateList.valueOf(colot_tint_primary));
            }
            holder.btn_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // post.liked and the icon flip at once, without waiting for the server; the
                    // reply only shows a toast. With no user at bind time nothing flips, and the
                    // request method shows its login warning.
                    if (post.liked) {
                        unlike_post(post.id);
                        if (user != null) {
                            post.liked = false;
                            holder.btn_like.setIcon(context.getResources().getDrawable(R.drawable.heart_empty));
                            holder.btn_like.setIconTint(ColorStateList.valueOf(colot_tint_primary));
                        }
                    } else {
                        like_post(post.id);
                        if (user != null) {
                            post.liked = true;
                            holder.btn_like.setIcon(context.getResources().getDrawable(R.drawable.heart));
                            holder.btn_like.setIconTint(ColorStateList.valueOf(context.getResources().getColor(R.color.colorStatusBusy)));
                        }
                    }
                }
            });

            // An empty title shows R.string.no_title in the secondary color; the color is set in
            // both branches because holders are reused.
            if (post.title.length() > 0) {
                holder.text_title.setText(post.title);
                holder.text_title.setTextColor(color_text_primary);
            } else {
                holder.text_title.setText(context.getString(R.string.no_title));
                holder.text_title.setTextColor(color_text_sec);
            }
            holder.text_location.setText(post.city);
            // The label defaults to Closed and takes the first matching flag in the order
            // for_sale, lost, found, for_adoption, so a post with both lost and found set reads
            // Found.
            holder.text_closed.setVisibility(post.closed ? View.VISIBLE : View.GONE);
            if (post.closed) {
                String text_closed = context.getString(R.string.Closed);
                if (post.for_sale)
                    text_closed = context.getString(R.string.Sold);
                else if (post.lost)
                    text_closed = context.getString(R.string.Found);
                else if (post.found)
                    text_closed = context.getString(R.string.Found_owner);
                else if (post.for_adoption)
                    text_closed = context.getString(R.string.Adopted);

                holder.text_closed.setText(text_closed);
            }
            // Rows with admin tools show approval state through text_status instead of the pending
            // label.
            if (!post.show_admin_tools)
                holder.text_pending.setVisibility(post.approved ? View.GONE : View.VISIBLE);


            // Age text comes from Functions.getAgeShort, given the birth date parsed by
            // Tools.tryParseDate and the current time.
            Date dateCompareOne = Tools.tryParseDate(post.birth_date);
            Date dateCompareTwo = Calendar.getInstance().getTime();
            int days = Functions.daysCount(dateCompareOne, dateCompareTwo);
            String text_age = Functions.getAgeShort(context, dateCompareOne, dateCompareTwo);
            holder.text_age.setText(text_age);


            // The icon stays the cat for every animal id except 1, which gives the dog; for
            // example id 2 or 3 both keep the cat.
            int icon = R.drawable.cat;
            if (post.breed.animal.id != 2 && post.breed.animal.id == 1)
                icon = R.drawable.dog;


            // Animal and post type badges are shown only when the fragment's is_main flag is
            // false.
            if (!frag.is_main) {

                holder.btn_animal_type.setVisibility(View.VISIBLE);
                holder.btn_animal_type.setIconResource(icon);

                holder.btn_post_type.setVisibility(View.VISIBLE);
                // A for-sale post hides the post type badge; the other flags pick its icon in the
                // same order as the closed label.
                if (post.for_sale)
                    holder.btn_post_type.setVisibility(View.GONE);
                else if (post.lost)
                    holder.btn_post_type.setIconResource(R.drawable.lost_pet);
                else if (post.found)
                    holder.btn_post_type.setIconResource(R.drawable.pet_found);
                else if (post.for_adoption)
                    holder.btn_post_type.setIconResource(R.drawable.adoption);

            } else {
                holder.btn_animal_type.setVisibility(View.GONE);
                holder.btn_post_type.setVisibility(View.GONE);
            }


            // Photo paths are gathered in the order 1 to 4 and empty strings are skipped; equals
            // is called on each path, so none of the four may be null.
            List<String> images = new ArrayList<>();
            ImageView photo_1 = holder.photo_1;
            ImageView photo_2 = holder.photo_2;
            ImageView photo_3 = holder.photo_3;
            ImageView photo_4 = holder.photo_4;

            // With photo_1 empty and photo_2 set, images holds photo_2 first, and that is the one
            // loaded below.
            if (!post.photo_1.equals(""))
                images.add(post.photo_1);
            if (!post.photo_2.equals(""))
                images.add(post.photo_2);
            if (!post.photo_3.equals(""))
                images.add(post.photo_3);
            if (!post.photo_4.equals(""))
                images.add(post.photo_4);


            // Example: four non-empty paths give allPhotosCount 4 and photosCount 3.
            int allPhotosCount = images.size();
            int photosCount = allPhotosCount > 3 ? 3 : allPhotosCount;

            // The animal icon is shown and tinted with the secondary text color first, so the row
            // has an image while the photo loads or when there is none.
            holder.photo_icon.setVisibility(View.VISIBLE);
            holder.photo_icon.setImageResource(icon);
            holder.photo_icon.setColorFilter(colot_tint);


            // photo_1 is cleared and hidden so a recycled holder does not keep showing the
            // previous post's photo over the icon.
            holder.photo_1.setImageDrawable(null);
            holder.photo_1.setVisibility(View.INVISIBLE);


            if (images.size() > 0) {
                holder.photo_1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The full URL is Network.host followed by the stored path. Only onSuccess swaps
                // the icon for the photo; on error the row keeps showing the icon.
                Picasso.get().load(Network.host + images.get(0)).into(holder.photo_1, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.photo_icon.setVisibility(View.INVISIBLE);
                        holder.photo_1.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
            } else {
                // With no photos, photo_1 gets the icon but stays invisible from above, so
                // photo_icon remains what is seen. A load a recycled holder started for an earlier
                // post is cancelled, so it cannot show that post's photo.
                Picasso.get().cancelRequest(holder.photo_1);
                holder.photo_1.setScaleType(ImageView.ScaleType.CENTER);
                holder.photo_1.setImageResource(icon);
            }


            // A tap on the card opens PostActivity with the post id stored under the extra key
            // "id".
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent myIntent = new Intent(context, PostActivity.class);
                    myIntent.putExtra("id", post.id);
                    context.startActivity(myIntent);
                }
            });


            // Admin rows show the tool panel and hide the like button. Status is decided with
            // approved checked before declined, and only a post that is neither gets the approve
            // and decline buttons.
            if (post.show_admin_tools) {
                holder.panel_admin_tools.setVisibility(View.VISIBLE);
                holder.btn_like.setVisibility(View.GONE);

                if (post.approved) {
                    holder.text_status.setText("Post approved");
                    holder.text_status.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    holder.text_status.setVisibility(View.VISIBLE);
                    holder.btn_decline.setVisibility(View.GONE);
                    holder.btn_approve.setVisibility(View.GONE);
                } else if (post.declined) {
                    holder.text_status.setText("Post declined");
                    holder.text_status.setTextColor(context.getResources().getColor(R.color.colorStatusBusy));
                    holder.text_status.setVisibility(View.VISIBLE);
                    holder.btn_decline.setVisibility(View.GONE);
                    holder.btn_approve.setVisibility(View.GONE);
                } else {
                    holder.btn_decline.setVisibility(View.VISIBLE);
                    holder.btn_approve.setVisibility(View.VISIBLE);
                    holder.text_status.setVisibility(View.GONE);


                    holder.btn_approve.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Approval runs only while AdminActivity.instance is set. On done, the
                            // post and this holder are updated to the approved state; on fail
                            // nothing changes.
                            if (AdminActivity.instance != null) {
                                AdminActivity.instance.approve_post(post.id, new AdminActivity.postChanged() {
                                    @Override
                                    public void done() {
                                        post.approved = true;
                                        holder.text_status.setText("Post approved");
                                        holder.text_status.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                                        holder.btn_decline.setVisibility(View.GONE);
                                        holder.btn_approve.setVisibility(View.GONE);
                                        holder.text_status.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void fail() {

                                    }
                                });
                            }
                        }
                    });


                    holder.btn_decline.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Works like approve: only with an AdminActivity instance, and on done
                            // the post is marked declined and the row shows the declined status in
                            // colorStatusBusy.
                            if (AdminActivity.instance != null) {
                                AdminActivity.instance.decline_post(post.id, new AdminActivity.postChanged() {
                                    @Override
                                    public void done() {
                                        post.declined = true;
                                        holder.text_status.setText("Post declined");
                                        holder.text_status.setTextColor(context.getResources().getColor(R.color.colorStatusBusy));
                                        holder.btn_decline.setVisibility(View.GONE);
                                        holder.btn_approve.setVisibility(View.GONE);
                                        holder.text_status.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void fail() {

                                    }
                                });
                            }
                        }
                    });

                }
            }
        }

    }


    /**
     * Sends a like for the post id; with no logged-in user it shows a warning toast and returns
     * before building any request.
     */
    void like_post(int id) {
        if (Session.currentuser == null) {
            Toasty.warning(context, context.getString(R.string.Login_to_like_posts)).show();
            return;
        }

        // The request body is a JSON object with the single key post_id; put with a non-null key
        // and an int value does not throw here in practice, so the catch only logs.
        JSONObject params = new JSONObject();

        try {
            params.put("post_id", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The endpoint is Network.host plus /cats/like_post; success and failure each show a plain
        // toast, and neither callback touches post.liked or the row.
        Network.Post request = new Network.Post(params, Network.host + "/cats/like_post", new Network.onTaskEnd() {
            @Override
            public void onSuccess(JSONObject object) {
                Toasty.normal(context, "Post added to favorites").show();
            }

            @Override
            public void onFailed(String error) {
                Toasty.normal(context, "Failed to add post to favourites").show();
            }

            @Override
            public void onTaskEnd(String object) {

            }
        });
        // The callbacks above handle the result.
        request.execute();
    }

    /**
     * Mirrors like_post with the /cats/unlike_post endpoint and removal messages, including the
     * early return with a warning when no one is logged in.
     */
    void unlike_post(int id) {
        if (Session.currentuser == null) {
            Toasty.warning(context, context.getString(R.string.Login_to_like_posts)).show();
            return;
        }

        JSONObject params = new JSONObject();

        try {
            params.put("post_id", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        Network.Post request = new Network.Post(params, Network.host + "/cats/unlike_post", new Network.onTaskEnd() {
            @Override
            public void onSuccess(JSONObject object) {
                Toasty.normal(context, "Post removed from favorites").show();
            }

            @Override
            public void onFailed(String error) {
                Toasty.normal(context, "Failed to remove post from favourites").show();
            }

            @Override
            public void onTaskEnd(String object) {

            }
        });
        request.execute();
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // The count includes placeholder, reload and ad entries, since each is a CatPost in the
        // same list.
        return data.size();
    }


    // convenience method for getting data at a position
    CatPost getItem(int id) {
        // The index goes straight to List.get, so an index outside 0 to size minus one throws.
        return data.get(id);
    }

    // stores the item click listener
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Callback type stored by setClickListener, taking the tapped view and its adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView text_title, text_age, text_location, text_closed, text_pending, text_status;
        ImageView photo_1, photo_2, photo_3, photo_4, photo_icon;
        ViewPager viewpager;
        View container;
        MaterialButton btn_like, btn_animal_type, btn_post_type;
        DotsIndicator dotsIndicator;
        LinearLayout panel_admin_tools;
        Button btn_approve, btn_decline;
        NativeAdView nativeAdView;
        TextView text_description, text_notice;
        MediaView mediaView;

        /**
         * findViewById returns null for ids the inflated layout lacks, so each binding branch may
         * touch only the views of its own row kind.
         */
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
            btn_animal_type = itemView.findViewById(R.id.btn_animal_type);
            btn_post_type = itemView.findViewById(R.id.btn_post_type);
            panel_admin_tools = itemView.findViewById(R.id.panel_admin_tools);
            btn_approve = itemView.findViewById(R.id.btn_approve);
            btn_decline = itemView.findViewById(R.id.btn_decline);
            photo_icon = itemView.findViewById(R.id.photo_icon);
            text_notice = itemView.findViewById(R.id.text_notice);
            text_closed = itemView.findViewById(R.id.text_closed);
            text_pending = itemView.findViewById(R.id.text_pending);

            // text_status is looked up only when the admin panel exists, and both start hidden, so
            // a row shows admin tools only after onBindViewHolder turns them on.
            if (panel_admin_tools != null) {
                text_status = itemView.findViewById(R.id.text_status);
                panel_admin_tools.setVisibility(View.GONE);
                text_status.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
        }
    }
}
