/*
 * ArrayAdapter that fills listitem_share rows with a Shareitem's name and icon, reading the items
 * from the list passed to the three-argument constructor.
 */
package de.jalviria.subliminal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.models.Shareitem;

import java.util.List;

public class ShareListAdapter extends ArrayAdapter<Shareitem> {

    /**
     * Set only by the three-argument constructor; getView reads its rows from here.
     */
    List<Shareitem> items;

    public ShareListAdapter(Context context, int resource) {
        super(context, resource);
    }

    public ShareListAdapter(Context context, int resource, List<Shareitem> items) {
        super(context, resource, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Shareitem item = items.get(position);

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_share, null);

        // A null entry leaves the row as it was inflated or last bound.
        if (item != null) {
            TextView appname = (TextView) convertView.findViewById(R.id.tvSharename);
            ImageView appicon = (ImageView) convertView.findViewById(R.id.ivShareicon);

            appname.setText(item.getName());
            appicon.setImageDrawable(item.getImage());
        }

        return convertView;
    }

}
