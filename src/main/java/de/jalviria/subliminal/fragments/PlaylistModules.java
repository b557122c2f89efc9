/*
 * Shows the modules of the current session in a list and forwards the actions on its rows to the
 * hosting activity. The host must implement OnFragmentInteractionListener. onAttach stores the
 * host, and onCreateView calls back onPlaylistModulesResume once the list view exists, so the host
 * can push data through updateAvailableModules. That method marks each module's position and
 * whether it is the session's current module. It then either builds a ModuleListAdapter whose
 * listener turns row actions into host calls, or refreshes the existing adapter in place. A saved
 * scroll position, given as row index and pixel offset, is restored after layout.
 */
package de.jalviria.subliminal.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.adapters.ModuleListAdapter;
import de.jalviria.subliminal.models.Module;
import de.jalviria.subliminal.models.Session;
import de.jalviria.subliminal.models.User;
import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.FragmentType;
import de.jalviria.subliminal.utils.ModuleListListener;
import de.jalviria.subliminal.utils.mpState;

import java.util.ArrayList;
import java.util.List;

/**
 * Session Module List Fragment
 */
public class PlaylistModules extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; the row callbacks below use it
     * without a null check, so they rely on the fragment still being attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Parameters
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Read from the arguments in onCreate; no other code in this class reads them.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Playlist Modules
     */
    ListView gvModules;
    List<Module> currentModuleList;
    /**
     * Rebuilt on each successful update and holds every module of currentModuleList in the same
     * order, since nothing is filtered out here.
     */
    List<Module> visibleModules;
    boolean modulesSelected = false;
    Session currentPlaylist;
    User currentUser;

    /**
     * Created on the first update that finds a list view, then reused; later updates only swap its
     * data and player state.
     */
    ModuleListAdapter moduleListAdapter;

    /**
     * @return A new instance of fragment PlaylistModules.
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static PlaylistModules newInstance(String param1, String param2) {
        // Both strings travel in the arguments Bundle, so they come back in onCreate even when the
        // framework recreates the fragment through the empty constructor.
        PlaylistModules fragment = new PlaylistModules();

        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);

        fragment.setArguments(args);
        return fragment;
    }

    public PlaylistModules() {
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
        View view = inflater.inflate(R.layout.fragment_playlist_modules, container, false);
        initGuiElements(view);

        // Called before the view is returned, so gvModules is already set if the host answers by
        // calling updateAvailableModules.
        mListener.onPlaylistModulesResume();
        return view;
    }

    private void initGuiElements(View v)
    {
        gvModules = (ListView) v.findViewById(R.id.lvPlaylistModules);
    }

    /**
     * Returns true only when the list was bound or refreshed. It returns false for a null or empty
     * module list, a null session, a session without modules, no list view yet, or any exception
     * while updating the views. The passed moduleList is only checked for emptiness; the rows
     * themselves come from the session's own module list. Null scroll values mean no position is
     * restored.
     */
    public boolean updateAvailableModules(List<Module> moduleList, Session currentPlaylist, User u, final Integer lastVisibleIndex, final Integer lastVisibleTopOffset, final Activity activity)
    {
        if(moduleList != null
                && moduleList.size() != 0
                && currentPlaylist != null
                && currentPlaylist.getModuleList().size() != 0)
        {
            this.currentPlaylist = currentPlaylist;
            this.currentUser = u;
            currentModuleList = currentPlaylist.getModuleList();
            modulesSelected = false;
            visibleModules = new ArrayList<Module>();

            mpState playerState = currentPlaylist.getPlayerState();

            for (Module m : currentModuleList) {
                // Each module gets its position within the session and a playing flag that is true
                // only when its id equals the id of the session's current module, so
                // getCurrentModule must not return null here.
                m.setModulePosition(currentPlaylist.getModulePosition(m));
                if(this.currentPlaylist.getCurrentModule().getId().equals(m.getId()))
                {
                    m.setCurrentlyPlaying(true);
                }
                else
                {
                    m.setCurrentlyPlaying(false);
                }
                visibleModules.add(m);
            }

            // The module flags above are already written when this returns false because the view
            // does not exist yet.
            if(gvModules == null)
                return false;

            try {

                boolean listIsInvisible = false;

                //hide the list until it has been scrolled to the last position
                if (lastVisibleIndex != null && lastVisibleIndex > 0){
                    // Only a positive index hides the list, because index 0 needs no scroll;
                    // hiding avoids a visible jump from the top to the saved row.
                    gvModules.setAlpha(0f);
                    listIsInvisible = true;
                }

                // A new adapter is also built when the list view has none, which is the case for a
                // freshly inflated view even though this field still holds an older adapter.
                if (this.moduleListAdapter == null || gvModules.getAdapter() == null)
                {
                    moduleListAdapter = new ModuleListAdapter(activity, visibleModules, FragmentType.PLAYLIST_MODULE, playerState,
                        new ModuleListListener() {
                            @Override
                            public void onModuleSelected(Module m, View v) {

                            }

                            @Override
                            public void onModuleInfo(Module m, View v) {
                                // Saves the first visible row and its top edge minus the list
                                // padding, so the host can return to the same scroll position;
                                // with no child view the offset stays 0.
                                int index = gvModules.getFirstVisiblePosition();

                                View vi = gvModules.getChildAt(0);

                                int lastTop = 0;
                                if (vi != null) {
                                    lastTop = vi.getTop()
                                            - gvModules.getPaddingTop();
                                }

                                PlaylistModules.this.mListener.openModuleInfo(m, FragmentType.PLAYLIST_MODULE, index, lastTop);
                            }

                            @Override
                            public void onModulePlay(Module m, View v, Integer mode) {
                                // Modes other than 0, 1 and 2 match no case and are ignored; a
                                // null mode throws when the switch unboxes it.
                                Log.d("kyo App", "playlist next track clicked status:"+mode);

                                // 0 selects the module, 1 plays the session, 2 pauses it
                                switch (mode) {
                                    case 0:
                                        // Passes 0 for both scroll values, unlike onModuleInfo, so
                                        // the host gets no position to restore.
                                        mListener.moduleSelected(m, FragmentType.PLAYLIST_MODULE, 0, 0);
                                        return;
                                    case 1:
                                        mListener.playSession();
                                        return;
                                    case 2:
                                        mListener.pauseSession();
                                        return;
                                }
                            }

                        });

                    gvModules.setAdapter(moduleListAdapter);
                    // onItemClick has an empty body, so plain row clicks do nothing; actions
                    // arrive through the ModuleListListener above.
                    gvModules.setOnItemClickListener(this);


                    //scroll to the last visible element and Alpha
                    if(Constants.LOG_ENABLED)
                        Log.d("kyo App", "List scroll! : index:"+lastVisibleIndex+" , top:"+lastVisibleTopOffset);

                    final boolean finalListIsInvisible = listIsInvisible;
                    // Posted to the view's queue, so the selection is applied after the new
                    // adapter has been set and the list laid out. Alpha is restored in the same
                    // runnable, so the list reappears already at the saved row.
                    gvModules.post(new Runnable() {
                        @Override
                        public void run() {
                            // Both values are needed to scroll; if only the index is given, the
                            // list stays at the top but still becomes visible again.
                            if(lastVisibleIndex != null && lastVisibleTopOffset != null)
                                gvModules.setSelectionFromTop(
                                        lastVisibleIndex,
                                        lastVisibleTopOffset);

                            if(finalListIsInvisible)
                            {
                                if(Constants.LOG_ENABLED)
                                    Log.d("kyo App", "ListUpdate new List was Invisible");
                                gvModules.setAlpha(1f);
                            }
                        }
                    });
                }
                else
                {
                    if(Constants.LOG_ENABLED)
                        Log.d("kyo App", "ListUpdate");

                    // This branch restores no scroll, so a list hidden a few lines earlier is
                    // shown again right away.
                    if (listIsInvisible)
                    {
                        if(Constants.LOG_ENABLED)
                            Log.d("kyo App", "ListUpdate was Invisible");
                        gvModules.setAlpha(1f);
                    }

                    // The adapter is invalidated, given the new rows and player state, then told
                    // the data changed, in that order, so the list redraws from the new data.
                    moduleListAdapter.notifyDataSetInvalidated();
                    moduleListAdapter.updateData(visibleModules, currentPlaylist.getPlayerState());
                    moduleListAdapter.notifyDataSetChanged();
                }

                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    @Override public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
        }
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

    /**
     * Callbacks the host must provide; this class calls moduleSelected, openModuleInfo,
     * playSession, pauseSession and onPlaylistModulesResume, but never openShop or showHeader.
     */
    public interface OnFragmentInteractionListener {
        void moduleSelected(Module m, FragmentType from, int lastVisibleIndex, int lastVisibleTopOffset);
        void openModuleInfo(Module m, FragmentType from, int lastVisibleIndex, int lastVisibleTopOffset);
        void openShop();
        void playSession();
        void pauseSession();
        void showHeader(boolean hide);
        void onPlaylistModulesResume();
    }
}
