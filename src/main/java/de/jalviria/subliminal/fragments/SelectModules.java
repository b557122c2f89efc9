/*
 * Shows a searchable list of modules that the user can pick for a playlist, plus a button that
 * starts that playlist. The hosting activity must implement OnFragmentInteractionListener.
 * onAttach stores it, and onCreateView calls onSelectModulesResume on it once the views exist, so
 * the host can push data in through updateAvailableModules. Typing in the search field does not
 * filter locally: each change is sent to the host through newSearchFilter. The actual filtering
 * happens in updateAvailableModules, which takes the search text as a parameter, marks modules as
 * selectable, special or enabled, and either builds the adapter or refreshes it. Row taps for info
 * or selection are passed back to the host together with the list's scroll position, and the host
 * hands that position back as index and top to restore the scroll.
 */
package de.jalviria.subliminal.fragments;

import android.app.Activity;
import android.content.Context;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.adapters.ModuleListAdapter;
import de.jalviria.subliminal.models.Module;
import de.jalviria.subliminal.models.Session;
import de.jalviria.subliminal.models.User;
import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.FragmentType;
import de.jalviria.subliminal.utils.Helper;
import de.jalviria.subliminal.utils.ModuleListListener;
import de.jalviria.subliminal.utils.mpState;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment responsive for displaying a list of modules to select from. It contains a
 * ListAdapter for the different modules and a searchbar.
 */
