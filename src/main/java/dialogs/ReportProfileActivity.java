/*
 * Lets the user report a profile, following the same flow as the post report dialog. show() passes
 * the profile id, and onCreate shows the form behind a loading panel while load() fetches the
 * profile report reasons. loaded() hides the panel and lists those reasons in the picker, in the
 * same order as reasons, so a picker position can be used directly as a reasons index.
 * report_now() shows the LoadingActivity overlay, posts profile_id, report_reason_id and the
 * trimmed description, then shows a toast with the server's answer and closes.
 */
package dialogs;

import CustomViews.PickerView;
import CustomViews.RoundBtnView;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import classes.Pickerview_item;
import classes.UserReportReason;

import com.velbetra.adoptini.BaseActivity;
import com.velbetra.adoptini.Network;
import com.velbetra.adoptini.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Tools;

public class ReportProfileActivity extends BaseActivity {
    /**
     * Index into reasons. It starts at 0 to match the picker's initial position given to init, so
     * the first reason counts as chosen until the user picks another.
     */
    int picked_reason = 0;
    FrameLayout panel_loading_overlay;

    ArrayList<UserReportReason> reasons;
    TextInputEditText text_description;

    RoundBtnView btn_ok;

    /**
     * Profile id from the intent, or -1 if the extra was not passed.
     */
    int id;

    // ---------------------------- show
    public static void show (Context context, int profile_id) {
        Intent intent = new Intent(context, ReportProfileActivity.class);
        intent.putExtra("id", profile_id);
        context.startActivity(intent);
    }

    // ---------------------------- onCreate
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set theme
        Tools.SetThemeDialog(this);

        // set layout
        setContentView(R.layout.activity_report_profile);

        // get profile id
        id = getIntent().getIntExtra("id", -1);

        // get loading overlay panel
        panel_loading_overlay = findViewById(R.id.panel_loading_overlay);
        // Covers the form while reasons load; only loaded() hides it.
        panel_loading_overlay.setVisibility(View.VISIBLE);

        // get btn
        btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report_now();
            }
        });

        // get text_description
        text_description = findViewById(R.id.text_description);

        // load
        load();
    }

    // ---------------------------- load
    void load () {
        // get reasons
        new Network.Get(Network.host + "/cats/get_report_profile_reasons", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result) {
                // Closes any open LoadingActivity overlay. The in-layout panel is separate and is
                // only hidden by loaded().
                LoadingActivity.hide();
            }

            @Override
            public void onSuccess(JSONObject result_object) {
                try {
                    String status = result_object.getString("status");
                    if (status.equals("success")) {
                        JSONArray reasons_array = result_object.getJSONArray("reasons");
                        // Replaced on each successful response. Its element order is the order
                        // that picker positions refer to.
                        reasons = new ArrayList<UserReportReason>();

                        for (int i = 0; i < reasons_array.length(); i++) {
                            String r = reasons_array.get(i).toString();
                            // Parses each element's JSON text with Gson into a UserReportReason,
                            // whose id is later sent to the server.
                            UserReportReason report_reason = new Gson().fromJson(r, UserReportReason.class);
                            reasons.add(report_reason);
                        }

                        // With no reasons there is nothing to choose, so the dialog shows an error
                        // and closes rather than showing an empty picker.
                        if (reasons.size() > 0) {
                            loaded ();
                            return;
                        }
                        // something went wrong
                        Toasty.error(ReportProfileActivity.this, getString(R.string.something_went_wrong)).show();
                        finish();
                    } else {
                        // something went wrong
                        Toasty.error(ReportProfileActivity.this, getString(R.string.something_went_wrong)).show();
                        // A non-success status keeps the dialog open, with the loading panel still
                        // showing.
                        Log.e("error", "status");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // something went wrong
                    Toasty.error(ReportProfileActivity.this, getString(R.string.something_went_wrong)).show();
                    Log.e("error", e.getMessage());
                }

            }

            @Override
            public void onFailed(String result) {
                Toasty.error(ReportProfileActivity.this, getString(R.string.something_went_wrong)).show();
            }
        }).execute();
    }

    // ---------------------------- loaded
    void loaded () {
        // hide loading overlay panel
        panel_loading_overlay.setVisibility(View.GONE);

        // One picker item per reason, holding the text from get(), so item i stands for
        // reasons.get(i).
        List<Pickerview_item> items = new ArrayList<Pickerview_item>();
        for (int i = 0; i < reasons.size(); i++) {
            String name = reasons.get(i).get();
            Pickerview_item pitem = new Pickerview_item();
            pitem.value = name;
            items.add(pitem);
        }

        // reasons
        PickerView reasons_picker = findViewById(R.id.picker_reason);
        reasons_picker.init(getString(R.string.Reason), items, 0, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String value, final int pos) {
                // The chosen position is stored for report_now. For example, with reasons A, B, C,
                // picking C stores 2 and sends C's id.
                picked_reason = pos;
            }
        });
    }

    // ---------------------------- report_now
    void report_now () {
        // Rejects a negative position before it is used to index reasons.
        if (picked_reason < 0) {
            Toasty.warning(ReportProfileActivity.this, getString(R.string.pick_a_reason)).show();
            return;
        }
        int reason_id = reasons.get(picked_reason).id;

        // A non-empty text keeps the overlay's text view visible until onTaskEnd hides the
        // overlay.
        LoadingActivity.show(ReportProfileActivity.this, "...");
        final JSONObject params = new JSONObject();

        try {
            params.put("profile_id", id);
            params.put("report_reason_id", reason_id);
            // The trimmed description is sent even when empty; the reason is the only required
            // input.
            params.put("description", text_description.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new Network.Post(params, Network.host + "/cats/report_profile", new Network.onTaskEnd() {
            @Override
            public void onTaskEnd(String result) {
                LoadingActivity.hide();
            }

            @Override
            public void onSuccess(JSONObject result_object) {
                try {
                    String status = result_object.getString("status");
                    if (status.equals("success")) {
                        String message = result_object.getString("message");
                        // Both already_reported and profile_reported lead to the same success
                        // toast. Any other message shows no toast, but the dialog still finishes.
                        if (message.equals("already_reported")) {
                            Toasty.success(ReportProfileActivity.this, getString(R.string.Profile_reported)).show();
                        } else if (message.equals("profile_reported")) {
                            Toasty.success(ReportProfileActivity.this, getString(R.string.Profile_reported)).show();
                        }
                    } else {
                        String error = result_object.getString("error");
                        if (error.equals("report_admin")) {
                            // A report_admin error gets a success toast with ":)" instead of the
                            // Profile_reported text.
                            Toasty.success(ReportProfileActivity.this, ":)").show();
                        } else {
                            // something went wrong
                            Toasty.error(ReportProfileActivity.this, getString(R.string.something_went_wrong)).show();
                        }
                    }
                    // Runs for every status as long as the message or error key is present. If the
                    // key is absent, getString throws JSONException first, and the dialog stays
                    // open.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailed(String result) {
                // something went wrong
                Toasty.error(ReportProfileActivity.this, getString(R.string.something_went_wrong)).show();
            }
        }).execute();
    }
}
