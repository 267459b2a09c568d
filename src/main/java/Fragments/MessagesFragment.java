/*
 * Shows the signed-in user's received post chats as a horizontal strip above an embedded
 * ChatsFragment panel. onCreateView wires the strip to a ConcatAdapter whose first part holds
 * loading placeholders and whose second part holds the real items, then calls load. load fetches
 * the list over the network and swaps the placeholders for the results, or shows the failure or
 * empty panel, and on a non-empty result opens the first chat. open_chats points the embedded
 * ChatsFragment at one item of the list, and the static instance lets add_post_chat push a new or
 * updated chat to the front from elsewhere.
 */
package Fragments;

import adapters.adapter_post_chats_horizental;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import classes.Post_Chat;

import com.velbetra.adoptini.Network;
import com.velbetra.adoptini.R;
import com.velbetra.adoptini.Session;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFragment extends Fragment {
    /**
     * Points at the fragment whose view was created last, and stays null until the first
     * onCreateView; add_post_chat reads it from static context.
     */
    public static MessagesFragment instance;
    /**
     * Set true by open_chats and false by hide_chats; public so code outside the fragment can read
     * the panel state.
     */
    public boolean chat_panel_is_visible = false;
    adapter_post_chats_horizental adapter_post_chats;
    adapter_post_chats_horizental adapter_post_chats_loading;
    /**
     * Guards load against overlapping requests; set at the start of load and cleared in onTaskEnd,
     * or at once when no user is signed in.
     */
    boolean loading = false;
    View view;
    Context context;
    RecyclerView recyclerView;
    View fragment_chats;

    FrameLayout panel_failed_to_load;
    ImageButton btn_reload;

    ChatsFragment chatsFragment;

    ConcatAdapter concatAdapter;

    ArrayList<Post_Chat> items;
    ArrayList<Post_Chat> items_loading;

    LinearLayout panel_no_messages;

    public MessagesFragment() {
        // Required empty public constructor
    }

    public static MessagesFragment newInstance() {
        MessagesFragment fragment = new MessagesFragment();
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
        view = inflater.inflate(R.layout.fragment_messages, container, false);
        context = getContext();

        // Assigned before items exists further down, which is why add_post_chat checks
        // instance.items as well as instance.
        instance = this;

        recyclerView = view.findViewById(R.id.recyclerView);
        panel_no_messages = view.findViewById(R.id.panel_no_messages_2);
        panel_failed_to_load = view.findViewById(R.id.panel_failed_to_load);
        btn_reload = view.findViewById(R.id.btn_reload);

        // Must run after view is assigned, because init_chat_panel looks up the fragment_chats
        // container inside it.
        init_chat_panel();

        panel_failed_to_load.setVisibility(View.GONE);
        btn_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                load();
            }
        });

        items = new ArrayList<>();
        adapter_post_chats = new adapter_post_chats_horizental(context, this, items);

        items_loading = new ArrayList<>();
        adapter_post_chats_loading = new adapter_post_chats_horizental(context, this, items_loading);

        // The loading adapter comes first, so placeholders appear ahead of the real items in the
        // strip.
        concatAdapter = new ConcatAdapter(adapter_post_chats_loading, adapter_post_chats);

        LinearLayoutManager llm = new LinearLayoutManager(context);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(concatAdapter);

        load();
        return view;
    }

    /**
     * Clears first so that repeated loads never stack placeholders, then adds two slots that both
     * reference the same Post_Chat with is_loading set.
     */
    void loading_holders() {
        items_loading.clear();
        Post_Chat holder = new Post_Chat();
        holder.is_loading = true;

        items_loading.add(holder);
        items_loading.add(holder);
        adapter_post_chats_loading.notifyDataSetChanged();
    }

    void clear_loading_holders() {
        items_loading.clear();
        adapter_post_chats_loading.notifyDataSetChanged();
    }

    void init_chat_panel() {
        chatsFragment = ChatsFragment.newInstance();
        chatsFragment.get_sent = false;

        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_chats, chatsFragment, "fragment_chats_2")
                .commit();

        fragment_chats = view.findViewById(R.id.fragment_chats);
        fragment_chats.setVisibility(View.VISIBLE);
    }

    /**
     * The position indexes items, not the concatenated list where placeholders come first, and an
     * out-of-range value throws from ArrayList.get. For example, after a load returning three
     * chats, open_chats(0) targets the first returned chat.
     */
    public void open_chats(int position_post_chat){
        Post_Chat item = items.get(position_post_chat);
        chatsFragment.post_chat_id = item.id;

        fragment_chats.setVisibility(View.VISIBLE);
        chatsFragment.force_load();
        chat_panel_is_visible = true;
    }

    public void hide_chats(){
        fragment_chats.setVisibility(View.GONE);
        chat_panel_is_visible = false;
    }

    //region data

    public static void add_post_chat(final Post_Chat post_chat){
        // Returns quietly when no view has been created yet, or its activity is gone, so callers
        // need not check.
        if (instance == null || instance.items == null || instance.getActivity() == null)
            return;



        instance.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A chat already listed is removed before being inserted at the front, so it moves
                // up instead of appearing twice; with ids [5, 7, 9], adding id 7 gives [7, 5, 9].
                int index = instance.exists_index(post_chat);
                if (index > -1){
                    instance.items.remove(index);
                }

                instance.items.add(0,post_chat);
                instance.adapter_post_chats.notifyDataSetChanged();

                instance.panel_no_messages.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Linear scan that returns the first position whose id matches, or -1 when none does,
     * including on an empty list.
     */
    public int exists_index(Post_Chat post_chat){
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == post_chat.id)
                return i;
        }
        return -1;
    }

    public void load() {
        // A reload tap while a request is still running does nothing.
        if (loading) return;
        loading = true;


        panel_failed_to_load.setVisibility(View.GONE);
        panel_no_messages.setVisibility(View.GONE);

        // Placeholders go up before the user check, so the no-user branch has to remove them
        // again.
        loading_holders();

        // Without a signed-in user no request is made; the list is emptied and the empty panel is
        // shown instead.
        if (Session.currentuser == null) {
            loading = false;
            clear_loading_holders();

            panel_no_messages.setVisibility(View.VISIBLE);
            items.clear();
            adapter_post_chats.notifyDataSetChanged();
            return;
        }

        Network.Get get = new Network.Get(Network.host + "/cats/get_recevied_messages", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result) {
                // Only onTaskEnd resets the flag; the success and failure handlers leave it alone.
                loading = false;
            }

            @Override
            public void onSuccess(JSONObject object) {
                try {
                    // Any other status leaves the placeholders and the previous items as they are.
                    if (object.getString("status").equals("success")) {
                        JSONArray jsonArray = object.getJSONArray("data");

                        // Results replace the previous list rather than being appended to it.
                        items.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            Gson gson = new Gson();
                            Post_Chat item = gson.fromJson(jsonArray.get(i).toString(), Post_Chat.class);
                            items.add(item);
                        }

                        clear_loading_holders();
                        adapter_post_chats.notifyDataSetChanged();

                        if (jsonArray.length() > 0)
                            panel_no_messages.setVisibility(View.GONE);
                        else
                            panel_no_messages.setVisibility(View.VISIBLE);

                        // Opening the first chat fills the embedded panel as soon as results
                        // arrive.
                        if (jsonArray.length() > 0){
                            open_chats(0);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response is treated like a network failure: placeholders go and
                    // the reload panel appears.
                    e.printStackTrace();
                    clear_loading_holders();
                    panel_failed_to_load.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailed(String result) {
                clear_loading_holders();
                panel_failed_to_load.setVisibility(View.VISIBLE);
            }
        });

        get.usedelay = true;
        get.delay = 3000;
        get.execute();
    }

    //endregion
}
