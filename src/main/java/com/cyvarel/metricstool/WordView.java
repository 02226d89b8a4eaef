/*
 * Draws a text table of word-enabled metrics onto a supplied Canvas: each description is white and
 * each value is colored by mLevel. Items are laid out six rows per column from the point given to
 * setPoint. PanelTool calls setPoint and then draw on a locked surface canvas, with no layout
 * pass.
 */
package com.cyvarel.metricstool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class WordView extends View {
    private int XPoint = 325;
    private int YPoint = 225;

    private int maxcolumn = 6;
    private float scale = 0.5f;
    // width of one text column
    float Xlength = 310;
    float Ylength = 300;

    private Context mContext;

    public WordView(Context context) {
        super(context);
    }

    /**
     * Field initializers run before this body, so scale is already 0.5: xindex 620 gives Xlength
     * 310, and xpoint 100 gives XPoint 50.
     */
    public WordView(Context context, float xindex, float ylength, int xpoint, int ypoint, int maxcolumn) {
        super(context);
        this.mContext = context;
        this.Xlength = xindex * scale;
        this.Ylength = ylength * scale;
        this.XPoint = (int)(xpoint * scale);
    	this.YPoint = (int)(ypoint * scale);
        this.maxcolumn = maxcolumn;
    }
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(40);
        paint.setStrokeWidth(35);

        Paint valuePaint = new Paint();
        valuePaint.setColor(Color.BLUE);
        valuePaint.setTextSize(40);
        valuePaint.setStrokeWidth(35);
    	int metricsIndex = 0;
        for (int i = 0; i < Metrics.METRICS_TYPE.values().length; i++) {
        	MetricsItem item = MetricsToolManager.getInstance(mContext).getMetricsItem(i);
			if (!item.getWordEnabled()) {
				continue;
			}
			// Fills six rows down, then moves right one column, so the eighth enabled item (index
			// 7) is in column 1, row 1; the literal 6 is used here, not maxcolumn.
			int columnIndex = metricsIndex / 6;
			int rowIndex = metricsIndex % 6;

			int XP = (int) (XPoint + Xlength * columnIndex);
            int YP = 50 + rowIndex * 50 + YPoint;
			metricsIndex = metricsIndex + 1;
			int value = item.getValue();
			// Levels 1, 2 and 3 map to yellow, orange and red; any other level is green.
			switch(item.mLevel) {
				case 1:
					valuePaint.setColor(Color.YELLOW);
					break;
				case 2:
					valuePaint.setColor(Color.rgb(255, 165, 0));
					break;
				case 3:
					valuePaint.setColor(Color.RED);
					break;
				default:
					valuePaint.setColor(Color.GREEN);
					break;
			}
			String description = item.getFloatDescription();
			// Wraps when x reaches maxcolumn*Xlength (6*310 = 1860): with XPoint 1020 and column
			// 3, XP is 1950, so the text draws at x 90, 300 px lower.
			canvas.drawText(description, XP >= (maxcolumn * Xlength) ? (XP - maxcolumn * Xlength) : XP, XP >= (maxcolumn * Xlength) ? (YP + Ylength): YP, paint);

			// The value sits 130 px right of its description on the same baseline and follows the
			// same wrap rule.
			canvas.drawText(" " + value, XP >= (maxcolumn * Xlength) ? (XP - maxcolumn * Xlength + 130): (XP + 130), XP >= (maxcolumn * Xlength) ? (YP + Ylength): YP, valuePaint);
        }
        
    }
    /**
     * Adds a fixed 30 px left margin to the given x.
     */
    public void setPoint(int XP,int YP){
    	this.XPoint = XP + 30;
    	this.YPoint = YP;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }
}
