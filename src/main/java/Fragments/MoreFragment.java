/*
 * Builds the More screen: a profile card at the top and a two-column staggered grid of feature
 * tiles. onCreateView creates a fresh item list and adapter, fills the list in setup and then
 * fills the profile card in updateUi from Session.currentuser. updateUi is public and the static
 * instance points at the latest created view, which lets code outside the fragment repaint the
 * card for the current login state. Working tiles start an activity from the fragment's context,
 * while the tiles marked inactive only show a not-available toast.
 */
package Fragments;

import adapters.adapter_more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import classes.More;

import com.velbetra.adoptini.FavouritesPostsActivity;
import com.velbetra.adoptini.FoundPetsActivity;
import com.velbetra.adoptini.HistoryPostsActivity;
import com.velbetra.adoptini.LostPetsActivity;
import com.velbetra.adoptini.MainActivity;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.SearchUsersActivity;
import com.velbetra.adoptini.Session;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

public class MoreFragment extends Fragment {
    /**
     * Assigned only at the end of onCreateView, after setup and updateUi have run, so it is null
     * until the first view exists.
     */
    public static MoreFragment instance;
    View view;
    Context context;
    RecyclerView recyclerView;
    adapter_more adapter_more;
    /**
     * This initial list is replaced in onCreateView, so each new view starts empty and setup's
     * appends never duplicate tiles when the view is recreated.
     */
    ArrayList<More> items = new ArrayList<>();
    CardView card_profile;
    CircleImageView image_profile;
    TextView text_username;
    TextView text_notice;
    ConcatAdapter merged_adapter;

    public MoreFragment() {
        // Required empty public constructor
    }

    public static MoreFragment newInstance() {
        MoreFragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_more, container, false);
        context = getContext();

        recyclerView = view.findViewById(R.id.recyclerView);
        card_profile = view.findViewById(R.id.card_profile);
        image_profile = view.findViewById(R.id.image_profile);
        text_username = view.findViewById(R.id.text_username);
        text_notice = view.findViewById(R.id.text_notice);

        // Two vertical columns; the staggered manager places each tile in whichever column is
        // currently shorter, so tiles of different heights need not line up in rows.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        items = new ArrayList<>();
        adapter_more = new adapter_more(context, items);
        // The grid goes through a ConcatAdapter even though it holds only the one adapter for now.
        merged_adapter = new ConcatAdapter(adapter_more);
        recyclerView.setAdapter(merged_adapter);

        // setup and updateUi both use context, so they must run after it is assigned above.
        setup();
        updateUi();
        instance = this;
        return view;
    }

    /**
     * Each call replaces the card's click listener, so the tap action follows the login state at
     * the time of the last call: a signed-in user gets the profile, anyone else gets the login
     * flow, both through MainActivity.instance.
     */
    public void updateUi() {
        if (Session.currentuser != null) {
            // The bundled profile drawable is shown as a placeholder while the user's picture
            // loads, and stays if it cannot be loaded.
            Picasso.get().load(Session.currentuser.picture).placeholder(R.drawable.image_profile).into(image_profile);
            text_username.setText(Session.currentuser.name);
            text_notice.setText(context.getString(R.string.Show_your_profile));

            card_profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.instance.show_profile();
                }
            });
        } else {
            // Signed out, the card shows the bundled drawable, the anonymous name and a prompt to
            // log in.
            Picasso.get().load(R.drawable.image_profile).into(image_profile);
            text_username.setText(context.getString(R.string.Anonymous));
            text_notice.setText(context.getString(R.string.Tap_here_to_login));

            card_profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.instance.login();
                }
            });
        }
    }

    /**
     * Builds nine tiles and appends them to items without clearing it first, so it relies on
     * onCreateView having just created a new list.
     */
    void setup() {
        // Made final so the anonymous click listeners of the inactive tiles can capture it.
        final String not_available_yet = context.getString(R.string.not_available_yet);
        More find_users = new More();
        find_users.title = context.getString(R.string.find_users);
        find_users.description = context.getString(R.string.find_friends);
        find_users.drawable = R.drawable.search_user;
        find_users.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SearchUsersActivity.class);
                context.startActivity(intent);
            }
        };


        More favourites = new More();
        favourites.title = context.getString(R.string.Favourites);
        favourites.description = context.getString(R.string.publications_that_you_added_to_your_favourites);
        favourites.drawable = R.drawable.heart;
        // Favourites is the only tile that sets a tint colour.
        favourites.drawable_tint = R.color.colorStatusBusy;
        favourites.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, FavouritesPostsActivity.class);
                context.startActivity(intent);
            }
        };

        More history = new More();
        history.title = context.getString(R.string.History);
        history.description = context.getString(R.string.posts_that_you_have_seen);
        history.drawable = R.drawable.history;
        history.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, HistoryPostsActivity.class);
                context.startActivity(intent);
            }
        };

        More lost_pets = new More();
        lost_pets.title = context.getString(R.string.lost_pets);
        lost_pets.description = context.getString(R.string.pets_reported_missing);
        lost_pets.drawable = R.drawable.lost_pet;
        lost_pets.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, LostPetsActivity.class);
                context.startActivity(intent);
            }
        };
        // Lost pets and found pets are the only tiles flagged as new.
        lost_pets.is_new = true;

        More found_pets = new More();
        found_pets.title = context.getString(R.string.found_pets);
        found_pets.description = context.getString(R.string.pets_reported_found);
        found_pets.drawable = R.drawable.pet_found;
        found_pets.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, FoundPetsActivity.class);
                context.startActivity(intent);
            }
        };
        found_pets.is_new = true;

        More sos = new More();
        sos.title = "SOS";
        sos.description = context.getString(R.string.sos_desc);
        sos.drawable = R.drawable.sos;
        sos.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toasty.normal(context, not_available_yet).show();
            }
        };
        // Inactive tiles keep a click listener, but it only shows the not-available toast instead
        // of opening a screen.
        sos.active = false;
        sos.is_new = false;

        More nearby_vets = new More();
        // The fragment's getString resolves the same resource as context.getString while the
        // fragment is attached.
        nearby_vets.title = getString(R.string.Nearby_vets);
        nearby_vets.description = context.getString(R.string.nearby_vets_desc);
        nearby_vets.drawable = R.drawable.map_vets;
        nearby_vets.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toasty.normal(context, not_available_yet).show();
            }
        };
        nearby_vets.active = false;
        nearby_vets.is_new = false;

        More coupling = new More();
        coupling.title = context.getString(R.string.Coupling);
        coupling.description = context.getString(R.string.coupling_desc);
        coupling.drawable = R.drawable.coupling;
        coupling.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toasty.normal(context, not_available_yet).show();
            }
        };
        coupling.active = false;

        More ask_a_vet = new More();
        ask_a_vet.title = context.getString(R.string.ask_a_vet);
        ask_a_vet.description = context.getString(R.string.ask_vet_desc);
        ask_a_vet.drawable = R.drawable.ask_vet;
        ask_a_vet.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toasty.normal(context, not_available_yet).show();
            }
        };
        ask_a_vet.active = false;

        // The order of these adds is the display order, not the build order: find users,
        // favourites, lost pets, found pets and history fill positions 0 to 4, and the four
        // inactive tiles follow at 5 to 8.
        items.add(find_users);
        items.add(favourites);

        items.add(lost_pets);
        items.add(found_pets);

        items.add(history);
        items.add(sos);
        items.add(nearby_vets);
        items.add(coupling);
        items.add(ask_a_vet);

        // One full refresh after all nine tiles are added, instead of a notification per insert.
        adapter_more.notifyDataSetChanged();

    }
}
