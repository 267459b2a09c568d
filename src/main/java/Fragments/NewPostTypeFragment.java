/*
 * Bottom sheet that asks the user to pick an animal from Animal.animals and then one of three post
 * types, and then opens NewPostActivity with both choices. onCreateView runs init to resolve the
 * theme colours, setTabs to build the animal row, and setPostTypes to build the type cards, then
 * pins the sheet open. currentTab holds the chosen animal index: selecttab writes it and
 * select_type reads it, and select_type refuses with a warning toast while it is -1. Both rows use
 * each item's loop index as its view id, and selecttab depends on this to find the items again.
 */
package Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import classes.Animal;

import com.velbetra.adoptini.MainActivity;
import com.velbetra.adoptini.NewPostActivity;
import com.velbetra.adoptini.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

public class NewPostTypeFragment extends BottomSheetDialogFragment {

    View view;
    Context context;
    LinearLayout container_types, holder_animals;
    HorizontalScrollView horizontalScrollView;
    String of_;

    /**
     * -1 means no animal has been picked; any other value is an index into Animal.animals.
     */
    int currentTab = -1;

    public static void showDialog(FragmentManager fragmentManager){
        NewPostTypeFragment fragm = new NewPostTypeFragment();
        fragm.show(fragmentManager, fragm.getTag());
    }


    /**
     * param1 and param2 are not stored, so the fragment gets an empty arguments bundle.
     */
    public static NewPostTypeFragment newInstance(String param1, String param2) {
        NewPostTypeFragment fragment = new NewPostTypeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_post_type, container, false);
        context = getContext();

        // Order matters: selecttab, which setTabs calls at its end, paints cards with the colour
        // fields, and those are zero until init has resolved them.
        init();
        setTabs();
        setPostTypes();


        // BottomSheetBehavior.from throws IllegalArgumentException unless panel_content is a
        // CoordinatorLayout child with a BottomSheetBehavior in its layout params.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(view.findViewById(R.id.panel_content));



        // The sheet is opened fully and can be neither dragged nor swiped away, so it closes only
        // through dismiss in select_type or the normal dialog dismissal.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setDraggable(false);
        behavior.setHideable(false);
        behavior.setFitToContents(true);
        behavior.setExpandedOffset(0);

