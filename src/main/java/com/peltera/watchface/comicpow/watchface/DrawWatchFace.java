/*
 * Renders a comic-style watch face into one square offscreen bitmap and delivers it to an
 * ImageView, to a larger framed widget bitmap, or to a live-wallpaper canvas. Setup must run in
 * order: setupEverything builds paints and opens the preferences, scaleAllImages fixes the layout,
 * decodes and scales artwork and applies colours, and setPaintTextSizes sizes the text.
 * createWatch runs these steps on a thread pool and createWatchWidget runs them on the caller's
 * thread. Each onDraw reads the ambient and screenMode preferences, draws the background and then
 * the complications, and clips the result with a mask. setupOptions maps each colour slot number
 * onto the paints that use it.
 */
package com.peltera.watchface.comicpow.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.comicpow.R;
import com.peltera.watchface.comicpow.utils.DateFormatter;
import com.peltera.watchface.comicpow.utils.PelteraData;
import com.peltera.watchface.comicpow.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Google API callbacks only log and reset stepsRequested. All drawing state lives in the
 * shared fields below, and setupEverything and scaleAllImages rebuild those fields from scratch on
 * each setup.
 */
public class DrawWatchFace implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * When true, onDraw leaves the ImageView alone, and the face is drawn onto a wallpaper canvas
     * through setLiveWallpaper(Canvas, float). resetEverything turns this on.
     */
    private boolean isLiveWallpaper = false;
    private Context context;
    /**
     * May be null; onDraw checks it before handing over palletBitmap.
     */
    private ImageView imageView;

    private final String TAG = "DrawWatchFace";
    private RemoteViews remoteViews;
    private ComponentName thisWidget;
    private PelteraData pelteraData;
    private PutDataRequest requestToSend;
    private AppWidgetManager appWidgetManager;
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;
    private final String SHARED_PREF_NAME = "ComicPow_Prefs";

    /**
     * Values stored under the "screenMode" preference. Every mode check reads that preference
     * directly, with OUTLINE_MODE as the default. FULL_COLOR_MODE is never tested by name; it
     * falls into the else branches that apply the user's own theme colours.
     */
    private final int OUTLINE_MODE=0;
    private final int FULL_COLOR_MODE=1;
    private final int GRAYSCALE_MODE=2;
    private final int GLOW_MODE=3;

    private int screenMode;

    //Message
    private static final int MSG_UPDATE_TIME = 0;

    static final String DIGITAL_COLON_STRING = ":";
    static final int DIGITAL_MUTE_ALPHA = 255;
    static final int DIGITAL_NORMAL_ALPHA = 255;
    private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000L;
    private long digital_mInteractiveUpdateRateMs = 1000L;

    private int messageIncrement = 0;
    private boolean drawAmbient;

    private String currentTemp = "-°";
    private String dateString1;
    private String dateString2;

    /**
     * Only the time-zone receiver updates and reads this; drawing reads analogCalendar and
     * digitalCalendar instead.
     */
    protected Time time;

    /**
     * Cleared while scaleAllImages or setWeather swap bitmaps. While it is false, onDraw draws
     * only a black disc, so a draw on the main thread does not read artwork that the setup thread
     * is still replacing.
     */
    private boolean drawClock;
    /**
     * Set by onVisibilityChanged. Until then, onDraw draws neither the background nor the
     * complications.
     */
    private boolean isWatchfaceReady=false;
    private boolean isRound;
    private boolean isWidget;

    private boolean digitalMute;
    private boolean stepsRequested;

    /**
     * Wraps palletBitmap. Every layer is drawn through this canvas, and the bitmap is then shown,
     * copied into the widget bitmap, or drawn on a wallpaper.
     */
    private Canvas canvas;
    private Bitmap palletBitmap;
    private Bitmap widgetBitmap;

    /**
     * Colour slot keys for setupOptions, which chooses the paints to recolour from the slot. The
     * theme methods pass a slot together with the colour to apply.
     */
    public static final int BACKGROUND_COLOR = 0;
    public static final int BACKGROUND1_COLOR = 1;
    public static final int BACKGROUND2_COLOR = 2;
    public static final int HIGHLIGHT_COLOR = 3;
    public static final int HIGHLIGHT1_COLOR = 4;
    public static final int HIGHLIGHT2_COLOR = 5;
    public static final int GLOW_COLOR = 6;
    public static final int GLOW1_COLOR = 7;
    public static final int GLOW2_COLOR = 8;
    public static final int AMBIENT_COLOR = 9;
    public static final int NUMBER_COLOR = 10;
    public static final int TEXT_COLOR = 11;
    public static final int TEXT1_COLOR = 12;
    public static final int TEXT2_COLOR = 13;
    public static final int WALLPAPER_TINT_COLOR = 14;
    public static final int SECONDS_COLOR = 15;
    public static final int MINUTES_COLOR = 16;
    public static final int HOURS_COLOR = 17;
    public static final int GRAYSCALE_GLOW_COLOR = 18;
    public static final int LED1_COLOR = 21;
    public static final int LED2_COLOR = 22;
    public static final int LED3_COLOR = 23;
    public static final int LED4_COLOR = 24;
    public static final int LED5_COLOR = 25;
    public static final int LED6_COLOR = 26;


    private int backgroundColor;
    private int background1Color;
    private int background2Color;
    private int highlightColor;
    private int highlight1Color;
    private int highlight2Color;
    private int glowColor;
    private int glow1Color;
    private int glow2Color;
    private int textColor;
    private int text1Color;
    private int text2Color;
    private int numbersColor;
    private int wallpaperTintColor;

    private int hoursColor;
    private int minutesColor;
    private int secondsColor;
    private int ambientColor;

    private int led1Color;
    private int led2Color;
    private int led3Color;
    private int led4Color;
    private int led5Color;
    private int led6Color;

    private int screenWidth;
    private int screenHeight;
    private int screenSize;

    /**
     * Centre of palletBitmap, half of screenSize, set by scaleAllImages. The background disc, the
     * ticks and the spiral rotation all pivot on it.
     */
    private float mCenterX;
    private float mCenterY;
    private String digital_mAmString;
    private String digital_mPmString;

    /**
     * Scaled mask drawn last in onDraw with canvasMaskPaint's DST_IN mode, so only pixels under
     * opaque parts of the mask survive.
     */
    private Bitmap canvasMaskBitmap;
    private Paint canvasMaskPaint;

    /**
     * Two calendars let the analog and digital parts follow different time-zone preferences.
     * setTimeZones and the time-zone receiver keep them set, and the date formats are bound to
     * digitalCalendar.
     */
    private Calendar analogCalendar;
    private Calendar digitalCalendar;
    private boolean digital_mLowBitAmbient;
    private SimpleDateFormat dayOfWeekFormat;
    private DateFormat dateFormat;
    private Date date;

    private Typeface NORMAL_TYPEFACE;
    private Typeface DIGITAL_TYPEFACE;

    private Paint backgroundPaint;
    private Paint backgroundColorTintPaint;
    private Paint background1ColorTintPaint;
    private Paint background2ColorTintPaint;
    private Paint ambientColorTintPaint;
    private Paint ambientCircleCenterPaint;

    private Paint datePaint;
    private Paint date2Paint;
    private Paint dateBitmapPaint;

    private Paint shortcutPaint;
    private Paint shortcutBWPaint;

    private Paint secondsOutterTintBitmapPaint;
    private Paint colorSecondsTintBitmapPaint;

    private Paint colorMinutesTintBitmapPaint;
    private Paint colorHoursTintBitmapPaint;

    private Paint colorHighlightTintBitmapPaint;
    private Paint colorHighlight2TintBitmapPaint;
    private Paint colorHighlight1TintBitmapPaint;

    private Paint clockHandBitmapPaint;
    private Paint clockHandTintBitmapPaint;

    private Paint colorLed1TintBitmapPaint;
    private Paint colorLed2TintBitmapPaint;
    private Paint colorLed3TintBitmapPaint;
    private Paint colorLed4TintBitmapPaint;
    private Paint colorLed5TintBitmapPaint;
    private Paint colorLed6TintBitmapPaint;

    private Paint colorGlowTintBitmapPaint;
    private Paint colorGlow1TintBitmapPaint;
    private Paint colorGlow2TintBitmapPaint;

    private Paint tickPaint;

    private Paint batteryPercentPaint;

    private Paint stepBitmapPaint;
    private Paint stepTextPaint;
    private Paint digitalHourPaint;
    private Paint digitalHourOutlinePaint;
    private Paint digitalHourShadowPaint;
    private Paint digitalAmPmPaint;
    private Paint digitalAmPmOutlinePaint;
    private Paint digitalAmPmShadowPaint;
    private Paint digitalSecondsPaint;
    private Paint digitalSecondsOutlinePaint;
    private Paint digitalSecondsShadowPaint;

    private Paint watchBitmapPaint;
    private Paint watchBatteryTextPaint;

    private Paint digitalBitmapPaint;

    private Paint backgroundBitmapPaint;
    private Paint phoneBitmapPaint;
    private Paint phoneBatteryTextPaint;

    private Paint weatherBitmapPaint;
    private Paint weatherTextPaint;

    private Paint compRangedValue1Paint;
    private Paint compRangedValue2Paint;

    /**
     * Keyed by complication id. For each id, the range, short and long arrays hold the same Paint
     * instance, so a colour or size set through one array is seen through the other two.
     */
    private SparseArray<Paint> compLongTextPaintArray;
    private SparseArray<Paint> compRangePaintArray;
    private SparseArray<Paint> compIconPaintArray;
    private SparseArray<Paint> compShortTextPaintArray;

    /**
     * Complication ids, used as keys of every SparseArray here. Layout entries and drawing exist
     * only for the ids listed in COMPLICATION_IDS.
     */
    public static final int COMPLICATION_DIGITAL=0;
    public static final int COMPLICATION_DIGITAL_THIRD=8;

    public static final int COMPLICATION_DATE =1;

    public static final int COMPLICATION_WATCH =2;
    public static final int COMPLICATION_WATCH_THIRD=6;

    public static final int COMPLICATION_PHONE =3;
    public static final int COMPLICATION_PHONE_THIRD=7;

    public static final int COMPLICATION_WEATHER =4;

    public static final int COMPLICATION_STEP =5;

    /**
     * Sets the drawing order as well as the id list. drawAllComplications walks it front to back,
     * so later entries paint over earlier ones where they overlap. compIdArray copies it index by
     * index.
     */
    public static final int[] COMPLICATION_IDS = {
            COMPLICATION_DIGITAL,
            COMPLICATION_DATE,
            COMPLICATION_WATCH,
            COMPLICATION_PHONE,
            COMPLICATION_WEATHER,
            COMPLICATION_STEP
    };

    private Bitmap emptyWatch;
    private Bitmap backgroundSpiralBitmap;
    private Bitmap compPhoneBitmap;
    private Bitmap compPhoneAmbientBitmap;
    private Bitmap compDateBitmap;
    private Bitmap compDateAmbientBitmap;
    private Bitmap backgroundStars1Bitmap;
    private Bitmap backgroundStars2Bitmap;
    private Bitmap backgroundStars3Bitmap;
    private Bitmap compWatchBitmap;
    private Bitmap compWeatherBitmap;
    private Bitmap compWeatherAmbientBitmap;
    private Bitmap compStepBitmap;
    private Bitmap backgroundPowBitmap;
    private Bitmap backgroundPowAmbientBitmap;
    private Bitmap backgroundDotsBitmap;
    private Bitmap watchIconBitmap;
    private Bitmap phoneIconBitmap;
    private Bitmap weatherIconBitmap;
    private Bitmap stepCounterBitmap;
    private Bitmap compStepAmbientBitmap;
    private Bitmap compWatchAmbientBitmap;
    private String steps;
    private int stepsTotal = 0;
    private SparseArray<Integer> compIdArray;
    /**
     * Per-complication centre and size in pixels, keyed by complication id and rebuilt by
     * scaleAllImages as fractions of the face. drawComplications uses the width as the limit when
     * fitting text.
     */
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;
    private SparseArray<Float> compWidthArray;
    private SparseArray<Float> compHeightArray;
    /**
     * Passed to DateFormatter by setDateStrings, together with the "dateFormat" preference.
     */
    private boolean isAbrev=false;
    private int dateLines=1;
    private int backgroundRotateDegree;

    public boolean isWatchfaceReady()
    {
        return isWatchfaceReady;
    }

    /**
     * Stroke widths are given in units of 1/300 of screenSize, so they keep their proportions on
     * any display. On a 450-pixel face the factor is 1.5, so extents 3 gives a 4.5-pixel stroke.
     */
    private void setStrokeThickness(Paint paint, float extents){
        paint.setStrokeWidth(screenSize/300f*extents);
    }
    /**
     * Uses the same 1/300 scaling for the blur radius and for the equal x and y offset. A size of
     * zero or less removes any shadow rather than setting one with radius zero.
     */
    private void setShadowLayer(Paint paint, float size, float offset,int color){
        if (size > 0) {
            paint.setShadowLayer(screenSize/300f*size, screenSize/300f*offset, screenSize/300f*offset, color);
        } else {
            paint.clearShadowLayer();
        }
    }
    /**
     * Dash and gap lengths are scaled like strokes. On a 300-pixel face the battery paint's 2/3
     * pattern becomes 2 pixels drawn and 3 skipped, starting at phase zero.
     */
    private void setDashedStroke(Paint paint, float on, float off){
        float[] pathEffectValues = {screenSize/300f*on, screenSize/300f*off};
        DashPathEffect pe = new DashPathEffect(pathEffectValues,0f);
        paint.setPathEffect(pe);
    }
    /**
     * A NORMAL blur softens the shape both inside and out. A size of zero or less clears the mask
     * filter, which also removes a glow set by setPaintGlow, because both use the same mask-filter
     * slot.
     */
    private void setPaintBlur(Paint paint, float size ){
        if (size > 0) {
            paint.setMaskFilter(new BlurMaskFilter(screenSize/300f*size, BlurMaskFilter.Blur.NORMAL));
        } else {
            paint.setMaskFilter(null);
        }
    }
    /**
     * A SOLID blur keeps the shape fully opaque and adds a soft halo outside it. setGlowPaints
     * uses this on the digital text.
     */
    private void setPaintGlow(Paint paint, float size ){
        if (size > 0) {
            paint.setMaskFilter(new BlurMaskFilter(screenSize/300f*size, BlurMaskFilter.Blur.SOLID));
        } else {
            paint.setMaskFilter(null);
        }
    }
    /**
     * Callers pass the full width and height, which this halves, so the gradient is centred on the
     * face. color2 sits at the centre and color1 at the radius, mirrored beyond it. On a 300-pixel
     * face the centre is (150, 150).
     */
    private void setBackgroundGradient(Paint paint, float centerX, float centerY, int rad, int color1, int color2){
        paint.setColor(color1);
        paint.setShader(new RadialGradient(centerX/2,centerY/2,rad,color2,color1, Shader.TileMode.MIRROR));
    }
    /**
     * Mirror tiling repeats the ramp back and forth beyond its endpoints instead of clamping, so
     * text taller than the ramp stays shaded.
     */
    private void setTextGradient(Paint paint, float startX, float startY, float endX, float endY, int color1, int color2){
        paint.setShader(new LinearGradient(startX, startY, endX, endY, color1, color2, Shader.TileMode.MIRROR));
    }

    /**
     * The gradient applies only when "isGlow2Switch" is on and the face is not always-ambient in
     * outline or glow mode; otherwise the shader is removed and the flat colour shows. The ramp
     * runs from 0.75 of the text size above the baseline down to the baseline, using the same 0.37
     * offset as drawComplications. With centre y 141 and size 92, the baseline is 175.04 and the
     * ramp starts at 106.04. It reads the current text size, so it must run after any resize.
     */
    public void resetDigitalGradient(){
        if(sharedPrefs.getBoolean("isGlow2Switch",true)&& !(sharedPrefs.getInt("screenMode",OUTLINE_MODE)==OUTLINE_MODE&&sharedPrefs.getBoolean("isAlwaysAmbient",false))&& !(sharedPrefs.getInt("screenMode",OUTLINE_MODE)==GLOW_MODE&&sharedPrefs.getBoolean("isAlwaysAmbient",false))) {
            setTextGradient(digitalHourPaint, 0, compYCenterArray.get(COMPLICATION_DIGITAL) + 0.37f * digitalHourPaint.getTextSize()-0.75f*digitalHourPaint.getTextSize(), 0, compYCenterArray.get(COMPLICATION_DIGITAL) + 0.37f * digitalHourPaint.getTextSize(), textColor, lighten(textColor, 1.5f));
        }else{
            digitalHourPaint.setShader(null);
        }
    }

    /**
     * Follows the same rule as resetDigitalGradient. The size is reset to 30 units first because
     * the ramp height depends on it. The baseline sits 0.13 of the height above the digital
     * centre: on a 300-pixel face, at size 30, the baseline is 141 - 39 = 102 and the ramp starts
     * at 79.5.
     */
    public void resetSecondsGradient(){
        if(sharedPrefs.getBoolean("isGlow2Switch",true)&& !(sharedPrefs.getInt("screenMode",OUTLINE_MODE)==OUTLINE_MODE&&sharedPrefs.getBoolean("isAlwaysAmbient",false))&& !(sharedPrefs.getInt("screenMode",OUTLINE_MODE)==GLOW_MODE&&sharedPrefs.getBoolean("isAlwaysAmbient",false))) {
            resetTextPaint(digitalSecondsPaint, 30);
            setTextGradient(digitalSecondsPaint, 0, compYCenterArray.get(COMPLICATION_DIGITAL) - 0.13f * screenHeight - 0.75f * digitalSecondsPaint.getTextSize(), 0, compYCenterArray.get(COMPLICATION_DIGITAL) - 0.13f * screenHeight, secondsColor, lighten(secondsColor, 1.5f));
        }else{
            digitalSecondsPaint.setShader(null);
        }
    }

    /**
     * Follows the same rule for the AM/PM label at size 25. Its baseline sits 0.2 of the height
     * below the digital centre, and it is shaded from the minutes colour to a lighter tint.
     */
    public void resetAmPmGradient(){
        if(sharedPrefs.getBoolean("isGlow2Switch",true)&& !(sharedPrefs.getInt("screenMode",OUTLINE_MODE)==OUTLINE_MODE&&sharedPrefs.getBoolean("isAlwaysAmbient",false))&& !(sharedPrefs.getInt("screenMode",OUTLINE_MODE)==GLOW_MODE&&sharedPrefs.getBoolean("isAlwaysAmbient",false))) {
            resetTextPaint(digitalAmPmPaint, 25);
            setTextGradient(digitalAmPmPaint, 0, compYCenterArray.get(COMPLICATION_DIGITAL) + 0.2f * screenHeight - 0.75f * digitalAmPmPaint.getTextSize(), 0, compYCenterArray.get(COMPLICATION_DIGITAL) + 0.2f * screenHeight, minutesColor, lighten(minutesColor, 1.5f));
        }else{
            digitalAmPmPaint.setShader(null);
        }
    }

    /**
     * Raises each RGB channel by fraction times itself, capped at 255, and keeps alpha. With 1.5,
     * a channel of 64 becomes 160 and one of 200 becomes 255. Black stays black, because zero
     * times anything is zero.
     */
    public int lighten(int color, double fraction) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        r = lightenColor(r, fraction);
        g = lightenColor(g, fraction);
        b = lightenColor(b, fraction);
        int alpha = Color.alpha(color);
        return Color.argb(alpha, r, g, b);
    }

    /**
     * Lowers each channel by fraction times itself, floored at zero, and keeps alpha. A channel of
     * 200 with 0.25 gives 150, and any fraction of 1 or more gives 0.
     */
    public int darken(int color, double fraction) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        r = darkenColor(r, fraction);
        g = darkenColor(g, fraction);
        b = darkenColor(b, fraction);
        int alpha = Color.alpha(color);

        return Color.argb(alpha, r, g, b);
    }
    private int darkenColor(int color, double fraction) {
        return (int) Math.max(color - (color * fraction), 0.0);
    }
    /**
     * The cast truncates: 101 with 0.5 gives 151.5, which is stored as 151.
     */
    private int lightenColor(int color, double fraction) {
        return (int) Math.min(color + (color * fraction), 255);
    }

    /**
     * Loads the user's colour picks from preferences, falling back to the colour resources. Only
     * these eleven colours are read here.
     */
    private void setThemeColors(){
        backgroundColor = sharedPrefs.getInt("backgroundColorPicker", getResources().getColor(R.color.background));
        background1Color = sharedPrefs.getInt("background1ColorPicker", getResources().getColor(R.color.background1));
        background2Color = sharedPrefs.getInt("background2ColorPicker", getResources().getColor(R.color.background2));
        highlightColor = sharedPrefs.getInt("highlightColorPicker",getResources().getColor(R.color.highlight));
        highlight1Color = sharedPrefs.getInt("highlight1ColorPicker", getResources().getColor(R.color.highlight1));
        highlight2Color = sharedPrefs.getInt("highlight2ColorPicker", getResources().getColor(R.color.highlight2));
        secondsColor = sharedPrefs.getInt("secondsColorPicker", getResources().getColor(R.color.seconds));
        minutesColor = sharedPrefs.getInt("minutesColorPicker", getResources().getColor(R.color.minutes));
        textColor = sharedPrefs.getInt("textColorPicker",getResources().getColor(R.color.text));
        text1Color = sharedPrefs.getInt("text1ColorPicker",getResources().getColor(R.color.text1));
        ambientColor = sharedPrefs.getInt("ambientColorPicker",getResources().getColor(R.color.ambient));

    }

    /**
     * Applies one colour to every paint bound to a colour slot. Most slots set a MULTIPLY filter,
     * which scales the artwork's channels by the colour: white becomes exactly that colour and
     * darker detail stays darker. Text slots set plain colours and rebuild their gradients. The
     * paints and comp arrays must already exist, so setupEverything must run first. Slots that
     * rebuild gradients also need the layout arrays from scaleAllImages.
     */
    public void setupOptions(int watchIndex, int color){
        PorterDuffColorFilter filter;
        if(watchIndex==BACKGROUND_COLOR){
            int rad =(int)(0.6f * screenWidth);
            // The radius is 0.6 of the width, 180 pixels on a 300-pixel face, which reaches past
            // the face's edge. The centre colour has each channel at 2.5 times the chosen one,
            // capped at 255.
            setBackgroundGradient(backgroundColorTintPaint,screenWidth,screenHeight,rad,color,lighten(color, 1.5f));
        }else if(watchIndex==BACKGROUND1_COLOR){
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            background1ColorTintPaint.setColorFilter(filter);
        }else if(watchIndex== BACKGROUND2_COLOR){
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            background2ColorTintPaint.setColorFilter(filter);
        }else if(watchIndex==NUMBER_COLOR){
            // NUMBER_COLOR and TEXT1_COLOR both set dateBitmapPaint's filter, so whichever slot is
            // applied last wins.
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            dateBitmapPaint.setColorFilter(filter);
        }else if(watchIndex==WALLPAPER_TINT_COLOR){
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            clockHandTintBitmapPaint.setColorFilter(filter);
        }else if(watchIndex==SECONDS_COLOR){
            // The seconds colour also colours the filled part of third-party ranged arcs. It is
            // stored so resetSecondsGradient can build the ramp from it.
            digitalSecondsPaint.setColor(color);
            compRangedValue2Paint.setColor(color);
            secondsColor = color;
            resetSecondsGradient();
        }else if(watchIndex==MINUTES_COLOR){
            digitalAmPmPaint.setColor(color);
            minutesColor = color;
            resetAmPmGradient();
        }else if(watchIndex==HOURS_COLOR){
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(filter);
        }else if(watchIndex==HIGHLIGHT_COLOR){
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlightTintBitmapPaint.setColorFilter(filter);
        }else if(watchIndex==HIGHLIGHT1_COLOR){
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlight1TintBitmapPaint.setColorFilter(filter);
        }else if(watchIndex==HIGHLIGHT2_COLOR){
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlight2TintBitmapPaint.setColorFilter(filter);
        }else if(watchIndex==LED1_COLOR ||
                watchIndex==LED2_COLOR ||
                watchIndex==LED3_COLOR ||
                watchIndex==LED4_COLOR ||
                watchIndex==LED5_COLOR ||
                watchIndex==LED6_COLOR)
        {

        }else if(watchIndex==GLOW_COLOR){
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlowTintBitmapPaint.setColorFilter(filter);
        }else if(watchIndex==GLOW1_COLOR){
            // GLOW1 recolours the watch complication's text paint, a single shared Paint, and
            // makes watchBitmapPaint its icon paint. GLOW2 does the same for the phone
            // complication.
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlow1TintBitmapPaint.setColorFilter(filter);
            compLongTextPaintArray.get(COMPLICATION_WATCH).setColor(color);
            compShortTextPaintArray.get(COMPLICATION_WATCH).setColor(color);
            compRangePaintArray.get(COMPLICATION_WATCH).setColor(color);
            compIconPaintArray.put(COMPLICATION_WATCH, watchBitmapPaint);
        }else if(watchIndex==GLOW2_COLOR){
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlow2TintBitmapPaint.setColorFilter(filter);
            compLongTextPaintArray.get(COMPLICATION_PHONE).setColor(color);
            compShortTextPaintArray.get(COMPLICATION_PHONE).setColor(color);
            compRangePaintArray.get(COMPLICATION_PHONE).setColor(color);
            compIconPaintArray.put(COMPLICATION_PHONE, phoneBitmapPaint);
        }else if (watchIndex==TEXT2_COLOR){
        }else if(watchIndex==AMBIENT_COLOR){
            // One filter instance is shared by several paints. It overwrites the glow filters from
            // GLOW1 and GLOW2 and the hand paint's filter; resetHandsFilter later swaps in a new
            // hand paint to drop it.
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            ambientColorTintPaint.setColorFilter(filter);
            ambientCircleCenterPaint.setColorFilter(filter);
            colorGlow1TintBitmapPaint.setColorFilter(filter);
            colorGlow2TintBitmapPaint.setColorFilter(filter);
            tickPaint.setColor(color);
            clockHandBitmapPaint.setColorFilter(filter);

        }else if(watchIndex==TEXT_COLOR){
            digitalHourPaint.setColor(color);
            textColor = color;
            resetDigitalGradient();
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            digitalBitmapPaint.setColorFilter(filter);
        }else if(watchIndex==GRAYSCALE_GLOW_COLOR){
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            backgroundBitmapPaint.setColorFilter(filter);
        }else if(watchIndex==TEXT1_COLOR){
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            dateBitmapPaint.setColorFilter(filter);
            watchBitmapPaint.setColorFilter(filter);
            phoneBitmapPaint.setColorFilter(filter);
            stepBitmapPaint.setColorFilter(filter);
            weatherBitmapPaint.setColorFilter(filter);
            for(int i = 0; i< COMPLICATION_IDS.length; i++){
                compRangePaintArray.get(compIdArray.get(i)).setColor(color);
                compShortTextPaintArray.get(compIdArray.get(i)).setColor(color);
                compLongTextPaintArray.get(compIdArray.get(i)).setColor(color);
                compIconPaintArray.put(compIdArray.get(i), dateBitmapPaint);
            }
            datePaint.setColor(color);
            watchBatteryTextPaint.setColor(color);
            phoneBatteryTextPaint.setColor(color);
            stepTextPaint.setColor(color);
            weatherTextPaint.setColor(color);
        }
    }
    /**
     * Resets the old hand paint and replaces it with a fresh white one, so any filter
     * AMBIENT_COLOR put on it is gone.
     */
    private void resetHandsFilter(){
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(Color.WHITE);
        clockHandBitmapPaint.setFilterBitmap(true);

    }

    /**
     * Reloads the user's colours and applies them slot by slot. GRAYSCALE_GLOW_COLOR gets white,
     * so its MULTIPLY filter leaves bitmaps unchanged. TEXT1_COLOR runs after the other text slots
     * because it recolours every complication paint. setGlowPaints(false) removes any glow left by
     * glow mode.
     */
    public void setThemeOptions(){
        setThemeColors();
        setupOptions(BACKGROUND_COLOR, backgroundColor);
        setupOptions(BACKGROUND1_COLOR, background1Color);
        setupOptions(BACKGROUND2_COLOR, background2Color);
        setupOptions(HIGHLIGHT_COLOR, highlightColor);
        setupOptions(HIGHLIGHT1_COLOR, highlight1Color);
        setupOptions(HIGHLIGHT2_COLOR, highlight2Color);
        setupOptions(GRAYSCALE_GLOW_COLOR, Color.WHITE);
        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);

        setupOptions(TEXT_COLOR, textColor);
        setupOptions(TEXT1_COLOR, text1Color);
        setGlowPaints(false);

    }
    /**
     * Applies fixed grey resources instead of user colours and does not reload preferences.
     * Complication text turns white and glow is removed.
     */
    private void setThemeOptionsGrey(){
        setupOptions(BACKGROUND_COLOR, getResources().getColor(R.color.darkestgrey));
        setupOptions(BACKGROUND1_COLOR, getResources().getColor(R.color.mediumgrey));
        setupOptions(BACKGROUND2_COLOR, getResources().getColor(R.color.mediumgrey));
        setupOptions(HIGHLIGHT_COLOR, getResources().getColor(R.color.mediumdarkgrey));
        setupOptions(HIGHLIGHT1_COLOR, getResources().getColor(R.color.mediumdarkgrey));
        setupOptions(HIGHLIGHT2_COLOR, getResources().getColor(R.color.mediumgrey));
        setupOptions(SECONDS_COLOR, getResources().getColor(R.color.darkergrey));
        setupOptions(MINUTES_COLOR, getResources().getColor(R.color.darkgrey));
        setupOptions(TEXT_COLOR, getResources().getColor(R.color.darkgrey));
        setupOptions(TEXT1_COLOR, Color.WHITE);
        setupOptions(GRAYSCALE_GLOW_COLOR, Color.WHITE);
        setGlowPaints(false);
    }
    /**
     * Reloads preferences only to pick up ambientColor. Structural layers take fixed greys;
     * highlight2, seconds, AM/PM and hour text take the ambient colour; and the digital text gets
     * a SOLID glow.
     */
    private void setThemeOptionsGlow(){
        setThemeColors();
        setupOptions(BACKGROUND_COLOR, getResources().getColor(R.color.darkestgrey));
        setupOptions(BACKGROUND1_COLOR, getResources().getColor(R.color.mediumgrey));
        setupOptions(BACKGROUND2_COLOR, getResources().getColor(R.color.mediumgrey));
        setupOptions(HIGHLIGHT_COLOR, getResources().getColor(R.color.mediumdarkgrey));
        setupOptions(HIGHLIGHT1_COLOR, getResources().getColor(R.color.mediumdarkgrey));
        setupOptions(HIGHLIGHT2_COLOR, ambientColor);
        setupOptions(SECONDS_COLOR, ambientColor);
        setupOptions(MINUTES_COLOR, ambientColor);
        setupOptions(TEXT_COLOR, ambientColor);
        setupOptions(TEXT1_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(GRAYSCALE_GLOW_COLOR, getResources().getColor(R.color.lightgrey));
        setGlowPaints(true);
    }
    /**
     * Glow radii 10 and 5 are in 1/300-of-face units, so on a 300-pixel face the hour text glows
     * 10 pixels out. Passing false clears the mask filter on all three paints.
     */
    private void setGlowPaints(boolean isGlow){
        if(isGlow) {
            setPaintGlow(digitalHourPaint, 10f);
            setPaintGlow(digitalAmPmPaint, 5f);
            setPaintGlow(digitalSecondsPaint, 5f);
        }else{
            setPaintGlow(digitalHourPaint, 0f);
            setPaintGlow(digitalAmPmPaint, 0f);
            setPaintGlow(digitalSecondsPaint, 0f);
        }
    }

    /**
     * Chooses the colour set for the current state. In ambient mode or with always-ambient on,
     * outline mode uses the single ambient colour, while grayscale, glow and other modes use the
     * grey set, the glow set or the user theme. Outside both states the user theme applies. Every
     * branch except outline first rebuilds the hand paint, so an ambient filter from outline mode
     * does not linger.
     */
    public void setAmbientScreenColors(){
        if(sharedPrefs.getBoolean("inAmbientMode",false)) {
            if(sharedPrefs.getInt("screenMode",OUTLINE_MODE)==OUTLINE_MODE){
                // Only true ambient mode flattens every text and icon paint through setColor;
                // always-ambient outline mode skips this and recolours just the slots below. The
                // colour defaults to the white resource when no pick is stored.
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(MINUTES_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                // The slots above may rebuild gradients under the switch rule, so the hour and
                // AM/PM shaders are cleared here to keep outline text flat.
                digitalHourPaint.setShader(null);
                digitalAmPmPaint.setShader(null);
            }else if(sharedPrefs.getInt("screenMode",OUTLINE_MODE)==GRAYSCALE_MODE){
                resetHandsFilter();
                setThemeOptionsGrey();
            }else if(sharedPrefs.getInt("screenMode",OUTLINE_MODE)==GLOW_MODE){
                resetHandsFilter();
                setThemeOptionsGlow();
            }else{
                resetHandsFilter();
                setThemeOptions();
            }
        }else if(sharedPrefs.getBoolean("isAlwaysAmbient",false)) {
            if(sharedPrefs.getInt("screenMode",OUTLINE_MODE)==OUTLINE_MODE){
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(MINUTES_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                digitalHourPaint.setShader(null);
                digitalAmPmPaint.setShader(null);
            }else if(sharedPrefs.getInt("screenMode",OUTLINE_MODE)==GRAYSCALE_MODE){
                resetHandsFilter();
                setThemeOptionsGrey();
            }else if(sharedPrefs.getInt("screenMode",OUTLINE_MODE)==GLOW_MODE){
                resetHandsFilter();
                setThemeOptionsGlow();
            }else{
                resetHandsFilter();
                setThemeOptions();
            }
        }else {
            resetHandsFilter();
            setThemeOptions();
        }
    }

    /**
     * Shorthand for the body-text font. NORMAL_TYPEFACE is set by setupEverything before any paint
     * is built through here.
     */
    private Paint createTextPaint(int defaultInteractiveColor) {
        return createTextPaint(defaultInteractiveColor, NORMAL_TYPEFACE);
    }

    /**
     * Returns an anti-aliased paint with the given colour and typeface. The text size stays at the
     * default until resetTextPaint scales it.
     */
    protected Paint createTextPaint(int color, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Sets every text paint to its base size in 1/300-of-width units. It needs the screenWidth
     * that scaleAllImages sets, so both setup paths call it after that. Drawing later shrinks some
     * of these sizes to fit, after resetting them from the same base numbers.
     */
    public void setPaintTextSizes(){
        isRound = true;
        resetTextPaint(datePaint, 18);
        resetTextPaint(date2Paint, 15);
        resetTextPaint(digitalHourPaint, 92);
        resetTextPaint(digitalHourOutlinePaint, 92);
        resetTextPaint(digitalHourShadowPaint, 92);
        resetTextPaint(digitalAmPmPaint, 25);
        resetTextPaint(digitalAmPmOutlinePaint, 25);
        resetTextPaint(digitalAmPmShadowPaint, 25);
        resetTextPaint(digitalSecondsPaint, 30);
        resetTextPaint(digitalSecondsOutlinePaint, 30);
        resetTextPaint(digitalSecondsShadowPaint, 30);
        resetTextPaint(watchBatteryTextPaint, 15);
        resetTextPaint(phoneBatteryTextPaint, 15);
        resetTextPaint(weatherTextPaint, 18);
        resetTextPaint(stepTextPaint, 18);
    }
    /**
     * Converts a base size to pixels by the width over 300: 92 becomes 92 pixels on a 300-pixel
     * face and 138 on a 450-pixel one. While screenWidth is still zero, the result is zero.
     */
    private synchronized void resetTextPaint(Paint paint, int sp){
        paint.setTextSize(sp*(screenWidth/300f));
    }

    /**
     * Puts one colour on every text paint, the ranged-arc fill and the complication paints. The
     * bitmap paints get an SRC_ATOP filter, which replaces the colour of each visible pixel while
     * keeping its alpha, so icons become flat silhouettes.
     */
    public void setColor(int color){
        for(int i = 0; i< COMPLICATION_IDS.length; i++){
            compRangePaintArray.get(compIdArray.get(i)).setColor(color);
            compShortTextPaintArray.get(compIdArray.get(i)).setColor(color);
            compLongTextPaintArray.get(compIdArray.get(i)).setColor(color);
        }
        digitalHourPaint.setColor(color);
        digitalAmPmPaint.setColor(color);
        digitalSecondsPaint.setColor(color);
        datePaint.setColor(color);
        date2Paint.setColor(color);
        batteryPercentPaint.setColor(color);
        watchBatteryTextPaint.setColor(color);
        phoneBatteryTextPaint.setColor(color);
        weatherTextPaint.setColor(color);
        stepTextPaint.setColor(color);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        digitalBitmapPaint.setColorFilter(filter);
        watchBitmapPaint.setColorFilter(filter);
        phoneBitmapPaint.setColorFilter(filter);
        weatherBitmapPaint.setColorFilter(filter);
    }

    /**
     * Zero-pads to two digits, so 7 gives "07"; values of 100 or more print all their digits.
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    /**
     * Calendar.AM is 0; any other value gives the PM string.
     */
    private String getAmPmString(int amPm) {
        return amPm == Calendar.AM ? digital_mAmString : digital_mPmString;
    }

    /**
     * Rebuilds the layout and artwork for screenSize and applies colours. drawClock stays false
     * meanwhile, so onDraw draws only a black disc. The centre and size arrays are filled before
     * setThemeOptions, because the gradient methods read the digital centre. They are also filled
     * before the icons are scaled, because icon size comes from complication height. Artwork is
     * scaled by the single factor that setImageScale derives from the mask.
     */
    public void scaleAllImages(){
        drawClock=false;
        // The face is square, so width and height both equal screenSize.
        screenWidth = screenHeight = screenSize;
        mCenterX = screenSize/2f;
        mCenterY = screenSize/2f;
        setImageScale(context.getResources(), R.drawable.watch_bg_mask);
        compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
        compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);
        // Positions are fractions of the face. On a 300-pixel face the digital block centres at
        // (150, 141) with a width of about 210 pixels, and the date centres at about (265.8,
        // 200.5).
        compXCenterArray.put(DrawWatchFace.COMPLICATION_DIGITAL, screenWidth *0.5f);//0
        compXCenterArray.put(DrawWatchFace.COMPLICATION_DATE, screenWidth *0.88605696f);//1
        compXCenterArray.put(DrawWatchFace.COMPLICATION_WATCH, screenWidth *0.8043478f);//2
        compXCenterArray.put(DrawWatchFace.COMPLICATION_PHONE, screenWidth *0.18965517f);//3
        compXCenterArray.put(DrawWatchFace.COMPLICATION_WEATHER, screenWidth *0.6308096f);//4
        compXCenterArray.put(DrawWatchFace.COMPLICATION_STEP, screenWidth *0.3422039f);//5
        compYCenterArray.put(DrawWatchFace.COMPLICATION_DIGITAL, screenHeight *0.47f);//0
        compYCenterArray.put(DrawWatchFace.COMPLICATION_DATE, screenHeight *0.66829085f);//1
        compYCenterArray.put(DrawWatchFace.COMPLICATION_WATCH, screenHeight *0.23290105f);//2
        compYCenterArray.put(DrawWatchFace.COMPLICATION_PHONE, screenHeight *0.25149924f);//3
        compYCenterArray.put(DrawWatchFace.COMPLICATION_WEATHER, screenHeight *0.8650675f);//4
        compYCenterArray.put(DrawWatchFace.COMPLICATION_STEP, screenHeight *0.8635682f);//5
        compWidthArray.put(DrawWatchFace.COMPLICATION_DIGITAL, screenWidth * 0.70014995f);//0
        compWidthArray.put(DrawWatchFace.COMPLICATION_DATE, screenWidth * 0.10044978f);//1
        compWidthArray.put(DrawWatchFace.COMPLICATION_WATCH, screenWidth * 0.1191904f);//2
        compWidthArray.put(DrawWatchFace.COMPLICATION_PHONE, screenWidth * 0.1191904f );//3
        compWidthArray.put(DrawWatchFace.COMPLICATION_WEATHER, screenWidth * 0.15742129f);//4
        compWidthArray.put(DrawWatchFace.COMPLICATION_STEP, screenWidth * 0.15742129f);//5
        compHeightArray.put(DrawWatchFace.COMPLICATION_DIGITAL, screenHeight * 0.1844078f);//0
        compHeightArray.put(DrawWatchFace.COMPLICATION_DATE, screenHeight * 0.044977512f);//1
        compHeightArray.put(DrawWatchFace.COMPLICATION_WATCH, screenHeight * 0.054722637f);//2
        compHeightArray.put(DrawWatchFace.COMPLICATION_PHONE, screenHeight * 0.054722637f);//3
        compHeightArray.put(DrawWatchFace.COMPLICATION_WEATHER, screenHeight * 0.055f);//4
        compHeightArray.put(DrawWatchFace.COMPLICATION_STEP, screenHeight * 0.05397301f);//5
        // Applies the user theme first, then the state-specific set, which may replace it with
        // ambient, grey or glow colours.
        setThemeOptions();
        setAmbientScreenColors();

        // Widgets also need the watch-frame image that is drawn around the face.
        if(isWidget){
            setupWidgetImage(sharedPrefs.getInt("widgetImage",0));
        }

        // All artwork is scaled by the shared scale factor. The screenWidth argument matters only
        // when size checking is on, and none of these calls turn it on.
        backgroundSpiralBitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_spiral),screenWidth,false);
        backgroundDotsBitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_dots),screenWidth,false);
        backgroundPowBitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_pow),screenWidth,false);
        backgroundPowAmbientBitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_pow_ambient),screenWidth,false);
        backgroundStars1Bitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_stars1),screenWidth,false);
        backgroundStars2Bitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_stars2),screenWidth,false);
        backgroundStars3Bitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_stars3),screenWidth,false);


        compDateBitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_comp_date),screenWidth,false);
        compDateAmbientBitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_comp_date_ambient),screenWidth,false);
        compWatchBitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_comp_watch),screenWidth,false);
        compWatchAmbientBitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_comp_watch_ambient),screenWidth,false);
        compPhoneBitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_comp_phone),screenWidth,false);
        compPhoneAmbientBitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_comp_phone_ambient),screenWidth,false);
        compWeatherBitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_comp_weather),screenWidth,false);
        compWeatherAmbientBitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_comp_weather_ambient),screenWidth,false);
        compStepBitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_comp_step),screenWidth,false);
        compStepAmbientBitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_comp_step_ambient),screenWidth,false);

        // Icons are fitted inside a square as tall as their complication, keeping their aspect
        // ratio. On a 300-pixel face the watch icon fits a 16.4-pixel square.
        watchIconBitmap=scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_watch),compHeightArray.get(DrawWatchFace.COMPLICATION_WATCH), true);
        phoneIconBitmap=scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_phone),compHeightArray.get(DrawWatchFace.COMPLICATION_PHONE), true);
        stepCounterBitmap=scaleBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter),compHeightArray.get(DrawWatchFace.COMPLICATION_STEP), true);

        // Needs compHeightArray for the weather icon, so it runs after the layout arrays exist.
        setWeather();

        canvasMaskBitmap=scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask),screenWidth,false);
        // Shadow offsets for the digital text: about 7.4 pixels for the hour and 3.6 pixels for
        // seconds and AM/PM on a 300-pixel face.
        shadowDistance = screenWidth*0.024737632f;
        shadowDistance2 = screenWidth*0.011994003f;
        drawClock=true;
    }

    /**
     * Derives the shared scale from the mask's native width. For example, a 600-pixel mask on a
     * 300-pixel face gives 0.5, so every drawable shrinks by half. The decoded mask is only
     * measured and then recycled; the spiral field gets its own image later in scaleAllImages.
     */
    private void setImageScale(Resources resources, int imageRes) {
        Log.d(TAG, "setImageScale()");
        backgroundSpiralBitmap = BitmapFactory.decodeResource(resources, imageRes);


        scale = (float) screenWidth / backgroundSpiralBitmap.getWidth();
        recycleBitmap(backgroundSpiralBitmap);
    }
    /**
     * Scales by the shared scale factor, not to textureDimension. With size checking on, it leaves
     * bitmaps no wider than textureDimension plus one untouched; with it off, it always scales.
     * The source bitmap is not recycled here.
     */
    private Bitmap scaleImage(Bitmap bitmap, int textureDimension, boolean isCheckingSize) {
        Bitmap result = bitmap;

        if(isCheckingSize){
            if(bitmap.getWidth() > textureDimension+1){
                result = Bitmap.createScaledBitmap(bitmap,
                        (int)(bitmap.getWidth() * scale),
                        (int)(bitmap.getHeight() * scale),
                        true);
            }
        }else{
            result = Bitmap.createScaledBitmap(bitmap,
                    (int)(bitmap.getWidth() * scale),
                    (int)(bitmap.getHeight() * scale),
                    true);
        }
        return result;
    }

    /**
     * Frees the artwork, rebuilds it synchronously through the widget path, then switches to
     * live-wallpaper mode. Clearing the cached strings makes the next draw refit the digital and
     * step text.
     */
    public void resetEverything(){
        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);

        tempDate = "";
        tempDigital = "";
        tempStep = "";

    }

    /**
     * Draws the prepared face and its watch frame centred on a point of a wallpaper canvas. The x
     * argument is used only when "wallpaperSize" is 0; otherwise the face is centred horizontally.
     * It needs emptyWatch, so the face must first have been set up in widget mode, as
     * resetEverything does.
     */
    public void setLiveWallpaper(Canvas canvas, float x){
        // Live wallpaper rendering
        if(canvas != null){
        try{

            if(sharedPrefs.getInt("wallpaperSize",1) !=0) {
                x = canvas.getWidth()/2;
            }

            float y = 0f;
            // Placement 2 puts the frame's top edge 2.5% below the canvas top. Placement 3 puts
            // its bottom edge at 66% of the height, and any other value puts the bottom edge at
            // 86%. On a 2000-pixel canvas with a 600-pixel frame, the centres land at 350, 1020
            // and 1420.
            if(sharedPrefs.getInt("wallpaperPlacement",2)==2) {
                y += .025f*(canvas.getHeight());
                y += (emptyWatch.getHeight()/2);
            }else if(sharedPrefs.getInt("wallpaperPlacement",2)==3){
                y = canvas.getHeight()*.66f;
                y -= emptyWatch.getHeight()/2;
            }else{
                y = canvas.getHeight() - canvas.getHeight()*.14f;
                y -= emptyWatch.getHeight()/2;
            }

            // The face is drawn first and the frame after it, both centred on the same point, so
            // the frame lies on top where they overlap.
            canvas.drawBitmap(palletBitmap,
                    (x-palletBitmap.getWidth()/2),
                    (y-palletBitmap.getHeight()/2),
                    backgroundPaint);
            canvas.drawBitmap(emptyWatch,
                    (x-emptyWatch.getWidth()/2),
                    (y-emptyWatch.getHeight()/2),
                    backgroundPaint);
        }catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On running out of memory, the artwork is released and rebuilt through the widget
            // path, the same steps resetEverything takes.
            recycleAllBitmaps();
            setWidget(true);
            createWatchWidget();
            setWidget(false);
            setLiveWallpaper(true);
        }catch (Exception e) {
            e.printStackTrace();
        }
        }
    }

    /**
     * Returns the widget bitmap unchanged when it is smaller than the display's shorter side;
     * otherwise scales it down to a square of that side. With a 1080 by 1920 display and a
     * 420-pixel widget, 1080 exceeds 420, so the bitmap is returned as is. Returns null if scaling
     * throws.
     */
    public Bitmap getWidgetBitmap(){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        if(smaller(width,height)>widgetBitmap.getWidth()){
            return widgetBitmap;
        }else{
            try{
                return Bitmap.createScaledBitmap(widgetBitmap, smaller(width,height), smaller(width,height), true);
            }catch (OutOfMemoryError e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Chooses the watch-frame image by "widgetImage" index 0 to 7 and asks for 1.48 times
     * screenSize. Any other index keeps the previous frame.
     */
    public void setupWidgetImage(int widgetImage){
        switch(widgetImage){
            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize*1.48f);
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize*1.48f);
                break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize*1.48f);
                break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize*1.48f);
                break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize*1.48f);
                break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize*1.48f);
                break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize*1.48f);
                break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize*1.48f);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null instead of throwing when scaling fails, including when memory runs out.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int width, int height){
        try{
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }catch (OutOfMemoryError e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A fresh connection only clears stepsRequested; suspension and failure are just logged.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "connected GoogleAPI");
        stepsRequested = false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "suspended GoogleAPI");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "connectionFailed GoogleAPI");
    }

    /**
     * Strips percent signs and parses the rest, so "85%" gives 85. Anything unparsable, such as an
     * empty string, is logged and read as 100.
     */
    private int getBatteryPercent(String battery){
        try{
            return Integer.parseInt(battery.replace("%", ""));
        }catch (java.lang.NumberFormatException e){
            e.printStackTrace();
            return 100;
        }
    }


    /**
     * Runs setup and the first draw on the caller's thread. onVisibilityChanged marks the face
     * ready before drawing, because onDraw draws nothing until then. When the stored phone battery
     * is still the "100%" default, it calls Utils.refreshServiceAction with "Start". The setup
     * flag that setupEverything cleared is set again once setup is done.
     */
    public synchronized void createWatchWidget(){
        setupEverything();
        scaleAllImages();
        setPaintTextSizes();

        onVisibilityChanged(true);
        if(sharedPrefs.getString("phoneBattery","100%").equals("100%")){
            Utils.refreshServiceAction(context,"Start");
        }
        prefEditor
                .putBoolean("drawWatchfaceSetup", true)
                .commit()
        ;
        onDraw();
    }

    /**
     * Create asynchronous task to draw and setup the Watchface
     */
    public synchronized void createWatch(){
        // THREAD_POOL_EXECUTOR lets setup run alongside other AsyncTasks instead of queuing on the
        // default serial executor.
        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Created in onPostExecute, and only for faces that are not widgets. start, updateSeconds and
     * endWatchRefresh do nothing while it is null.
     */
    private Handler mHandler;
    private Runnable refreshWatchRunnable;

    /**
     * Runs the heavy setup off the main thread. Errors are logged and swallowed, so onPostExecute
     * still runs.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            try {
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();
            }catch (OutOfMemoryError e) {
                Log.d(TAG, "OutOfMemoryError");
                e.printStackTrace();
            }catch (Exception e) {
                Log.d(TAG, "Exception");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // For faces that are not widgets, registers the time-zone receiver; for every face,
            // builds the date formats and marks the face ready. All of this happens before the
            // first draw.
            onVisibilityChanged(true);
            prefEditor
                    .putBoolean("drawWatchfaceSetup", true)
                    .commit()
            ;
            // Widgets get no loop. Other faces get a self-rescheduling runnable in which each run
            // draws once and then posts the next run.
            if(!isWidget) {
                mHandler = new Handler();
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        start();
                    }
                };

            }
            // Needs the calendars that setupEverything creates, so it can only run after setup.
            setTimeZones();
            onDraw();
            // Running the loop once starts it; endWatchRefresh removes the pending run to stop it.
            if(refreshWatchRunnable!=null) {
                refreshWatchRunnable.run();
            }
        }
    }

    /**
     * Schedules the next redraw after 80 ms on a 300-pixel face, about 12 frames a second, and
     * after 20 ms otherwise, about 50.
     */
    public void start(){
        if(mHandler!=null) {
            if (screenWidth == 300) {
                mHandler.postDelayed(refreshWatchRunnable, 80);
            } else {
                mHandler.postDelayed(refreshWatchRunnable, 20);
            }
        }
    }

    /**
     * Ratio of screen width to the mask's native width. setImageScale sets it, and scaleImage uses
     * it for every background and complication image.
     */
    private float scale;

    /**
     * Take care of all the setup for the watchface for the drawn elements
     */
    private void setupEverything() {
        Resources resources = context.getResources();
        // Preferences are reopened on each setup. prefEditor commits synchronously throughout this
        // class.
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
        // The flag stays false while setup runs and is set true once either setup path completes.
        prefEditor
                .putBoolean("drawWatchfaceSetup", false)
                .commit()
        ;

        time = new Time();

        // Fonts load from assets on each setup, and every text paint below takes one of these two.
        NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/BackIssuesBB_reg.ttf");
        DIGITAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/BADABB.TTF");

        // The single drawing surface: a square ARGB bitmap of screenSize pixels. canvas draws into
        // it and onDraw hands it out.
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(palletBitmap);

        // Setting Paints
        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);

        backgroundColorTintPaint = new Paint();
        backgroundColorTintPaint.setColor(getResources().getColor(R.color.white));
        backgroundColorTintPaint.setAntiAlias(true);
        backgroundColorTintPaint.setStyle(Paint.Style.FILL);

        background1ColorTintPaint = new Paint();
        background1ColorTintPaint.setColor(getResources().getColor(R.color.white));
        background1ColorTintPaint.setAntiAlias(true);
        background1ColorTintPaint.setStyle(Paint.Style.FILL);

        background2ColorTintPaint = new Paint();
        background2ColorTintPaint.setColor(getResources().getColor(R.color.white));
        background2ColorTintPaint.setAntiAlias(true);
        background2ColorTintPaint.setStyle(Paint.Style.FILL);

        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(getResources().getColor(R.color.white));
        ambientColorTintPaint.setAlpha(255);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(ambientColorTintPaint, 3f);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(getResources().getColor(R.color.white));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(ambientCircleCenterPaint, 3f);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);


        tickPaint = new Paint();
        tickPaint.setColor(getResources().getColor(R.color.white));
        setStrokeThickness(tickPaint,2f);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);

        analogCalendar = Calendar.getInstance();
        digital_mAmString = "AM";
        digital_mPmString = "PM";
        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);
        // Initializes font styles.



        datePaint = createTextPaint(resources.getColor(R.color.white), NORMAL_TYPEFACE);
        datePaint.setTextAlign(Paint.Align.CENTER);

        date2Paint = createTextPaint(resources.getColor(R.color.white), NORMAL_TYPEFACE);
        date2Paint.setTextAlign(Paint.Align.CENTER);

        digitalHourPaint = createTextPaint(resources.getColor(R.color.white), DIGITAL_TYPEFACE);
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);
        // Letter spacing needs API 21, so older devices draw the digital text with the font's own
        // spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            digitalHourPaint.setLetterSpacing(0.05f);
        }

        // Outline and shadow paints share the fill paint's font and size. drawComplications draws
        // the shadow, then the outline, then the fill on the same baseline, with the shadow offset
        // down and to the right.
        digitalHourOutlinePaint = createTextPaint(resources.getColor(R.color.black), DIGITAL_TYPEFACE);
        digitalHourOutlinePaint.setTextAlign(Paint.Align.CENTER);
        digitalHourOutlinePaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(digitalHourOutlinePaint, 6);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            digitalHourOutlinePaint.setLetterSpacing(0.05f);
        }

        digitalHourShadowPaint = createTextPaint(resources.getColor(R.color.black), DIGITAL_TYPEFACE);
        digitalHourShadowPaint.setTextAlign(Paint.Align.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            digitalHourShadowPaint.setLetterSpacing(0.05f);
        }

        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.white), DIGITAL_TYPEFACE);
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            digitalAmPmPaint.setLetterSpacing(0.05f);
        }

        digitalAmPmOutlinePaint = createTextPaint(resources.getColor(R.color.black), DIGITAL_TYPEFACE);
        digitalAmPmOutlinePaint.setTextAlign(Paint.Align.CENTER);
        digitalAmPmOutlinePaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(digitalAmPmOutlinePaint, 4);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            digitalAmPmOutlinePaint.setLetterSpacing(0.05f);
        }

        digitalAmPmShadowPaint = createTextPaint(resources.getColor(R.color.black), DIGITAL_TYPEFACE);
        digitalAmPmShadowPaint.setTextAlign(Paint.Align.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            digitalAmPmShadowPaint.setLetterSpacing(0.05f);
        }

        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.white), DIGITAL_TYPEFACE);
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            digitalSecondsPaint.setLetterSpacing(0.05f);
        }

        digitalSecondsOutlinePaint = createTextPaint(resources.getColor(R.color.black), DIGITAL_TYPEFACE);
        digitalSecondsOutlinePaint.setTextAlign(Paint.Align.CENTER);
        digitalSecondsOutlinePaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(digitalSecondsOutlinePaint, 4);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            digitalSecondsOutlinePaint.setLetterSpacing(0.05f);
        }

        digitalSecondsShadowPaint = createTextPaint(resources.getColor(R.color.black), DIGITAL_TYPEFACE);
        digitalSecondsShadowPaint.setTextAlign(Paint.Align.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            digitalSecondsShadowPaint.setLetterSpacing(0.05f);
        }

        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.white));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.white));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // One white SRC_ATOP filter is shared by the watch, digital, phone and weather bitmap
        // paints. It turns their icons white until a theme replaces it.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(filter);

        digitalBitmapPaint = new Paint();
        digitalBitmapPaint.setColor(resources.getColor(R.color.white));
        digitalBitmapPaint.setFilterBitmap(true);
        digitalBitmapPaint.setTextAlign(Paint.Align.CENTER);
        digitalBitmapPaint.setColorFilter(filter);

        stepTextPaint = createTextPaint(resources.getColor(R.color.white));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.white));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.white));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(filter);

        weatherTextPaint = createTextPaint(resources.getColor(R.color.white));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);

        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.white));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(filter);


        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandBitmapPaint.setFilterBitmap(true);

        clockHandTintBitmapPaint = new Paint();
        clockHandTintBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandTintBitmapPaint.setFilterBitmap(true);

        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);
        // This blur radius is a fixed 10 pixels and is not scaled by screenSize like the helpers
        // above.
        colorSecondsTintBitmapPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));

        secondsOutterTintBitmapPaint = new Paint();
        secondsOutterTintBitmapPaint.setColor(resources.getColor(R.color.white));
        secondsOutterTintBitmapPaint.setFilterBitmap(true);
        secondsOutterTintBitmapPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(secondsOutterTintBitmapPaint, 17f);
        secondsOutterTintBitmapPaint.setMaskFilter(new BlurMaskFilter(3f, BlurMaskFilter.Blur.NORMAL));

        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);

        colorHoursTintBitmapPaint = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);

        colorHighlightTintBitmapPaint = new Paint();
        colorHighlightTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlightTintBitmapPaint.setAntiAlias(true);
        colorHighlightTintBitmapPaint.setFilterBitmap(true);

        colorHighlight1TintBitmapPaint = new Paint();
        colorHighlight1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight1TintBitmapPaint.setAntiAlias(true);
        colorHighlight1TintBitmapPaint.setFilterBitmap(true);

        colorHighlight2TintBitmapPaint = new Paint();
        colorHighlight2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight2TintBitmapPaint.setAntiAlias(true);
        colorHighlight2TintBitmapPaint.setFilterBitmap(true);

        stepBitmapPaint = new Paint();
        stepBitmapPaint.setColor(resources.getColor(R.color.white));
        stepBitmapPaint.setAntiAlias(true);
        stepBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(stepBitmapPaint,8f);
        stepBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed1TintBitmapPaint = new Paint();
        colorLed1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed1TintBitmapPaint.setAntiAlias(true);
        colorLed1TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed1TintBitmapPaint, 7f);
        colorLed1TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed2TintBitmapPaint = new Paint();
        colorLed2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed2TintBitmapPaint.setAntiAlias(true);
        colorLed2TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed2TintBitmapPaint, 7f);
        colorLed2TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed3TintBitmapPaint = new Paint();
        colorLed3TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed3TintBitmapPaint.setAntiAlias(true);
        colorLed3TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed3TintBitmapPaint, 7f);
        colorLed3TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed4TintBitmapPaint = new Paint();
        colorLed4TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed4TintBitmapPaint.setAntiAlias(true);
        colorLed4TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed4TintBitmapPaint, 7f);
        colorLed4TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed5TintBitmapPaint = new Paint();
        colorLed5TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed5TintBitmapPaint.setAntiAlias(true);
        colorLed5TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed5TintBitmapPaint, 7f);
        colorLed5TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed6TintBitmapPaint = new Paint();
        colorLed6TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed6TintBitmapPaint.setAntiAlias(true);
        colorLed6TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed6TintBitmapPaint, 7f);
        colorLed6TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorGlowTintBitmapPaint = new Paint();
        colorGlowTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlowTintBitmapPaint.setAntiAlias(true);
        colorGlowTintBitmapPaint.setFilterBitmap(true);
        colorGlowTintBitmapPaint.setStyle(Paint.Style.FILL);

        colorGlow1TintBitmapPaint = new Paint();
        colorGlow1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlow1TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorGlow1TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorGlow1TintBitmapPaint, 6f);

        colorGlow2TintBitmapPaint = new Paint();
        colorGlow2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlow2TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorGlow2TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorGlow2TintBitmapPaint, 6f);

        batteryPercentPaint = new Paint();
        batteryPercentPaint.setColor(resources.getColor(R.color.white));
        batteryPercentPaint.setStyle(Paint.Style.STROKE);
        batteryPercentPaint.setFilterBitmap(true);
        setStrokeThickness(batteryPercentPaint, 7f);
        // Dashed stroke 7 units wide, with dashes of 2 units and gaps of 3.
        setDashedStroke(batteryPercentPaint, 2,3);

        dateBitmapPaint = new Paint();
        dateBitmapPaint.setStyle(Paint.Style.FILL);
        dateBitmapPaint.setColor(resources.getColor(R.color.white));
        dateBitmapPaint.setFilterBitmap(true);

        // DST_IN keeps the destination where the mask is opaque and erases it where the mask is
        // transparent. Drawing the mask last in onDraw cuts the face to the mask's shape.
        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);

        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);

        // Saturation zero turns images grey. drawThirdPartyComp uses this paint for small images
        // in ambient drawing or in grayscale always-ambient mode.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        shortcutBWPaint.setColorFilter(new ColorMatrixColorFilter(cm));

        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);

        // Track and fill paints for third-party ranged values. The grey track is drawn full
        // length, and the fill is drawn over it in the seconds colour once setupOptions runs.
        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.mediumgrey));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);
        setStrokeThickness(compRangedValue1Paint,4);

        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);
        setStrokeThickness(compRangedValue2Paint,4);
        compLongTextPaintArray = new SparseArray<>(COMPLICATION_IDS.length);
        compRangePaintArray = new SparseArray<>(COMPLICATION_IDS.length);
        compShortTextPaintArray = new SparseArray<>(COMPLICATION_IDS.length);
        compIconPaintArray = new SparseArray<>(COMPLICATION_IDS.length);

        // Maps index to id, copied from COMPLICATION_IDS. Since those ids are 0 to 5 in order,
        // index and id coincide.
        compIdArray = new SparseArray<>(COMPLICATION_IDS.length);
        for(int i = 0; i< COMPLICATION_IDS.length; i++){
            compIdArray.put(i, COMPLICATION_IDS[i]);
        }
        // One Paint per complication goes into the range, short and long arrays alike. The digital
        // one uses the digital font and the others use the body font. A colour or size change made
        // through any array reaches all three.
        for(int i = 0; i< COMPLICATION_IDS.length; i++){
            Paint rangePaint;
            if (compIdArray.get(i)==COMPLICATION_DIGITAL) {
                rangePaint = createTextPaint(getResources().getColor(R.color.white), DIGITAL_TYPEFACE);
                rangePaint.setTextAlign(Paint.Align.CENTER);
            }else{
                rangePaint = createTextPaint(getResources().getColor(R.color.white));
                rangePaint.setTextAlign(Paint.Align.CENTER);
            }
            compRangePaintArray.put(compIdArray.get(i), rangePaint);
            compShortTextPaintArray.put(compIdArray.get(i), rangePaint);
            compLongTextPaintArray.put(compIdArray.get(i), rangePaint);
        }

        setThemeColors();

        // Initializes time variables.
        digitalCalendar = Calendar.getInstance();
        date = new Date();
        // Reads the stored weather condition, with -1 as the default. setWeather chooses the
        // weather icon later.
        weatherCondition = pelteraData.getInt("weatherCondition",-1);
        // setWeather, run later from scaleAllImages, replaces this text through setTemp.
        currentTemp = "13°";

    }
    private Resources getResources(){
        return context.getResources();
    }

    /**
     * The last string whose text size was fitted. A differing string triggers a reset and refit of
     * the paint size, so fitting is not repeated every frame; clearing these forces a refit.
     */
    private String tempDate = "";
    private String tempDigital = "";
    private String tempStep = "";
    /**
     * Null-safe. A recycled bitmap must not be drawn again until its field is reassigned, which
     * scaleAllImages does.
     */
    private void recycleBitmap(Bitmap bitmap){
        if(bitmap!=null) {
            bitmap.recycle();
        }
    }
    /**
     * Frees the artwork and icons before a rebuild. scaleAllImages, or a full setup, must follow
     * before the next draw.
     */
    public void recycleAllBitmaps(){
        Log.d(TAG, "recycleAllBitmaps()");
        recycleBitmap(backgroundSpiralBitmap);
        recycleBitmap(backgroundDotsBitmap);
        recycleBitmap(backgroundPowBitmap);
        recycleBitmap(backgroundPowAmbientBitmap);
        recycleBitmap(backgroundStars1Bitmap);
        recycleBitmap(backgroundStars2Bitmap);
        recycleBitmap(backgroundStars3Bitmap);
        recycleBitmap(compDateBitmap);
        recycleBitmap(compDateAmbientBitmap);
        recycleBitmap(compWatchBitmap);
        recycleBitmap(compWatchAmbientBitmap);
        recycleBitmap(compPhoneBitmap);
        recycleBitmap(compPhoneAmbientBitmap);
        recycleBitmap(compWeatherBitmap);
        recycleBitmap(compWeatherAmbientBitmap);
        recycleBitmap(compStepBitmap);
        recycleBitmap(compStepAmbientBitmap);
        recycleBitmap(emptyWatch);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);
    }

    public void setWidget(boolean isWidget){
        this.isWidget = isWidget;
    }
    public boolean isWidget(){
        return isWidget;
    }

    public void setLiveWallpaper(boolean isLiveWallpaper){
        this.isLiveWallpaper = isLiveWallpaper;
    }
    public boolean isLiveWallpaper(){
        return isLiveWallpaper;
    }

    private Paint mHandCenterPaintBitmap;
    /**
     * Returns the smaller of two ints; on a tie it returns the first.
     */
    private int smaller(int val1, int val2) {
        if (val1 > val2) {
            return val2;
        } else {
            return val1;
        }
    }

    /**
     * Only stores its arguments; nothing can be drawn until createWatch or createWatchWidget has
     * run setup. screenSize is the side of the square face in pixels.
     */
    public DrawWatchFace(
            Context context,
            ImageView imageView,
            boolean isWidget,
            int screenSize) {
        this.context = context;
        this.imageView = imageView;
        this.isWidget=isWidget;
        this.screenSize = screenSize;
    }

    private int weatherCondition;

    /**
     * Reloads the stored temperature, updates the temperature text and rescales the weather icon
     * to the weather complication's height. The stored value goes through the
     * Fahrenheit-to-Celsius converter and is also kept unconverted for Fahrenheit display.
     * drawClock is false while the icon is swapped.
     */
    public void setWeather(){
        Log.d(TAG, "setWeather: ");
        drawClock=false;
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();
        // -1 is the condition passed when none is stored.
        weatherIconBitmap=scaleBitmap(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context),compHeightArray.get(DrawWatchFace.COMPLICATION_WEATHER), true);
        drawClock=true;
    }

    /**
     * Uses the same delays as start: 80 ms on a 300-pixel face, 20 ms otherwise.
     */
    public void updateSeconds(){
        if(mHandler!=null) {
            if (screenWidth == 300) {
                mHandler.postDelayed(refreshWatchRunnable, 80);
            } else {
                mHandler.postDelayed(refreshWatchRunnable, 20);
            }
        }
    }

    /**
     * "default" means the device zone. Any other id goes to TimeZone.getTimeZone, which falls back
     * to GMT for ids it does not know.
     */
    public void setTimeZones(){
        if(!sharedPrefs.getString("analogTimeZoneSelectedId","default").equals("default")) {
            analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId","default")));
        }else {
            analogCalendar.setTimeZone(TimeZone.getDefault());
        }
        if(!sharedPrefs.getString("digitalTimeZoneSelectedId","default").equals("default")) {
            digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId","default")));
        }else{
            digitalCalendar.setTimeZone(TimeZone.getDefault());
        }
    }

    /**
     * Removes any pending run of the redraw loop.
     */
    public void endWatchRefresh() {
        if(mHandler!=null) {
            mHandler.removeCallbacks(refreshWatchRunnable);
        }
    }

    /**
     * Draws the background layers, using the ambient look when required.
     *
     * @param canvas
     */
    private void drawBackground(Canvas canvas) {
           // Only the outline screen mode uses the ambient background; other modes keep the full
           // background in ambient. drawAmbient is set here and read by the complication drawing,
           // so this must run before drawAllComplications each frame.
           if (sharedPrefs.getBoolean("inAmbientMode", false)) {
                if(sharedPrefs.getInt("screenMode",OUTLINE_MODE)==OUTLINE_MODE){
                    drawAmbient=true;
                    backgroundAmbient(canvas);
                }else{
                    drawAmbient=false;
                    backgroundNonAmbient(canvas);
                }
        }else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
               if(sharedPrefs.getInt("screenMode",OUTLINE_MODE)==OUTLINE_MODE){
                   drawAmbient=true;
                   backgroundAmbient(canvas);
               }else{
                   drawAmbient=false;
                   backgroundNonAmbient(canvas);
               }
        }else{
               drawAmbient=false;
               backgroundNonAmbient(canvas);
        }
    }

    private void drawNumbers(Canvas canvas) {
        }

    /**
     * Ambient background: a black disc, then the ambient outline artwork through the ambient tint.
     * The artwork is centred near the face centre, at about 49.8% across and 50.7% down.
     */
    private void backgroundAmbient(Canvas canvas) {
        canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth() / 2, backgroundPaint);
        canvas.drawBitmap(backgroundPowAmbientBitmap,
                canvas.getWidth()*.49812594f-backgroundPowAmbientBitmap.getWidth()/2,
                canvas.getHeight()*.50749624f-backgroundPowAmbientBitmap.getWidth()/2,
                ambientColorTintPaint);
    }
    /**
     * Steps the spiral angle back by the animation speed and resets it to 0 once it reaches -360.
     * With speed 2 it goes -2, -4, ... -358, then back to 0. The star frame advances on every
     * second call, starting with the first, cycling 0, 1, 2.
     */
    private void setSpiralRotateDegree(int animationSpeed){
        spiralRotation-=animationSpeed;
        if(spiralRotation<=-360){
            spiralRotation=0;
        }
        if(changeStar){
            starRotation++;
            if(starRotation==3){
                starRotation=0;
            }
        }
        changeStar=!changeStar;
    }
    private float spiralRotation=0;
    private int starRotation=0;
    private boolean changeStar=true;
    /**
     * Draws the full background: gradient disc, rotated spiral, optional dots, the shaking burst
     * and one of three star frames. The spiral advances only when animation is on and the face is
     * neither a widget nor always-ambient; otherwise it is drawn at its last angle. The star frame
     * sets both the burst's tilt and which star image shows.
     */
    private void backgroundNonAmbient(Canvas canvas) {
        canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth() / 2, backgroundColorTintPaint);
        if(sharedPrefs.getBoolean("isAnimated",false) && !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)){
            setSpiralRotateDegree(sharedPrefs.getInt("animationSpeed",2));
            canvas.save();
            canvas.rotate(spiralRotation, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundSpiralBitmap, mCenterX - backgroundSpiralBitmap.getWidth()/ 2, mCenterY - backgroundSpiralBitmap.getWidth() / 2, background1ColorTintPaint);
            canvas.restore();
        }else{
            canvas.save();
            canvas.rotate(spiralRotation, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundSpiralBitmap, mCenterX - backgroundSpiralBitmap.getWidth()/ 2, mCenterY - backgroundSpiralBitmap.getWidth() / 2, background1ColorTintPaint);
            canvas.restore();
        }
        // The dots are offset by the spiral's width, so both images must share a size to line up.
        if(sharedPrefs.getBoolean("isBackgroundSwitch",true)){
            canvas.drawBitmap(backgroundDotsBitmap, mCenterX - backgroundSpiralBitmap.getWidth()/ 2, mCenterY - backgroundSpiralBitmap.getWidth() / 2, background2ColorTintPaint);
        }
        // Tilts of -1, 2 and 0 degrees around the burst's centre, one per star frame, make the
        // burst shake as the frames cycle.
        switch(starRotation){
            case 0:
                canvas.save();
                canvas.rotate(-1, canvas.getWidth()*.49812594f, canvas.getHeight()*.50749624f);
                canvas.drawBitmap(backgroundPowBitmap,
                        canvas.getWidth()*.49812594f-backgroundPowBitmap.getWidth()/2,
                        canvas.getHeight()*.50749624f-backgroundPowBitmap.getWidth()/2,
                        colorHighlightTintBitmapPaint);
                canvas.restore();
                break;
            case 1:
                canvas.save();
                canvas.rotate(2, canvas.getWidth()*.49812594f, canvas.getHeight()*.50749624f);
                canvas.drawBitmap(backgroundPowBitmap,
                        canvas.getWidth()*.49812594f-backgroundPowBitmap.getWidth()/2,
                        canvas.getHeight()*.50749624f-backgroundPowBitmap.getWidth()/2,
                        colorHighlightTintBitmapPaint);
                canvas.restore();
                break;
            case 2:
                canvas.save();
                canvas.rotate(0, canvas.getWidth()*.49812594f, canvas.getHeight()*.50749624f);
                canvas.drawBitmap(backgroundPowBitmap,
                        canvas.getWidth()*.49812594f-backgroundPowBitmap.getWidth()/2,
                        canvas.getHeight()*.50749624f-backgroundPowBitmap.getWidth()/2,
                        colorHighlightTintBitmapPaint);
                canvas.restore();
                break;
        }
        switch(starRotation){
            case 0:
                canvas.drawBitmap(backgroundStars1Bitmap, mCenterX - backgroundStars1Bitmap.getWidth()/ 2, mCenterY - backgroundStars1Bitmap.getWidth() / 2, colorHighlight2TintBitmapPaint);
                break;
            case 1:
                canvas.drawBitmap(backgroundStars2Bitmap, mCenterX - backgroundStars2Bitmap.getWidth()/ 2, mCenterY - backgroundStars2Bitmap.getWidth() / 2, colorHighlight2TintBitmapPaint);
                break;
            case 2:
                canvas.drawBitmap(backgroundStars3Bitmap, mCenterX - backgroundStars3Bitmap.getWidth()/ 2, mCenterY - backgroundStars3Bitmap.getWidth() / 2, colorHighlight2TintBitmapPaint);
                break;
        }

    }

    /**
     * Loads a third-party complication icon saved as a PNG in data/<package>/icons under the
     * system data directory. The file name is the first underscore-separated part of
     * SHARED_PREF_NAME plus the complication name. BitmapFactory returns null when the file is
     * missing or unreadable, and an unknown id also yields null.
     */
    private Bitmap getIcon(int complication){
        File mFolder = new File(Environment.getDataDirectory()+"/data/" + context.getPackageName()+"/icons/");
        String[] prefNameParts= SHARED_PREF_NAME.split("_");

        File mFile=null;
        Bitmap bitmap = null;
        switch(complication){
            case COMPLICATION_DIGITAL:
                mFile = new File(mFolder+"/"
                        +prefNameParts[0]
                        +"_COMPLICATION_DIGITAL_icon.png");
                break;
            case COMPLICATION_DATE:

                mFile = new File(mFolder+"/"
                        +prefNameParts[0]
                        +"_COMPLICATION_DATE_icon.png");
                break;
            case COMPLICATION_WATCH:
                mFile = new File(mFolder+"/"
                        +prefNameParts[0]
                        +"_COMPLICATION_WATCH_icon.png");
                break;
            case COMPLICATION_PHONE:

                    mFile = new File(mFolder+"/"
                            +prefNameParts[0]
                            +"_COMPLICATION_PHONE_icon.png");

                break;
            case COMPLICATION_WEATHER:

                    mFile = new File(mFolder+"/"
                            +prefNameParts[0]
                            +"_COMPLICATION_WEATHER_icon.png");

                break;
            case COMPLICATION_STEP:
                mFile = new File(mFolder+"/"
                        +prefNameParts[0]
                        +"_COMPLICATION_STEP_icon.png");
                break;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Fits the bitmap inside a size-by-size square, keeping its aspect ratio. A 100 by 50 bitmap
     * with size 40 gives ratio 0.4 and a 40 by 20 result. On any exception, including a null
     * input, the input is returned unchanged.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float size, boolean bilinear){
        Bitmap scaledBitmap = bitmap;
        try{
            float ratio = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
            int width = Math.round(ratio * bitmap.getWidth());
            int height = Math.round(ratio * bitmap.getHeight());

            scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, bilinear);
        }catch (NullPointerException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }


        return scaledBitmap;
    }

    /**
     * Returns a window of visibleChars characters starting at startCharacter, clipped at the end.
     * "HELLO WORLD" with start 3 and 5 visible gives "LO WO"; start 9 gives "LD". Text that
     * already fits is returned whole, and so is the full text when the start is out of range.
     */
    private String getTickerText(String text, int startCharacter, int visibleChars){
        if(text.length() > visibleChars){
            try{
                int length = text.length();
                int end = visibleChars + startCharacter;
                return text.substring(startCharacter, end < length ? end : length);
            }catch (ArrayIndexOutOfBoundsException e){
                e.printStackTrace();
                return text;
            }catch (StringIndexOutOfBoundsException e){
                e.printStackTrace();
                return text;
            }catch (Exception e){
                e.printStackTrace();
                return text;
            }
        }
        return text;
    }

    /**
     * Advances the ticker start by one only when refreshCount is 0, going back to 0 after the last
     * character. For "ABC" the start goes 0, 1, 2, 0.
     */
    private int setStartCharacter(String text, int startCharacter, int refreshCount){
        if(refreshCount == 0){
            if(startCharacter < text.length() - 1){
                return startCharacter + 1;
            }
            return 0;
        }
        return startCharacter;
    }

    // Shrinks the text size one step at a time until the text fits into maxWidth.
    private float resizePaintTextSize(String text, float maxWidth, Paint paint){
        float textSize = paint.getTextSize();
        boolean fits = false;
        // Shrinks the size by one pixel per pass and changes the paint itself, so callers reset
        // the base size first; otherwise sizes only ever decrease across frames. For example,
        // 30-pixel text measuring 120 against a 100-pixel limit drops to about 25 pixels.
        while(!fits){
            if(paint.measureText(text) > maxWidth){
                textSize -= 1f;
                paint.setTextSize(textSize);
            }else{
                fits = true;
            }
        }
        return textSize;
    }

    /**
     * Draws the frame artwork behind a complication at fixed fractions of the canvas. Ambient
     * drawing uses the outline artwork through the ambient tint; otherwise the normal artwork goes
     * through highlight1's filter. The digital block has no frame.
     */
    private void drawCompBackground(Canvas canvas, int complication, float xCenter, float yCenter){
        switch(complication){
            case COMPLICATION_DIGITAL:
                //Unused
                break;
            case COMPLICATION_DATE:
                if(drawAmbient){
                    canvas.drawBitmap(compDateAmbientBitmap,
                            canvas.getWidth()*.8755622f-compDateAmbientBitmap.getWidth()/2,
                            canvas.getHeight()*.6791604f-compDateAmbientBitmap.getHeight()/2,
                            ambientColorTintPaint);
                }else{
                    canvas.drawBitmap(compDateBitmap,
                            canvas.getWidth()*.8755622f-compDateBitmap.getWidth()/2,
                            canvas.getHeight()*.6791604f-compDateBitmap.getHeight()/2,
                            colorHighlight1TintBitmapPaint);
                }
                break;
            case COMPLICATION_WATCH:
                if(drawAmbient){
                    canvas.drawBitmap(compWatchAmbientBitmap,
                            canvas.getWidth()*.7908546f-compWatchAmbientBitmap.getWidth()/2,
                            canvas.getHeight()*.2470015f-compWatchAmbientBitmap.getHeight()/2,
                            ambientColorTintPaint);
                }else{
                    canvas.drawBitmap(compWatchBitmap,
                            canvas.getWidth()*.7908546f-compWatchBitmap.getWidth()/2,
                            canvas.getHeight()*.2470015f-compWatchBitmap.getHeight()/2,
                            colorHighlight1TintBitmapPaint);
                }
                break;
            case COMPLICATION_PHONE:
                if(drawAmbient){
                    canvas.drawBitmap(compPhoneAmbientBitmap,
                            canvas.getWidth()*.21814093f-compPhoneAmbientBitmap.getWidth()/2,
                            canvas.getHeight()*.26574212f-compPhoneAmbientBitmap.getHeight()/2,
                            ambientColorTintPaint);
                }else{
                    canvas.drawBitmap(compPhoneBitmap,
                            canvas.getWidth()*.21814093f-compPhoneBitmap.getWidth()/2,
                            canvas.getHeight()*.26574212f-compPhoneBitmap.getHeight()/2,
                            colorHighlight1TintBitmapPaint);
                }
                break;
            case COMPLICATION_WEATHER:
                if(drawAmbient){
                    canvas.drawBitmap(compWeatherAmbientBitmap,
                            canvas.getWidth()*.6375562f-compWeatherAmbientBitmap.getWidth()/2,
                            canvas.getHeight()*.8463268f-compWeatherAmbientBitmap.getHeight()/2,
                            ambientColorTintPaint);
                }else{
                    canvas.drawBitmap(compWeatherBitmap,
                            canvas.getWidth()*.6375562f-compWeatherBitmap.getWidth()/2,
                            canvas.getHeight()*.8463268f-compWeatherBitmap.getHeight()/2,
                            colorHighlight1TintBitmapPaint);
                }
                break;
            case COMPLICATION_STEP:
                if(drawAmbient){
                    canvas.drawBitmap(compStepAmbientBitmap,
                            canvas.getWidth()*.3478261f-compStepAmbientBitmap.getWidth()/2,
                            canvas.getHeight()*.8463268f-compStepAmbientBitmap.getHeight()/2,
                            ambientColorTintPaint);
                }else{
                    canvas.drawBitmap(compStepBitmap,
                            canvas.getWidth()*.3478261f-compStepBitmap.getWidth()/2,
                            canvas.getHeight()*.8463268f-compStepBitmap.getHeight()/2,
                            colorHighlight1TintBitmapPaint);
                }
                break;
        }

    }

    /**
     * Set by scaleAllImages. They are zero until then, which puts the shadows directly under the
     * text.
     */
    private float shadowDistance = 0f;
    private float shadowDistance2 = 0f;

    /**
     * Draws one complication at its layout centre. Each built-in complication has an on/off
     * preference, and most have a third-party flag that hands the slot to drawThirdPartyComp with
     * its stored underscore-separated data. Text is refitted to compWidthArray only when it
     * changes.
     */
    private void drawComplications(int complication, Canvas canvas) {
        float maxTextWidth = compWidthArray.get(complication);
        float center_x = compXCenterArray.get(complication);
        float center_y = compYCenterArray.get(complication);
        switch (complication) {
            case COMPLICATION_DIGITAL:
                // The built-in clock shows unless the digital slot is handed to a third party or
                // switched off. The digital slot has no third-party drawing of its own.
                if(!sharedPrefs.getBoolean("isThirdPartyCompDigital",false) && sharedPrefs.getBoolean("isDigitalSwitch",true)) {
                    long now = System.currentTimeMillis();
                    digitalCalendar.setTimeInMillis(now);
                    date.setTime(now);
                    String second = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
            String minute = formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));
            String hour = "";
            if(sharedPrefs.getBoolean("isArmyTimeSwitch",false)){
                hour = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
            }else{
                // Calendar.HOUR runs from 0 to 11, so 0 becomes 12: 00:05 shows as 12:05 and 13:40
                // as 1:40.
                hour = String.valueOf(digitalCalendar.get(Calendar.HOUR));
                if(hour.equals("0")){hour = "12";}
            }
            String combined = hour + ":" + minute;
            // Refits only when hour:minute changes, about once a minute. All three layers restart
            // at 92 units and shrink to the digital width. The gradient is rebuilt after resizing
            // because its span depends on the final size.
            if (!combined.equals(tempDigital)) {
                tempDigital = combined;
                resetTextPaint(digitalHourPaint, 92);
                resetTextPaint(digitalHourOutlinePaint, 92);
                resetTextPaint(digitalHourShadowPaint, 92);
                resizePaintTextSize(combined,maxTextWidth,digitalHourPaint);
                resizePaintTextSize(combined,maxTextWidth,digitalHourOutlinePaint);
                resizePaintTextSize(combined,maxTextWidth,digitalHourShadowPaint);
                if(!drawAmbient){
                    resetDigitalGradient();
                }
            }
                    // Ambient outline drawing skips the shadow and outline layers and keeps only
                    // the fill.
                    if (!drawAmbient) {
                        canvas.drawText(combined, center_x + shadowDistance, center_y + digitalHourPaint.getTextSize() * 0.37f + shadowDistance, digitalHourShadowPaint);
                        canvas.drawText(combined, center_x, center_y + digitalHourPaint.getTextSize() * 0.37f, digitalHourOutlinePaint);
                    }
            canvas.drawText(combined, center_x, center_y + digitalHourPaint.getTextSize() * 0.37f, digitalHourPaint);
            // Seconds are drawn only outside ambient mode and never on widgets. Their paints keep
            // the size set by setPaintTextSizes and are not refitted.
            if(!sharedPrefs.getBoolean("inAmbientMode",false)&&!isWidget){
                if (!drawAmbient) {
                    canvas.drawText(second, center_x + shadowDistance2, center_y - 0.13f * screenHeight + shadowDistance2, digitalSecondsShadowPaint);
                    canvas.drawText(second, center_x, center_y - 0.13f * screenHeight, digitalSecondsOutlinePaint);
                }
                canvas.drawText(second, center_x, center_y - 0.13f * screenHeight, digitalSecondsPaint);

            }
            // AM/PM appears only in 12-hour mode, placed 4% of the width left of centre and 0.2 of
            // the height below it.
            if(!sharedPrefs.getBoolean("isArmyTimeSwitch",false)) {
                if (!drawAmbient) {
                    canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), center_x - 0.04f*screenWidth + shadowDistance2, center_y + 0.2f * screenHeight + shadowDistance2, digitalAmPmShadowPaint);
                    canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), center_x - 0.04f*screenWidth, center_y + 0.2f * screenHeight, digitalAmPmOutlinePaint);
                }
                canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), center_x - 0.04f*screenWidth, center_y + 0.2f * screenHeight, digitalAmPmPaint);
            }

                }
                break;
            case COMPLICATION_DATE:
                // Shows the day of the month through dateFormat, which initFormats must already
                // have built. The baseline drops 0.35 of the text size to centre the digits
                // vertically.
                if(!sharedPrefs.getBoolean("isThirdPartyCompDate",false)){           if(sharedPrefs.getBoolean("isDateSwitch",true)){
                    date.setTime(System.currentTimeMillis());
                    drawCompBackground(canvas,complication, center_x, center_y);             canvas.drawText(dateFormat.format(date), center_x, center_y + datePaint.getTextSize() * 0.35f, datePaint);
                }}else {
                    drawThirdPartyComp(canvas,complication,sharedPrefs.getString("COMPLICATION_DATE_DATA","").split("_"),center_x,center_y);
                }
                break;
            case COMPLICATION_WATCH:
                if(!sharedPrefs.getBoolean("isThirdPartyCompWatch",false)){
                    if(sharedPrefs.getBoolean("isWatchSwitch",false)) {
                        drawCompBackground(canvas,complication, center_x, center_y);
                        String watchBattery = sharedPrefs.getString("watchBattery","100%");
                // The stored watch battery is shown without its percent sign, so "85%" appears as
                // "85", below the icon. The icon sits 1.1 icon heights above the centre.
                canvas.drawText(watchBattery.replace("%", ""), center_x, center_y + watchBatteryTextPaint.getTextSize() * 0.9f, watchBatteryTextPaint);
                canvas.drawBitmap(watchIconBitmap, center_x - (watchIconBitmap.getWidth() / 2), center_y - (watchIconBitmap.getHeight() * 1.1f), watchBitmapPaint);
                        }}else{
                    drawThirdPartyComp(canvas,complication,sharedPrefs.getString("COMPLICATION_WATCH_DATA","").split("_"),center_x,center_y);
                }
                break;
            case COMPLICATION_PHONE:
                if(!sharedPrefs.getBoolean("isThirdPartyCompPhone",false)){     if(sharedPrefs.getBoolean("isPhoneSwitch",false)) {
                        drawCompBackground(canvas,complication, center_x, center_y);
                        String phoneBattery = sharedPrefs.getString("phoneBattery","100%");
                        canvas.drawText(phoneBattery.replace("%", ""), center_x, center_y + phoneBatteryTextPaint.getTextSize() * 0.9f, phoneBatteryTextPaint);
                        canvas.drawBitmap(phoneIconBitmap, center_x - (phoneIconBitmap.getWidth() / 2), center_y - (phoneIconBitmap.getHeight() * 1.1f), phoneBitmapPaint);
                    }}else{
                    drawThirdPartyComp(canvas,complication,sharedPrefs.getString("COMPLICATION_PHONE_DATA","").split("_"),center_x,center_y);
                }
                break;
            case COMPLICATION_WEATHER:
                if(!sharedPrefs.getBoolean("isThirdPartyCompWeather",false)){    if(sharedPrefs.getBoolean("isWeatherSwitch",false)) {
                            drawCompBackground(canvas,complication, center_x, center_y);
                    canvas.drawText(currentTemp, center_x, center_y + weatherTextPaint.getTextSize() * 0.9f, weatherTextPaint);
                    canvas.drawBitmap(weatherIconBitmap, center_x - weatherIconBitmap.getWidth() / 2, center_y - (weatherIconBitmap.getHeight() * 1.1f), weatherBitmapPaint);
                }}else{
                    drawThirdPartyComp(canvas,complication,sharedPrefs.getString("COMPLICATION_WEATHER_DATA","").split("_"),center_x,center_y);
                }
                break;
            case COMPLICATION_STEP:
                if(!sharedPrefs.getBoolean("isThirdPartyCompStep",false)){      if(sharedPrefs.getBoolean("isStepSwitch",false)) {
                    drawCompBackground(canvas,complication, center_x, center_y);
                    // The step total comes from preferences, grouped for the default locale, so
                    // 12345 shows as "12,345" in English and "12.345" in German.
                    stepsTotal = sharedPrefs.getInt("stepsTotal",0);
                    String stepsLabel = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);
                    // Refits only when the label changes, with the step icon's width subtracted
                    // from the limit.
                    if(!stepsLabel.equals(tempStep)){
                        tempStep = stepsLabel;
                        resetTextPaint(stepTextPaint,18);
                        resizePaintTextSize(stepsLabel,maxTextWidth-stepCounterBitmap.getWidth(),stepTextPaint);
                    }
                    canvas.drawText(stepsLabel, center_x, center_y + stepTextPaint.getTextSize() * 0.9f, stepTextPaint);
                    canvas.drawBitmap(stepCounterBitmap, center_x - (stepCounterBitmap.getWidth() / 2), center_y - (stepCounterBitmap.getHeight() * 1.1f), stepBitmapPaint);
                }}else{
                    drawThirdPartyComp(canvas,complication,sharedPrefs.getString("COMPLICATION_STEP_DATA","").split("_"),center_x,center_y);
                }
                break;
        }
    }

    /**
     * Draws a third-party complication from data fields: icon flag, label or type marker, owner
     * text, value, range offset, maximum and long-text flag. With fewer than seven fields nothing
     * is parsed, the label stays empty and the value stays -1, so nothing is drawn; an empty
     * string splits into one field. Otherwise the first matching kind wins: icon, small image,
     * long text, ranged value, then short text. Fields 3 to 5 must parse as floats.
     */
    private void drawThirdPartyComp(Canvas canvas, int complication, String[] compLabel, float center_x, float center_y){
        float maxTextWidth;
        float height;
        float max=-1;
        float value=-1;
        String valueLabel="";
        String valueOwner ="";
        float rangeOffset;
        boolean isLongText=false;
        maxTextWidth = compWidthArray.get(complication)*.8f;
        height = compHeightArray.get(complication);
        String iconPath="";
        if(compLabel.length>=7) {
            iconPath = compLabel[0];
            valueLabel = compLabel[1];
            valueOwner = compLabel[2];
            value = Float.parseFloat(compLabel[3]);
            rangeOffset = Float.parseFloat(compLabel[4]);
            max = Float.parseFloat(compLabel[5]);
            isLongText = Boolean.parseBoolean(compLabel[6]);
            // An offset other than -1 shifts the range. A negative offset is added back to the
            // maximum and a positive one is subtracted, so offset -20 with maximum 80 gives 100. A
            // negative value is then replaced by 0.
            if (rangeOffset != -1) {
                if(rangeOffset<0){
                    max+=(rangeOffset*-1);
                }else {
                    max -= rangeOffset;
                }
                if(value<0){
                    value+=(value*-1);
                }
            }
        }
        Bitmap thirdPartyCompIcon=null;
        // The first field is "true" when an icon file was saved. Boolean.parseBoolean reads
        // anything else, ignoring case, as false.
        if(Boolean.parseBoolean(iconPath)){
            thirdPartyCompIcon = getIcon(complication);
        }
        if(valueLabel.equals("TYPE-ICON") && thirdPartyCompIcon!=null){
            drawCompBackground(canvas,complication, center_x, center_y);
            if(thirdPartyCompIcon!=null) {
                // Weather and step icons keep their saved size; the others are fitted inside a
                // square twice the complication height.
                if(complication == COMPLICATION_WEATHER || complication == COMPLICATION_STEP){

                }else{
                    thirdPartyCompIcon=scaleBitmap(thirdPartyCompIcon,height*2f,true);
                }
                canvas.drawBitmap(thirdPartyCompIcon, center_x - (thirdPartyCompIcon.getWidth() / 2), center_y - (thirdPartyCompIcon.getHeight() / 2), compIconPaintArray.get(complication));
            }

        }else if(valueLabel.equals("TYPE-SMALL-IMAGE") && thirdPartyCompIcon!=null){
            drawCompBackground(canvas,complication, center_x, center_y);
            if(thirdPartyCompIcon!=null) {
                float parentWidth = compWidthArray.get(complication);
                // Owner "1" makes the image fill the full complication width; anything else makes
                // it 75% of that width.
                if(valueOwner.equals("1")){
                    thirdPartyCompIcon=scaleBitmap(thirdPartyCompIcon,parentWidth,true);
                }else{
                    thirdPartyCompIcon=scaleBitmap(thirdPartyCompIcon,parentWidth*.75f,true);
                }
                // && binds tighter than ||, so the grey paint is used when drawing the ambient
                // look, or in grayscale mode with always-ambient on.
                if(drawAmbient||sharedPrefs.getInt("screenMode",OUTLINE_MODE)==GRAYSCALE_MODE&&sharedPrefs.getBoolean("isAlwaysAmbient",false)){
                    canvas.drawBitmap(thirdPartyCompIcon, center_x - (thirdPartyCompIcon.getWidth() / 2), center_y - (thirdPartyCompIcon.getHeight() / 2), shortcutBWPaint);
                }else{
                    canvas.drawBitmap(thirdPartyCompIcon, center_x - (thirdPartyCompIcon.getWidth() / 2), center_y - (thirdPartyCompIcon.getHeight() / 2), shortcutPaint);
                }

            }

        }else if(isLongText){
            // Wraps long text into three lines of about nine characters. With an icon, the icon
            // sits above the centre and up to two lines go below it; without one, three, two or
            // one lines are spread around the centre. Lines are fitted to 80% of the width, and
            // resizing each line in turn on one paint leaves the size that fits the widest line.
            drawCompBackground(canvas,complication, center_x, center_y);
            if(valueLabel.length()>=1) {
                ArrayList<String> longTexts = setLongText(valueLabel,9);

                if (thirdPartyCompIcon != null) {
                thirdPartyCompIcon=scaleBitmap(thirdPartyCompIcon,height,true);
                    canvas.drawBitmap(thirdPartyCompIcon, center_x - (thirdPartyCompIcon.getWidth() / 2), center_y - (thirdPartyCompIcon.getHeight() * 1.2f), compIconPaintArray.get(complication));
                if(longTexts.get(1)!=""){
                    resetTextPaint(compLongTextPaintArray.get(complication),15);
                    resizePaintTextSize(longTexts.get(0), maxTextWidth, compLongTextPaintArray.get(complication));
                    resizePaintTextSize(longTexts.get(1), maxTextWidth, compLongTextPaintArray.get(complication));
                    canvas.drawText(longTexts.get(0), center_x, center_y + compLongTextPaintArray.get(complication).getTextSize() * 0.4f, compLongTextPaintArray.get(complication));
                    canvas.drawText(longTexts.get(1), center_x, center_y + compLongTextPaintArray.get(complication).getTextSize() * 1.4f, compLongTextPaintArray.get(complication));
                }else{
                    resetTextPaint(compLongTextPaintArray.get(complication),15);
                    resizePaintTextSize(longTexts.get(0), maxTextWidth, compLongTextPaintArray.get(complication));
                    canvas.drawText(longTexts.get(0), center_x, center_y + compLongTextPaintArray.get(complication).getTextSize() * .3f, compLongTextPaintArray.get(complication));
                }
            } else {
                    if(longTexts.get(2)!=""){
                        resetTextPaint(compLongTextPaintArray.get(complication),15);
                        resizePaintTextSize(longTexts.get(0), maxTextWidth, compLongTextPaintArray.get(complication));
                        resizePaintTextSize(longTexts.get(1), maxTextWidth, compLongTextPaintArray.get(complication));
                        resizePaintTextSize(longTexts.get(2), maxTextWidth, compLongTextPaintArray.get(complication));
                        canvas.drawText(longTexts.get(0), center_x, center_y-(compLongTextPaintArray.get(complication).getTextSize() * 0.5f), compLongTextPaintArray.get(complication));
                        canvas.drawText(longTexts.get(1), center_x, center_y + compLongTextPaintArray.get(complication).getTextSize() * .3f, compLongTextPaintArray.get(complication));

                        canvas.drawText(longTexts.get(2), center_x, center_y + compLongTextPaintArray.get(complication).getTextSize() * 1.3f, compLongTextPaintArray.get(complication));
                    }else if(longTexts.get(1)!=""){
                        resetTextPaint(compLongTextPaintArray.get(complication),15);
                        resizePaintTextSize(longTexts.get(0), maxTextWidth, compLongTextPaintArray.get(complication));
                        resizePaintTextSize(longTexts.get(1), maxTextWidth, compLongTextPaintArray.get(complication));
                        canvas.drawText(longTexts.get(0), center_x, center_y-(compLongTextPaintArray.get(complication).getTextSize() * .2f), compLongTextPaintArray.get(complication));
                        canvas.drawText(longTexts.get(1), center_x, center_y + compLongTextPaintArray.get(complication).getTextSize() * .9f, compLongTextPaintArray.get(complication));
                    }else{
                        resetTextPaint(compLongTextPaintArray.get(complication),15);
                        resizePaintTextSize(longTexts.get(0), maxTextWidth, compLongTextPaintArray.get(complication));
                        canvas.drawText(longTexts.get(0), center_x, center_y + compLongTextPaintArray.get(complication).getTextSize() * .3f, compLongTextPaintArray.get(complication));
                    }
                }
            }
        }else if(value!=-1){
            drawCompBackground(canvas,complication, center_x, center_y);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // The track spans 340 degrees and starts at -80 degrees, 10 degrees clockwise from
                // twelve o'clock, sweeping clockwise. The fill covers 340 times value over max, so
                // a value of 25 out of 100 sweeps 85 degrees. The float-bounds drawArc needs API
                // 21.
                float end = (340f / max) * value;
            float ovalHeight;
            // The digital slot's ring radius is 0.75 of its height. The other slots use 0.45 of
            // the fitted text width, which is 36% of the complication width.
            if(complication ==COMPLICATION_DIGITAL) {
                ovalHeight = height * .75f;
            }else{
                ovalHeight = maxTextWidth*.45f;
            }
            if(!drawAmbient) {
                // Ambient outline drawing omits the grey track and shows only the filled part.
                canvas.drawArc(center_x - ovalHeight,center_y -ovalHeight, center_x +ovalHeight,center_y+ovalHeight, -80, 340, false, compRangedValue1Paint);
            }
            canvas.drawArc(center_x - ovalHeight, center_y -ovalHeight, center_x + ovalHeight,center_y+ovalHeight,-80,end,false,compRangedValue2Paint);
            }
            if(Boolean.parseBoolean(iconPath)){
                thirdPartyCompIcon = getIcon(complication);
            }
            // With an icon, the icon sits just above the centre and the label below it, fitted to
            // 60% of the text width. Without an icon, the label sits above the centre and the
            // owner text below it.
            if(thirdPartyCompIcon!=null){
                float iconSize = height*.8f;
                thirdPartyCompIcon=scaleBitmap(thirdPartyCompIcon,iconSize,true);
                resetTextPaint(compRangePaintArray.get(complication),15);
                resizePaintTextSize(valueLabel, maxTextWidth*.6f, compRangePaintArray.get(complication));
                canvas.drawBitmap(thirdPartyCompIcon, center_x - (thirdPartyCompIcon.getWidth() / 2), center_y - (thirdPartyCompIcon.getHeight() * 1f), compIconPaintArray.get(complication));
                canvas.drawText(valueLabel, center_x, center_y + compRangePaintArray.get(complication).getTextSize() * 1f, compRangePaintArray.get(complication));
            }else{
                resetTextPaint(compRangePaintArray.get(complication),15);
                resizePaintTextSize(valueLabel, maxTextWidth*.6f, compRangePaintArray.get(complication));
                canvas.drawText(valueLabel, center_x, center_y - compRangePaintArray.get(complication).getTextSize() * .3f, compRangePaintArray.get(complication));
                resetTextPaint(compRangePaintArray.get(complication),15);
                resizePaintTextSize(valueOwner, maxTextWidth*.6f, compRangePaintArray.get(complication));
                canvas.drawText(valueOwner, center_x, center_y + compRangePaintArray.get(complication).getTextSize() * .9f, compRangePaintArray.get(complication));

            }
        }else if(valueLabel.length()>=1){
            // Plain text: either label and owner text, or icon over label, fitted to the text
            // width. Without an icon both lines shrink one paint, so the smaller fitted size is
            // used for both.
            drawCompBackground(canvas,complication, center_x, center_y);
            if(Boolean.parseBoolean(iconPath)){
                thirdPartyCompIcon = getIcon(complication);
            }
            if(thirdPartyCompIcon!=null){
                thirdPartyCompIcon=scaleBitmap(thirdPartyCompIcon,height,true);
                resetTextPaint(compShortTextPaintArray.get(complication),15);
                resizePaintTextSize(valueLabel, maxTextWidth, compShortTextPaintArray.get(complication));
                canvas.drawBitmap(thirdPartyCompIcon, center_x - (thirdPartyCompIcon.getWidth() / 2), center_y - (thirdPartyCompIcon.getHeight() * 1f), compIconPaintArray.get(complication));
                canvas.drawText(valueLabel, center_x, center_y + compShortTextPaintArray.get(complication).getTextSize() * 1f, compShortTextPaintArray.get(complication));
            }else{
                resetTextPaint(compShortTextPaintArray.get(complication),15);
                resizePaintTextSize(valueLabel, maxTextWidth, compShortTextPaintArray.get(complication));
                resizePaintTextSize(valueOwner, maxTextWidth, compShortTextPaintArray.get(complication));
                canvas.drawText(valueLabel, center_x, center_y - compShortTextPaintArray.get(complication).getTextSize() * .3f, compShortTextPaintArray.get(complication));
                canvas.drawText(valueOwner, center_x, center_y + compShortTextPaintArray.get(complication).getTextSize() * .9f, compShortTextPaintArray.get(complication));
            }
        }
    }

    /**
     * Greedy word wrap into exactly three lines, with empty strings filling unused lines. The
     * first word of a line is taken whatever its length. Later words join while the line length
     * plus the word, not counting the space, stays within minChars, and stop at the first word
     * that does not fit. Words beyond three lines are dropped. "Meeting at noon today" gives
     * "Meeting at", "noon today" and "". Empty text gives an empty list.
     */
    private ArrayList<String> setLongText(String text, int minChars){
        ArrayList<String> words = new ArrayList<String>(Arrays.asList(text.split(" ")));
        ArrayList<String> returnStrings = new ArrayList<String>();

        int lines = 3;
        int i = 0;
        if (text.length() >= 1) {
            while (i < lines) {
                StringBuilder lineBuilder = new StringBuilder();
                ArrayList<Integer> indexToRemove = new ArrayList<Integer>();
                if (words.size() >= 1) {
                    boolean fitting = true;
                    for (int j = 0; j < words.size(); j++) {
                        if (lineBuilder.length() == 0) {
                            lineBuilder.append(words.get(j));
                            indexToRemove.add(j);
                        } else if (lineBuilder.length() + words.get(j).length() <= minChars && fitting) {
                            lineBuilder.append(" " + words.get(j));
                            indexToRemove.add(j);
                        } else {
                            fitting = false;
                        }
                    }

                    if (indexToRemove.size() >= 1) {
                        Collections.reverse(indexToRemove);
                        // The loop variable is a primitive int, so remove(int) deletes by
                        // position. Positions run highest first, so the ones still to remove stay
                        // valid.
                        for (int b : indexToRemove) {
                            words.remove(b);
                        }
                    }
                }

                if (lineBuilder.length() >= 1) {
                    returnStrings.add(lineBuilder.toString());
                } else {
                    returnStrings.add("");
                }
                i++;
            }
        }
        return returnStrings;
    }

    /**
     * Complications are skipped only in ambient mode with "isDrawCompsSwitch" off.
     */
    private boolean drawComps(){
        if(sharedPrefs.getBoolean("inAmbientMode", false)){
            if(sharedPrefs.getBoolean("isDrawCompsSwitch",true)){
                return true;
            }else{
                return false;
            }
        }
        return true;
    }
    /**
     * Draws the complications in COMPLICATION_IDS order. drawBackground must run first in the
     * frame, because it sets drawAmbient.
     */
    private void drawAllComplications(Canvas canvas) {
        for(int c: COMPLICATION_IDS){
            drawComplications(c,canvas);
        }
    }

    /**
     * Picks Celsius or Fahrenheit by "isCelciusRadio", defaulting to Celsius. It keeps the text
     * for drawing and saves it under "temp"; a Celsius value of 13 gives "13°".
     */
    public void setTemp(){
        if(sharedPrefs.getBoolean("isCelciusRadio",true)) {
            currentTemp = tempInCelcius+"°";
            prefEditor.putString("temp", tempInCelcius+"°").commit();
        }else{
            currentTemp = tempInFahrenheit+"°";
            prefEditor.putString("temp",tempInFahrenheit+"°").commit();
        }
    }
    private int tempInCelcius;
    private int tempInFahrenheit;
    /**
     * Builds the date lines through DateFormatter and keeps only the first. A null first entry
     * leaves dateString1 as it was.
     */
    public void setDateStrings() {
        DateFormatter dateFormatter = new DateFormatter(dateLines,sharedPrefs.getInt("dateFormat",2),isAbrev);
        String[] dateStrings = dateFormatter.getDateStringArray();

        if(dateStrings[0]!=null){
            dateString1 = dateStrings[0];
        }
    }

    /**
     * Draws 12 hour ticks from an inner radius out to the face edge. Angle 0 points to twelve
     * o'clock because y uses minus cosine, so tick 3, at pi over 2, lands at three o'clock. The
     * inner radius is the centre minus 50 pixels on faces over 300 pixels and minus 10 otherwise;
     * a 400-pixel face gives ticks from 150 to 200.
     */
    private void drawTicks(Canvas canvas) {
        float innerTickRadius = mCenterX -            (screenSize > 300 ? 50 : 10);
        float outerTickRadius = mCenterX;


        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
               float tickRot = (float) (tickIndex * Math.PI * 2 / 12);
               float innerX = (float) Math.sin(tickRot) * innerTickRadius;
               float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
               float outerX = (float) Math.sin(tickRot) * outerTickRadius;
               float outerY = (float) -Math.cos(tickRot) * outerTickRadius;
               canvas.drawLine(mCenterX + innerX, mCenterY + innerY,
                       mCenterX + outerX, mCenterY + outerY, tickPaint);
        }
    }

    /**
     * Draws one frame into palletBitmap and delivers it. Widgets refresh weather, frame image,
     * colours and time zones on every call.
     */
    public void onDraw() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDraw");
        }
        if(isWidget){
            setWeather();
            setupWidgetImage(sharedPrefs.getInt("widgetImage",0));
            setAmbientScreenColors();
            setTimeZones();

        }

        // While drawClock is false, during artwork rebuilds, only a black disc is drawn. Until
        // onVisibilityChanged marks the face ready, nothing new is drawn.
        if(drawClock){
        setTime();
        if(isWatchfaceReady){

            drawBackground(canvas);
            if (drawComps()) {
                drawAllComplications(canvas);
            }
        }}else{
            canvas.drawCircle(canvas.getWidth()/2,canvas.getHeight()/2,canvas.getWidth()/2,backgroundPaint);
        }
        try {
            // The mask is drawn last so it clips the background and complications alike. A missing
            // mask is logged and the face stays unclipped.
            canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
        }catch (NullPointerException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        if(isWidget) {
            // The widget gets a new bitmap 1.4 times the face, 420 pixels for a 300-pixel face.
            // The face is centred on it with the frame drawn over it, and getWidgetBitmap reads
            // the result.
            widgetBitmap = Bitmap.createBitmap((int)(screenSize*1.4),(int)(screenSize*1.4) , Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(widgetBitmap);
            canvas2.drawBitmap(palletBitmap, canvas2.getWidth()/2-palletBitmap.getWidth()/2, canvas2.getHeight()/2-palletBitmap.getHeight()/2, backgroundPaint);
            canvas2.drawBitmap(emptyWatch, canvas2.getWidth()/2-emptyWatch.getWidth()/2, canvas2.getHeight()/2-emptyWatch.getHeight()/2, backgroundPaint);
        }else if(!isLiveWallpaper){
            // Outside widget and live-wallpaper modes, the same palletBitmap is handed to the
            // ImageView on each frame.
            if(imageView!=null) {
                imageView.setImageBitmap(palletBitmap);
            }
        }
    }

    /**
     * Counts from 0 to 4 and wraps: 3 gives 4 and 4 gives 0.
     */
    private int updateLongTextRefresh(int refreshAmount){
        if(refreshAmount<=3){
            return refreshAmount+1;
        }
        return 0;
    }

    /**
     * Moves analogCalendar to the current time in its own zone.
     */
    private void setTime() {
        analogCalendar.setTimeInMillis(System.currentTimeMillis());
        analogCalendar.get(Calendar.HOUR);
        analogCalendar.get(Calendar.MINUTE);
        analogCalendar.get(Calendar.SECOND);
        analogCalendar.get(Calendar.MILLISECOND);
    }

    /**
     * When visible, faces that are not widgets register the time-zone receiver, and the date
     * formats are rebuilt. When hidden, faces that are not widgets unregister it. Either way the
     * face is marked ready. For non-widgets, visible and hidden calls must alternate, since
     * unregistering a receiver that is not registered throws.
     */
    public void onVisibilityChanged(boolean visible) {
        if(visible){
            if(!isWidget) {
                registerReceiver();
            }
            initFormats();
        }else{
            if(!isWidget) {
                unregisterReceiver();
            }

        }
        isWatchfaceReady=true;
    }

    /**
     * Receiver to update the time zone.
     */
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
        // On a zone change, calendars that follow the default zone are reset to the new default,
        // and the date formats are rebuilt. Calendars set to a chosen zone keep it.
        @Override
        public void onReceive(Context context, Intent intent) {
            if(sharedPrefs.getString("digitalTimeZoneSelectedId","default").equals("default")) {
                digitalCalendar.setTimeZone(TimeZone.getDefault());
            }
            if(sharedPrefs.getString("analogTimeZoneSelectedId","default").equals("default")) {
                analogCalendar.setTimeZone(TimeZone.getDefault());
            }
            // The broadcast's time-zone extra, when present, is applied to time before it is set
            // to now.
            if (intent.getStringExtra("time-zone") != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }
            time.setToNow();
            initFormats();
        }
    };

    public void registerReceiver() {
        context.registerReceiver(digitalTimeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
    }

    public void setNumbers() {
    }

    public void unregisterReceiver() {
        context.unregisterReceiver(digitalTimeReceiver);
    }

    /**
     * Prepares the date formats using the digital calendar and its time zone.
     */
    private void initFormats() {
        // Both formats use digitalCalendar, so they follow its time zone. They are recreated with
        // the current default locale on each call, so a locale change shows after the next call.
        dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);

        // "d" is the day of the month without padding, so the fifth shows as 5.
        dateFormat = new SimpleDateFormat("d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }
}
