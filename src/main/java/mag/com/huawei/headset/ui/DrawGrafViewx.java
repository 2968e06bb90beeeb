/*
 * Custom View that draws a line chart of percentage points against elapsed time. Each onDraw draws
 * the axes and a 10–100% grid, then reloads the point count and eleven ChartParam entries from
 * default SharedPreferences. It scales the summed times to the axis width and joins consecutive
 * points, putting a date/time plate at each point. nParam is static, so the XML attribute and
 * setnParam set it for every instance, but loadParams overwrites it on the next draw. onMeasure
 * fixes the size to the full screen width and five-sixths of its height.
 */
package mag.com.huawei.headset.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import mag.com.huawei.headset.MainActivity;
import mag.com.huawei.headset.R;

public class DrawGrafViewx extends View {
	
    Context context;
	Paint paint; // Кисть
	/**
	 * Twelve slots, but loadParams fills only indices 0–10, so index 11 stays null.
	 */
	private ChartParam params[]=new ChartParam[12];
	public static int nParam=0;// Количество записей графика  меньше 11 !!!
	public int getnParam()
	{
		return nParam;
	}

	public DrawGrafViewx(Context context) {
		super(context);
		initPaint(context);
	}

	public DrawGrafViewx(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.DrawGrafViewx);
		
		// The first styleable attribute is read as text and parsed as the point count. Non-numeric
		// text makes parseInt throw NumberFormatException.
		CharSequence nParamz = a.getString(0);
        if (nParamz != null) {
        	nParam= Integer.parseInt(nParamz.toString()) ;
        }
		