        return view;
    }

    void init(){
        of_ = getString(R.string.of);

        // One TypedValue is reused, so each colour is copied out of data before the next
        // resolveAttribute overwrites it.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.colorTag_back, typedValue, true);
        color_normal = typedValue.data;
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        color_selected = typedValue.data;
        theme.resolveAttribute(R.attr.colorText_primary, typedValue, true);
        color_text_normal = typedValue.data;
        theme.resolveAttribute(R.attr.colorText_white, typedValue, true);
        color_text_selected = typedValue.data;

    }

    void setTabs(){
        holder_animals = view.findViewById(R.id.holder_animals);
        horizontalScrollView = view.findViewById(R.id.horizontalScrollView);
        holder_animals.removeAllViews();

        LayoutInflater vi = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Each item's id is set to its index i, and selecttab later finds the same item with
        // holder_animals.findViewById(i).
        for (int i = 0; i < Animal.animals.size(); i++) {



            View item = vi.inflate(R.layout.item_animal_btn, null);
            CardView card = item.findViewById(R.id.card);
            TextView title = item.findViewById(R.id.title);
            ImageView icon = item.findViewById(R.id.icon);

            Animal animal = Animal.animals.get(i);
            title.setText(animal.get());
            item.setId(i);

            icon.setImageResource(animal.icon);

            holder_animals.addView(item);

            // Only active animals get a click listener; inactive ones stay in the row but cannot
            // be chosen, and selecttab dims them.
            if(animal.active){
                // The loop variable is copied into an effectively final local so the anonymous
                // listener can capture it.
                int index = i;
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selecttab(index);
                    }
                });
            }


        }
        // Passing -1 matches no item, so every card is painted in the normal colours, nothing is
        // scrolled, and currentTab stays -1 until the user taps an animal.
        selecttab(-1);

    }

    /**
     * Repaints every item rather than only the old and new selection. For example, with three
     * animals and tabId 1, card 1 gets colorPrimary with white text and icon tint, while cards 0
     * and 2 get colorTag_back with the primary text colour.
     */
    void selecttab(int tabId){
        currentTab = tabId;
        for (int i = 0; i < Animal.animals.size(); i++) {

            View item = holder_animals.findViewById(i);
            CardView card = item.findViewById(R.id.card);
            TextView title = item.findViewById(R.id.title);
            ImageView icon = item.findViewById(R.id.icon);


            if(i == tabId){

                // Scrolls so the selected item sits half its width from the left edge. For
                // example, an item at left 300 with width 120 scrolls the row to x 240.
                horizontalScrollView.smoothScrollTo(item.getLeft() - (item.getWidth()/2), 0);
                card.setCardBackgroundColor(color_selected);
                title.setTextColor(color_text_selected);
                icon.setColorFilter(color_text_selected);
            }else {
                card.setCardBackgroundColor(color_normal);
                title.setTextColor(color_text_normal);
                icon.setColorFilter(color_text_normal);
            }

            // Inactive animals are drawn at 20% opacity on every repaint.
            if(!Animal.animals.get(i).active){
                item.setAlpha(0.2f);
            }


            // The selected title keeps the selected text colour set above.
            if(i != tabId) title.setTextColor(color_text_normal);

        }

    }


    /**
     * The three lists are parallel and indexed alike: 0 is adoption, 1 lost, 2 found. That index
     * is what select_type sends as the "type" extra.
     */
    void setPostTypes(){


        container_types = view.findViewById(R.id.container_types);

        container_types.removeAllViews();

        LayoutInflater vi = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> descriptions = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();

        titles.add(context.getString(R.string.For_adoption));
        descriptions.add(context.getString(R.string.offer_for_adoption));
        icons.add(R.drawable.adoption);

        titles.add(context.getString(R.string.Lost));
        descriptions.add(context.getString(R.string.report_lost_desc));
        icons.add(R.drawable.lost_pet);

        titles.add(context.getString(R.string.Found));
        descriptions.add(context.getString(R.string.report_found_desc));
        icons.add(R.drawable.pet_found);


        for (int i = 0; i < titles.size(); i++) {


            View item = vi.inflate(R.layout.item_post_type, null);
            CardView card = item.findViewById(R.id.card);
            TextView title = item.findViewById(R.id.title);
            TextView description = item.findViewById(R.id.description);
            ImageView icon = item.findViewById(R.id.icon);

            title.setText(titles.get(i));
            description.setText(descriptions.get(i));

            // These ids 0 to 2 live in container_types, separate from the animal items with the
            // same ids in holder_animals.
            item.setId(i);

            icon.setImageResource(icons.get(i));

            container_types.addView(item);


            int index = i;
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    select_type(index);
                }
            });

        }

    }

    /**
     * Sends the id of the chosen Animal, not its list index, as "animal_id", and the post type
     * index 0 to 2 as "type".
     */
    void select_type(int postType){

        if(currentTab == -1){
            Toasty.warning(context, context.getString(R.string.Select_animal_type_first)).show();
            return;
        }

        Intent intent = new Intent(context, NewPostActivity.class);


        intent.putExtra("animal_id",    Animal.animals.get(currentTab).id);
        intent.putExtra("type",         postType);

        // The activity is started through the static MainActivity.instance, which must already be
        // set, and the sheet is dismissed afterwards.
        MainActivity.instance.startActivity(intent);
        dismiss();

    }



    /**
     * Colour ints resolved from theme attributes in init. They are used by selecttab for the
     * selected and unselected card states.
     */
    int color_normal;
    int color_selected;
    int color_text_normal;
    int color_text_selected;
}
