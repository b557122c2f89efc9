/*
 * Lists every installed activity that accepts an ACTION_SEND of an image and passes the tapped
 * entry to the host activity before closing. onCreate queries the PackageManager, wraps each match
 * in a Shareitem and binds the list through ShareListAdapter. onItemClick maps the tapped position
 * back into that same list. The host Activity must implement OnDialogInteractionListener, because
 * onCreate casts it.
 */
package de.jalviria.subliminal.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.adapters.ShareListAdapter;
import de.jalviria.subliminal.models.Module;
import de.jalviria.subliminal.models.Shareitem;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener{


    public Module module;
    public Activity c;
    ListView lvShareitems;
    private OnDialogInteractionListener mListener;
    private List<Shareitem> shareitems;

    public ShareDialog(Activity mContext, Module module) {
        super(mContext);
        this.module = module;
        this.c = mContext;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes shareitems directly, which holds because the adapter was built from
        // this list in the same order.
        mListener.shareSelected(shareitems.get(position));
        Log.d("Kyo", shareitems.get(position).getName());
        cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share);
        mListener = (OnDialogInteractionListener) c;

        // the installed apps that take a shared image
        lvShareitems = (ListView) findViewById(R.id.lvShareitems);
        shareitems = new ArrayList<>();
        PackageManager pm = c.getPackageManager();
        for (ResolveInfo app : pm.queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("image/*"), 0)) {
            // The id is the list size before adding, so ids run 0, 1, 2 and match list positions.
            shareitems.add(new Shareitem(shareitems.size(), app.loadLabel(pm).toString(), app.loadIcon(pm), app.activityInfo.packageName, 1));
        }

        ShareListAdapter adapter = new ShareListAdapter(c, R.layout.listitem_share, shareitems);

        lvShareitems.setVisibility(View.VISIBLE);
        lvShareitems.setAdapter(adapter);
        lvShareitems.setOnItemClickListener(this);

        mListener = (OnDialogInteractionListener) c;
    }

    /**
     * Reports whether a package with the given name is installed: a lookup that throws
     * NameNotFoundException means false.
     */
    private boolean appInstalled(String uri) {
        PackageManager pm = c.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }

    public void onClick(View v) {}

    public interface OnDialogInteractionListener{
        void shareSelected(Shareitem shareitem);
    }
}
