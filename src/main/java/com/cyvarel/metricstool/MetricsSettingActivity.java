/*
 * Shows a two-tab settings screen for the metrics overlay and writes every change straight through
 * the shared MetricsToolManager instance. onCreate inflates and scales the layout and builds the
 * tabs. It then loads the stored show-graph and show-words flags and the four overlay values
 * (scale, distance, pitch, yaw) into switches and sliders before any listener is attached, so
 * restoring saved state writes nothing back. Each slider maps its integer progress to the stored
 * value with a fixed offset or factor, and the load step applies the reverse mapping. The STATS
 * tab lists per-metric toggles through MetricsStateAdapter, and two preset buttons rewrite those
 * toggles in bulk. The activity registers itself with the manager at the end of onCreate and
 * unregisters in onDestroy.
 */
package com.cyvarel.metricstool;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyvarel.developerhubservice.HubLog;
import com.cyvarel.developerhubservice.R;

public class MetricsSettingActivity extends Activity implements View.OnClickListener {
    public static final String TAG = "HubService-MetricsSettingActivity";
    /**
     * Preset buttons; onClick swaps their colors so the chosen one carries the highlight color and
     * the other falls back to the default look.
     */
    Button statsNone;
    Button statsBasic;
    SeekBar scaleSlider = null;
    SeekBar distanceSlider = null;
    SeekBar pitchSlider = null;
    SeekBar yawSlider = null;
    Switch showGraph = null;
    Switch showStats = null;
    TextView scaleValue;
    TextView distanceValue;
    TextView pitchValue;
    TextView yawValue;
    ListView optionList = null;
    /**
     * Row source for the STATS list; it is notified after a preset changes the MetricsItem flags
     * so visible rows re-read them.
     */
    MetricsStateAdapter mListViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with a null parent, so the root's own layout params are not applied; the
        // wrapping LinearLayout below supplies the size instead.
        View mainView = LayoutInflater.from(MetricsSettingActivity.this).inflate(R.layout.activity_main, null);
        // The display width is in pixels; a width of 2500 or more shrinks the whole view to 30%,
        // anything narrower to 60%.
        int windowWidth = getWindowManager().getDefaultDisplay().getWidth();
        if (windowWidth >= 2500) {
            mainView.setScaleX(0.3f);
            mainView.setScaleY(0.3f);
        } else {
            mainView.setScaleX(0.6f);
            mainView.setScaleY(0.6f);

        }

        // Full-size transparent wrapper that holds the scaled view as its only child.
        LinearLayout allview = new LinearLayout(MetricsSettingActivity.this);
        allview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        allview.setBackgroundColor(Color.TRANSPARENT);
        allview.addView(mainView);
        setContentView(allview);

