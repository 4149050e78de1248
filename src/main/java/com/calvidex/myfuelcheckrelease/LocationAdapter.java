/*
 * Lists location names from (name, code) pairs, coloring each name by its code. Both the closed
 * view and the dropdown rows come from the base getView, so they share one layout, and
 * setTextAndColor then sets the text and color of the android.R.id.text1 view.
 */
package com.calvidex.myfuelcheckrelease;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class LocationAdapter extends ArrayAdapter<Pair<String,Integer>> {

    public LocationAdapter(Context context, int textViewResourceId, List<Pair<String,Integer>> objects){
        super(context, textViewResourceId, objects);
    }
    public LocationAdapter(Context context, int textViewResourceId, Pair<String,Integer>[] objects){
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getDropDownView(int pos, View cv, ViewGroup parent){
        View v = super.getView(pos, cv, parent);
        return setTextAndColor(pos, v);
    }

    @Override
    public View getView(int pos, View cv, ViewGroup parent)
    {
        View v = super.getView(pos,cv,parent);
        return setTextAndColor(pos, v);
    }

    /**
     * Code 1 uses the positive color, any other nonzero code the negative color, and 0 leaves the
     * color untouched. The text comes from the pair's first element.
     */
    private View setTextAndColor(int pos, View v) {
        String locationName = getItem(pos).first;
        int isEligible = getItem(pos).second;
        TextView tv = v.findViewById(android.R.id.text1);
        if (isEligible != 0) {
            tv.setTextColor(getContext().getResources().getColor(
                    isEligible == 1?R.color.colorPositiveText:R.color.colorNegativeText));
        }
        tv.setText(locationName);
        return v;
    }
}
