/*
 * Lists shop modules under a search bar, filtering what the host supplies and marking new and
 * special entries. The host must implement OnFragmentInteractionListener. onCreateView asks it for
 * data through onPurchaseModulesResume, and every text change in the search bar goes to it through
 * newSearchFilter, so the host decides when to call updateAvailableModules with the list and the
 * filter. That method drops modules by filter, starter id, premium status and special status,
 * marks category headers, and then either creates a ModuleShopListAdapter whose row callbacks open
 * module info with the current scroll position, or refreshes the existing adapter.
 * updateSearchbarText sets the text without starting that round trip.
 */
package de.jalviria.subliminal.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.adapters.ModuleShopListAdapter;
import de.jalviria.subliminal.models.Module;
import de.jalviria.subliminal.models.User;
import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.FragmentType;
import de.jalviria.subliminal.utils.Helper;
import de.jalviria.subliminal.utils.ModuleListListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchase Module List Fragment
 */
public class PurchaseModules extends Fragment implements TextWatcher
{

    /**
     * Host activity, set in onAttach and cleared in onDetach; setFilter and the row callbacks use
     * it without a null check, so they rely on the fragment still being attached.
     */
    private OnFragmentInteractionListener mListener;
    String LOGTAG = "kyo App";

    /**
     * Parameters
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    /**
     * Read from the arguments in onCreate; no other code in this class reads them.
     */
    private String mParam2;

    /**
     * Purchase Modules
     */
    ListView gvModules;
    List<Module> currentModuleList;
    List<Module> visibleModules;
    List<Module> moduleList;
    ModuleShopListAdapter moduleListAdapter;
    EditText searchbar;
    ViewGroup header;
    /**
     * Makes sure the header is added to the ListView at most once, although updateAvailableModules
     * may run many times.
     */
    boolean headerViewAdded = false;
    FrameLayout noResults;
    /**
     * Opened lazily from the activity passed to updateAvailableModules and kept for later calls.
     */
    SharedPreferences sharedPreferences;

    /**
     * @return A new instance of fragment PurchaseModules.
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static PurchaseModules newInstance(String param1, String param2) {
        // Both strings travel in the arguments Bundle, so they come back in onCreate even when the
        // framework recreates the fragment through the empty constructor.
        PurchaseModules fragment = new PurchaseModules();

        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);

        fragment.setArguments(args);
        return fragment;
    }

    public PurchaseModules() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_purchase_modules, container, false);
        initGuiElements(view);

        // Called before the view is returned, so the list, header and label are already set if the
        // host answers by calling updateAvailableModules.
        mListener.onPurchaseModulesResume();
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
        }
    }

    /**
     * The watcher is removed while the text is set, so this change does not reach onTextChanged or
     * send a new filter to the host. The cursor is then moved to the end of the text.
     */
    public void updateSearchbarText(CharSequence s)
    {
        if(searchbar == null) return;
        searchbar.removeTextChangedListener(this);
        searchbar.setText(s);
        searchbar.setSelection(searchbar.getText().length());
        searchbar.addTextChangedListener(this);
    }

