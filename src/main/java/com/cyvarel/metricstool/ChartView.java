/*
 * Draws a simple line chart: a vertical axis with evenly spaced ticks, a horizontal base line,
 * labels for zero and the maximum, and a green polyline of the values passed to setData. The
 * constructors fix the geometry and YValue, the value one tick stands for. setPoint moves the
 * origin and updateMaxValue rescales, and each onDraw redraws from these fields.
 */
package com.cyvarel.metricstool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.cyvarel.developerhubservice.HubLog;

import java.util.List;

public class ChartView extends View {
    private final String TAG = "ChartView";
    private int XPoint = 60;
    private int YPoint = 860;
    private float XScale = 15;
    private float YScale = 12.5f;
    private float XLength = 300;
    private float YLength = 250;
    private float YValue = 0;
    private int maxsize = 0;
    private String[] YLabel;
    private float scale = 0.5f;
    private List<Float> data;

    /**
     * All lengths are halved by scale, but YValue uses the unhalved ratio, which gives the same
     * tick count. For example, with YLength 250, YScale 12.5 and value 100, YLength becomes 125,
     * YScale 6.25, maxsize 20 and YValue 100 / 20 = 5. A sample of 50 then sits 50 / 5 * 6.25 =
     * 62.5 px above the axis, half its height.
     */
    public ChartView(Context context, float XLength, float YLength, float XScale, float YScale, float value, String description) {
        super(context);
        this.XLength = XLength * scale;
        this.YLength = YLength * scale;
        this.XScale = XScale * scale;
        this.YScale = YScale * scale;
        YLabel = new String[3];
        YValue = value / (int) (YLength / YScale);
        YLabel[0] = "0";
        YLabel[1] = "" + value;
        YLabel[2] = description;
        maxsize = (int) (this.YLength / this.YScale);
    }


    /**
     * Keeps the default, unhalved geometry (250 by 12.5, so 20 ticks), and each tick stands for
     * value / 20.
     */
    public ChartView(Context context, float value, String description) {
        super(context);
        YLabel = new String[3];
        YValue = value / (int) (250 / 12.5f);
        YLabel[0] = "0";
        YLabel[1] = value + " ";
        YLabel[2] = description;
        maxsize = (int) (this.YLength / this.YScale);
    }

    /**
     * Recomputes the per-tick value from the current geometry, so only the maximum changes, not
     * the tick count or the axis length.
     */
    public void updateMaxValue(float value) {
        YValue = value / (int) (YLength / YScale);
        YLabel[1] = "" + value;
    }

    public int getMaxSize() {
        return maxsize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(6);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40);
        textPaint.setStrokeWidth(35);

        //  抬头箭头  Y上箭头
        canvas.drawLine(XPoint, YPoint - YLength, XPoint, YPoint, paint);
        canvas.drawLine(XPoint, YPoint - YLength, XPoint - 3, YPoint - YLength + 6, paint);
        canvas.drawLine(XPoint, YPoint - YLength, XPoint + 3, YPoint - YLength + 6, paint);

        //y 轴刻度
        for (int i = 0; i * YScale < YLength; i++) {
            canvas.drawLine(XPoint, YPoint - i * YScale, XPoint + 5, YPoint - i * YScale, paint);
        }

        //Y 轴标签文字
        canvas.drawText(YLabel[0], XPoint - 20, YPoint, textPaint);
        // The maximum label sits maxsize ticks up, at the top of the axis.
        canvas.drawText(YLabel[1] + YLabel[2], XPoint - 20, YPoint - (maxsize) * YScale, textPaint);

        //X 坐标线
        canvas.drawLine(XPoint, YPoint, XPoint + XLength, YPoint, paint);

        if (data != null){
            paint.setColor(Color.GREEN);
            if (data.size() > 1){
                for(int i = 1; i < data.size(); i++){
                    // Sample i is placed i * XScale right of the origin and value / YValue ticks
                    // up. The y term is subtracted because screen y grows downward.
                    float start_X = XPoint + (i - 1) * XScale;
                    float stop_X = XPoint + i * XScale;
                    float start_Y = YPoint - data.get(i - 1) / YValue * YScale;
                    float stop_Y = YPoint - data.get(i) / YValue * YScale;
                    canvas.drawLine(start_X,  start_Y, stop_X, stop_Y, paint);
                }
            } else {
                // Fewer than two samples, including an empty list, draw no line and only log a
                // warning.
                HubLog.w(TAG, "data is null!");
            }
        }
    }

    public void setData(List<Float> mdata){
        data = mdata;
    }

    public void setPoint(int x, int y){
        // The x origin is shifted 30 px right of the requested point; the y origin is used as
        // given.
        XPoint = x + 30;
        YPoint = y;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
