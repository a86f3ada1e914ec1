/*
 * Shows one of four tutorial pages, chosen by a section number stored in the fragment arguments,
 * in either the shared or the custom layout set.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.Config;

public class TutorialFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * The section number travels in the arguments bundle, so it survives the framework recreating
     * the fragment; onCreateView depends on it.
     */
    public static TutorialFragment newInstance(int sectionNumber) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Null arguments throw here, and a bundle without the key reads as 0.
        int position = getArguments().getInt(ARG_SECTION_NUMBER);
        switch (position) {
            case 1:
                // Either config flag picks the shared layout, otherwise the custom one is used;
                // the same test repeats for each page.
                if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                    return inflater.inflate(R.layout.fragment_tutorial_1, container, false);
                else
                    return inflater.inflate(R.layout.custom_fragment_tutorial_1, container, false);
            case 2:
                if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                    return inflater.inflate(R.layout.fragment_tutorial_2, container, false);
                else
                    return inflater.inflate(R.layout.custom_fragment_tutorial_2, container, false);
            case 3:
                if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                    return inflater.inflate(R.layout.fragment_tutorial_3, container, false);
                else
                    return inflater.inflate(R.layout.custom_fragment_tutorial_3, container, false);
            case 4:
                if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
                    return inflater.inflate(R.layout.fragment_tutorial_4, container, false);
                else
                    return inflater.inflate(R.layout.custom_fragment_tutorial_4, container, false);
        }
        // Any number outside 1 to 4, such as 0 from a missing key, gives no view.
        return null;
    }
}
