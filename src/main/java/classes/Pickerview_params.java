/*
 * Pickerview_params bundles what a bottom picker needs: its items, title, selection mode, selected
 * index and listener callbacks.
 */
package classes;

import Fragments.BottomPickerFragment;

import dialogs.BottomPickerActivity;

import java.util.List;

public class Pickerview_params {
    public List<Pickerview_item> items;
    public boolean is_selection;
    public BottomPickerActivity.Listener listener;
    public BottomPickerActivity.Listener listner_extra;
    public String title;
    public BottomPickerFragment bottomPickerFragment;
    public int selected_index;
}
