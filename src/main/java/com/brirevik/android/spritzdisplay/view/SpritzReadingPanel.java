package com.brirevik.android.spritzdisplay.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.brirevik.android.sdk.R;
import com.brirevik.android.spritzdisplay.SpritzFontManager;
import com.brirevik.android.spritzdisplay.SpritzReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SpritzReadingPanel renders the reading X-hair UI element along with the words as they appear. This view supports custom
 * properties.
 *
 */
public class SpritzReadingPanel extends View implements SpritzReader.SpritzReaderUI {
    /**
     * Countdown lifecycle: None to Starting on startCountdown, Starting to Running on the first
     * draw, Running to Finished after COUNTDOWN_TIME, then Finished back to None on the next tick.
     * Disabled goes straight back to None on its first tick.
     */
    private enum CountdownState {
        None,
        Disabled,
        Starting,
        Running,
        Finished
    }
    private final static Logger logger = LoggerFactory.getLogger(SpritzReadingPanel.class);
    /**
     * Default duration of the focus point countdown.
     */
    private static final long COUNTDOWN_TIME = 750;
    /**
     * The float form keeps the progress division in floating point.
     */
    private static final float COUNTDOWN_TIME_FLOAT = 750f;
    /**
     * Default text font size as a percentage of the view height.
     */
    private static final float FONT_SIZE_HEIGHT_PERCENTAGE = 0.32f;
    /**
     * Default text font size as a percentage of the view width.
     */
    private static final float FONT_SIZE_WIDTH_PERCENTAGE = 0.95f;
    /**
     * Default speed text font size as a percentage of the word font size.
     */
    private static final float FONT_SIZE_SPEED_PERCENTAGE = 0.5f;
    /**
     * Text used to measure the size of the widest possible string to properly scale the text.
     */
    private static final String MAX_WIDTH_TEXT = "MMMMMMMMMMMMMMM";
    /**
     * Speed text used to measure the size of the widest possible string to properly scale the text.
     */
    private static final String MAX_SPEED_TEXT = "0000 wpm";

    /**
     * Default focus position, this is the default place where the highlighted letter should be located relative to the
     * left border of the panel.
     */
    private static final float FOCUS_HORIZONTAL_POSITION = 0.35f;
    /**
     * Default level of inset of the reticle from the horizontal edges of the field as a percentage of width.
     */
    private static final float LINE_INSETS_HORIZONTAL = 0.03f;
    /**
     * Default level of inset of the reticle from the vertical edges of the field as a percentage of height.
     */
    private static final float LINE_INSETS_VERTICAL = 0.113f;
    /**
     * Default height of the reticle draw area as a percentage of view height.
     */
    private static final float FOCUS_LINE_HEIGHT = 0.1f;
    /**
     * Default reticle stroke width as a percentage of view height.
     */
    private static final float LINE_STROKE_WIDTH = 0.025f;

    /**
     * Color value of the text colour.
     */
    private static final int TEXT_PAINT_COLOR = Color.BLACK;
    /**
     * Color of the paint used to draw the reticle.
     */
    private static final int RETICLE_LINE_COLOR = Color.BLACK;

    /**
     * Sample string with tall and descending glyphs for checking the alignment of the font.
     */
    private static final String TEST_TEXT = "Ügq" + "MXYZy";

    private Paint countDownPaint;
    private Paint linePaint;
    private Paint baselinePaint;
    private float textSize;

    private RectF clipRect = new RectF();

    private CountdownState countdownState = CountdownState.None;
    private long countdownStart;

    private SpritzReader reader;
    private String currentWord;
    private int currentOrp;
    private float focusPosition = FOCUS_HORIZONTAL_POSITION;
    private int focusX;
    private int focusY;
    private int textY;
    private int focusLineHeight;
    private int lineInsetH;
    private int lineInsetV;
    /**
     * The Handler binds to the looper of the thread that constructs the view, so ticks run on that
     * thread.
     */
    private Handler handler = new Handler();
    private long nextTick;
    private RectF renderedWordBounds = new RectF();
    private TextPaint textNormalPaint;
    private TextPaint textNormalBoldPaint;
    private TextPaint textHighlightPaint;
    private TextPaint textHighlightBoldPaint;
    private TextPaint textSpeedPaint;
    private TextPaint[] textPaints;
    private SpritzFontManager fontManager;