		a.recycle();
		initPaint(context);        
	}
	 public DrawGrafViewx(Context context, AttributeSet attrs, int defStyle) {
	       super(context, attrs, defStyle);
			TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.DrawGrafViewx);
		    	CharSequence nParamz = a.getString(0);
		        if (nParamz != null) {
		        	nParam= Integer.parseInt(nParamz.toString()) ;
		        }
		         a.recycle();

	        initPaint(context);
	 }
	private void initPaint(Context context) {
		this.context=context;
		paint= new Paint();
		paint.reset();
		paint.setAntiAlias(true);
	}
	/**
	 * long_ is the y of the 0% baseline and shirt is the length of the time axis. Both axes start
	 * from x=20 and end in arrowheads.
	 */
	private void drawAxes(Context context, Canvas canvas, int long_, int shirt) {
        // рисуем оси
		int mcolor=MainActivity.getThemeAttr(R.attr.mtextColor);
		paint.setColor(mcolor);
		paint.setStrokeWidth(2);
		canvas.drawLine(20, 20, 20, long_, paint);
		canvas.drawLine(20, long_, shirt+30, long_, paint);
		Path path = new Path();
		path.moveTo(10, 50);
		path.lineTo(20, 20);
		path.lineTo(30, 50);
		path.moveTo(shirt+30, long_-10);
		path.lineTo(shirt+60, long_);
		path.lineTo(shirt+30, long_+10);
		path.close();
		canvas.drawPath(path, paint);
        // рисуем метки

		int TextSize=getContext().getResources().getInteger(R.integer.text_size);
		paint.setTextSize(TextSize+2);
        paint.setTypeface(Typeface.SERIF);
        // Grid line i sits at y=dely*i+10 and is labelled (11-i)*10%. For example, with
        // long_=1280, dely is 116, so 100% is at y=126 and 10% at y=1170.
        int dely=long_/11;
		for (int i = 1;i<11; i++) {
			// For an opaque colour, subtracting 0xA0000000 lowers the alpha byte from 0xFF to
			// 0x5F, which gives the faint grid.
			paint.setColor(mcolor-0xA0000000);
			paint.setStrokeWidth(1);
			canvas.drawLine(60, dely*i+10, shirt-20,  dely*i+10, paint);
            paint.setColor(mcolor);
			canvas.drawText(String.valueOf((11-i)*10+"%"), 30, dely*i+20 , paint);
		}
	}

	/**
	 * Runs on every draw. Missing keys give 0 for numbers and "" for strings.
	 */
	private  void loadParams(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		nParam=prefs.getInt("nParamCount",0);

	// All 11 entries are loaded whatever nParam is.
	for (int i = 0; i<11; i++){
		params[i]=new ChartParam();
		params[i].left=prefs.getInt("paramL"+String.valueOf(i),0);
		params[i].time=prefs.getInt("paramT"+String.valueOf(i),0);
		params[i].startTime=prefs.getString("paramStime"+String.valueOf(i),"");
		params[i].startDate=prefs.getString("paramSDate"+String.valueOf(i),"");
	}
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
        int mcolor=MainActivity.getThemeAttr(R.attr.mtextColor);
        int rw= getContext().getResources().getInteger(R.integer.width_win);
        int rh= getContext().getResources().getInteger(R.integer.height_win);
		int TextSize=getContext().getResources().getInteger(R.integer.text_size);

		// For example, a 1920-pixel-high screen gives long_=1280.
		int long_=getResources().getDisplayMetrics().heightPixels/3*2;// значение Y, условного "нулевого" процента, то есть нижней оси
		// rw also sets the width of each point's plate.
		int shirt=getResources().getDisplayMetrics().widthPixels-rw;//значение длины основной оси(времени)
		drawAxes(context, canvas, long_, shirt);//Внешний вид

        loadParams(context);
        int mxt=0;
        for (int i=0;i<nParam;i++)
        {
            mxt+=params[i].time;
        }
        // Pixels per second along the usable axis. For example, shirt=980 and mxt=440 give tk=2.0.
        float tk=(float)(shirt-100)/(float)(mxt);

		paint.setTextSize(TextSize);

		// With a single point, the chart shows a 0 label, one short horizontal mark at height left
		// above the baseline, and its plate.
		if (nParam==1) {
		    canvas.drawText(String.valueOf("0"), 85, long_ + 20 + TextSize, paint);

			paint.setColor(mcolor-0xA0000000);
			paint.setStrokeWidth(1);
			canvas.drawLine(85, 40, 85, long_-10, paint);
			paint.setColor(getResources().getColor(R.color.colorAccent));
			paint.setStrokeWidth(10);
			canvas.drawLine(85, long_ - params[0].left + 10, 85 + 10, long_ - params[0].left + 10, paint);
            paint.setColor(getResources().getColor(R.color.chart_plate_color));
			canvas.drawRoundRect(new RectF(85 + 8, long_ - params[0].left - rh, rw + 90, long_ - params[0].left + 10), 5, 5, paint);
		    paint.setColor(getResources().getColor(R.color.text_plate_color));
		    canvas.drawText(params[0].startDate, 85 + 12, long_ - params[0].left - rh / 2, paint);
		    canvas.drawText(params[0].startTime, 85 + 12, long_ - params[0].left + 6, paint);
        } else {


		int axTime=0;
		// elapsed time shown under each vertical line
		int labelTime=0;
		float xb0,xb1;
		for (int i = 0; i<nParam; i++) {
			// params[i].time is the gap since the previous point, and entry 0's time is never
			// added. For example, times {0,60,120} with tk=2 put the points at x=80, 200 and 440.
			if (i==0){axTime=0;} else {axTime+=params[i].time;}
			xb0=80+tk*axTime;
			// This reads params[i+1], so nParam must stay at or below 10 for that entry to be
			// loaded.
			xb1=80+tk*(params[i+1].time+axTime);
			paint.setColor(mcolor-0xA0000000);
			paint.setStrokeWidth(1);
			canvas.drawLine(xb0, 40, xb0, long_-10, paint);
			paint.setColor(mcolor);
			// Labels on even points drop by one TextSize so that neighbouring labels don't
			// overlap.
			int addY=(0==i%2) ? TextSize : 0;
			if (i>0){labelTime+=params[i].time;}
			// Formats labelTime as minutes and seconds. For example, 125 becomes "2:05" and 5
			// becomes "05".
			int tmx=labelTime/60;
            int tms=labelTime-tmx*60;
            String mts=(tmx!=0) ? String.valueOf(tmx)+":" : "";
            String strsec=(tms<10)? "0"+String.valueOf(tms) : String.valueOf(tms);

			if (i==0) {canvas.drawText(String.valueOf("0"), 80, long_ + addY + TextSize, paint);}
			else{



                paint.setColor(mcolor);
                canvas.drawText(mts+strsec, xb0, long_ + addY + TextSize, paint);
				if (nParam==i){
					labelTime+=params[i+1].time;
                    tmx=labelTime/60;
                    tms=labelTime-tmx*60;
					mts=(tmx!=0) ? String.valueOf(tmx)+":" : "";
                    strsec=(tms<10)? "0"+String.valueOf(tms) : String.valueOf(tms);
					paint.setColor(mcolor);
					addY=(0==addY)? TextSize : 0;
					canvas.drawText(mts+strsec, xb1, long_ + addY + TextSize, paint);
					paint.setColor(mcolor-0xA0000000);
					paint.setStrokeWidth(1);
					canvas.drawLine(xb1, 40, xb1, long_-10, paint);
				}
			}
			paint.setColor(getResources().getColor(R.color.colorAccent));
			paint.setStrokeWidth(5);
			// A segment runs from point i to point i+1, and the plate is drawn at its end. Since y
			// = long_ - left + 10, left is the point's pixel height above the baseline.
			if (i<nParam-1){
				canvas.drawLine((int) xb0, long_ - params[i].left + 10, xb1, long_ - params[i + 1].left + 10, paint);
				paint.setColor(getResources().getColor(R.color.chart_plate_color));
				canvas.drawRoundRect(new RectF((int) xb1 + 3, long_ - params[i + 1].left - rh, (int) xb1 + rw, long_ - params[i + 1].left + 10), 5, 5, paint);
				paint.setColor(getResources().getColor(R.color.text_plate_color));
				canvas.drawText(params[i+1].startDate, ((int) xb1 + 7), long_ - params[i + 1].left + -rh/2 , paint);
				canvas.drawText(params[i+1].startTime, ((int) xb1 + 7), long_ - params[i + 1].left + 6 , paint);
			}
			// Segments only label their end point, so the first point gets its plate here.
			if (i==0) {
				paint.setColor(getResources().getColor(R.color.chart_plate_color));
				canvas.drawRoundRect(new RectF((int) xb0 + 3, long_ - params[i].left - rh, (int) xb0 + rw, long_ - params[i].left + 10), 5, 5, paint);
				paint.setColor(getResources().getColor(R.color.text_plate_color));
				canvas.drawText(params[i].startDate, ((int) xb0 + 7), long_ - params[i].left + -rh/2 , paint);
				canvas.drawText(params[i].startTime, ((int) xb0 + 7), long_ - params[i].left + 6 , paint);

			}
		}
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The measure specs are ignored. For example, a 1920-pixel-high screen gives a measured
		// height of 1600.
		int desiredWidth= getResources().getDisplayMetrics().widthPixels;
		int desiredHeight= getResources().getDisplayMetrics().heightPixels;

		desiredHeight=desiredHeight/6*5;
			setMeasuredDimension(desiredWidth, desiredHeight);
	}

	/**
	 * Changes the count shared by all instances. The next onDraw replaces it with the stored
	 * "nParamCount".
	 */
	public void setnParam(int param) {
		nParam = param;
	}
}
