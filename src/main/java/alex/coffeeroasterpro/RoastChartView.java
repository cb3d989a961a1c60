/*
 * Plots roast curves as a custom Android view, drawing each series' temperature, any nonzero fan
 * speed against seconds, and the event marks and text. setData must run before anything is drawn,
 * and recalcRange sets the ranges and grid steps that onDraw divides by. Pinch zoom and drag pan
 * change zoom, panX and panY, which move the curves through the canvas transform and shift the
 * axis tick values. Taps and the toggle methods cycle a display mode that shows labels and event
 * text, and in mode 2 the mode also adds the selected series to the shared series vector.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.data.MeasurePoint;
import alex.coffeeroasterpro.data.MeasurePointList;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

public class RoastChartView extends View {
    private ScaleGestureDetector scaleDetector;
    private Vector<MeasurePointList> series;
    private MeasurePointList selectedSeries;
    private Vector<String> labels;
    private SharedPreferences prefs;
    private float viewWidth, viewHeight;
    /**
     * Pixels per second and pixels per degree at zoom 1, recomputed on each draw from the view
     * size and maxX and maxY.
     */
    private double xScale, yScale;
    private float titleTextSize;
    private float labelTextSize;

    private int yStep;
    private int xStep;
    /**
     * minX is in minutes and minY in degrees, while maxX and maxY hold spans in seconds and
     * degrees.
     */
    private int minY, minX;
    /**
     * -99 marks that no previous point has been drawn yet, so the first point of a series starts a
     * new line.
     */
    private double prevX, prevY, prevFanX, prevFanY;
    private float lastTouchX;
    private float lastTouchY;
    private float panX;
    private float panY;
    private int maxX, maxY;
    private double xGridStep;
    private double yGridStep;
    /**
     * Starts true, and recalcRange flips it before use, so the first recalcRange reads the manual
     * ranges from preferences.
     */
    private boolean autoRange;

    private int activePointerId = -1;
    private float zoom = 1.f;
    private int mode ;

    boolean showRor = false;
    boolean hasData=false;
    boolean useCustomColor = false;        // Цветные лабели серий

    int colorRed, colorGreen, colorBlue=0 ;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoastChartView(Context context) {
        super(context);

        scaleDetector = new ScaleGestureDetector(context, new ZoomListener());
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        showRor = prefs.getBoolean("showROR", false);
        autoRange = true;
        mode = 1;

        gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent ev) {
                        // The mode cycles 0→1→2→0. The selected series is drawn only in mode 2,
                        // and modes 1 and up show labels and event text. A chart set without
                        // data ignores taps.
                        if (series == null) return true;
                        mode = (mode + 1) % 3;
                        if (mode == 2)  series.add(selectedSeries); else series.remove(selectedSeries);
                        RoastChartView.this.invalidate();
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // recalcRange switches between automatic and manual ranges, so each double
                        // tap alternates between them and also resets zoom and pan.
                        recalcRange();
                        resetView();
                        RoastChartView.this.invalidate();
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        super.onLongPress(e);
                    }
                }
        );
    }

   public void onDraw(Canvas canvas) {
       if (!hasData)
           return;

       viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();
        titleTextSize = (float) (viewWidth * 0.03);
        labelTextSize = (float) (viewWidth * 0.015);

        // With manual defaults and a width of 1000, maxX = 1500 + 120 = 1620, which gives about
        // 0.62 pixels per second.
        xScale = (double) viewWidth / maxX;
        yScale = (double) viewHeight / maxY ;

        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);

        if ((series == null) || (series.size() == 0) || (series.get(0) == null) || (series.get(0).size() == 0))  {
            drawNoDataWarning(canvas, paint);
            return;
        }

        // рисуем оси
        drawTimeAxis(canvas, paint);
        drawTempAxis(canvas, paint);

        // Label i and series i get the same colour, darkened by 50 per index. Math.abs keeps the
        // value from going negative, so 255 - 6*50 = -45 becomes 45.
        for (int i = 0; i < labels.size(); i++) {
            if (useCustomColor) {
                paint.setColor(Color.rgb(Math.abs(colorRed - i * 50), Math.abs(colorGreen - i * 50), Math.abs(colorBlue - i * 50)));
            } else {
                paint.setColor(Color.rgb(Math.abs(255 -  i *50), Math.abs(255 - i * 50), Math.abs(255 - i * 50)));
            }
            if (mode >= 1)  {
                drawLabel(labels.get(i), (float) (viewHeight * (0.1 +i * 0.1)), canvas, paint);
            }
        }

        // Labels and axes are drawn before this transform and stay fixed, while the curves drawn
        // after it move with pan and zoom.
        canvas.save();
        // Subtracting (zoom-1)*viewHeight keeps the bottom edge in place: y = viewHeight maps to
        // zoom*viewHeight - (zoom-1)*viewHeight = viewHeight.
        canvas.translate(panX, panY - (zoom - 1) * viewHeight);
        canvas.scale(zoom, zoom);

        for (int i =0; i < series.size(); i++) {
            if (useCustomColor) {
                paint.setColor(Color.rgb(Math.abs(colorRed - i * 50), Math.abs(colorGreen - i * 50), Math.abs(colorBlue - i * 50)));            } else {
                paint.setColor(Color.rgb(Math.abs(255 - i * 50), Math.abs(255 - i * 50), Math.abs(255 - i * 50)));
            }
            ArrayList<MeasurePoint> ser = series.get(i);
            prevX = prevY = prevFanX = prevFanY = -99;

            for (int j =0; j < ser.size(); j++) {
                drawPoint(ser.get(j), canvas, paint, j);
            }
        }
        canvas.restore();
    }

    /**
     * Converts data units to screen pixels with zoom applied, for axes drawn outside the canvas
     * transform.
     */
    private double toPixelY(double d) {
        return  d  * yScale * zoom;
    }

    private double toPixelX(double d) {
        return d * xScale * zoom ;
    }

    /**
     * Converts pixels back to seconds or degrees at zoom 1, which is why callers divide the result
     * by zoom.
     */
    double fromPixelX(double d) {
        return  d / (viewWidth/maxX);
    }

    double fromPixelY(double d) {
        return  d / (viewHeight/maxY);
    }

    private void drawTimeAxis(Canvas canvas, Paint paint) {
        float x1;
        int x = 0, tickSeconds;
        int step =0;
        // The time axis sits one y grid step above the bottom, matching the yGridStep offset
        // drawPoint adds to each temperature.
        float yPos = (float) (viewHeight - toPixelY( yGridStep)) ;
        DecimalFormat form;

        // Whole-minute labels are used only when the step is a multiple of 60 seconds and there is
        // no horizontal pan, because a pan can shift ticks to fractional minutes.
        if (((xStep % 60) == 0) && (panX == 0)) {
            form    = new DecimalFormat("00");     // Только целые минуты
        }   else {
            form    = new DecimalFormat("0.0");
        }

        canvas.drawLine(0, yPos, viewWidth, yPos, paint);
        // первая отметка шкалы в секундах с учётом сдвига и масштаба
        tickSeconds = (int) Math.round(minX * 60 - fromPixelX(panX) / zoom);

        while (toPixelX(x) < viewWidth) {
            x1 = (float) toPixelX(x);
            canvas.drawLine(x1, (float) (yPos - viewHeight * 0.015),
                    (float) toPixelX(x), (float) (yPos + viewHeight * 0.015), paint);

            paint.setStrokeWidth(1);

            paint.setTextSize(labelTextSize);
            // The first two ticks get no label. Each label shows tickSeconds - xStep because
            // points are shifted right by one grid step: with minX 0 and xStep 60, tick 2 sits at
            // 120 s and reads "01", where a point at 60 s is drawn.
            if (step > 1)  {
                float w = paint.measureText("" +form.format((float) (tickSeconds - xStep) / 60)) / 2;
                canvas.drawText("" +form.format((float) (tickSeconds - xStep) / 60),
                        (float) (toPixelX(x) - w), (float) (yPos + viewHeight * 0.04) , paint);
            }
            paint.setStrokeWidth(2);
            x += xStep;
            tickSeconds += xStep;
            step++;
        }
    }
    private void drawTempAxis(Canvas canvas, Paint paint) {
        int tempVal =0;
        DecimalFormat form = new DecimalFormat("00");

        // The temperature axis is drawn one x grid step from the left edge, matching the xGridStep
        // offset in drawPoint.
        float x = (float) toPixelX(xGridStep);
        int yPos = 0;

        canvas.drawLine(x, viewHeight, x, yPos, paint);
        // первая отметка шкалы в градусах с учётом сдвига и масштаба
        tempVal =  (int) Math.round(minY  + fromPixelY(panY)/zoom);

        int y = 0;
        int step = 0;

        while (toPixelY(y) < viewHeight) {
            canvas.drawLine((float) (x -
                    viewHeight * 0.015),
                    (float) (viewHeight -
                            toPixelY(y)),
                    (float) (x + viewHeight * 0.015),
                    (float)(viewHeight -
                            toPixelY(y)),
                    paint);

            paint.setStrokeWidth(1);

            paint.setTextSize(labelTextSize);
            // As on the time axis, labels start at the third tick and are shifted by one step:
            // with minY 0 and yStep 20, the tick at 40 reads "20°", where a 20° point is drawn.
            if (step > 1)  {
                canvas.drawText( form.format(tempVal - yStep) + "°", x + 2f, (float) (viewHeight - toPixelY(y)) - 2 , paint);
            }

            paint.setStrokeWidth(2);
            y += yStep;
            tempVal += yStep;
            step++;
        }

    }

    public void toggleMode() {
        // Mode 0 goes to 1 and any other mode goes to 0, so this never enters mode 2 and takes the
        // selected series out when leaving it.
        if (this.mode == 2) series.remove(selectedSeries);
        this.mode = this.mode == 0 ?  this.mode+1 : 0;
    }

    public void resetView() {
        zoom = 1.f;
        panX = 0;
        panY = 0;
    }

    /**
     * Keeps the caller's vectors by reference, so the mode changes that add or remove the selected
     * series change the caller's series vector too.
     */
    public void setData(Vector<MeasurePointList> series, MeasurePointList selected, Vector<String> labels) {
        this.series = series;
        this.selectedSeries = selected;
        this.labels = labels;
        hasData = true;
    }

    private void drawLabel(String text, float y, Canvas canvas, Paint paint) {
            paint.setStrokeWidth(1);
            paint.setTextSize(labelTextSize);
            canvas.drawText(text, (float) (viewWidth * 0.6), y, paint);
            paint.setStrokeWidth(2);
    }

    private void drawPoint(MeasurePoint p, Canvas canvas, Paint paint, int index) {
        paint.setStrokeWidth(3);
        // Coordinates are in unzoomed pixels because the canvas transform applies pan and zoom.
        // Adding one grid step leaves a margin before minX and minY.
        float x = (float) ((p.getSeconds() + xGridStep - minX * 60) * xScale)   ;
        float y = (float) (viewHeight - (p.getTemperature() + yGridStep - minY) * yScale ) ;

        if (prevX != -99 && prevY != -99)  {
            canvas.drawLine((float)prevX, (float)prevY, x, y, paint);
        }
        prevX = x; prevY = y;

        // рисуем диаграмму вентилятора
        if (p.getFanSpeed() != 0) {
            paint.setStrokeWidth(1);
            float x1 = (float) ((p.getSeconds() + xGridStep - minX * 60) * xScale)   ;
            float y1 = (float) (viewHeight - (p.getFanSpeed() + yGridStep - minY) * yScale );

            if (prevFanX != -99 && prevFanY != -99)  {
                canvas.drawLine((float)prevFanX, (float)prevFanY, x1, y1, paint);
            }
            prevFanX = x1; prevFanY = y1;
        }

        // Рисуем вертикальную ось события
        if (p.getText() != null && p.getText().length() > 0) {
            paint.setStrokeWidth(2);
            canvas.drawLine(x, (float) (y - viewHeight * 0.015),
                    x, (float) (y + viewHeight * 0.015), paint);
        }

        // напишем событие
        if (mode >= 1 && p.getText() != null && p.getText().length() > 0 &&
                (p.getText().indexOf("anual MP") < 0 || showRor) ) {
            String str =  p.getText().indexOf("anual MP") < 0 ? p.getText() : "" ;
            // Matches the selected series by list position, not by time, so point index in this
            // series picks the entry at the same index there.
            boolean hasTemperatureAtRor = (showRor && selectedSeries != null && selectedSeries.size() > index ) &&
                                          (selectedSeries.get(index) != null && selectedSeries.get(index).isVisible());

            // When both the event text and a temperature are written, the text is raised to 0.08
            // of the height so it sits above the temperature at 0.04.
            double displacement = hasTemperatureAtRor && str.length() > 0 ? viewHeight * 0.08 : viewHeight * 0.04;

            paint.setStrokeWidth(1);
            paint.setTextSize(labelTextSize);

            if (str.length() > 0)
                canvas.drawText(str, x - paint.measureText(str) / 2, (float) (y - displacement), paint);

            if (hasTemperatureAtRor) {
                str = selectedSeries.get(index).getTemperature() + "° ";
                float tWidth = paint.measureText(str);
                canvas.drawText(str, x - tWidth / 2, (float) (y - viewHeight * 0.04), paint);
            }
        }
        paint.setStrokeWidth(2);
    }


    /**
     * Unlike toggleMode this goes straight between modes 0 and 2, so it can enter mode 2 and add
     * the selected series.
     */
    public void toggleSelected() {
        this.mode = this.mode ==2 ? 0 : 2;
        if (this.mode == 2) {
            series.add(selectedSeries);
        }   else {
            series.remove(selectedSeries);
        }
    }

    public void recalcRange() {
        autoRange  = !autoRange;
        // With no series this takes the manual branch, though autoRange stays true.
        if (autoRange && series != null) {
            // minY starts at 300 and maxY at 0, so the scan over temperatures and nonzero fan
            // speeds lowers and raises them. Each series' last point gives its end time for maxX.
            minY =300;
            int maxY = 0;
            maxX = 0;

            for (int j = 0; j < series.size(); j++) {
                ArrayList<MeasurePoint> ser = series.get(j);
                if (ser.size() == 0) continue;
                for (int i = 0; i < ser.size(); i++) {
                    MeasurePoint point = ser.get(i);

                    if (point.getTemperature() < minY)
                        minY = point.getTemperature();
                    if (point.getFanSpeed() != 0 && point.getFanSpeed() < minY)
                        minY = point.getFanSpeed();

                    if (point.getTemperature() > maxY)
                        maxY = point.getTemperature();
                    if (point.getFanSpeed() != 0 && point.getFanSpeed() > maxY)
                        maxY = point.getFanSpeed();
                }
              MeasurePoint mp = ser.get(ser.size()-1);
              maxX = Math.max(maxX,  mp.getSeconds());
            }
            minX = 0;
            // The field takes the span from minY to the highest value, since the local maxY
            // shadows it above.
            this.maxY = maxY - minY;

            try {
                 xStep = Integer.parseInt(prefs.getString("xstep", "60"));  //секунд
                 yStep = Integer.parseInt(prefs.getString("ystep", "20")); //градусов
            } catch (NumberFormatException e) {
                xStep = 60;  //секунд
                yStep = 20; //градусов
            }
        }  else  {   // Не выбрана опция autorange
             try {
                // X preferences are in minutes and become a span in seconds. If any value fails to
                // parse, every range and step falls back to its default, including those already
                // read.
                minX = Integer.parseInt(prefs.getString("xmin", "0"));  //минут
                minY = Integer.parseInt(prefs.getString("ymin", "0")); //градусов
                xStep = Integer.parseInt(prefs.getString("xstep", "60"));  //секунд
                yStep = Integer.parseInt(prefs.getString("ystep", "20")); //градусов
                 maxX = Integer.parseInt(prefs.getString("xmax", "25"));    //минут
                maxX =  (maxX - minX) * 60;                //перевод в секунды
                maxY = Integer.parseInt(prefs.getString("ymax", "250"));    //градусов
                maxY = maxY - minY;   //градусов
             }
            catch (NumberFormatException e) {
                minX = 0;              // Минут
                minY = 0;              // Значение темпеартуры
                maxX = (25 - 0) * 60;  // в секундах
                maxY = 250 - 0;
                xStep = 60;  //секунд
                yStep = 20; //градусов

            }
        }
        xGridStep = xStep;  //секунд
        yGridStep = yStep;  //градусов

        // Two grid steps leave one step of margin on each side, because points and axes are offset
        // by one step. With defaults, maxX becomes 1620 and maxY becomes 290.
        maxX += (int) (xGridStep * 2);  // update range value +1 unit in both directions
        maxY += (int) (yGridStep * 2);  // update range value +1 unit in both directions
    }

    private void drawNoDataWarning(Canvas canvas, Paint paint) {
        paint.setStrokeWidth(2);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(titleTextSize);

        String text = getResources().getString(R.string.warningNoMeasurePoints);
        canvas.drawText(text, (float) (viewWidth * 0.5), (float)(viewHeight*0.5), paint);
        // Alignment is set back to LEFT because the paint is shared and all other text is placed
        // assuming left alignment.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    public void setColorMode(boolean useCustomColor) {
        this.useCustomColor = useCustomColor;

        // определиm начальный цвет
        colorRed = (int) (Math.random() * 100) + 155 ;
        colorGreen = (int) (Math.random() * 100) + 155;
        colorBlue = (int) (Math.random() * 100) + 155;
    }

    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoom *= detector.getScaleFactor();
            // Zoom is clamped to 0.1–10 and multiplies the axis tick spacing and the canvas scale
            // in onDraw.
            zoom = Math.max(0.1f, Math.min(zoom, 10.f));
            invalidate();
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Both detectors see every event before the manual pan handling, so pinch, tap and
        // double-tap work alongside dragging.
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);

        final int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();

                lastTouchX = x;
                lastTouchY = y;
                activePointerId = ev.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = ev.findPointerIndex(activePointerId);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);
                // Pan is skipped while a pinch is in progress, but the last touch point is still
                // updated, so the view does not jump when the pinch ends.
                if (!scaleDetector.isInProgress()) {
                    float dx = (float) (x - lastTouchX);
                    float dy = (float) (y - lastTouchY);
                    panX += dx;
                    panY += dy;
                    invalidate();
                }
                lastTouchX = x;
                lastTouchY = y;
                break;
            }
            case MotionEvent.ACTION_UP: {
                activePointerId = -1;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                activePointerId = -1;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                // When the tracked finger lifts, tracking moves to the other pointer, and its
                // position becomes the new reference to avoid a jump in pan.
                if (pointerId == activePointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = ev.getX(newPointerIndex);
                    lastTouchY = ev.getY(newPointerIndex);
                    activePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
        }
        // Returning true keeps this view receiving the rest of each gesture.
        return true;
    }

    /**
     * Assigned once in the constructor and fed every touch in onTouchEvent.
     */
    final GestureDetector gestureDetector;

}
