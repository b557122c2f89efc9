/*
 * Binds shop Modules to rows of the shared listitem_module layout. It adds a category header, a
 * new-item triangle, a special banderole and premium-dependent ownership frames, while hiding the
 * info button and the selection frame. The Activity supplies the inflater, category names,
 * placeholder drawable and title font, and updateData swaps the list that getView and onClick
 * index by position. Row clicks are tagged with their position and forwarded to
 * ModuleListListener.
 */
package de.jalviria.subliminal.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.models.Module;
import de.jalviria.subliminal.utils.Helper;
import de.jalviria.subliminal.utils.ModuleListListener;

import java.util.List;

public class ModuleShopListAdapter extends BaseAdapter implements View.OnClickListener {

    private Activity activity;
    private List<Module> moduleList;
    LayoutInflater inflater;
    /**
     * When false, the ownership and download frames stay hidden on every row whatever the status
     * code.
     */
    private boolean premiumActive = false;
    ModuleListListener mClickListener;
    /**
     * Category names from resources, indexed directly by Module.getCategory() for header rows.
     */
    private String[] categoryStringArray;

    public ModuleShopListAdapter(
            Activity activity,
            List<Module> moduleList,
            boolean premiumActive,
            ModuleListListener mClickListener
    ) {
        this.activity = activity;
        this.moduleList = moduleList;
        this.premiumActive = premiumActive;
        this.categoryStringArray = activity.getResources().getStringArray(R.array.category_names);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mClickListener = mClickListener;
    }

    @Override
    public int getCount() {
        return this.moduleList.size();
    }

    @Override
    public Object getItem(int position) {
        // No items or ids are exposed; onClick looks modules up in moduleList by the stored
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Swaps the list without notifying the list view, so the caller must trigger the redraw.
     */
    public void updateData(List<Module> moduleList) {
        this.moduleList = moduleList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Module module = moduleList.get(position);

        // Recycled rows keep state from the previous module, so each optional element below has
        // its visibility set on every bind.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.listitem_module, parent, false);

        final TextView titleView = (TextView) convertView.findViewById(R.id.tvItemName);
        ImageView coverView = (ImageView) convertView.findViewById(R.id.coverImage);
        ImageView triangleNew = (ImageView) convertView.findViewById(R.id.triangleNew);

        final RelativeLayout rowLayout = (RelativeLayout) convertView.findViewById(R.id.rlListitem);
        rowLayout.setTag(R.id.module_pos, position);
        rowLayout.setOnClickListener(this);

        // FrameLayouts
        final FrameLayout ownedFrame = (FrameLayout) convertView.findViewById(R.id.ownedFrame);
        final FrameLayout downloadingFrame = (FrameLayout) convertView.findViewById(R.id.downloadingFrame);
        final FrameLayout selectedFrame = (FrameLayout) convertView.findViewById(R.id.selectedFrame);

        final ImageButton imageButton = (ImageButton) convertView.findViewById(R.id.ibModuleInfo);
        final TextView tfDuration = (TextView) convertView.findViewById(R.id.tvDuration);
        final TextView tvForm = (TextView) convertView.findViewById(R.id.tvForm);
        imageButton.setTag(R.id.module_pos, position);
        // The info button is tagged but hidden and given no click listener in this adapter, so
        // shop rows open through the row itself.
        imageButton.setVisibility(View.GONE);

        int statusCode = module.getStatusCode();
        // Minutes
        tfDuration.setText(Helper.getMinTimeString(module.getDuration()));
        // Form
        tvForm.setText(Helper.getFormString(module.getForm()));


        final TextView tvGroupHeader = (TextView) convertView.findViewById(R.id.tvGroupHeader);
        final RelativeLayout rlGroupHeader = (RelativeLayout) convertView.findViewById(R.id.rlGroupHeader);
        // Header rows show their category name above the row; for example, category 2 shows the
        // third entry of category_names, so the category must be a valid index into that array.
        if (module.isCategoryHeader()) {
            tvGroupHeader.setText(categoryStringArray[module.getCategory()]);
            rlGroupHeader.setVisibility(View.VISIBLE);
        } else {
            rlGroupHeader.setVisibility(View.GONE);
        }

        // The status codes map differently from the library adapter: 1 and 2 show the downloading
        // frame, 3 shows the owned frame, and any other code shows neither.
        if (premiumActive) {
            switch (statusCode) {
                case 1:
                case 2:
                    ownedFrame.setVisibility(View.GONE);
                    downloadingFrame.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    ownedFrame.setVisibility(View.VISIBLE);
                    downloadingFrame.setVisibility(View.GONE);
                    break;
                default:
                    ownedFrame.setVisibility(View.GONE);
                    downloadingFrame.setVisibility(View.GONE);
                    break;
            }
        } else {
            ownedFrame.setVisibility(View.GONE);
            downloadingFrame.setVisibility(View.GONE);
        }

        selectedFrame.setVisibility(View.GONE);

        // Show new Triangle
        if (module.isNew()) {
            triangleNew.setVisibility(View.VISIBLE);
        } else {
            triangleNew.setVisibility(View.GONE);
        }

        // Show special banderole
        final ImageView triangleAktion = (ImageView) convertView.findViewById(R.id.triangleAktion);
        final TextView tvAktion = (TextView) convertView.findViewById(R.id.tvAktion);
        // A special module replaces the new triangle with the banderole even when isNew() is true,
        // because the triangle is hidden again here.
        if (module.isSpecial()) {
            triangleNew.setVisibility(View.GONE);
            triangleAktion.setVisibility(View.VISIBLE);
            // The banderole text comes from Helper by module id; an empty string or any exception
            // leaves the banderole triangle without text.
            try {
                String tvAktionString = Helper.getModuleSpecialText(module.getId());
                if (tvAktionString.isEmpty()) {
                    tvAktion.setVisibility(View.GONE);
                } else {
                    tvAktion.setText(tvAktionString);
                    tvAktion.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                tvAktion.setVisibility(View.GONE);
            }
        } else {
            triangleAktion.setVisibility(View.GONE);
            tvAktion.setVisibility(View.GONE);
        }

        // CoverImage
        if (module.getCoverimg() == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                coverView.setImageDrawable(activity.getResources().getDrawable(R.color.faded_line_color,null));
            else
                coverView.setImageDrawable(activity.getResources().getDrawable(R.color.faded_line_color));
        } else {
            coverView.setImageDrawable(module.getCoverimg());
        }
        titleView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/plutoconditaliclight.otf"));

        // Module name
        titleView.setText(module.getName());

        return convertView;
    }

    @Override
    public void onClick(View view) {
        // Both tagged views store module_pos, which is unboxed here; other ids fall through the
        // switch untouched.
        int module_pos = (int) view.getTag(R.id.module_pos);
        Module module = moduleList.get(module_pos);
        switch (view.getId()) {
            // LIBRARY VIEW
            case R.id.rlListitem:
                Log.d("kyo", "onClick Open Module");
                mClickListener.onModuleSelected(module, view);
                break;
            case R.id.ibModuleInfo:
                Log.d("kyo", "onClick Info Module");
                mClickListener.onModuleInfo(module, view);
                break;
        }
    }
}