        final TabHost tab = findViewById(R.id.optionsTabHost);
        // setup must run before addTab when the TabHost comes from a layout rather than from a
        // TabActivity.
        tab.setup();
        //将标识下面的下划线去掉
        tab.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        tab.addTab(tab.newTabSpec("tab1")
                .setIndicator("SETTINGS", null)
                .setContent(R.id.optionSettingsView));
        tab.addTab(tab.newTabSpec("tab2")
                .setIndicator("STATS", null)
                .setContent(R.id.optionStatsView));
        //设置当前显示标签页为第一页
        tab.setCurrentTab(0);
        // Paints the tab titles once for the initial tab; the listener below repaints them on
        // every switch.
        updateTab(tab);
        //更改Tab标签的监听事件
        tab.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                updateTab(tab);
            }
        });

        statsNone = findViewById(R.id.presetStatsNone);
        statsNone.setOnClickListener(this);

        statsBasic = findViewById(R.id.presetStatsBasic);
        statsBasic.setOnClickListener(this);

        showGraph = findViewById(R.id.showGraph);
        showStats = findViewById(R.id.showStats);

        scaleSlider = findViewById(R.id.overlayScaleSlider);
        distanceSlider = findViewById(R.id.overlayDistanceSlider);
        pitchSlider = findViewById(R.id.overlayPitchSlider);
        yawSlider = findViewById(R.id.overlayYawSlider);

        scaleValue = findViewById(R.id.overlayScaleValue);
        distanceValue = findViewById(R.id.overlayDistanceValue);
        pitchValue = findViewById(R.id.overlayPitchValue);
        yawValue = findViewById(R.id.overlayYawValue);

        optionList = findViewById(R.id.statOptionList);
        mListViewAdapter = new MetricsStateAdapter(this, R.layout.pico_list_item);
        optionList.setAdapter(mListViewAdapter);

        // The switches are set before their listeners are attached, so setChecked here only
        // mirrors the stored flags (true when never stored) and triggers no write.
        boolean graphShow = MetricsToolManager.getInstance(getApplicationContext()).isMetricsViewGraphicsShow();
        showGraph.setChecked(graphShow);
        boolean wordsShow = MetricsToolManager.getInstance(getApplicationContext()).isMetricsViewWordsShow();
        showStats.setChecked(wordsShow);

        // Stored as a float and truncated to int; progress is the scale minus one, e.g. a stored
        // scale of 3 puts the slider at 2, and the listener adds the one back.
        int overlayScale = (int)MetricsToolManager.getInstance(getApplicationContext())
                .getMetricsSettingsValue(Metrics.METRICS_SETTINGS_SCALE);
        scaleValue.setText(overlayScale + "");
        scaleSlider.setProgress(overlayScale - 1);

        float overlayDistance = MetricsToolManager.getInstance(getApplicationContext())
                .getMetricsSettingsValue(Metrics.METRICS_SETTINGS_DISTANCE);
        distanceValue.setText(overlayDistance + "");
        // Progress counts tenths of the distance: the default 1.0 gives progress 10, and progress
        // 15 maps back to 1.5 in the listener.
        distanceSlider.setProgress((int)(10.0f * overlayDistance));

        int overlayPitch = (int)MetricsToolManager.getInstance(getApplicationContext()).getMetricsSettingsValue(Metrics.METRICS_SETTINGS_PITCH);
        pitchValue.setText(overlayPitch + "");
        // Pitch, and yaw below, are offset by 35 so negative angles fit the non-negative progress
        // range: 0 gives progress 35, and progress 0 maps back to -35.
        pitchSlider.setProgress(overlayPitch + 35);

        int overlayYaw = (int)MetricsToolManager.getInstance(getApplicationContext()).getMetricsSettingsValue(Metrics.METRICS_SETTINGS_YAW);
        yawValue.setText(overlayYaw + "");
        yawSlider.setProgress(overlayYaw + 35);

        HubLog.d(TAG, "onCreate--scale:" + overlayScale +
                "  distance:" + overlayDistance +
                "  pitch:" + overlayPitch +
                "  yaw:" +  overlayYaw);

        // Each switch persists its flag through the manager on every toggle.
        showGraph.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                HubLog.d(TAG  , "Show Graph? " + isChecked);
                MetricsToolManager.getInstance(getApplicationContext()).showMetricsViewGraphics(isChecked);
            }
        });

        showStats.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                HubLog.d(TAG , "Show Word? " + isChecked);
                MetricsToolManager.getInstance(getApplicationContext()).showMetricsViewWords(isChecked);
            }
        });

        scaleSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Inverse of the load mapping; the manager stores the value and also pushes it to
                // native code.
                int value = 1 + progress;
                scaleValue.setText(value + "");
                MetricsToolManager.getInstance(getApplicationContext()).setMetricsSettingsValue(Metrics.METRICS_SETTINGS_SCALE, value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        distanceSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Each progress step is 0.1 units of distance.
                float value = progress / 10.0f;
                distanceValue.setText(value + "");
                MetricsToolManager.getInstance(getApplicationContext()).setMetricsSettingsValue(
                        Metrics.METRICS_SETTINGS_DISTANCE, value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        pitchSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Removes the 35 offset added on load; the manager then stores the angle and
                // passes it to native code.
                int value =  progress - 35;
                pitchValue.setText(value + "");
                MetricsToolManager.getInstance(getApplicationContext()).setMetricsSettingsValue(Metrics.METRICS_SETTINGS_PITCH,
                        value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        yawSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Same 35 offset as pitch.
                int value =  progress - 35;
                yawValue.setText(value + "");
                MetricsToolManager.getInstance(getApplicationContext()).setMetricsSettingsValue(Metrics.METRICS_SETTINGS_YAW,
                        value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Lets the manager hold this activity so that stopSettingsActivity can finish it; the
        // reference is cleared again in onDestroy.
        MetricsToolManager.getInstance(getApplicationContext()).registerSettingsActivity(this);
    }

    /**
     * Colors each tab title by whether that tab is current; both states use the same background
     * resource, so only the text color marks the selection.
     */
    private void updateTab(final TabHost tabHost) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            //获取tab_item下面的文字控件
            TextView tv = tabHost.getTabWidget().getChildAt(i)
                    .findViewById(android.R.id.title);
            //通过获取tabHost控件内部的currentTab属性来判断
            if (tabHost.getCurrentTab() == i) {
                //选中后的背景
                tv.setTextColor(getResources().getColor(R.color.titlecolor));
                tabHost.getTabWidget()
                        .getChildAt(i)
                        .setBackgroundResource(R.color.bgcolor);
            } else {
                tv.setTextColor(getResources().getColor(R.color.titledefaultcolor));
                //未选中时的背景
                tabHost.getTabWidget()
                        .getChildAt(i)
                        .setBackgroundResource(R.color.bgcolor);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the options menu has no entries of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // These four ids are consumed with no further action; any other id goes to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.list_logs) {
            return true;
        } else if (id == R.id.options) {
            return true;
        } else if (id == R.id.connect_to_device) {
            return true;
        } else if (id == R.id.delete_all) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Only the two preset buttons are registered with this listener.
        int id = v.getId();
        if (id == R.id.presetStatsBasic) {
                statsBasic.setBackgroundResource(R.color.picobtncolor);
                statsBasic.setTextColor(getResources().getColor(androidx.appcompat.R.color.primary_text_default_material_dark));
                statsNone.setBackgroundResource(R.color.bgcolor);
                statsNone.setTextColor(getResources().getColor(R.color.buttoncolor));
                // Basic first clears both flags on every metric type, then enables words and
                // graphics only for the types in METRICS_BASIC_TYPE, so no earlier per-row choice
                // survives.
                for (Metrics.METRICS_TYPE metricsType : Metrics.METRICS_TYPE.values()) {
                    MetricsItem metricsItem = MetricsToolManager.getInstance(getApplicationContext()).getMetricsItem(metricsType);
                    metricsItem.setWordEnable(false);
                    metricsItem.setGraphicEnable(false);
                }
                for (Metrics.METRICS_TYPE metricsType : Metrics.METRICS_BASIC_TYPE) {
                    MetricsItem metricsItem = MetricsToolManager.getInstance(getApplicationContext()).getMetricsItem(metricsType);
                    metricsItem.setWordEnable(true);
                    metricsItem.setGraphicEnable(true);
                }
                // The adapter reads its flags from the same shared MetricsItem objects, so a
                // redraw is enough to show the new state.
                mListViewAdapter.notifyDataSetChanged();
        } else if (id == R.id.presetStatsNone) {
                    statsNone.setTextColor(getResources().getColor(androidx.appcompat.R.color.primary_text_default_material_dark));
                    statsBasic.setTextColor(getResources().getColor(R.color.buttoncolor));
                    statsBasic.setBackgroundResource(R.color.bgcolor);
                    statsNone.setBackgroundResource(R.color.picobtncolor);
                    // None clears both flags on every metric type and enables nothing.
                    for (Metrics.METRICS_TYPE metricsType : Metrics.METRICS_TYPE.values()) {
                        MetricsItem metricsItem = MetricsToolManager.getInstance(getApplicationContext()).getMetricsItem(metricsType);
                        metricsItem.setWordEnable(false);
                        metricsItem.setGraphicEnable(false);
                    }
                    mListViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        HubLog.i(TAG, "onDestroy");
        // Drops the manager's reference so the manager neither keeps nor later finishes a
        // destroyed activity.
        MetricsToolManager.getInstance(getApplicationContext()).registerSettingsActivity(null);
        super.onDestroy();
    }
}
