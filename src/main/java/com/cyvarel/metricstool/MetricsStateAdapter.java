/*
 * Feeds the STATS list with one row per metric, taking the count and the items from
 * MetricsToolManager rather than from the ArrayAdapter's own array. Each row shows the metric's
 * description and two check boxes that read and write the words and graphics flags on the shared
 * MetricsItem. A Holder cached in the view tag lets recycled rows skip the view lookups.
 */
package com.cyvarel.metricstool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvarel.developerhubservice.HubLog;
import com.cyvarel.developerhubservice.R;

public class MetricsStateAdapter extends ArrayAdapter {
    public static final String TAG = "HubService_MetricsStateAdapter";
    private int mResource = 0;
    private Context mContext;

    public MetricsStateAdapter(@NonNull Context context, int resource) {
        super(context, resource);
        this.mResource = resource;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // Equals the number of metric types, since the manager maps each type once.
        return MetricsToolManager.getInstance(mContext).getMetricsCount();
    }

    @Override
    public Object getItem(int position) {
        // Positions follow the declaration order of the metric type enum.
        return MetricsToolManager.getInstance(mContext).getMetricsItem(position);
    }

    @Override
    public int getPosition(@Nullable Object item) {
        return super.getPosition(item);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        Holder holder;
        // A recycled view already carries its Holder in the tag; only new views are inflated and
        // looked up.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(mResource, null);
            holder = new Holder();
            holder.mTextview = view.findViewById(R.id.statename);
            holder.word = view.findViewById(R.id.state);
            holder.graph = view.findViewById(R.id.graph);
            view.setTag(holder);
        } else  {
            holder = (Holder)view.getTag();
        }
        final MetricsItem metricsItem = MetricsToolManager.getInstance(mContext).getMetricsItem(position);

        // INVISIBLE keeps the box's space in the row, so rows without a graphic form still line up
        // with the others.
        if (metricsItem.supportGraphicShow()) {
            holder.graph.setVisibility(View.VISIBLE);
        } else {
            holder.graph.setVisibility(View.INVISIBLE);
        }

        // The listeners are replaced before setChecked runs below; otherwise a recycled row's old
        // listener would fire on setChecked and write this row's state into the previous row's
        // item.
        holder.word.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                HubLog.d(TAG, "Words oCheckdChanged button: " + metricsItem.getSettingDescription() + " isChecked:" + isChecked);
                metricsItem.setWordEnable(isChecked);
            }
        });

        holder.graph.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                HubLog.d(TAG, "Graphics oCheckdChanged button: " + metricsItem.getSettingDescription() + " isChecked:" + isChecked);
                metricsItem.setGraphicEnable(isChecked);
            }
        });

        holder.mTextview.setText(metricsItem.getSettingDescription());
        // With the new listeners already attached, setChecked at most writes the item's own value
        // back to it.
        holder.word.setChecked(metricsItem.getWordEnabled());
        holder.graph.setChecked(metricsItem.getGraphicEnabled());
        return view;
    }

    class Holder {
        TextView mTextview;
        CheckBox word;
        CheckBox graph;
    }
}
