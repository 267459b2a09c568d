/*
 * Lets the user report a chat by picking a reason from a server-supplied list and adding an
 * optional description. onCreate shows a loading overlay, wires the OK button and calls load(),
 * which fetches the reasons. On a non-empty list, loaded() hides the overlay and fills the picker.
 * The picker's callback stores the chosen index in picked_reason, which report_now() later turns
 * into a reason id for the POST. The chat id comes from the launching intent. Each parsed POST
 * response and each network failure closes the screen.
 */
package com.velbetra.adoptini;

import CustomViews.PickerView;
import CustomViews.RoundBtnView;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import classes.ChatReportReason;
import classes.Pickerview_item;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import dialogs.BottomPickerActivity;
import dialogs.LoadingActivity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Tools;

public class ReportChatActivity extends BaseActivity {
    /**
     * Chat id from the intent extra "id", or -1 when the extra is absent; report_now sends it as
     * chat_id.
     */
    int id;
    /**
     * Stays null until a successful load() response is parsed, and is then filled in server order.
     */
    ArrayList<ChatReportReason> reasons;
    FrameLayout panel_loading_overlay;
    TextInputEditText text_description;
    RoundBtnView btn_ok;
    /**
     * Index into reasons, not a reason id; it starts at 0 to match the initial index 0 that
     * loaded() passes to the picker.
     */
    int picked_reason = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Tools.SetThemeDialog(this);
        setContentView(R.layout.activity_report_chat);
        id = getIntent().getIntExtra("id", -1);

        panel_loading_overlay = findViewById(R.id.panel_loading_overlay);
        // The overlay covers the form until loaded() hides it, so it stays up when the reason
        // request fails or returns a non-success status.
        panel_loading_overlay.setVisibility(View.VISIBLE);
        btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                report_now();
            }
        });
        text_description = findViewById(R.id.text_description);
        // Runs after the views and the OK listener are set, because the callbacks of this request
        // use panel_loading_overlay and the picker view.
        load();
    }

    void load() {
        // Only a "success" status with a non-empty "reasons" array leads to loaded(); each reason
        // element is parsed on its own with Gson.
        Network.Get get = new Network.Get(Network.host + "/cats/get_report_chat_reasons", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result) {
                LoadingActivity.hide();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String status = response.getString("status");
                    if (status.equals("success")) {
                        JSONArray jrecords = response.getJSONArray("reasons");
                        reasons = new ArrayList<>();
                        for (int i = 0; i < jrecords.length(); i++) {
                            ChatReportReason record = new Gson().fromJson(jrecords.get(i).toString(), ChatReportReason.class);
                            reasons.add(record);
                        }
                        // An empty list closes the screen, since no reason could be picked.
                        if (reasons.size() > 0) {
                            loaded();
                        } else {
                            Toasty.error(ReportChatActivity.this, getString(R.string.something_went_wrong)).show();
                            finish();
                        }
                    } else {
                        // A non-success status shows an error but keeps the screen open behind the
                        // overlay; a JSON error in the catch below does the same.
                        Toasty.error(ReportChatActivity.this, getString(R.string.something_went_wrong)).show();
                        Log.e("error", "status");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toasty.error(ReportChatActivity.this, getString(R.string.something_went_wrong)).show();
                    Log.e("error", e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                // A transport failure only shows a toast, so the screen stays open with the
                // overlay still visible.
                Toasty.error(ReportChatActivity.this, getString(R.string.something_went_wrong)).show();
            }
        });

        get.execute();
    }

    void loaded() {
        panel_loading_overlay.setVisibility(View.GONE);
        List<Pickerview_item> items = new ArrayList<>();
        for (int i = 0; i < reasons.size(); i++) {
            Pickerview_item it = new Pickerview_item();
            // Item i of the picker comes from reasons[i], so the index the listener receives can
            // be used directly with reasons.get.
            it.value = reasons.get(i).get();
            items.add(it);
        }

        PickerView pickerView = findViewById(R.id.picker_reason);
        pickerView.init(getString(R.string.Reason), items, 0, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String value, int index) {
                picked_reason = index;
            }
        });
    }

    void report_now() {
        // Guards against a negative index; picked_reason starts at 0 and is otherwise set only
        // from the picker callback.
        if (picked_reason < 0) {
            Toasty.warning(this, getString(R.string.pick_a_reason)).show();
            return;
        }
        // The server gets the id field of the chosen reason: picking index 2 sends
        // reasons.get(2).id.
        int reason_id = reasons.get(picked_reason).id;
        // The dialog shown here is hidden by onTaskEnd once the request ends.
        LoadingActivity.show(this, "...");
        JSONObject jreport = new JSONObject();
        try {
            jreport.put("chat_id", id);
            jreport.put("report_reason_id", reason_id);
            // The description is trimmed and may be empty; a put failure is only logged and the
            // POST still goes out.
            jreport.put("description", text_description.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Network.Post post = new Network.Post(jreport, Network.host + "/cats/report_chat", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result) {
                LoadingActivity.hide();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    String status = response.getString("status");
                    if (status.equals("success")) {
                        String message = response.getString("message");
                        // "already_reported" and "chat_reported" show the same success toast; any
                        // other message shows nothing but still sets RESULT_OK.
                        if (message.equals("already_reported")) {
                            Toasty.success(ReportChatActivity.this, getString(R.string.Post_reported)).show();
                        } else if (message.equals("chat_reported")) {
                            Toasty.success(ReportChatActivity.this, getString(R.string.Post_reported)).show();
                        }
                        // Only a "success" status returns RESULT_OK to the caller.
                        setResult(RESULT_OK);
                    } else {
                        String error = response.getString("error");
                        // The "report_admin" error shows the success toast, but the caller gets no
                        // RESULT_OK on this path.
                        if (error.equals("report_admin")) {
                            Toasty.success(ReportChatActivity.this, getString(R.string.Post_reported)).show();
                        } else {
                            Toasty.error(ReportChatActivity.this, getString(R.string.something_went_wrong)).show();
                        }
                    }
                    // Every parsed response closes the screen; a JSONException in parsing shows an
                    // error and leaves it open.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toasty.error(ReportChatActivity.this, getString(R.string.something_went_wrong)).show();
                }

            }

            @Override
            public void onFailed(String error) {
                Toasty.error(ReportChatActivity.this, getString(R.string.something_went_wrong)).show();
                // Unlike a failure in load(), a failed report also closes the screen.
                finish();
            }
        });

        post.execute();
    }
}
