/*
 * Hosts two ChatsFragment lists, one for received and one for sent conversations, and switches
 * between them with two card tabs. onCreateView configures both children with their texts, adds
 * them in one transaction, resolves the theme colours in init and then restores the last tab from
 * Settings. set_tab recolours the cards, shows the chosen container and hides the other, either at
 * once or with a 300 ms cross-fade, and stores the index for next time. can_change_tab blocks card
 * taps until a switch has finished.
 */
package Fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.velbetra.adoptini.R;
import com.velbetra.adoptini.Settings;

public class MessagingContainerFragment extends Fragment {

    View view;
    Context context;
    View view_received_messages;
    View view_sent_messages;

    /**
     * These two arrays are parallel: card tabs[i] shows container tab_fragments[i], so index 0 is
     * received and 1 is sent, matching the default of 0 read from Settings.
     */
    int[] tabs = new int[]{R.id.tab_received, R.id.tab_sent};
    int[] tab_fragments = new int[]{R.id.fragment_received_messages, R.id.fragment_sent_messages};
    /**
     * Stays false until the first set_tab finishes, and during an animated switch until the
     * fade-out handler runs.
     */
    boolean can_change_tab = false;

    public MessagingContainerFragment() {
        // Required empty public constructor
    }

    public static MessagingContainerFragment newInstance() {
        MessagingContainerFragment fragment = new MessagingContainerFragment();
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
        view = inflater.inflate(R.layout.fragment_messaging_container, container, false);
        context = getContext();

        ChatsFragment received_messages = ChatsFragment.newInstance();
        received_messages.get_received = true;
        received_messages.notice_1_text = getString(R.string.You_haven_received_any_messages_yet);
        received_messages.notice_2_text = getString(R.string.no_messages_desc);
        received_messages.title_text = getString(R.string.Conversations_related_to_your_posts);

        ChatsFragment sent_messages = ChatsFragment.newInstance();
        sent_messages.get_sent = true;
        sent_messages.notice_1_text = getString(R.string.You_haven_contacted_anyone_yet);
        sent_messages.notice_2_text = getString(R.string.chat_desc);
        sent_messages.title_text = getString(R.string.Conversations_you_started);

        getChildFragmentManager().beginTransaction()
            .replace(R.id.fragment_received_messages, received_messages, "fragment_received_messages")
            .replace(R.id.fragment_sent_messages, sent_messages, "fragment_sent_messages")
            .commit();

        view_received_messages = view.findViewById(R.id.fragment_received_messages);

        view_sent_messages = view.findViewById(R.id.fragment_sent_messages);
        view_sent_messages.setVisibility(View.VISIBLE);
        view_sent_messages.setVisibility(View.GONE);

        // init has to run before set_tab, because set_tab paints the cards with the colours init
        // resolves.
        init();

        // Restores without animation. Because curent_tab starts again at -1 with each new view,
        // any stored index gets applied. A stored value outside 0..1 marks no tab and hides both
        // containers.
        curent_tab = -1;
        set_tab(Settings.getInt("messaging_last_tab", 0), false);

        return view;
    }

    int color_normal, color_selected;
    int color_text_normal, color_text_selected;

    /**
     * One TypedValue is reused for every lookup; each resolveAttribute overwrites its data, so
     * each colour is copied into its field straight after its own call.
     */
    void init() {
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

    int curent_tab = -1;

    /**
     * An index equal to the current tab returns before anything is saved or repainted; otherwise
     * the index is stored first, then the cards and containers are updated.
     */
    void set_tab(final int index, boolean animate) {
        if (index == curent_tab) return;
        Settings.setInt("messaging_last_tab",index);

        curent_tab = index;
        can_change_tab = false;

        for (int i = 0; i < tabs.length; i++) {
            int tab = tabs[i];

            final CardView cardView = view.findViewById(tab);
            TextView tv_title = cardView.findViewById(R.id.text_title);

            final int tab_selected = i;
            // The listener is attached again on every call, each capturing its own loop index, and
            // ignores taps while can_change_tab is false.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!can_change_tab) return;
                    set_tab(tab_selected, true);
                }
            });

            final View fragment = view.findViewById(tab_fragments[i]);

            //---------------------------------------------------------------
            if (i == index) {
                cardView.setCardBackgroundColor(color_selected);
                tv_title.setTextColor(color_text_selected);

                if (!animate) {
                    fragment.setVisibility(View.VISIBLE);
                } else {
                    // Alpha is set to 0 before the view becomes visible so the fade starts from
                    // transparent.
                    fragment.setAlpha(0);
                    fragment.animate().alpha(1).setDuration(300).start();
                    fragment.setVisibility(View.VISIBLE);
                }

            } else {
                cardView.setCardBackgroundColor(color_normal);
                tv_title.setTextColor(color_text_normal);

                if (!animate) {
                    fragment.setVisibility(View.GONE);
                } else {
                    fragment.setAlpha(1);
                    fragment.animate().alpha(0).setDuration(300).start();
                    // The outgoing container stays visible while it fades out, and is only set to
                    // GONE by the handler below.
                    fragment.setVisibility(View.VISIBLE);

                    // The 300 ms delay matches the animation duration, so the container disappears
                    // just as its fade ends; with two tabs each switch posts exactly one such
                    // handler, which also re-enables taps.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fragment.setVisibility(View.GONE);
                            can_change_tab = true;
                        }
                    }, 300);
                }

            }
        }

        // An immediate switch has nothing to wait for, so taps are re-enabled at once.
        if (!animate) can_change_tab = true;

    }
}
