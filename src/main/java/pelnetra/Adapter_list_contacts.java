/*
 * Renders a list of Contact entries as tappable rows, one per contact channel. getView reuses a
 * recycled row or inflates item_contact, then checks the contact's flags in a fixed order: phone,
 * Telegram, Facebook, WhatsApp, Instagram, none. The matching branch sets the label and icon, plus
 * a click action that calls the matching method on the contact's user with the adapter's context.
 * A none entry hides the icon and gets a click listener that does nothing.
 */
package pelnetra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import classes.Contact;

import com.velbetra.adoptini.R;

import java.util.ArrayList;

public class Adapter_list_contacts extends ArrayAdapter<Contact>  {


    private Context context;
    /**
     * Holds the same list reference that was passed to the superclass.
     */
    ArrayList<Contact> data=new ArrayList<>();

    public boolean is_selection=false;

    public Adapter_list_contacts(@NonNull Context context, int resource, @NonNull  ArrayList<Contact> data) {
        super(context, resource, data);
        this.context=context;
        this.data=data;

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final Contact item=getItem(position);

        if(convertView==null){
            LayoutInflater mInflater = LayoutInflater.from(context);
            // Inflated with a null parent, so the root's layout attributes have no parent to be
            // applied against.
            convertView = mInflater.inflate(R.layout.item_contact, null);
        }

        TextView text=convertView.findViewById(R.id.text);
        ImageView icon=convertView.findViewById(R.id.icon);
        View card=convertView.findViewById(R.id.card);


        // Only the first true flag in this chain decides the row's content.
        if(item.isPhone){
            text.setText(context.getString(R.string.phone));

            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.call));

            // A new listener on each bind replaces the one left by the row's earlier item, so a
            // tap always acts on the current item.
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.user.call_phone(context);
                }
            });


        } else if(item.isTelegram){
            text.setText(context.getString(R.string.telegram));

            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.telegram));


            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.user.open_telegram(context);
                }
            });

        }else if(item.isFb){
            text.setText(context.getString(R.string.facebook));

            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_fb));


            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.user.open_fb(context);
                }
            });
        }else if(item.isWhatsapp){
            text.setText(context.getString(R.string.whatsapp));

            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.whatsapp));


            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.user.open_whatsup(context);
                }
            });

        }else if(item.isInsta){
            text.setText(context.getString(R.string.instagram));

            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_insta));


            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.user.open_insta(context);
                }
            });
        }else if(item.none){
            text.setText(context.getString(R.string.nothing_specified));

            icon.setVisibility(View.GONE);

            // This empty listener still replaces any earlier action on a recycled row.
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        }

        return convertView;
    }
}
