/*
 * Shows a bottom sheet listing the options held in a Pickerview_params object. showDialog is the
 * entry point: it links params and fragment in both directions and then shows the sheet.
 * onCreateView opens the sheet fully expanded and fills the list and title from params. Because
 * params is set only through showDialog, a sheet built any other way closes itself at once.
 */
package Fragments;

import pelnetra.adapter_list_pickerview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import classes.Pickerview_params;

import com.velbetra.adoptini.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BottomPickerFragment extends BottomSheetDialogFragment {
    View view;

    public BottomPickerFragment() {
        // Required empty public constructor
    }

    ListView list_view;
    /**
     * Set only by showDialog, which also stores this fragment in params.bottomPickerFragment, so
     * code holding params can reach the open sheet.
     */
    public Pickerview_params params;
    TextView text_title;

    /**
     * Use this instead of calling show() directly, since params must be assigned before
     * onCreateView runs.
     */
    public static void showDialog(FragmentManager fragmentManager, Pickerview_params params){
        BottomPickerFragment fragment = new BottomPickerFragment();
        params.bottomPickerFragment = fragment;
        fragment.params = params;
        fragment.show(fragmentManager, fragment.getTag());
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
        view = inflater.inflate(R.layout.fragment_bottom_picker, container, false);
        // The sheet opens fully expanded rather than at its peek height.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(view.findViewById(R.id.panel_content));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        // params is not saved with the fragment, so a sheet recreated after a rotation or a restore
        // has none and closes.
        if (params == null) {
            dismissAllowingStateLoss();
            return view;
        }

        Context context = getContext();
        // The adapter receives the whole params object, so it can reach both the option data and
        // the sheet.
        adapter_list_pickerview adapter = new adapter_list_pickerview(context, 0, params);
        list_view = view.findViewById(R.id.list_view);
        text_title = view.findViewById(R.id.text_title);

        list_view.setAdapter(adapter);
        text_title.setText(params.title);

        return view;
    }




}