    private float speedTextSize;
    private boolean showWPM = true;
    private int speedX;
    private int speedY;
    private RectF speedClipRect = new RectF();
    private String speedText;
    private int renderedSpeed;
    private int textHighlightPaintColor;
    private int countdownLeftPart;
    private int countdownRightPart;
    private boolean sweeperEnabled = true;

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    private SpritzReader.SpritzReaderUIAdapter readerUIAdapter = new SpritzReader.SpritzReaderUIAdapter() {
        @Override
        public void startCountdown() {
            handleStartCountdown();
        }

        @Override
        public void displayWord(String word, int orp, long delay) {
            handleDisplayWord(word, orp, delay);
        }

        @Override
        public void cancel() {
            handleCancel();
        }

        @Override
        public void readerConnected(SpritzReader reader) {
            handleReaderConnected(reader);
        }

        @Override
        public void readerDisconnected(SpritzReader reader) {
            handleReaderDisconnected(reader);
        }

        @Override
        public void onSpritzSpeedChanged() {
            handleOnSpritzSpeedChanged();
        }
    };

    /**
     * Initialize the SpritzReadingPanel.
     *
     * @param context
     */
    public SpritzReadingPanel(Context context) {
        super(context);
        // The same defaults as the attribute constructor's, set before init builds the paints.
        textHighlightPaintColor = TEXT_HIGHLIGHT_PAINT_COLOR;
        setRawTextSize(35);
        init(context);
    }

    /**
     * Used to initialize all of the custom properties so their values can be preserved.
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public SpritzReadingPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Defaults apply when an attribute is absent. The 35 px text size is replaced by the
        // size-derived font once onSizeChanged runs.
        float focusPosition = FOCUS_HORIZONTAL_POSITION;
        int highlightColor = TEXT_HIGHLIGHT_PAINT_COLOR;
        boolean showWPM = true;
        int textSize = 35;
        // Obtain a typed array of attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpritzReadingPanel, defStyle, 0);
        // Extract custom attributes into member variables
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.SpritzReadingPanel_focusPosition) {
                focusPosition = a.getFloat(attr, focusPosition);

            } else if (attr == R.styleable.SpritzReadingPanel_highlightColor) {
                highlightColor = a.getColor(attr, highlightColor);
            } else if (attr == R.styleable.SpritzReadingPanel_showWPM) {
                showWPM = a.getBoolean(attr, showWPM);
            } else if (attr == R.styleable.SpritzReadingPanel_android_textSize) {
                textSize = a.getDimensionPixelSize(attr, textSize);
            }
        }

        // Give back a previously retrieved StyledAttributes, for later re-use
        a.recycle();
        setFocusPosition(focusPosition);
        // The paints are created in init, so only the color is stored here
        textHighlightPaintColor = highlightColor;
        setShowWPM(showWPM);
        setRawTextSize(textSize);
        // Initialize remaining class variables
        init(context);
    }

    /**
     * Called by the layout inflater and passes a default style of 0.
     *
     * @param context
     * @param attrs
     */
    public SpritzReadingPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Set the horizontal position (percentage) of the text highlight location.
     *
     * @param focusPosition
     */
    public void setFocusPosition(float focusPosition) {
        this.focusPosition = focusPosition;
    }

    /**
     * Read only accessor for reader.
     *
     * @return the reader
     */
    public SpritzReader getReader() {
        return reader;
    }

    /**
     * Sets the flag to control if "words per minute" will be displayed at the top-right corner of the view.
     *
     * @param showWPM "words per minute" is visible if true.
     */
    public void setShowWPM(boolean showWPM) {
        this.showWPM = showWPM;
    }

    @Override
    public SpritzReader.SpritzReaderUIAdapter getSpritzReaderUIAdapter() {
        return readerUIAdapter;
    }


    public boolean isSweeperEnabled() {
        return sweeperEnabled;
    }

    public void setSweeperEnabled(boolean sweeperEnabled) {
        this.sweeperEnabled = sweeperEnabled;
    }

    /**
     * Gets the currently configured highlight paint color.
     *
     * @return text highlight paint color
     */
    public int getTextHighlightPaintColor() {
        return textHighlightPaint.getColor();
    }

    /**
     * Sets the text paint color used to paint the font that is to be highlighted.
     *
     * @param textHighlightPaintColor text highlight paint color
     */
    public void setTextHighlightPaintColor(int textHighlightPaintColor) {
        textHighlightPaint.setColor(textHighlightPaintColor);
        textHighlightBoldPaint.setColor(textHighlightPaintColor);
        invalidate();
    }

