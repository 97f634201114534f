/*
 * Paints an inset gradient tinted from the theme's colorControlActivated, and keeps a static weak
 * registry of theme and drawable pairs. apply() restyles an EditText's theme, retints every
 * registered drawable on that theme and then sets the field's highlight colour.
 */
package se.pelridex.app;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class NativeEditorDrawable extends InsetDrawable {
  public NativeEditorDrawable() { super(new GradientDrawable(), 0); }
  @Override public void inflate(Resources resources, XmlPullParser parser,
      AttributeSet attrs, Resources.Theme theme)
      throws IOException, XmlPullParserException {
    super.inflate(resources, parser, attrs, theme);
    // The inner gradient is mutated first so the tint stays on this instance and is not shared
    // with others.
    getDrawable().mutate();
    if (theme != null) bind(theme);
  }
  @Override public void applyTheme(Resources.Theme theme) {
    super.applyTheme(theme);
    getDrawable().mutate();
    bind(theme);
  }
  @Override public boolean canApplyTheme() { return true; }
  /**
   * Returning null keeps Android from sharing this state, so each drawable keeps its own tint and
   * registration.
   */
  @Override public Drawable.ConstantState getConstantState() { return null; }
  /**
   * Expired pairs are pruned first, and the same theme and drawable pair is registered only once.
   */
  private void bind(Resources.Theme theme) {
    recolor(theme);
    synchronized(LIVE){
      LIVE.removeIf(Registration::expired);
      for(Registration r:LIVE)if(r.theme.get()==theme&&r.drawable.get()==this)return;
      LIVE.add(new Registration(theme,this));
    }
  }
  /**
   * Throws rather than drawing untinted when the theme lacks the activated control colour.
   */
  private void recolor(Resources.Theme theme) {
    TypedValue value = new TypedValue();
    if (!theme.resolveAttribute(android.R.attr.colorControlActivated, value, true))
      throw new IllegalStateException("Editor ink missing");
    getDrawable().setTint(value.data);
    invalidateSelf();
  }
  /**
   * Guarded by synchronizing on the list itself; weak references let themes and drawables be
   * collected.
   */
  private static final List<Registration> LIVE=new ArrayList<>();
  private static final class Registration{final WeakReference<Resources.Theme>theme;final WeakReference<NativeEditorDrawable>drawable;Registration(Resources.Theme t,NativeEditorDrawable d){theme=new WeakReference<>(t);drawable=new WeakReference<>(d);}boolean expired(){return theme.get()==null||drawable.get()==null;}}
  /**
   * Unknown families fall back to the precision style, and the field's context must be a
   * ContextThemeWrapper for the cast to succeed.
   */
  static void apply(EditText field, String family) {
    int style = "light".equals(family) ? R.style.NativeEditorEqualibLight
        : "dark".equals(family) ? R.style.NativeEditorEqualibDark
        : "nordisk-ritning".equals(family) ? R.style.NativeEditorNordisk
        : "arbetsblad".equals(family) ? R.style.NativeEditorArbetsblad
        : "verkstad".equals(family) ? R.style.NativeEditorVerkstad
        : R.style.NativeEditorPrecision;
    Resources.Theme theme =
        ((ContextThemeWrapper) field.getContext()).getTheme();
    theme.applyStyle(style, true);
    // Recolor every live drawable bound to this theme.
    synchronized(LIVE){
      LIVE.removeIf(Registration::expired);
      for(Registration r:LIVE)if(r.theme.get()==theme){
        NativeEditorDrawable d=r.drawable.get();
        if(d!=null)d.recolor(theme);
      }
    }
    TypedValue value = new TypedValue();
    if (!theme.resolveAttribute(android.R.attr.textColorHighlight, value, true))
      throw new IllegalStateException("Editor selection surface missing");
    field.setHighlightColor(value.data);
    field.invalidate();
  }
}
