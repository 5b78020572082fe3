/*
 * Tripmaster fragment that fixes the grid size through its arguments, five columns by three rows
 * in landscape and three by five in portrait. initGrid fills each cell with an inflated field
 * view, gives the cells thin divider margins and hands all the views to a TrackDataFieldsManager.
 */
package com.miberen.mapapp;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.miberen.mapapp.ui.AGridLayout;

import java.util.ArrayList;

public class NSTripMasterFragmentFullscreen extends TripmasterFragment {

    public NSTripMasterFragmentFullscreen() {
        super();
        Bundle args = new Bundle();
        args.putInt("ls.cols", 5);
        args.putInt("ls.rows", 3);
        args.putInt("pt.cols", 3);
        args.putInt("pt.rows", 5);
        setArguments(args);
    }

    @Override
    protected void initGrid(LayoutInflater inflater, Resources res, boolean useLandscape, int cols, int rows) {
        fieldViews = new ArrayList<View>();

        int divSize = res.getDimensionPixelOffset(R.dimen.dip1);
        for (int i=0; i<rows; i++) {
            for (int j=0; j<cols; j++) {
                View v = inflater.inflate(R.layout.ns_tripmaster_fragment_item, null);
                // Ids are row*10+column, e.g. row 2, column 3 gives 23; they stay distinct only
                // while there are no more than ten columns.
                v.setId((i*10)+j);

                AGridLayout.GridLayoutParams lp = new AGridLayout.GridLayoutParams(j , i);
                // In landscape each cell has a top and right divider. In portrait every cell has a
                // top divider, the last row also has a bottom one, and all columns except the
                // first have a left one.
                if (useLandscape) {
                    lp.topMargin = divSize;
                    lp.bottomMargin = 0;
                    lp.leftMargin = 0;
                    lp.rightMargin = divSize;
                } else {
                    lp.topMargin = divSize;
                    lp.bottomMargin = (i == rows -1)? divSize : 0;
                    lp.leftMargin = (j == 0)? 0 : divSize;
                    lp.rightMargin = 0;
                }
                gridLayout.addView(v, lp);

                fieldViews.add(v);
            }
        }

        // Settings are keyed by TripmasterFragment's class name, not this subclass's.
        adapter = new TrackDataFieldsManager(getActivity(), inflater, new ViewSetting.DefaultViewSetting (getActivity(), fieldViews, TripmasterFragment.class.getName()));
    }
}