    /**
     * The text is only forwarded to the host here; filtering happens when updateAvailableModules
     * is later called with a filter.
     */
    public void setFilter(CharSequence s)
    {

        mListener.newSearchFilter(s, FragmentType.PURCHASE_MODULE);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initGuiElements(View v)
    {
        gvModules = (ListView) v.findViewById(R.id.lvPurchaseModules);
        noResults = (FrameLayout) v.findViewById(R.id.noResults);

        // Inflated with gvModules only to get matching layout params, without attaching it; the
        // header joins the list later, in updateAvailableModules.
        header = (ViewGroup)getLayoutInflater().inflate(R.layout.fragment_discoverlist_header, gvModules, false);

        searchbar = (EditText) v.findViewById(R.id.etSearchbar);
        searchbar.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // This call replaces the mode set on the line above: the keyboard stays hidden when the
        // screen opens, and the window is not resized when it appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        searchbar.clearFocus();
        searchbar.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Returning false lets the default handling of the search action go on after the
                // keyboard is hidden.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    hideKeyboard(searchbar);
                }
                return false;
            }
        });
        searchbar.addTextChangedListener(this);

        searchbar.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Enter is consumed on key down, so the search field never receives it; all other
                // keys pass through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    hideKeyboard(searchbar);
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, including clearSearchbar, so each keystroke sends the whole current
        // text to the host.
        setFilter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void clearSearchbar()
    {
        // Unlike updateSearchbarText, this keeps the watcher, so the host receives an empty
        // filter. It throws if the view has not been created yet.
        searchbar.setText("");
    }

    /**
     * Returns false for a null or empty list, for a missing view, or for an exception while
     * updating the views; otherwise it returns true. Modules are changed in place: every module
     * gets enabled set to 1. The header, new and special flags are written only on modules that
     * pass the filter, starter and premium checks.
     */
    public boolean updateAvailableModules(List<Module> moduleList, User u, final CharSequence filter, final Integer lastVisibleIndex, final Integer lastVisibleTopOffset, Activity activity)
    {
        if(moduleList == null
            || moduleList.size() == 0)
            return false;

        // Only a status of exactly 1 counts as premium for filtering, while the header is hidden
        // for any status above 0.
        boolean isUserPremium = (u != null
                && u.getPremiumSubscriptionStatus() == 1);

        this.currentModuleList = moduleList;
        visibleModules = new ArrayList<>();

        //prepare the starters
        List<Integer> starterIds = new ArrayList<>();
        // Copied into a list so that contains can test each module id.
        for(int i = 0; i < Constants.STARTER_MODULES.length; i++)
        {
            starterIds.add(Constants.STARTER_MODULES[i]);
        }

        //read the preUpdate state from preference
        int preUpdateDataVersion = 0;
        boolean newIndicatorActivated = false;
        try
        {
            // If no activity was ever given, the preferences stay null and the read below throws;
            // the catch then leaves version 0 and the indicator off.
            if(sharedPreferences == null && activity != null)
                sharedPreferences = activity.getSharedPreferences("kyopreferences", Activity.MODE_PRIVATE);

            int dafOfLastUpdate = sharedPreferences.getInt("keyDayOfLastUpdate", 0);
            preUpdateDataVersion = sharedPreferences.getInt("keyPreUpdateVersion", 0);

            // Example: last update on day 100 and today day 108 give 8, so a nonzero stored
            // version turns the indicator on; on day 111 the gap is 11 and it stays off.
            int countDaysSinceUpdate = Helper.getCurrentDay() - dafOfLastUpdate;

            if(preUpdateDataVersion == 0 || countDaysSinceUpdate > 10)
            {
                newIndicatorActivated = false;

                if(Constants.LOG_ENABLED && preUpdateDataVersion == 0)
                    Log.d(LOGTAG, "New Modules: new-indicator deactivated.. prevdataversion == 0");

                if(Constants.LOG_ENABLED && countDaysSinceUpdate > 10)
                    Log.d(LOGTAG, "New Modules: new-indicator deactivated.. too many days passed");
            }
            else
            {
                if(Constants.LOG_ENABLED)
                    Log.d(LOGTAG, "New Modules: new-indicator activated");

                newIndicatorActivated = true;
            }
        }
        catch(Exception ex)
        {
            if(Constants.LOG_ENABLED)
                Log.d(LOGTAG, "New Modules: error trying to get update data from preferences");
        }

        // Starts below any category, so the first kept module is a header. A module is marked only
        // when its category is higher than every one kept before it: categories 1, 1, 2, 1 mark
        // the first and the third.
        int lastVisibleCategory = -1;

        for (Module m : currentModuleList) {
            // Each module is enabled before any check, so dropped ones end with enabled 1 as well.
            // A filter of zero or one characters lets everything through. A longer one keeps only
            // modules whose name or text contains it, ignoring case: "sl" keeps "Sleep".
            m.setEnabled(1);

            //discard module if it does not match an active filter
            if(    filter != null
                && (filter.length() > 1 && (    filter.length() > 1
                                             && !m.getName().toLowerCase().contains(filter.toString().toLowerCase())
                                             && !m.getText().toLowerCase().contains(filter.toString().toLowerCase())))
                )
                continue;

            //discard module if its a starter
            if(starterIds.contains(m.getId()))
                continue;

            //discard module if user is premium and its not a basic module
            if( isUserPremium && m.getStatusCode() != 0)
                continue;

            //set the special category start header
            if(lastVisibleCategory < m.getCategory())
            {
                lastVisibleCategory = m.getCategory();
                m.setCategoryHeader(true);
            }
            else
            {
                m.setCategoryHeader(false);
            }

            //set the new indicator flag if enabled and applicable
            if(    newIndicatorActivated
                && preUpdateDataVersion != 0
                && m.getVersion() > preUpdateDataVersion)
            {
                if(Constants.LOG_ENABLED)
                    Log.d(LOGTAG, "New Modules: new-indicator attached to module");

                // The version must exceed the stored pre-update version: with 5 stored, modules at
                // version 6 or 7 get the flag, but version 5 does not.
                m.setNew(true);
            }

            //set the special flag if applicable
            if( Helper.checkModuleSpecial(m.getId())
                        && !isUserPremium)
            {
                if(Constants.LOG_ENABLED)
                    Log.d(LOGTAG, "New Modules: new-indicator attached to module");

                m.setSpecial(true);
            }
            else
            {
                // Premium users never get the special flag, because the check above requires a
                // user who is not premium.
                m.setSpecial(false);
            }

            //discard a special module if it is not a basic module
            if(m.isSpecial() && m.getStatusCode() != 0)
            {
                // For non-premium users a special module stays only if its status code is 0; for
                // premium users every nonzero code was already dropped above.
                continue;
            }

            //add the module to the adapter list
            visibleModules.add(m);
        }

        // The flags on the modules are already written when this returns false for a missing view.
        if(noResults == null || gvModules == null)
            return false;

        try {

            //display the no results label if needed
            if(visibleModules.size() == 0)
            {
                // The label shows only when a real filter of two or more characters removed every
                // module; an empty result without a filter hides it.
                if(filter != null && filter.length() > 1)
                {
                    noResults.setVisibility(View.VISIBLE);
                }
                else
                {
                    noResults.setVisibility(View.GONE);
                }
            }
            else
            {
                noResults.setVisibility(View.GONE);
            }


            boolean listIsInvisible = false;

            //hide the list until it has been scrolled to the last position
            if (lastVisibleIndex != null && lastVisibleIndex > 0){
                gvModules.setAlpha(0f);
                listIsInvisible = true;
            }

            // Unlike the playlist list, only a missing adapter triggers a rebuild here, not a list
            // view without an adapter.
            if (this.moduleListAdapter == null)
            {
                moduleListAdapter = new ModuleShopListAdapter(activity, visibleModules, isUserPremium, new ModuleListListener() {
                    @Override
                    public void onModuleSelected(Module m, View v) {

                        //remove keyboard
                        hideKeyboard(searchbar);

                        // Saves the first visible row and its top edge minus the list padding;
                        // with no child view the offset stays 0.
                        int index = gvModules.getFirstVisiblePosition();

                        View vi = gvModules.getChildAt(0);

                        int lastTop = 0;
                        if (vi != null) {
                            lastTop = vi.getTop()
                                    - gvModules.getPaddingTop();
                        }

                        // Both row callbacks hide the keyboard, save the scroll position and open
                        // module info the same way, so a tap on the row and a tap on info lead to
                        // the same screen.
                        PurchaseModules.this.mListener.openModuleInfo(m, FragmentType.PURCHASE_MODULE, index, lastTop);
                    }

                    @Override
                    public void onModuleInfo(Module m, View v) {

                        //remove keyboard
                        hideKeyboard(searchbar);

                        int index = gvModules.getFirstVisiblePosition();

                        View vi = gvModules.getChildAt(0);

                        int lastTop = 0;
                        if (vi != null) {
                            lastTop = vi.getTop()
                                    - gvModules.getPaddingTop();
                        }

                        PurchaseModules.this.mListener.openModuleInfo(m, FragmentType.PURCHASE_MODULE, index, lastTop);
                    }

                    @Override
                    public void onModulePlay(Module m, View v, Integer status) {

                    }
                });

                //hide header if needed
                if(visibleModules.size() == 0 || (u != null && u.getPremiumSubscriptionStatus() > 0))
                {
                    // The header is hidden for an empty result or for any subscription status
                    // above 0; otherwise it is added once and shown.
                    header.setVisibility(View.GONE);
                }
                else
                {
                    if(!headerViewAdded)
                    {
                        headerViewAdded = true;
                        // This runs before setAdapter below; on older Android versions ListView
                        // accepts header views only before an adapter is set.
                        gvModules.addHeaderView(header);
                    }

                    header.setVisibility(View.VISIBLE);
                }

                gvModules.setAdapter(moduleListAdapter);


                //scroll to the last visible element and Alpha
                if(Constants.LOG_ENABLED)
                    Log.d(LOGTAG, "List scroll! : index:"+lastVisibleIndex+" , top:"+lastVisibleTopOffset);

                final boolean finalListIsInvisible = listIsInvisible;
                // Posted so the selection is applied after the adapter is set and the list laid
                // out; alpha is restored in the same runnable, so the list reappears at the saved
                // row.
                gvModules.post(new Runnable() {
                    @Override
                    public void run() {
                        if(lastVisibleIndex != null && lastVisibleTopOffset != null)
                            gvModules.setSelectionFromTop(
                                    lastVisibleIndex,
                                    lastVisibleTopOffset);

                        if(finalListIsInvisible)
                        {
                            if(Constants.LOG_ENABLED)
                                Log.d(LOGTAG, "ListUpdate new List was Invisible");
                            gvModules.setAlpha(1f);
                        }
                    }
                });
            }
            else
            {
                if (Constants.LOG_ENABLED)
                    Log.d(LOGTAG, "ListUpdate");

                // This branch restores no scroll, so a list hidden a few lines earlier is shown
                // again right away.
                if (listIsInvisible)
                {
                    if (Constants.LOG_ENABLED)
                        Log.d(LOGTAG, "ListUpdate was Invisible");
                    gvModules.setAlpha(1f);
                }

                //hide header if needed
                if(visibleModules.size() == 0 || (u != null && u.getPremiumSubscriptionStatus() > 0))
                {
                    header.setVisibility(View.GONE);
                }
                else
                {
                    if(!headerViewAdded)
                    {
                        headerViewAdded = true;
                        gvModules.addHeaderView(header);
                    }

                    header.setVisibility(View.VISIBLE);
                }

                // Invalidate, swap the rows, then notify the change, in that order, so the list
                // redraws from the filtered data.
                moduleListAdapter.notifyDataSetInvalidated();
                moduleListAdapter.updateData(visibleModules);
                moduleListAdapter.notifyDataSetChanged();
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private AlphaAnimation getNewAnimation() {
        // A 300 ms fade from transparent to opaque that keeps its end state when it finishes.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(300);
        anim.setStartOffset(0);
        anim.setFillAfter(true);
        return anim;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context without the interface fails at once with a RuntimeException instead of failing
        // later at the first callback.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void hideKeyboard(View v) {
        // Focus is cleared first. The hide request is sent only when both the input manager and a
        // window token exist, so a view not attached to a window is skipped without error.
        v.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        IBinder binder = v.getWindowToken();

        if (imm != null && binder != null) {
            imm.hideSoftInputFromWindow(binder, 0);
        }
    }


    /**
     * Callbacks required from the host: opening a module's info together with the scroll position,
     * supplying data once the view exists, and receiving each new search text.
     */
    public interface OnFragmentInteractionListener {
        void openModuleInfo(Module m, FragmentType from, int lastVisibleIndex, int lastVisibleTopOffset);
        void onPurchaseModulesResume();
        void newSearchFilter(CharSequence filter, FragmentType from);
    }
}