    /**
     * Gets the currently configured text paint color.
     *
     * @return text paint color
     */
    public int getTextPaintColor() {
        return textNormalPaint.getColor();
    }

    /**
     * Sets the text paint color used to paint the text at that is to be rendered inside the view.
     *
     * @param textPaintColor text paint color
     */
    public void setTextPaintColor(int textPaintColor) {
        textNormalPaint.setColor(textPaintColor);
        textNormalBoldPaint.setColor(textPaintColor);
        invalidate();
    }

    /**
     * Sets the text size of the displayed word based on the {@code unit} type and size.
     *
     * @param unit {@link TypedValue} associated unit size.
     * @param size actual size of the text to be displayed.
     */
    public void setTextSize(int unit, float size) {
        // Converts the size to pixels using the display metrics; 20 sp at a scale of 2 gives 40
        // px. System resources are used when there is no context.
        Context context = getContext();
        Resources r;

        if (context == null) {
            r = Resources.getSystem();
        } else {
            r = context.getResources();
        }

        setRawTextSize(TypedValue.applyDimension(unit, size, r.getDisplayMetrics()));
    }

    /**
     * Gets the currently configured reticle line color inside of the hair line.
     *
     * @return reticle line color
     */
    public int getReticleLineColor() {
        return linePaint.getColor();
    }


    /**
     * Sets the reticle line color for the inside of the X-Hair
     *
     * @param reticleLineColor
     */
    public void setReticleLineColor(int reticleLineColor) {
        linePaint.setColor(reticleLineColor);
        invalidate();
    }

