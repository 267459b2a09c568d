/*
 * Collects and uploads a request to change the user's account type. setup wires the type picker,
 * the name watchers and the clinic switch. Choosing the first type reveals the form container, and
 * each name edit rebuilds the display-name picker. submit checks names, clinic name and photos,
 * then posts the form JSON plus the first image of each photo view. On a success status it marks
 * the session user's change as pending, saves the session and finishes with RESULT_OK.
 */
package com.velbetra.adoptini;

import CustomViews.PhotosView;
import CustomViews.PickerView;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import classes.Pickerview_item;
import classes.PostFile;

import com.google.android.material.textfield.TextInputEditText;

import dialogs.BottomPickerActivity;
import dialogs.LoadingActivity;

import es.dmoral.toasty.Toasty;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileAccountTypeActivity extends BaseActivity {

    PickerView picker_type, picker_displayname;
    SwitchCompat switch_have_clinic;
    TextInputEditText text_fullname_first, text_fullname_last, text_clinic_name, text_letter;
    TextView note_clinic;
    LinearLayout container;
    PhotosView photosView_avn, photosView_diplome, photosView_id;
    /**
     * Chosen type index: -1 before any choice, 0 once the first entry is picked; changed_type
     * reads it to show or hide the container.
     */
    int current_type = -1;
    /**
     * Trimmed names cached by name_changed; submit validates these instead of rereading the
     * fields.
     */
    String fullname_first = "", fullname_last = "";
    /**
     * Index into the display-name options built by name_changed, or -1 while either name is empty;
     * posted as display_name_as.
     */
    int selected_name_display = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_account_type);

        container = findViewById(R.id.container);
        photosView_avn = findViewById(R.id.photosView_avn);
        photosView_diplome = findViewById(R.id.photosView_diplome);
        photosView_id = findViewById(R.id.photosView_id);

        // The avn and diploma views get code_off 50 and 100, while the identity view keeps its
        // existing code_off; all three get max_size 1200.
        photosView_avn.init(this, "");
        photosView_avn.code_off = 50;
        photosView_avn.max_size = 1200;
        photosView_diplome.init(this, "");
        photosView_diplome.code_off = 100;
        photosView_diplome.max_size = 1200;
        photosView_id.init(this, "");
        photosView_id.max_size = 1200;

        findViewById(R.id.btn_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        setup();
    }

    void setup() {
        picker_type = findViewById(R.id.picker_type);
        picker_displayname = findViewById(R.id.picker_displayname);
        switch_have_clinic = findViewById(R.id.switch_have_clinic);
        text_fullname_first = findViewById(R.id.text_fullname_first);
        text_fullname_last = findViewById(R.id.text_fullname_last);
        text_clinic_name = findViewById(R.id.text_clinic_name);
        text_letter = findViewById(R.id.text_letter);
        note_clinic = findViewById(R.id.note_clinic);

        text_fullname_first.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                name_changed();
            }
        });

        text_fullname_last.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                name_changed();
            }
        });

        ArrayList<Pickerview_item> pickerview_items = new ArrayList<>();
        Pickerview_item pItem = new Pickerview_item();
        pItem.value = getString(R.string.Veterinarian);
        pItem.icon_no_tint = true;
        pItem.icon = getResources().getDrawable(R.drawable.vet);
        pickerview_items.add(pItem);

        pItem = new Pickerview_item();
        pItem.value = getString(R.string.Animal_shelter);
        pItem.icon_no_tint = true;
        pItem.icon = getResources().getDrawable(R.drawable.refuge);
        pickerview_items.add(pItem);

        // Starts at index -1, so nothing is selected; picking the second entry shows a
        // not-available toast and resets the picker to current_type, so only the first entry ever
        // sticks.
        picker_type.init(getString(R.string.Account_type), pickerview_items, -1, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String value, int position) {
                if (position == 0) {
                    current_type = position;
                    changed_type();
                } else if (position == 1) {
                    Toasty.normal(EditProfileAccountTypeActivity.this, getString(R.string.not_available_yet)).show();
                    picker_type.setValue(current_type);
                }
            }
        });

        switch_have_clinic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    text_clinic_name.setVisibility(View.VISIBLE);
                    note_clinic.setVisibility(View.VISIBLE);
                } else {
                    text_clinic_name.setVisibility(View.GONE);
                    note_clinic.setVisibility(View.GONE);
                }
            }
        });
        // Toggling on then off forces the listener to run with false, hiding the clinic name and
        // note even when the switch started unchecked, because setChecked notifies only on a real
        // change.
        switch_have_clinic.setChecked(true);
        switch_have_clinic.setChecked(false);
        // current_type is still -1 here, so the container stays hidden until a type is chosen.
        changed_type();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each result, with its request code, is handed to all three photo views.
        photosView_avn.onResult(requestCode, resultCode, data);
        photosView_diplome.onResult(requestCode, resultCode, data);
        photosView_id.onResult(requestCode, resultCode, data);
    }

    /**
     * Runs after every edit to either name field and rebuilds the display-name picker from
     * scratch.
     */
    void name_changed() {
        fullname_first = text_fullname_first.getText().toString().trim();
        fullname_last = text_fullname_last.getText().toString().trim();


        ArrayList<Pickerview_item> pickerview_items = new ArrayList<>();

        // Options exist only when both names are non-empty; for Ana and Lee the list is Ana Lee,
        // Lee Ana, Ana, Lee at indexes 0 to 3.
        if (fullname_first.length() > 0 && fullname_last.length() > 0) {
            Pickerview_item pItem = new Pickerview_item();
            pItem.value = fullname_first + " " + fullname_last;
            pickerview_items.add(pItem);

            pItem = new Pickerview_item();
            pItem.value = fullname_last + " " + fullname_first;
            pickerview_items.add(pItem);

            pItem = new Pickerview_item();
            pItem.value = fullname_first;
            pickerview_items.add(pItem);

            pItem = new Pickerview_item();
            pItem.value = fullname_last;
            pickerview_items.add(pItem);
        }

        // Every rebuild resets the choice to index 0, so editing a name after choosing another
        // form brings the selection back to first-then-last.
        if (pickerview_items.size() > 0) {
            selected_name_display = 0;
        } else {
            selected_name_display = -1;
        }

        picker_displayname.init(getString(R.string.Display_name_as), pickerview_items, selected_name_display, new BottomPickerActivity.Listener() {
            @Override
            public void onItemClick(String value, int position) {
                selected_name_display = position;
            }
        });
    }

    /**
     * Only -1 and 0 are handled; any other value leaves the container's visibility unchanged.
     */
    void changed_type() {
        if (current_type == -1) {
            container.setVisibility(View.GONE);
        } else if (current_type == 0) { //vet
            container.setVisibility(View.VISIBLE);
        }
    }

    void submit() {
        // Returns silently while no type is selected; each later check stops at the first missing
        // item with a warning toast.
        if (picker_type.current_index == -1) return;
        if (fullname_first.length() == 0) {
            Toasty.warning(this, getString(R.string.Required) + ": " + getResources().getString(R.string.First_Name)).show();
            return;
        }
        if (fullname_last.length() == 0) {
            Toasty.warning(this, getString(R.string.Required) + ": " + getResources().getString(R.string.Last_Name)).show();
            return;
        }
        if (switch_have_clinic.isChecked() && text_clinic_name.getText().toString().trim().length() == 0) {
            Toasty.warning(this, getString(R.string.Required) + ": " + getResources().getString(R.string.Clinic_name)).show();
            return;
        }
        // The avn and identity photos are required, while the diploma photo is optional.
        if (photosView_avn.images_count == 0) {
            Toasty.warning(this, getString(R.string.Please_add) + ": " + getResources().getString(R.string.avn)).show();
            return;
        }
        if (photosView_id.images_count == 0) {
            Toasty.warning(this, getString(R.string.Please_add) + ": " + getResources().getString(R.string.A_photo_of_your_identity_card)).show();
            return;
        }
        String[] types = new String[]{"vet", "animal_shelter"};
        // current_index maps directly onto this array: 0 gives vet, 1 gives animal_shelter.
        String changing_to = types[picker_type.current_index];
        LoadingActivity.show(this, getString(R.string.Submitting));

        // If a put throws, the stack trace is printed and the request goes on with whatever keys
        // were already added.
        JSONObject data = new JSONObject();
        try {
            data.put("changing_to", changing_to);
            data.put("display_name_as", selected_name_display);
            data.put("full_name_first", fullname_first);
            data.put("full_name_last", fullname_last);
            data.put("have_clinic", switch_have_clinic.isChecked());
            data.put("clinic_name", text_clinic_name.getText().toString().trim());
            data.put("letter", text_letter.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<PostFile> post_files = new ArrayList<>();
        // The same JSON travels twice: as a UTF-8 file part named json_bytes and as the data
        // argument of the upload.
        byte[] data_bytes = data.toString().getBytes(StandardCharsets.UTF_8);
        post_files.add(new PostFile(data_bytes, "json_bytes", "json_bytes"));
        // Only the first bitmap of each photo view is sent, converted by bitmap_to_bytes with 100
        // as its second argument.
        post_files.add(new PostFile(photosView_avn.bitmap_to_bytes(photosView_avn.bitmaps[0], 100), "avn", "avn"));
        if (photosView_diplome.images_count > 0)
            post_files.add(new PostFile(photosView_diplome.bitmap_to_bytes(photosView_diplome.bitmaps[0], 100), "diplome", "diplome"));
        post_files.add(new PostFile(photosView_id.bitmap_to_bytes(photosView_id.bitmaps[0], 100), "identity", "identity"));


        // Copies the list into the array the upload takes; it holds 3 entries, or 4 when a diploma
        // photo exists.
        PostFile[] postFiles = new PostFile[post_files.size()];
        for (int i=0; i<post_files.size(); i++) {
            postFiles[i] = post_files.get(i);
        }
        // The same endpoint is passed in both URL positions.
        Network.PostWithFiles postWithFiles = new Network.PostWithFiles(
                postFiles, data,
                Network.host + "/cats/change_account_type",
                Network.host + "/cats/change_account_type",
                new Network.onTaskEnd() {
                    @Override
                    public void onTaskEnd(String response) {

                    }
                    // The loading dialog is hidden here and in onFailed, because onTaskEnd does
                    // nothing in this callback.
                    @Override
                    public void onSuccess(JSONObject response) {
                        LoadingActivity.hide();
                        try {
                            // changing_to is captured from the enclosing submit call; the pending
                            // flag and target are written to the session user and persisted with
                            // Session.saveState before finishing.
                            if (response.getString("status").equals("success")) {
                                setResult(RESULT_OK);
                                Session.currentuser.account_type_change_pending = true;
                                Session.currentuser.account_type_change_to = changing_to;
                                Session.saveState();
                                finish();
                            } else {
                                Toasty.error(EditProfileAccountTypeActivity.this, getString(R.string.something_went_wrong)).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toasty.error(EditProfileAccountTypeActivity.this, getString(R.string.something_went_wrong)).show();
                        }
                    }

                    @Override
                    public void onFailed(String errorMessage) {
                        LoadingActivity.hide();
                        Toasty.error(EditProfileAccountTypeActivity.this, getString(R.string.something_went_wrong)).show();
                    }
                });
        postWithFiles.delay = 2000;
        postWithFiles.usedelay = true;
        postWithFiles.execute();
    }
}
