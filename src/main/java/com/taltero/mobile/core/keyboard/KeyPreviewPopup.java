/*
 * Shows a popup above the keyboard that previews the pressed key as an icon, as one or more lines
 * of text, or as a two- or three-row label stack with one highlighted row. The four preview views
 * sit in one FrameLayout, and showOnly keeps just one of them visible. Each show path cancels
 * running animations, works out a size, centers the preview on the given x, lifts it by offsetY
 * and hands off to showAt, which clamps the position and opens or moves the window. lastPosition
 * and the change flags let repeated calls return early. dismiss fades the visible view out, and
 * the real window dismiss happens in hideIfIdle when the fade ends.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taltero.mobile.core.common.AnimationListenerAdapter;
import com.taltero.mobile.core.common.EmojiSupport;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeColors;
import com.welralin.atokmobile2.pv.service.R;

public final class KeyPreviewPopup extends PopupWindow {
   /**
    * Distance in pixels that each preview is lifted above the y passed in by callers.
    */
   private final int offsetY;
   private final int prefHeight;
   private final int prefWidth;
   /**
    * Minimum text-preview width for a single character; minWidthMulti applies instead when one
    * line has more than one character.
    */
   private final int minWidthSingle;
   private final int minWidthMulti;
   /**
    * Vertical and horizontal padding are each the sum of the padding from the preview-back and
    * shadow drawables on both sides. They are added around the measured text so the text clears
    * those borders.
    */
   private final int verticalPadding;
   private final int horizontalPadding;
   /**
    * TextView from the inflated layout that measureTextWidth uses to measure each line at the
    * chosen font size.
    */
   private final TextView sampleText;
   private final TwoLabelPreview twoLabelPreview;
   private final ThreeLabelPreview threeLabelPreview;
   private final ImageView imagePreview;
   private final AtokTextView atokPreview;
   /**
    * Screen width minus the horizontal padding, so a text preview's content never exceeds the
    * screen.
    */
   private final int maxWidth;
   /**
    * Never less than prefHeight, which keeps the clamp in measureTextHeight consistent.
    */
   private final int maxHeight;
   private final int windowMargin;
   private final float fontSizeSingle;
   private final float fontSizeMulti;
   private final float fontSizeMin;
   /**
    * One shared fade-out; its end listener calls hideIfIdle, which performs the real dismissal.
    */
   private final Animation fadeOutAnimation;
   /**
    * Window coordinates used by the last showAt; show paths compare against them to skip redundant
    * updates.
    */
   private Point lastPosition = new Point();

   public KeyPreviewPopup(Context context, View parent) {
      super(context);
      // Without a window background only the child views' own drawables are drawn.
      setBackgroundDrawable(null);
      Drawable previewBack = ContextCompat.getDrawable(context, R.drawable.preview_back);
      Drawable shadowPreview = ContextCompat.getDrawable(context, R.drawable.bg_shadow_preview);
      // Shadow is drawn under the preview back; this single LayerDrawable becomes the background
      // of both imagePreview and atokPreview.
      LayerDrawable previewBase = new LayerDrawable(new Drawable[] { shadowPreview, previewBack });
      Rect previewPadding = new Rect();
      previewBack.getPadding(previewPadding);
      Rect shadowPadding = new Rect();
      shadowPreview.getPadding(shadowPadding);
      // Example: preview back padding 4 left and 4 right plus shadow padding 2 and 2 gives a
      // horizontalPadding of 12.
      this.horizontalPadding = previewPadding.left + previewPadding.right + shadowPadding.left + shadowPadding.right;
      this.verticalPadding = previewPadding.top + previewPadding.bottom + shadowPadding.top + shadowPadding.bottom;
      // The popup takes neither focus nor touch events.
      setFocusable(false);
      setTouchable(false);
      setOutsideTouchable(false);
      Resources resources = context.getResources();
      DisplayMetrics metrics = resources.getDisplayMetrics();
      offsetY = resources.getDimensionPixelSize(R.dimen.key_preview_offset);
      this.prefHeight = resources.getDimensionPixelSize(R.dimen.key_preview_pref_height);
      this.prefWidth = resources.getDimensionPixelSize(R.dimen.key_preview_pref_width);
      minWidthSingle = resources.getDimensionPixelSize(R.dimen.key_preview_min_width_single);
      minWidthMulti = resources.getDimensionPixelSize(R.dimen.key_preview_min_width_multi);
      maxWidth = metrics.widthPixels - horizontalPadding;
      // Example: a 2000 px screen with an 800 px parent gives 1200. When the parent fills the
      // screen, the value falls back to prefHeight.
      maxHeight = Math.max(prefHeight, metrics.heightPixels - parent.getHeight());
      fontSizeSingle = resources.getDimensionPixelSize(R.dimen.key_preview_font_pref_single);
      fontSizeMulti = resources.getDimensionPixelSize(R.dimen.key_preview_font_pref_multi);
      fontSizeMin = resources.getDimensionPixelSize(R.dimen.key_preview_font_min);
      windowMargin = resources.getDimensionPixelSize(R.dimen.key_preview_wnd_margin);
      FrameLayout root = (FrameLayout)LayoutInflater.from(context).inflate(R.layout.preview, null);
      // On detach, the animation running before super.onDetachedFromWindow is saved. If the detach
      // cleared or replaced it, the saved one is restarted so a fade in progress is not lost.
      imagePreview = new ImageView(context) {
         @Override
         protected void onDetachedFromWindow() {
            Animation anime = getAnimation();
            super.onDetachedFromWindow();
            if (anime != null && anime != getAnimation()) {
               startAnimation(anime);
            }
         }
      };
      imagePreview.setVisibility(View.GONE);
      root.addView(imagePreview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      imagePreview.setBackground(previewBase);
      sampleText = root.findViewById(R.id.SampleText);
      // Font padding is off and bold is faked on both sampleText and atokPreview, so widths
      // measured on sampleText match what atokPreview draws.
      sampleText.setIncludeFontPadding(false);
      sampleText.getPaint().setFakeBoldText(true);
      atokPreview = new AtokTextView(context) {
         @Override
         protected void onDetachedFromWindow() {
            Animation anime = getAnimation();
            super.onDetachedFromWindow();
            if (anime != null && anime != getAnimation()) {
               startAnimation(anime);
            }
         }
      };
      atokPreview.setIncludeFontPadding(false);
      atokPreview.getPaint().setFakeBoldText(true);
      atokPreview.setTextColor(Color.BLACK);
      atokPreview.setBackground(previewBase);
      atokPreview.setVisibility(View.GONE);
      root.addView(atokPreview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      twoLabelPreview = new TwoLabelPreview(context, fontSizeSingle);
      twoLabelPreview.setVisibility(View.GONE);
      // newDrawable gives each label preview its own shadow instance, and the overridden
      // setBackground reads its padding to inset the content.
      twoLabelPreview.setBackground(shadowPreview.getConstantState().newDrawable());
      root.addView(twoLabelPreview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      threeLabelPreview = new ThreeLabelPreview(context, fontSizeSingle);
      threeLabelPreview.setVisibility(View.GONE);
      threeLabelPreview.setBackground(shadowPreview.getConstantState().newDrawable());
      root.addView(threeLabelPreview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      setContentView(root);
      // This listener can fire while clearAnimations cancels a fade. The clearing flag then stops
      // hideIfIdle from closing the window that is about to show a new preview.
      fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.short_fade_out);
      fadeOutAnimation.setAnimationListener(new AnimationListenerAdapter() {
         @Override
         public void onAnimationEnd(Animation animation) {
            KeyPreviewPopup.this.hideIfIdle();
         }
      });
   }

   /**
    * True only while clearAnimations runs.
    */
   private boolean clearing;

   /**
    * Called at the start of each show path, so a fade-out started by an earlier dismiss is
    * cancelled before the new preview is laid out.
    */
   private void clearAnimations() {
      // hideIfIdleを呼ばせないようにするためのフラグ
      clearing = true;
      
      imagePreview.clearAnimation();
      atokPreview.clearAnimation();
      twoLabelPreview.clearAnimation();
      threeLabelPreview.clearAnimation();
      
      clearing = false;
   }
   
   // フェードアウト終了時に呼ばれる
   private void hideIfIdle() {
      if (!clearing) {
         hideAllViews();
         
         // Calls the PopupWindow dismiss directly, because the overridden dismiss would only start
         // another fade.
         super.dismiss();
      }
   }

   /**
    * Base for the stacked-label previews. It holds a tinted background, a highlight indicator, and
    * one TextView per row. texts is indexed by row, while the labels array is refilled in each
    * subclass onMeasure to decide which TextView draws which row.
    */
   private static abstract class AbstractLabelPreview extends ViewGroup {
	   protected final View backgroundView;
	   protected final PreviewBackgroundView indicatorView;
	   protected final TextView[] labels;
      protected final Rect padding = new Rect();
      /**
       * -1 means no row is highlighted; the indicator layout then falls into each subclass's last
       * branch.
       */
      protected int selectedIndex = -1;
      /**
       * Height of every row that is not highlighted.
       */
      protected final int smallHeight;
      protected String[] texts;

      public AbstractLabelPreview(Context context, int labelCount) {
         super(context);
         smallHeight = context.getResources().getDimensionPixelSize(R.dimen.key_triplet_preview_small_height);
         backgroundView = new View(context);
         backgroundView.setBackground(ContextCompat.getDrawable(context, R.drawable.preview_back));
         addView(backgroundView);
         indicatorView = new PreviewBackgroundView(context, labelCount);
         addView(indicatorView);
         labels = new TextView[labelCount];
         texts = new String[labelCount];
      }

      /**
       * Subclasses call this from field initializers, which run after this constructor, so the
       * context and arrays already exist. Each label is added after the background and indicator
       * and is therefore drawn above them.
       */
      protected TextView createLabel() {
         TextView label = new TextView(getContext());
         label.setIncludeFontPadding(true);
         label.getPaint().setFakeBoldText(true);
         label.setTypeface(TypefaceCache.getInstance().getTypeface(0));
         addView(label);
         return label;
      }

      void applyTheme(ThemeColors theme) {
         // MULTIPLY tints the preview-back drawable with the theme colour. This drawable belongs
         // to backgroundView and is separate from the shared previewBase.
         backgroundView.getBackground().setColorFilter(theme.previewBackgroundColor, PorterDuff.Mode.MULTIPLY);
         indicatorView.setColor(theme.previewFocusColor);
      }

      /**
       * Copies exactly as many entries as there are rows, so the array passed in must be at least
       * that long; the public callers check its length first. requestLayout lets onMeasure push
       * the new texts into the labels.
       */
      void setLabels(String[] labels) {
         for (int i = 0; i < this.labels.length; ++i) {
            texts[i] = labels[i];
         }
         requestLayout();
      }

      @Override
      protected void onDetachedFromWindow() {
         Animation anime = getAnimation();
         super.onDetachedFromWindow();
         if (anime != null && anime != getAnimation()) {
            startAnimation(anime);
         }
      }

      /**
       * Keeps padding in step with the background, because onMeasure and onLayout inset everything
       * by it.
       */
      @Override
      public void setBackground(Drawable background) {
         super.setBackground(background);
         if (background == null) {
            padding.setEmpty();
         } else {
            background.getPadding(padding);
         }
      }
   }

   /**
    * Highlight drawn behind the selected row. The first row keeps rounded top corners, with a
    * plain rect covering the bottom curve; the last row keeps rounded bottom corners; middle rows
    * are square.
    */
   private static final class PreviewBackgroundView extends View {
      private final int cornerRadius;
      private final int preferredHeight;
      private final int preferredWidth;
      private RectF rect = new RectF();
      private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      private final int count;
      private int position;

      static int getPreviewHeight(PreviewBackgroundView indicators) {
         return indicators.preferredHeight;
      }

      static int getPreviewWidth(PreviewBackgroundView indicators) {
         return indicators.preferredWidth;
      }

      public PreviewBackgroundView(Context context, int count) {
         super(context);
         this.count = count;
         Resources res = getResources();
         // A 5 dp radius, e.g. 15 px at density 3.
         cornerRadius = (int)(res.getDisplayMetrics().density * 5.0f);
         preferredHeight = res.getDimensionPixelSize(R.dimen.key_triplet_preview_large_height);
         preferredWidth = res.getDimensionPixelSize(R.dimen.key_triplet_preview_width);
      }

      void setColor(int color) {
         paint.setColor(color);
         invalidate();
      }

      void setPosition(int position) {
         this.position = position;
         invalidate();
      }

      @Override
      protected void onDraw(Canvas canvas) {
         super.onDraw(canvas);
         rect.set(0, 0, getWidth(), getHeight());
         // With position -1 neither the first nor the last branch matches, because count is 2 or
         // 3, so a square rectangle is drawn.
         if (position == 0) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            canvas.drawRect(rect.left, rect.bottom - cornerRadius, rect.right, rect.bottom, paint);
         } else if (position == count - 1) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            canvas.drawRect(rect.left, rect.top, rect.right, rect.top + cornerRadius, paint);
         } else {
            canvas.drawRect(rect, paint);
         }
      }

      /**
       * Always reports the fixed preferred size and ignores the specs; the label previews set its
       * real bounds in onLayout.
       */
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
         setMeasuredDimension(preferredWidth, preferredHeight);
      }
   }

   private static final class TwoLabelPreview extends AbstractLabelPreview {
      /**
       * Initialized after super(context, 2) returns, so the large label is added as a child before
       * the small one.
       */
      private TextView largeLabel = createLabel();
      private TextView smallLabel;

      public TwoLabelPreview(Context context, float largeLabelSize) {
         super(context, 2);
         largeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)largeLabelSize);
         smallLabel = createLabel();
         // The small label is 30/42 of the large size, e.g. 42 px becomes 30 px.
         smallLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(largeLabelSize * 30 / 42));

         // The initial colours come from the running input method service's current theme.
         applyTheme(BaseAtokInputMethodService.getInstance().getInputSettings().getThemeColors());
      }

      @Override
      void applyTheme(ThemeColors theme) {
         super.applyTheme(theme);
         int platinaGray = theme.previewTextColor;
         int white = theme.previewFocusTextColor;
         largeLabel.setTextColor(white);
         smallLabel.setTextColor(platinaGray);
      }

      /**
       * Values of 3 or more become -1. The method returns true only when the selection actually
       * changes, which callers treat as a layout change.
       */
      boolean selectIndex(int index) {
         if (index >= 3) {
            index = -1;
         }
         if (selectedIndex == index) {
            return false;
         }
         selectedIndex = index;
         requestLayout();
         return true;
      }

      @Override
      protected void onDetachedFromWindow() {
         Animation anime = getAnimation();
         super.onDetachedFromWindow();
         if (anime != null && anime != getAnimation()) {
            startAnimation(anime);
         }
      }

      @Override
      protected void onLayout(boolean changed, int l, int t, int r, int b) {
         int curX = l + padding.left;
         int curY = t + padding.top;
         int right = r - padding.right;
         int bottom = b - padding.bottom;
         int labelWidth = right - curX;
         backgroundView.layout(curX, curY, right, bottom);
         // Row 0 selected: the indicator starts at the top and is labelWidth tall. Otherwise it
         // starts below the first small row and runs to the bottom.
         if (selectedIndex == 0) {
            indicatorView.layout(curX, curY, right, curY + labelWidth);
         } else {
            indicatorView.layout(curX, curY + smallHeight, right, bottom);
         }
         int indicatorHeight = PreviewBackgroundView.getPreviewHeight(indicatorView);
         int labelHeight = smallHeight;
         // Rows are stacked from the top. The highlighted row takes the indicator's preferred
         // height and the others take smallHeight. Each label is centered in its row both ways: a
         // 40 px label in a 30 px row gets y = curY - 5.
         for (int i = 0; i < labels.length; ++i) {
            View label = labels[i];
            int width = label.getMeasuredWidth();
            int height = label.getMeasuredHeight();
            int x = curX + (labelWidth - width) / 2;
            if (selectedIndex == i) {
               int y = curY - (height - indicatorHeight) / 2;
               label.layout(x, y, x + width, y + height);
               curY += indicatorHeight;
            } else {
               int y = curY - (height - labelHeight) / 2;
               label.layout(x, y, x + width, y + height);
               curY += labelHeight;
            }
         }
      }

      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
         // super.onMeasure only records a size that setMeasuredDimension replaces at the end.
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         // The large label goes on row 0 when it is selected and on row 1 in every other case,
         // including no selection. The texts stay in row order.
         if (selectedIndex == 0) {
            labels[0] = largeLabel;
            labels[1] = smallLabel;
         } else {
            labels[0] = smallLabel;
            labels[1] = largeLabel;
         }
         indicatorView.setPosition(selectedIndex);
         for (int i = 0; i < 2; ++i) {
            labels[i].setText(texts[i]);
            labels[i].measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
         }
         int paddingH = padding.right + padding.left;
         int paddingV = padding.top + padding.bottom;
         int indicatorWidth = PreviewBackgroundView.getPreviewWidth(indicatorView);
         // The total height is the indicator's preferred height plus one small row plus padding,
         // and does not depend on the selection or the specs.
         int indicatorHeight = PreviewBackgroundView.getPreviewHeight(indicatorView) + smallHeight;
         setMeasuredDimension(indicatorWidth + paddingH, indicatorHeight + paddingV);
      }
   }

   private static final class ThreeLabelPreview extends AbstractLabelPreview {
      private TextView largeLabel = createLabel();
      private TextView mediumLabel;
      private TextView smallLabel;

      public ThreeLabelPreview(Context context, float largeLabelSize) {
         super(context, 3);
         largeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)largeLabelSize);
         mediumLabel = createLabel();
         // The parameter is reused to hold the reduced size, so the medium and small labels get
         // the same 30/42 size.
         largeLabelSize = (int)(largeLabelSize * 30 / 42);
         mediumLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeLabelSize);
         smallLabel = createLabel();
         smallLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeLabelSize);

         applyTheme(BaseAtokInputMethodService.getInstance().getInputSettings().getThemeColors());
      }

      @Override
      void applyTheme(ThemeColors theme) {
         super.applyTheme(theme);
         int platinaGray = theme.previewTextColor;
         int white = theme.previewFocusTextColor;
         largeLabel.setTextColor(white);
         mediumLabel.setTextColor(platinaGray);
         smallLabel.setTextColor(platinaGray);
      }

      boolean selectIndex(int index) {
         if (index >= 3) {
            index = -1;
         }
         if (selectedIndex == index) {
            return false;
         }
         selectedIndex = index;
         requestLayout();
         return true;
      }

      @Override
      protected void onLayout(boolean changed, int l, int t, int r, int b) {
         int curX = l + padding.left;
         int curY = t + padding.top;
         int right = r - padding.right;
         int bottom = b - padding.bottom;
         int labelWidth = right - curX;
         backgroundView.layout(curX, curY, right, bottom);
         if (selectedIndex == 0) {
            indicatorView.layout(curX, curY, right, curY + labelWidth);
         } else if (selectedIndex == 1) {
            // Row 1: the indicator spans exactly its preferred height below the first small row.
            indicatorView.layout(curX, curY + smallHeight, right, smallHeight + curY + PreviewBackgroundView.getPreviewHeight(indicatorView));
         } else {
            // Row 2 or no selection: the indicator starts below two small rows and runs to the
            // bottom.
            indicatorView.layout(curX, smallHeight * 2 + curY, right, bottom);
         }
         int indicatorHeight = PreviewBackgroundView.getPreviewHeight(indicatorView);
         int labelHeight = smallHeight;
         for (int i = 0; i < labels.length; ++i) {
            View label = labels[i];
            int width = label.getMeasuredWidth();
            int height = label.getMeasuredHeight();
            int x = curX + (labelWidth - width) / 2;
            if (selectedIndex == i) {
               int y = curY - (height - indicatorHeight) / 2;
               label.layout(x, y, x + width, y + height);
               curY += indicatorHeight;
            } else {
               int y = curY - (height - labelHeight) / 2;
               label.layout(x, y, x + width, y + height);
               curY += labelHeight;
            }
         }
      }

      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         // The large label sits on the selected row; with no selection it sits on row 2.
         if (selectedIndex == 0) {
            labels[0] = largeLabel;
            labels[1] = mediumLabel;
            labels[2] = smallLabel;
         } else if (selectedIndex == 1) {
            labels[0] = mediumLabel;
            labels[1] = largeLabel;
            labels[2] = smallLabel;
         } else {
            labels[0] = mediumLabel;
            labels[1] = smallLabel;
            labels[2] = largeLabel;
         }
         indicatorView.setPosition(selectedIndex);
         for (int i = 0; i < 3; ++i) {
            labels[i].setText(texts[i]);
            labels[i].measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
         }
         int paddingH = padding.right + padding.left;
         int paddingV = padding.top + padding.bottom;
         int indicatorWidth = PreviewBackgroundView.getPreviewWidth(indicatorView);
         // Preferred indicator height plus two small rows, so as in the two-row case the size is
         // independent of the selection.
         int indicatorHeight = PreviewBackgroundView.getPreviewHeight(indicatorView) + smallHeight * 2;
         setMeasuredDimension(indicatorWidth + paddingH, indicatorHeight + paddingV);
      }
   }

   /**
    * Picks a font size, then measures. Several lines use the single size divided by the line
    * count, but never less than fontSizeMin (single 60, 3 lines gives 20, raised to 24 if the
    * minimum is 24). One line longer than one character uses the multi size and multi minimum
    * width. The size is also set on textPaint, which measureTextHeight later reads. The result
    * excludes padding, and lines must not be empty.
    */
   private int measureTextWidth(String[] lines, TextPaint textPaint) {
      float ts = fontSizeSingle;
      float minWidth = minWidthSingle;
      if (lines.length > 1) {
         ts = Math.max(ts / lines.length, fontSizeMin);
      } else if (lines[0].length() > 1) {
         ts = fontSizeMulti;
         minWidth = minWidthMulti;
      }
      textPaint.setTextSize(ts);
      sampleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);

      float maxLineWidth = 0;
      for (String l : lines) {
         sampleText.setText(l);
         // A spec of 0 is UNSPECIFIED, so each line reports its natural width.
         sampleText.measure(0, 0);
         float lineWidth = sampleText.getMeasuredWidth();
         if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
         }
      }

      // The widest line is clamped between the chosen minimum width and maxWidth.
      int previewWidth = (int)Math.min(maxWidth, Math.max(minWidth, maxLineWidth));
      return previewWidth;
   }

   private int measureTextHeight(int lineCount, TextPaint textPaint) {
      // Must run after measureTextWidth has set the font size. Example: padding 12, font spacing
      // 40 and 2 lines give 12 + 80 + 1 = 93, then clamped to the range prefHeight to maxHeight.
      int previewHeight = verticalPadding + (int)(textPaint.getFontSpacing() * lineCount) + 1;
      if (previewHeight > maxHeight) previewHeight = maxHeight;
      else if (previewHeight < prefHeight) previewHeight = prefHeight;

      return previewHeight;
   }

   /**
    * Only the label previews follow the theme; atokPreview keeps the black text set in the
    * constructor.
    */
   public void applyTheme(ThemeColors theme) {
      twoLabelPreview.applyTheme(theme);
      threeLabelPreview.applyTheme(theme);
   }

   /**
    * isShown is false while the popup window is not attached, so this returns null whenever the
    * window is closed.
    */
   private View findVisibleView() {
      if (atokPreview.isShown()) return atokPreview;
      if (imagePreview.isShown()) return imagePreview;
      if (twoLabelPreview.isShown()) return twoLabelPreview;
      if (threeLabelPreview.isShown()) return threeLabelPreview;
      return null;
   }

   private void hideAllViews() {
      atokPreview.setVisibility(View.GONE);
      imagePreview.setVisibility(View.GONE);
      twoLabelPreview.setVisibility(View.GONE);
      threeLabelPreview.setVisibility(View.GONE);
   }

   /**
    * Returns true only when the visible view actually switches, including when the window was
    * closed; callers use this as a layout-change signal.
    */
   private boolean showOnly(View v) {
      if (v.isShown()) return false;
      hideAllViews();
      v.setVisibility(View.VISIBLE);
      return true;
   }

   private void showPreview(View parent, int parentX, int parentY, int previewWidth,
                            CharSequence label, CharSequence menu, Drawable icon, AtokKey key) {
      // Only an empty label dismisses; a null label carries on, and showText later returns on null
      // text.
      if ("".equals(label)) {
         dismiss();
         return;
      }
      clearAnimations();
      // parentX is the key's left edge, so adding half the key width gives its center.
      int x = parentX + previewWidth / 2;    // centered
      int y = parentY - offsetY;

      // The icon preview is used only when there is no menu text, and it always takes the
      // preferred width and height.
      if (icon != null && menu == null) {
         boolean layoutChanged = showOnly(imagePreview);
         if (imagePreview.getDrawable() != icon) {
            imagePreview.setImageDrawable(icon);
         } else if (!layoutChanged && lastPosition.x == x && lastPosition.y == y) {
            return;
         }
         showAt(parent, x - prefWidth / 2, y, prefWidth, prefHeight);
      } else {
         showText(parent, x, y, label, menu, key);
      }
   }

   /**
    * Converts parent-relative coordinates to window coordinates. y is the preview's bottom edge,
    * so its top is y + parent top - height. The right edge is clamped to windowMargin inside the
    * parent, then the left edge to at least windowMargin; that second clamp wins when the preview
    * is too wide. Example: parent at 0, width 1080, margin 8, preview 200, x 1000 gives min(1000,
    * 872) = 872.
    */
   private void showAt(View parent, int x, int y, int previewWidth, int previewHeight) {
      int parentLocation[] = new int[2];
      parent.getLocationInWindow(parentLocation);
      int parentX = parentLocation[0];
      int parentY = y + parentLocation[1] - previewHeight;
      x = Math.min(x + parentX, parentX + parent.getWidth() - windowMargin - previewWidth);
      x = Math.max(windowMargin, x);

      lastPosition.set(x, parentY);

      // A closed window is sized and then shown at gravity 0 with these coordinates; an open one
      // is moved and resized in place by update.
      if (!isShowing()) {
         setWidth(previewWidth);
         setHeight(previewHeight);
         showAtLocation(parent, 0, x, parentY);
      } else {
         update(x, parentY, previewWidth, previewHeight);
      }
   }

   private void showText(View parent, int parentX, int parentY, CharSequence label,
                                     CharSequence menu, AtokKey key) {
      AtokTextView pv = atokPreview;
      // Menu text takes precedence over the label.
      String text = (menu == null ? (label == null ? null : label.toString()) : menu.toString());
      if (text == null) {
         return;
      }

      // The current window size is kept when the text did not change, because no re-measure
      // happens then.
      int previewWidth = getWidth();
      int previewHeight = getHeight();
      // The content counts as changed when atokPreview was just made visible or its raw text
      // differs from the new text.
      boolean changed = showOnly(pv) || !text.equals(pv.getRawText());
      TextPaint textPaint = pv.getPaint();

      // キーボードビューから呼ばれた場合はキーに応じた書体を使う
      if (parent instanceof AtokKeyboardView) {
         Typeface tf = TypefaceCache.getInstance().getTypefaceForKey(key);
         // The typeface goes on both sampleText and textPaint so the measured width matches the
         // drawn text.
         sampleText.setTypeface(tf);
         textPaint.setTypeface(tf);
      } else {
         sampleText.setTypeface(null);
         textPaint.setTypeface(null);
      }

      if (menu == null) {
         // centered
         pv.setGravity(Gravity.CENTER);
         if (changed) {
            String[] lines = {text};
            previewWidth = measureTextWidth(lines, textPaint) + horizontalPadding;
            previewHeight = measureTextHeight(1, textPaint);

            // Fake bold is switched off for a lone emoji.
            if (EmojiSupport.isSingleEmoji(text)) {
               pv.getPaint().setFakeBoldText(false);
            } else {
               pv.getPaint().setFakeBoldText(true);
            }
            pv.setText(text);
         }
      } else if (changed) {
         // The -1 limit keeps trailing empty strings, so "a\n" counts as two lines and makes the
         // preview taller.
         String[] lines = text.split("\n", -1);

         previewWidth = measureTextWidth(lines, textPaint) + horizontalPadding;
         previewHeight = measureTextHeight(lines.length, textPaint);

         if (EmojiSupport.isSingleEmoji(text)) {
            pv.getPaint().setFakeBoldText(false);
         } else {
            pv.getPaint().setFakeBoldText(true);
         }
         pv.setText(text);

         // Several lines are left-aligned and vertically centered.
         if (lines.length > 1) {
            pv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
         } else {
            // centered
            pv.setGravity(Gravity.CENTER);
         }
      }

      // parentX is already the key center, so shifting by half the preview width centers the
      // preview.
      parentX -= previewWidth / 2;
      if (!changed && lastPosition.x == parentX && lastPosition.y == parentY) {
         return;
      }
      showAt(parent, parentX, parentY, previewWidth, previewHeight);
   }

   public void showKey(AtokKeyboardView keyboardView, AtokKey key) {
      // The key's text is shown as menu text; when the keyboard asks for a menu preview, a string
      // resource replaces it.
      CharSequence menu = key.text;
      if (keyboardView.shouldShowMenuPreview(key)) {
         Resources res = keyboardView.getResources();
         menu = res.getString(R.string.key_prev_change_mode2);
      }
      showPreview(keyboardView, key.x, key.y, key.width, key.label, menu, key.iconPreview, key);
   }

   public void showLabel(View parent, int parentX, int parentY, String label) {
      // A width of 0 makes parentX itself the center.
      showPreview(parent, parentX, parentY, 0, label, null, null, null);
   }

   public void showTwoLabels(AtokKeyboardView parent, int parentX, int parentY, String[] labels,
                             int focus) {
      // A null labels array is allowed and keeps the previous texts, so only the highlight
      // changes; any other count except two dismisses.
      if (labels != null && labels.length != 2) {
         dismiss();
         return;
      }
      clearAnimations();
      boolean layoutChanged = showOnly(twoLabelPreview);
      if (labels != null) {
         twoLabelPreview.setLabels(labels);
         DisplayMetrics pm = parent.getResources().getDisplayMetrics();
         // The specs are bounded by the parent width and 66 dp, but onMeasure reports a fixed size
         // regardless.
         int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(),
            View.MeasureSpec.AT_MOST);
         int heightSpec = View.MeasureSpec.makeMeasureSpec(
            (int)(pm.density * 66), View.MeasureSpec.AT_MOST);
         twoLabelPreview.measure(widthSpec, heightSpec);
         layoutChanged = true;
      }

      // 選択範囲(反転された領域)がかわる
      layoutChanged = twoLabelPreview.selectIndex(focus) || layoutChanged;

      int previewWidth = twoLabelPreview.getMeasuredWidth();
      int previewHeight = twoLabelPreview.getMeasuredHeight();
      parentX -= previewWidth / 2;    // centered
      parentY -= offsetY;

      // With no label or selection change and an unchanged position, the window is left as it is.
      if (!layoutChanged && lastPosition.x == parentX && lastPosition.y == parentY) {
         return;
      }

      showAt(parent, parentX, parentY, previewWidth, previewHeight);
   }

   public void showThreeLabels(AtokKeyboardView parent, int parentX, int parentY, String[] labels,
                               int focus) {
      // Same as showTwoLabels but with three rows. A null array keeps the texts, and any count
      // other than three dismisses.
      if (labels != null && labels.length != 3) {
         dismiss();
         return;
      }
      clearAnimations();
      boolean layoutChanged = showOnly(threeLabelPreview);
      if (labels != null) {
         threeLabelPreview.setLabels(labels);
         DisplayMetrics pm = parent.getResources().getDisplayMetrics();
         // The specs are bounded at 47 dp by 82 dp; only super.onMeasure sees them.
         int widthSpec = View.MeasureSpec.makeMeasureSpec((int)(pm.density * 47),
            View.MeasureSpec.AT_MOST);
         int heightSpec = View.MeasureSpec.makeMeasureSpec(
            (int)(pm.density * 82), View.MeasureSpec.AT_MOST);
         threeLabelPreview.measure(widthSpec, heightSpec);
         layoutChanged = true;
      }

      layoutChanged = threeLabelPreview.selectIndex(focus) || layoutChanged;

      int previewWidth = threeLabelPreview.getMeasuredWidth();
      int previewHeight = threeLabelPreview.getMeasuredHeight();
      parentX -= previewWidth / 2;    // centered
      parentY -= offsetY;

      if (!layoutChanged && lastPosition.x == parentX && lastPosition.y == parentY) {
         return;
      }

      showAt(parent, parentX, parentY, previewWidth, previewHeight);
   }

   @Override
   public void dismiss() {
      // If a preview is visible, the fade is started unless it is already running, and the real
      // dismissal waits for hideIfIdle. If none is visible, the window closes at once.
      View view = findVisibleView();
      if (view != null) {
         Animation anime = view.getAnimation();
         if (anime != fadeOutAnimation) {
            view.startAnimation(fadeOutAnimation);
         }
      } else {
         super.dismiss();
      }
   }
}