    /**
     * Renders the view by first drawing the speed text, then the countdown, then the horizontal and vertical lines of
     * the reticle, and finally the text of the word at the focus point.
     *
     * @param canvas for drawing the elements of the reticle
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // draw wpm
        if (showWPM && reader != null) {
            // The text and its x position are rebuilt only when the reader's rate differs from
            // renderedSpeed.
            if (reader.getWordsPerMinute() != renderedSpeed) {
                speedText = new StringBuilder().append(reader.getWordsPerMinute()).append(" wpm")
                        .toString();
                int textWidth = (int) (textSpeedPaint.measureText(speedText) + 0.5f);
                // Right-aligns the text against the reticle inset. Width 600, no padding, inset 18
                // and a 90 px text give x 492.
                speedX = getWidth() - getPaddingRight() - lineInsetH - textWidth;
            }
            // A right edge of 0 means onSizeChanged has not yet run. In that case the text is
            // drawn without a clip test.
            if (speedClipRect.right == 0 || !canvas.quickReject(speedClipRect, Canvas.EdgeType.AA)) {
                canvas.drawText(speedText, speedX, speedY, textSpeedPaint);
            }
        }

        if (countdownState != CountdownState.None) {
            // A countdown moves from Starting to Running on its first draw. countdownStart is
            // taken here, so the 750 ms sweep is timed from when it first appears on screen, not
            // from when it was requested.
            if (countdownState == CountdownState.Starting) {
                countdownState = CountdownState.Running;
                countdownStart = System.currentTimeMillis();
            }
            drawCountdown(canvas);
        }
        drawRedicle(canvas);
        if (renderedWordBounds.right == 0 || !canvas.quickReject(renderedWordBounds, Canvas.EdgeType.AA)) {
            drawWord(canvas, currentWord, currentOrp, false);
        }

        // Each scheduled tick is posted only after the frame that shows its state has been drawn,
        // and nextTick is cleared so that the same delay is never posted twice. The countdown
        // ticks set by handleStartCountdown and onTick reach the handler only through this path,
        // so they depend on a redraw following their invalidate call.
        if (nextTick > 0) {
            handler.postDelayed(tick, nextTick);
            nextTick = 0;
        }

    }

    private Integer preferredWidth;
    private Integer preferredHeight;
    private Integer textHeight;

    /**
     * Measures the specified width and height of the view based on our current width, and the max width of the
     * displayed font. Height is calculated based on the text height an overall contraints of the height specification.
     *
     * @param widthMeasureSpec  specification for the width of the view
     * @param heightMeasureSpec specification for the height of the view
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        // Preferred sizes are computed once from the font size at first measure and reused on
        // every later measure.
        if (this.preferredWidth == null || this.preferredHeight == null || this.textHeight == null) {
            Rect wordBounds = new Rect();
            textNormalBoldPaint.getTextBounds(MAX_WIDTH_TEXT, 0, MAX_WIDTH_TEXT.length(), wordBounds);
            float startWidth = wordBounds.width();

            textHeight = (int) (-textNormalBoldPaint.ascent() + textNormalBoldPaint.descent() + 0.5f);
            // A 380 px wide MAX_WIDTH_TEXT divided by 0.95 gives 400 px, plus horizontal padding.
            int widthBasedOnContent = (int) (startWidth / FONT_SIZE_WIDTH_PERCENTAGE + 0.5f)
                    + getPaddingLeft()
                    + getPaddingRight();
            // A 32 px text height divided by 0.32 gives 100 px, plus vertical padding.
            int heightBasedOnContent = (int) (textHeight / FONT_SIZE_HEIGHT_PERCENTAGE + 0.5f)
                    + getPaddingTop()
                    + getPaddingBottom();

            Drawable bgDrawable = getBackground();
            int bgWidth = bgDrawable == null ? 0 : bgDrawable.getIntrinsicWidth();
            int bgHeight = bgDrawable == null ? 0 : bgDrawable.getIntrinsicHeight();

            this.preferredWidth = Math.max(widthBasedOnContent, bgWidth);
            this.preferredHeight = Math.max(heightBasedOnContent, bgHeight);
        }
        // resolveSizeAndState lets an EXACTLY or AT_MOST spec override or cap the preferred size.
        int calcWidth = resolveSizeAndState(this.preferredWidth, widthMeasureSpec, 0);
        int calcHeight = resolveSizeAndState(this.preferredHeight, heightMeasureSpec, 0);
        setMeasuredDimension(calcWidth, calcHeight);
    }

    /**
     * Adjusts the text size based on the visible space available for text rendering. Scalar calculations for the
     * display elements of the reticle are calculated based on view height and width.
     *
     * @param w    new width
     * @param h    new height
     * @param oldw old width
     * @param oldh old height
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer arithmetic runs before the float conversion. A height of 200 gives (200 - 40) /
        // 2 = 80, a width of 660 gives 60, and the smaller value, 60, becomes the font size.
        float fontByHeight = (getHeight() - getHeight() / 5) / 2;
        float fontByWidth = getWidth() / 11;
        float fontSize = Math.min(fontByHeight, fontByWidth);
        // The text size must be set before the ascent and descent reads below. textY and
        // renderedWordBounds depend on the new font metrics.
        setRawTextSize(fontSize);
        if (getBackground() != null) {
            getBackground().setBounds(0, 0, w, h);
        }
        // focusPosition is a fraction of the content width. With a width of 600, no padding and
        // 0.35, focusX is 210.
        focusX = Math.round(getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) * focusPosition);
        focusY = Math.round(getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2);
        focusLineHeight = Math.round(getHeight() * FOCUS_LINE_HEIGHT);

        // Places the baseline so the glyphs are vertically centred on focusY. Ascent is negative
        // and descent positive, so -48 and 12 give textY = focusY + 18.
        textY = focusY - Math.round((textNormalBoldPaint.ascent() + textNormalBoldPaint.descent()) / 2);


        renderedWordBounds.left = getPaddingLeft();
        renderedWordBounds.top = (int) (textNormalBoldPaint.ascent() - 0.5f);
        renderedWordBounds.right = getWidth() - getPaddingRight();
        renderedWordBounds.bottom = textY + (int) (textNormalBoldPaint.descent() + 0.5f);

        lineInsetH = Math.round(getWidth() * LINE_INSETS_HORIZONTAL);
        lineInsetV = Math.round(getHeight() * LINE_INSETS_VERTICAL);

        // The stroke width is at least 1 px, so the reticle stays visible on short views. A height
        // of 200 gives 5.
        linePaint.setStrokeWidth(Math.max(h * LINE_STROKE_WIDTH, 1f));

        clipRect.left = getPaddingLeft();
        clipRect.top = getPaddingTop();
        clipRect.right = getWidth() - getPaddingRight();
        clipRect.bottom = getHeight() - getPaddingBottom();

        // These are the distances from the focus to each content edge. The countdown sweep closes
        // each one toward focusX.
        countdownLeftPart = focusX - getPaddingLeft();
        countdownRightPart = getWidth() - getPaddingRight() - focusX;

        // Puts the speed text baseline just below the top reticle line, with its ascent clearing
        // the stroke.
        speedY = (int) ((float) getPaddingTop() + lineInsetV + linePaint.getStrokeWidth() - textSpeedPaint.ascent()
                + 0.5f);

        speedClipRect.left = getWidth() - getPaddingRight() - lineInsetH - textSpeedPaint.measureText(MAX_SPEED_TEXT);
        speedClipRect.top = getPaddingTop() + lineInsetV + linePaint.getStrokeWidth();
        speedClipRect.right = getWidth() - getPaddingRight() - lineInsetH;
        speedClipRect.bottom = speedY;
    }

    /**
     * Set the text size of the text.
     *
     * @param textSize the text size to set
     */
    protected void setRawTextSize(float textSize) {
        // Called from the attribute constructor before init has created the paints, hence the null
        // checks. The stored sizes are applied later by initTextPaints. The speed text size is
        // always half the word size, so 60 px gives 30 px.
        this.textSize = textSize;
        speedTextSize = textSize * FONT_SIZE_SPEED_PERCENTAGE;
        if (textPaints != null) {
            for (int i = 0; i < textPaints.length; i++) {
                textPaints[i].setTextSize(this.textSize);
            }
        }
        if (textSpeedPaint != null) {
            textSpeedPaint.setTextSize(speedTextSize);
        }
    }