public class SelectModules extends Fragment implements AdapterView.OnItemClickListener, View
        .OnClickListener, TextWatcher {

    /**
     * Bundle keys for newInstance; the values are read back in onCreate after the fragment is
     * recreated.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    // Adapter with all the module information to be displayed in a ListView
    ModuleListAdapter moduleListAdapter;
    ListView gvModules;
    Button startPlaylist; // Button to launch the player
    FrameLayout noResults;
    FrameLayout noModules;
    Button noModulesButton;
    CharSequence textfilter = "";
    EditText searchbar;
    FrameLayout search_container;
    Session currentPlaylist;
    List<Module> moduleList;
    /**
     * The full module list from the last updateAvailableModules call, kept before any premium,
     * status or text filtering.
     */
    List<Module> currentModuleList;
    /**
     * The filtered subset handed to the adapter; it is rebuilt on every updateAvailableModules
     * call.
     */
    List<Module> visibleModules;
    User currentUser;
    /**
     * Set when at least one module that passed the premium and status checks is both selectable
     * and already in the playlist; it controls whether the start button is visible.
     */
    boolean modulesSelected = false;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    public SelectModules() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SelectModules.
     */
    public static SelectModules newInstance(String param1, String param2) {
        SelectModules fragment = new SelectModules();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_select_modules, container, false);
        initGuiElements(view);
        // The host is notified only after initGuiElements has found the views. Otherwise the
        // host's update call would hit the null-view guard in updateAvailableModules and return
        // false.
        mListener.onSelectModulesResume();
        return view;
    }


    /**
     * Only the start button registers this fragment as its click listener; any other id falls
     * through to the default case.
     */
    @Override
    public void onClick(View view) {
        Log.e("vendor", " s button pressed");
        switch (view.getId()) {
            case R.id.startPlaylistbutton:
                mListener.startPlaylist();
                break;
            default:
                break;
        }
    }

    /**
     * Initializes all GUI elements. Should be called in onCreateView. Sets up the start button
     * and the searchbar together with its listeners.
     *
     * @param view the inflated view to retrieve the elements from
     */
    private void initGuiElements(View view) {
        gvModules = (ListView) view.findViewById(R.id.lvSelectModules);

        startPlaylist = (Button) view.findViewById(R.id.startPlaylistbutton);
        startPlaylist.setOnClickListener(this);

        noResults = (FrameLayout) view.findViewById(R.id.noResultsSelect);

        searchbar = (EditText) view.findViewById(R.id.etSearchbarSelect);
        // Makes the soft keyboard show a search action, which the editor action listener below
        // handles.
        searchbar.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchbar.clearFocus();
        search_container = (FrameLayout) view.findViewById(R.id.search_container);
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        if (getActivity() != null) {
            // This call sets the mode again, with both flags combined. The keyboard stays hidden
            // on entry, and the window is not resized when the keyboard opens.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        searchbar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        searchbar.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Both branches return false, so the search action only hides the keyboard and
                // drops focus, and default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(searchbar);
                    searchbar.clearFocus();

                    return false;
                }
                return false;
            }
        });

        searchbar.addTextChangedListener(this);


        // Consumes Enter on key down and only drops focus, so the key is not handled further by
        // the field.
        searchbar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        searchbar.clearFocus();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Clears the EditText in the Search Bar
     */
    public void clearSearchbar() {
        // Setting the text while the watcher is attached fires onTextChanged, which sends an empty
        // filter to the host.
        searchbar.setText("");
    }

    /**
     * Updates the EditText's text field with the passed CharSequence parameter. The text watcher
     * is removed while setting the text, so no new search filter is triggered, and the cursor is
     * placed at the end.
     *
     * @param text text to be set for the EditText.
     */
    public void updateSearchbarText(CharSequence text) {
        // The search field is null until onCreateView has run, so calls from the host before that
        // are ignored.
        if (searchbar == null) {
            return;
        }

        // Detaching the watcher keeps onTextChanged from calling setFilter, so text pushed in by
        // the host is not sent straight back to it as a new search.
        searchbar.removeTextChangedListener(this);
        searchbar.setText(text);
        searchbar.setSelection(searchbar.getText().length());
        searchbar.addTextChangedListener(this);
    }

    /**
     * Passes the given filter to the hosting activity.
     *
     * @param text given filter
     */
    public void setFilter(CharSequence text) {
        // Only reports the text to the host. The list changes when the host calls
        // updateAvailableModules with that text.
        mListener.newSearchFilter(text, FragmentType.SELECT_MODULE);
    }

    /**
     * Updates the list with new contained modules. If the passed Integer index has a value greater
     * than 0 the ListView is hidden while scrolling and its Alpha is reset to 1 afterwards.
     */
    public boolean updateAvailableModules(List<Module> modules, Session p, User user,
                                          @Nullable CharSequence text, final @Nullable Integer index,
                                          final @Nullable Integer top, Activity activty) {

        // A null or empty list returns false and leaves every field and view unchanged.
        if (modules == null || modules.size() == 0) {
            return false;
        }

        boolean callFadeInAnimation = false;

        boolean premiumUser = false;
        // Only a subscription status of exactly 1 counts as premium; a null user is treated as
        // non-premium.
        if (user != null && user.getPremiumSubscriptionStatus() == 1) {
            premiumUser = true;
        }

        currentPlaylist = p;
        currentUser = user;
        currentModuleList = modules;
        modulesSelected = false;
        visibleModules = new ArrayList<Module>();
        List<Integer> starterModuleIds = new ArrayList<>();

        for (int i = 0; i < Constants.STARTER_MODULES.length; i++) {
            starterModuleIds.add(Constants.STARTER_MODULES[i]);
        }

        int counter = 0;

        // The caller's Module objects are changed in place: their selectable, special, enabled and
        // position values are set here and stay set after the call.
        for (Module m : modules) {
            // Non-premium users see only modules whose id is in the starter list or that Helper
            // marks as special; every other module is skipped before any other check.
            if (!premiumUser && !starterModuleIds.contains(m.getId()) && !Helper
                    .checkModuleSpecial(m.getId())) {
                // Show Only starter modules and newly added modules if the user does not have a premium subscription
                continue;
            }
            // Status 0 hides a module completely, and it is not counted toward the search-field
            // threshold.
            if (m.getStatusCode() == 0) {
                continue;
            }

            if (m.getStatusCode() == 3) {
                m.setSelectable(true); // Making a module selectable to add it to the Playlist
            }

            if (Helper.checkModuleSpecial(m.getId())) {
                if (Constants.LOG_ENABLED) {
                    Log.d("vendor App", "New Modules: new-indicator attached to module");
                }
                m.setSpecial(true);
            } else {
                m.setSpecial(false);
            }

            // A module counts as enabled only if it is already in the playlist and is selectable.
            // Enabled modules set modulesSelected, which reveals the start button.
            if (Helper.checkIfModuleInPlaylist(m, currentPlaylist) && m.isSelectable()) {
                m.setEnabled(1);
                modulesSelected = true;
            } else {
                m.setEnabled(0);
            }

            // Counts modules that passed the premium and status checks, before the text filter.
            // The value is used below to decide whether the search field is shown.
            counter++;

            // Enabled modules stay visible whatever the text. A null text or one of at most one
            // character shows everything; for example, "a" applies no filter. From two characters
            // on, a module is kept if its name or text contains the query, ignoring case.
            if (m.getEnabled() == 1 || text == null || text.length() <= 1 || (text.length() > 1
                    && (m.getName().toLowerCase().contains(text.toString().toLowerCase())
                    || m.getText().toLowerCase().contains(text.toString().toLowerCase())))) {
                // Adds the given position the module has in the current playlist for selection
                m.setModulePosition(p.getModulePosition(m));
                visibleModules.add(m);
            }
        }

        try {

            // Returns false when the views have not been created, although the module flags above
            // have already been changed.
            if (noResults == null || search_container == null || gvModules == null) {
                return false;
            }

            // Displays a Framelayout informing the user that there are no results
            if (visibleModules.size() == 0) {
                // The no-results panel appears only for a real search of two or more characters.
                // An empty result with no search keeps it hidden.
                if (text != null && text.length() > 1) {
                    noResults.setVisibility(View.VISIBLE);
                } else {
                    noResults.setVisibility(View.GONE);
                }
            } else {
                noResults.setVisibility(View.GONE);
            }

            // The search field is shown only when at least 10 modules passed the filters; for
            // example, 9 counted modules hide it.
            if (counter >= 10) {
                search_container.setVisibility(View.VISIBLE);
            } else {
                search_container.setVisibility(View.GONE);
            }

            // A positive index means a scroll position is to be restored. The list is made
            // invisible so the jump is not seen, and alpha is set back to 1 once the position has
            // been applied.
            if (index != null && index > 0) {
                gvModules.setAlpha(0f);
                callFadeInAnimation = true;
            }

            // A new adapter is also needed when the ListView has none, for example after
            // onCreateView has created a fresh ListView while this fragment still holds the old
            // adapter.
            if (moduleListAdapter == null || gvModules.getAdapter() == null) {
                moduleListAdapter = new ModuleListAdapter(activty, visibleModules,
                        FragmentType.SELECT_MODULE, mpState.NOT_INITALIZED, new ModuleListListener
                        () {
                    @Override
                    public void onModuleInfo(Module m, View view) {
                        hideKeyboard(searchbar);
                        // Records the first visible row and its pixel offset below the top
                        // padding, so the host can restore the scroll later. For example, a child
                        // top of 40 with padding 16 gives top = 24.
                        int scrollposition = gvModules.getFirstVisiblePosition();
                        View v = gvModules.getChildAt(0);
                        int top = (v == null) ? 0 : (v.getTop() - gvModules.getPaddingTop());
                        mListener.openModuleInfo(m, FragmentType.SELECT_MODULE, scrollposition, top);
                    }

                    @Override
                    public void onModuleSelected(Module m, View view) {
                        hideKeyboard(searchbar);
                        int scrollposition = gvModules.getFirstVisiblePosition();
                        View v = gvModules.getChildAt(0);
                        int top = (v == null) ? 0 : (v.getTop() - gvModules.getPaddingTop());

                        // Only modules with status 3 are passed to the host as selected; taps on
                        // other rows only hide the keyboard.
                        if (m.getStatusCode() == 3)
                            mListener.moduleSelected(m, FragmentType.SELECT_MODULE, scrollposition,
                                    top);
                    }

                    @Override
                    public void onModulePlay(Module m, View view, Integer lastTrack) {
                        // dont do anything, we are in module mode
                    }
                });
                gvModules.setAdapter(moduleListAdapter);
                gvModules.setOnItemClickListener(this);

                if (Constants.LOG_ENABLED) {
                    Log.d("vendor App", "List scroll! : index:" + index + " , top:" + top);
                }
                final boolean listIsInvisible = callFadeInAnimation;
                // Posting defers the scroll until the ListView has laid out rows from the new
                // adapter; setSelectionFromTop needs them to position the list.
                gvModules.post(new Runnable() {
                    @Override
                    public void run() {
                        if (index != null && top != null) {
                            gvModules.setSelectionFromTop(index, top);
                        }
                        if (listIsInvisible) {
                            if (Constants.LOG_ENABLED) {
                                Log.d("vendor App", "ListUpdate new List was Invisible");
                            }
                            gvModules.setAlpha(1f);
                        }
                    }
                });
            } else { // Only update Data of the Listview
                if (Constants.LOG_ENABLED) {
                    Log.d("vendor App", "ListUpdate");
                }
                if (callFadeInAnimation) {
                    if (Constants.LOG_ENABLED) {
                        Log.d("vendor App", "ListUpdate was Invisible");
                    }
                    gvModules.setAlpha(1f);
                }
                // Invalidates the old data, swaps in visibleModules and then notifies the change,
                // so the ListView redraws from the new list.
                moduleListAdapter.notifyDataSetInvalidated();
                // Updates the data of the module list
                moduleListAdapter.updateData(visibleModules, null);
                // Refreshes listview content
                moduleListAdapter.notifyDataSetChanged();
            }

            if (modulesSelected) {
                startPlaylist.setVisibility(View.VISIBLE);
            } else {
                startPlaylist.setVisibility(View.GONE);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface; otherwise attaching throws, so the
        // mListener calls elsewhere in this fragment can rely on it while the fragment is
        // attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The reference is dropped on detach, so mListener is null from then until the fragment is
        // attached again.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A row click only hides the keyboard; selection and info actions come through the
        // adapter's ModuleListListener callbacks.
        hideKeyboard(searchbar);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {

        // Sends the complete current text to the host on every change, including deletions down to
        // an empty string.
        setFilter(text);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Clears focus first. The hide request is skipped when the view has no window token, for
     * example while it is not attached to a window.
     */
    public void hideKeyboard(View view) {

        view.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService
                (Context.INPUT_METHOD_SERVICE);
        IBinder token = view.getWindowToken();
        if (imm != null && token != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void showHeader(boolean show);

        void newSearchFilter(CharSequence text, FragmentType type);

        /**
         * Called from onCreateView after the views are ready.
         */
        void onSelectModulesResume();

        void startPlaylist();

        /**
         * scrollposition and top are the values the host passes back as index and top to
         * updateAvailableModules to restore the list position.
         */
        void moduleSelected(Module m, FragmentType type, int scrollposition, int top);

        void openModuleInfo(Module m, FragmentType type, int scrollposition, int top);

        void openShop();
    }
}