    /**
     * Draw left and right part of the countdown, shrinking towards the focus point, with the translucent countdown
     * paint initialized in the {@code init} method.
     *
     * @param canvas Canvas to draw with
     */
    private void drawCountdown(Canvas canvas) {
        // Progress runs from 0 at the first drawn frame to 1 after COUNTDOWN_TIME. At 375 ms it is
        // 0.5, so a 200 px left part has closed 100 px toward the focus. Math.max keeps both
        // offsets non-negative.
        float progress = (System.currentTimeMillis() - countdownStart) / COUNTDOWN_TIME_FLOAT;
        float left = Math.max(countdownLeftPart * progress, 0f);
        float right = Math.max(countdownRightPart * progress, 0f);
        canvas.drawRect(getPaddingLeft() + left, getPaddingTop(),
                focusX,
                getHeight() - getPaddingBottom(), countDownPaint);
        canvas.drawRect(focusX, getPaddingTop(),
                getWidth() - getPaddingRight() - right,
                getHeight() - getPaddingBottom(), countDownPaint);
    }

    /**
     * Calculates the lines for drawing the side (inset) motf and the top/bottom motif.
     *
     * @param canvas Canvas to draw with
     */
    private void drawRedicle(Canvas canvas) {
        // Draws a top line with a short downward mark at focusX and a bottom line with an upward
        // mark. Each pair is skipped when outside the clip.
        int lx = getPaddingLeft() + lineInsetH;
        int rx = getWidth() - getPaddingRight() - lineInsetH;
        int ty = getPaddingTop() + lineInsetV;
        int by = getHeight() - getPaddingBottom() - lineInsetV;
        if (!canvas.quickReject(lx, ty, rx, ty + focusLineHeight, Canvas.EdgeType.AA)) {
            canvas.drawLine(lx, ty, rx, ty, linePaint);
            canvas.drawLine(focusX, ty, focusX, ty + focusLineHeight, linePaint);
        }
        if (!canvas.quickReject(lx, by - focusLineHeight, rx, by, Canvas.EdgeType.AA)) {
            canvas.drawLine(lx, by, rx, by, linePaint);
            canvas.drawLine(focusX, by - focusLineHeight, focusX, by, linePaint);

        }
    }

    /**
     * Calculates positions of letters and then draws them on the canvas.
     *
     * @param canvas Canvas to draw with
     * @param word   word to display
     * @param orp    Optimal Recognition Point, center of rendered word.
     * @param bold   display word as bold font
     */
    private void drawWord(Canvas canvas, String word, int orp, boolean bold) {
        if (word == null || word.length() == 0) {
            return;
        }
        // The typeface is chosen per word. Only the normal, highlight and speed paints receive it;
        // the bold paints keep theirs.
        Typeface typeface = fontManager.getTypefaceForWord(word);
        textNormalPaint.setTypeface(typeface);
        textHighlightPaint.setTypeface(typeface);
        textSpeedPaint.setTypeface(typeface);

        String pre;
        String mid;
        String post;
        int preWidth;
        int midWidth;
        int textPositionX;
        TextPaint paint;
        TextPaint highlightPaint;
        if (bold) {
            paint = textNormalBoldPaint;
            highlightPaint = textHighlightBoldPaint;
        } else {
            paint = textNormalPaint;
            highlightPaint = textHighlightPaint;
        }
        float textY = this.textY;
        // orp must lie within 0 to length-1, or substring throws. An orp of 0 means no prefix is
        // drawn.
        if (orp == 0) {
            pre = null;
            preWidth = 0;
        } else {
            pre = word.substring(0, orp);
            preWidth = Math.round(paint.measureText(pre));
        }

        mid = word.substring(orp, orp + 1);
        midWidth = Math.round(highlightPaint.measureText(mid));
        // Integer division halves the letter width. A 25 px letter gives 12, so with focusX 210
        // the highlighted letter starts at x 198.
        textPositionX = Math.round(focusX - midWidth / 2);

        if (orp == orp - 1) {
            post = null;
        } else {
            post = word.substring(orp + 1);
        }

        if (preWidth > 0) {
            // The prefix ends exactly where the highlighted letter begins, so the word reads as
            // one run.
            canvas.drawText(pre, focusX - preWidth - Math.round(midWidth / 2), textY, paint);
        }
        canvas.drawText(mid, textPositionX, textY, highlightPaint);
        if (post != null) {
            // When orp is the last index the suffix is an empty string, and drawing it has no
            // visible effect.
            canvas.drawText(post, focusX + Math.round(midWidth / 2), textY, paint);
        }
    }

    /**
     * Translate a Measure Spec into a human readable string.
     *
     * @param measureSpec
     * @return the human readable string
     */
    private String getSpecType(int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        String spec;
        switch (mode) {
            case View.MeasureSpec.AT_MOST:
                spec = "AT_MOST";
                break;
            case View.MeasureSpec.UNSPECIFIED:
                spec = "UNSPECIFIED";
                break;
            case View.MeasureSpec.EXACTLY:
                spec = "EXACTLY";
                break;
            default:
                spec = "WTF?";
        }
        return spec;
    }

    /**
     * Clears both the stored delay and any tick already queued, so neither onDraw nor the handler
     * can run a stale tick after cancel.
     */
    private void handleCancel() {
        if (countdownState != CountdownState.None) {
            countdownState = CountdownState.None;
            invalidateCountdown();
        }
        nextTick = 0;
        handler.removeCallbacks(tick);
    }

    /**
     * Word ticks are posted directly rather than waiting for onDraw, so the reader's delay starts
     * counting now. A delay of 0 posts nothing, and no completion follows for that word.
     */
    private void handleDisplayWord(String word, int orp, long delay) {
        currentWord = word;
        currentOrp = orp;
        nextTick = delay;
        invalidateWord();
        if (nextTick == 0) {
            logger.info("handleDisplayWord, nextTick: {}", nextTick);
        } else {
            handler.postDelayed(tick, nextTick);
            nextTick = 0;
        }

    }

    private void handleOnSpritzSpeedChanged() {
        invalidateSpeed();
    }


    private void handleReaderConnected(SpritzReader reader) {
        this.reader = reader;
    }

    /**
     * Clearing the word leaves drawWord with nothing to draw on the next frame.
     */
    private void handleReaderDisconnected(SpritzReader oldReader) {
        reader = null;
        currentWord = "";
        invalidateWord();

    }

    /**
     * Starting lets the first onDraw record the start time. Disabled skips the sweep, and the next
     * tick reports false. The 10 ms tick is posted by onDraw once the countdown area has been
     * redrawn.
     */
    private void handleStartCountdown() {
        if (isSweeperEnabled()) {
            countdownState = CountdownState.Starting;
        } else {
            countdownState = CountdownState.Disabled;
        }
        nextTick = COUNTDOWN_TICK_INTERVAL;
        invalidateCountdown();
    }

    private void init(Context context) {
        countDownPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        countDownPaint.setAntiAlias(true);
        countDownPaint.setStyle(Paint.Style.FILL);
        // An alpha of 50 out of 255 gives a translucent black overlay for the countdown.
        countDownPaint.setARGB(50, 0, 0, 0);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(RETICLE_LINE_COLOR);

        baselinePaint = new Paint();
        baselinePaint.setAntiAlias(false);
        baselinePaint.setStyle(Paint.Style.FILL);
        baselinePaint.setColor(Color.BLACK);
        baselinePaint.setStrokeWidth(1);


        initTextPaints();
        fontManager = new SpritzFontManager(Typeface.DEFAULT);
        // In edit mode the asset font is not loaded, and words use Typeface.DEFAULT.
        if (!isInEditMode()) {
            fontManager.addFont(context.getAssets(), "Spritz Medien Medium", "NN_Medien_Medium.otf");
        }
    }


    private void initTextPaints() {
        textNormalPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textNormalPaint.setColor(TEXT_PAINT_COLOR);
        textHighlightPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textHighlightPaint.setColor(textHighlightPaintColor);
        textNormalBoldPaint = new TextPaint(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textNormalBoldPaint.setColor(TEXT_PAINT_COLOR);
        textHighlightBoldPaint = new TextPaint(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textHighlightBoldPaint.setColor(TEXT_HIGHLIGHT_PAINT_COLOR);
        textSpeedPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textSpeedPaint.setColor(Color.rgb(160, 160, 160));
        // setRawTextSize resizes every paint in this array, so any new word paint must be added
        // here.
        textPaints = new TextPaint[4];
        textPaints[0] = textNormalPaint;
        textPaints[1] = textNormalBoldPaint;
        textPaints[2] = textHighlightPaint;
        textPaints[3] = textHighlightBoldPaint;

        for (int i = 0; i < textPaints.length; i++) {
            textPaints[i].setTextSize(this.textSize);
        }
        textSpeedPaint.setTextSize(speedTextSize);
    }

    /**
     * Before the first size change the clip rectangle is empty, so the whole view is invalidated
     * instead.
     */
    private void invalidateCountdown() {
        if (clipRect.right == 0 || clipRect.bottom == 0) {
            invalidate();
        } else {
            invalidate((int) clipRect.left, (int) clipRect.top,
                    (int) (clipRect.right + 0.5f), (int) (clipRect.bottom + 0.5f));
        }

    }

    private void invalidateSpeed() {
        if (speedClipRect.right == 0 || speedClipRect.bottom == 0) {
            invalidate();
        } else {
            invalidate((int) speedClipRect.left, (int) speedClipRect.top,
                    (int) (speedClipRect.right + 0.5f), (int) (speedClipRect.bottom + 0.5f));
        }

    }

    /**
     * A right edge of 0 means the bounds have not been computed, so everything is redrawn.
     */
    private void invalidateWord() {
        if (renderedWordBounds.right == 0) {
            invalidate();
        } else {
            invalidate((int) renderedWordBounds.left, (int) renderedWordBounds.top,
                    (int) (renderedWordBounds.right + 0.5f), (int) (renderedWordBounds.bottom + 0.5f));
        }

    }

    /**
     * Completes the reader's command according to countdownState. Disabled reports false once and
     * resets to None. None reports true, which is the word-display case. Running polls every
     * COUNTDOWN_TICK_INTERVAL until COUNTDOWN_TIME has elapsed, then moves to Finished with a 1 ms
     * tick. That extra tick allows one more frame before the following tick reports true. With no
     * reader connected, nothing is reported.
     */
    private void onTick() {
        // Once a reader has disconnected, pending ticks end here without calling commandCompleted.
        if (reader == null) {
            logger.warn("onTick, but read == null");
            return;
        }
        if (countdownState == CountdownState.Disabled) {
            reader.commandCompleted(false);
            countdownState = CountdownState.None;
        } else if (countdownState == CountdownState.None) {
            reader.commandCompleted(true);
        } else {
            if (countdownState == CountdownState.Finished) {
                countdownState = CountdownState.None;
                reader.commandCompleted(true);

            } else if (System.currentTimeMillis() - countdownStart > COUNTDOWN_TIME) {
                countdownState = CountdownState.Finished;
                // This nextTick is posted by onDraw after the invalidateCountdown below, not by
                // this method.
                nextTick = 1;
            } else {
                nextTick = COUNTDOWN_TICK_INTERVAL;
            }
            invalidateCountdown();
        }
    }


    private static final long COUNTDOWN_TICK_INTERVAL = 10;


    private static final boolean USE_CUSTOM_FONT = true;


    /**
     * Default color of the highlighted letter.
     */
    private static final int TEXT_HIGHLIGHT_PAINT_COLOR = Color.rgb(204, 0, 1);


}
