/*
 * Runs the image-to-formula dialog. The user takes or picks a picture, rotates and crops it, sends
 * the cropped pixels to a server for OCR, reviews one or several LaTeX candidates, and passes the
 * accepted text to the apply callback. show builds the dialog and result receives the camera or
 * picker outcome; a single-slot worker prepares images and performs the server read, while
 * editorWorker renders crops. Every background result is posted through ui and dropped unless the
 * generation counter and the signed-in session still match the values captured when the work
 * started. A workspace left unfinished when the account changes is parked in drafts and restored
 * by show; the host must route activity results to result, session changes to authChanged and
 * teardown to destroy.
 */
package se.pelridex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;

final class NativeOcrController {
  private final Activity activity;
  private final MemoryAuthSession ram;
  /**
   * worker has exactly one thread and a SynchronousQueue with the default abort policy, so execute
   * throws RejectedExecutionException while an earlier preparation or server read is still
   * running; every caller catches that and asks the user to retry.
   */
  private final Executor ui, worker =
      new ThreadPoolExecutor(
          1, 1, 0L, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());
  /**
   * editorWorker runs one render and holds at most one more; DiscardOldestPolicy drops the waiting
   * render when a newer one arrives, so a burst of rotations or crops renders only the running
   * snapshot and the latest one.
   */
  private final Executor editorWorker =
      new ThreadPoolExecutor(
          1,
          1,
          0L,
          TimeUnit.MILLISECONDS,
          new ArrayBlockingQueue<Runnable>(1),
          new ThreadPoolExecutor.DiscardOldestPolicy());
  private final BooleanSupplier trusted;
  private final Consumer<String> apply;
  private final Runnable authLoss;
  private final Function<File, Uri> captureUri;
  private final NativeOcrClient client;
  /**
   * Non-null only while the workspace dialog exists; most methods treat it as proof that the views
   * below have been built.
   */
  private AlertDialog dialog;
  private AlertDialog boundsDialog;
  private NativeOcrViewport viewport;
  private NativeOcrCropView preview;
  private LinearLayout body;
  private TextView heading, hint, privacy, sourceStep, reviewStep, status;
  private LinearLayout sourceContent, reviewChoices, formulaPreviewHost, imageTools;
  private NativeMathPreview formulaPreview;
  private Runnable pendingPreview;
  private Button camera,
      picker,
      rotateLeft,
      rotateRight,
      cropBounds,
      cropApply,
      reset,
      confirmInterpretation,
      read,
      use,
      imageToolsToggle,
      sourceToggle;
  private EditText formula;
  private byte[] selected;
  private NativeOcrImage originalPrepared;
  private NativeOcrEdit edit;
  private Bitmap thumbnail;
  private boolean destroyed;
  private boolean sourceExpanded, imageToolsExpanded;
  /**
   * Token for the in-flight server read; it is cancelled and cleared whenever the generation moves
   * on.
   */
  private NativeHttps.Cancellation cancellation;
  /**
   * Bumped whenever earlier background work must be ignored; async callbacks capture it and
   * compare it on the UI thread before touching any state.
   */
  private volatile long generation;
  /**
   * workspaceSession owns the open dialog, resultSession is the session that produced the current
   * review (null when there is none), and pendingSession started the outstanding camera or picker
   * request.
   */
  private MemoryAuthSession.Session workspaceSession, resultSession, pendingSession;
  /**
   * Parked workspaces keyed by account(); an entry owns its NativeOcrImage and thumbnail until
   * show restores it or destroy closes them. Insertion order is kept.
   */
  private final Map<String, Draft> drafts = new LinkedHashMap<>();
  /**
   * Request code of the outstanding image activity, or -1 when none is outstanding; result ignores
   * every other code.
   */
  private int pending = -1;
  private long pendingGeneration;
  private File cameraFile;
  private Uri cameraUri;
  private NativeOcrResult reviewResult;
  /**
   * Incremented on each scheduled formula preview and on each release, so a delayed render can
   * tell that it was superseded.
   */
  private long previewRevision;
  private final List<NativeMathPreview> candidatePreviews = new ArrayList<>();
  private final List<RadioButton> candidateButtons = new ArrayList<>();
  private final Handler previewHandler = new Handler(Looper.getMainLooper());
  /**
   * -1 means no candidate has been picked.
   */
  private int selectedCandidate = -1;
  private boolean interpretationConfirmed;
  private String themeId = "precision";

  /**
   * Draft key made of the server and owner joined by a newline, so the same owner on two servers
   * keeps separate drafts.
   */
  private static String account(MemoryAuthSession.Session session) {
    return session.attempt.server + "\n" + session.owner;
  }

  /**
   * Gate checked before every user action and before applying any background result. The
   * controller must not be destroyed, the host must report a trusted connection, and the session
   * must still match workspaceSession at the current time.
   */
  private boolean authorized() {
    return !destroyed
        && trusted.getAsBoolean()
        && ram.matches(workspaceSession, System.currentTimeMillis());
  }

  /**
   * Convenience constructor whose authLoss callback does nothing.
   */
  NativeOcrController(
      Activity activity,
      MemoryAuthSession ram,
      Executor ui,
      BooleanSupplier trusted,
      Consumer<String> apply) {
    this(activity, ram, ui, trusted, apply, () -> {});
  }

  /**
   * Exposes camera capture files through a FileProvider whose authority is the package name plus
   * ".ocrfiles".
   */
  NativeOcrController(
      Activity activity,
      MemoryAuthSession ram,
      Executor ui,
      BooleanSupplier trusted,
      Consumer<String> apply,
      Runnable authLoss) {
    this(
        activity,
        ram,
        ui,
        trusted,
        apply,
        authLoss,
        file ->
            FileProvider.getUriForFile(
                activity, activity.getPackageName() + ".ocrfiles", file));
  }

  /**
   * Creates a NativeOcrClient bound to the same MemoryAuthSession that authorizes the workspace.
   */
  NativeOcrController(
      Activity activity,
      MemoryAuthSession ram,
      Executor ui,
      BooleanSupplier trusted,
      Consumer<String> apply,
      Runnable authLoss,
      Function<File, Uri> captureUri) {
    this(
        activity,
        ram,
        ui,
        trusted,
        apply,
        authLoss,
        captureUri,
        new NativeOcrClient(ram));
  }

  /**
   * Only stores collaborators; no views exist until show runs.
   */
  NativeOcrController(
      Activity activity,
      MemoryAuthSession ram,
      Executor ui,
      BooleanSupplier trusted,
      Consumer<String> apply,
      Runnable authLoss,
      Function<File, Uri> captureUri,
      NativeOcrClient client) {
    this.activity = activity;
    this.ram = ram;
    this.ui = ui;
    this.trusted = trusted;
    this.apply = apply;
    this.authLoss = authLoss;
    this.captureUri = captureUri;
    this.client = client;
  }

  /**
   * Converts density-independent pixels to pixels with rounding; at density 2.75, dp(48) gives
   * round(132.0) = 132.
   */
  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Creates a full-width button (MATCH_PARENT by WRAP_CONTENT) with a 48 dp minimum height,
   * appends it to row, and forwards clicks to action.
   */
  private Button button(LinearLayout row, String label, Runnable action) {
    Button control = new Button(activity);
    NativeStrings.set(control, label);
    control.setAllCaps(false);
    control.setTextSize(14);
    control.setMinHeight(dp(48));
    control.setPadding(dp(16), dp(8), dp(16), dp(8));
    control.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    control.setOnClickListener(view -> action.run());
    row.addView(control, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    return control;
  }

  /**
   * Appends to body, so it may only be called after show has created body.
   */
  private TextView caption(String text) {
    TextView view = new TextView(activity);
    NativeStrings.set(view, text);
    view.setTextSize(11);
    view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    view.setPadding(0, dp(16), 0, dp(8));
    body.addView(view);
    return view;
  }

  void show() {
    // The current session is read once and used both for the checks and as the new workspace
    // owner.
    MemoryAuthSession.Session account = ram.current(System.currentTimeMillis());
    if (destroyed || account == null || !trusted.getAsBoolean()) return;
    // At most two accounts may park drafts. A third account is refused before any dialog is built,
    // so neither existing draft is overwritten or leaked.
    if (dialog == null && drafts.size() >= 2 && !drafts.containsKey(account(account))) {
      Toast.makeText(
              activity,
              NativeStrings.text(
                  activity,
                  "Två konton har bildutkast. Återgå till ett av dem och stäng bildgranskningen först."),
              Toast.LENGTH_LONG)
          .show();
      return;
    }
    // Reopening for a different session object runs authChanged first; if that parks the workspace
    // and dismisses the dialog, dialog becomes null and a fresh dialog is built below.
    if (dialog != null && workspaceSession != account) authChanged();
    workspaceSession = account;
    // An existing dialog is simply shown again with its state intact.
    if (dialog != null) {
      dialog.show();
      return;
    }
    body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(20), 0, dp(20), dp(12));
    hint = new TextView(activity);
    NativeStrings.set(
        hint,
        "Rotera bilden rätt och beskär runt ekvationen innan du trycker på Läs bilden.");
    hint.setTextSize(13);
    body.addView(hint);

    sourceStep = caption("1  VÄLJ BILD");
    LinearLayout actions = new LinearLayout(activity);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    body.addView(actions, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    camera = button(actions, "Ta bild", () -> choose(true));
    picker = button(actions, "Välj bild", () -> choose(false));
    LinearLayout.LayoutParams cameraParams =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    cameraParams.setMarginEnd(dp(8));
    camera.setLayoutParams(cameraParams);
    picker.setLayoutParams(
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

    // The crop view asks this controller for authorization before it reacts to touches.
    preview = new NativeOcrCropView(activity);
    preview.authorize(this::authorized);
    LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    previewParams.topMargin = dp(12);
    body.addView(preview, previewParams);

    cropApply = button(body, "Beskär markerat område", this::toggleCrop);
    imageToolsToggle =
        button(body, "Visa bildverktyg", () -> setImageToolsExpanded(!imageToolsExpanded));
    imageTools = new LinearLayout(activity);
    imageTools.setOrientation(LinearLayout.VERTICAL);
    body.addView(imageTools);
    setImageToolsExpanded(false);
    LinearLayout imageActions = new LinearLayout(activity);
    imageTools.addView(imageActions, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    rotateLeft = button(imageActions, "Rotera vänster", () -> rotateImage(-1));
    rotateRight = button(imageActions, "Rotera höger", () -> rotateImage(1));
    pair(rotateLeft, rotateRight);
    LinearLayout cropActions = new LinearLayout(activity);
    imageTools.addView(cropActions, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    cropBounds = button(cropActions, "Ange beskärning", this::showBounds);
    reset = button(cropActions, "Återställ", this::resetEdit);
    pair(cropBounds, reset);
    // Image tools stay disabled until an image has been prepared in acceptPrepared.
    editControls(false);

    status = new TextView(activity);
    NativeStrings.set(status, "Ta en bild eller välj en befintlig bild.");
    status.setTextSize(13);
    status.setPadding(0, dp(12), 0, dp(8));
    // Keep user feedback available without repeatedly interrupting screen readers.
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    body.addView(status);
    read = button(body, "Läs bilden", this::readImage);
    // Read stays disabled until renderEdit delivers cropped pixels into selected.
    read.setEnabled(false);

    privacy = new TextView(activity);
    NativeStrings.set(privacy, "Bilden skickas först när du trycker Läs bilden.");
    privacy.setTextSize(11);
    privacy.setPadding(0, dp(8), 0, 0);
    body.addView(privacy);

    reviewStep = caption("2  GRANSKA FORMELN");
    reviewChoices = new LinearLayout(activity);
    reviewChoices.setOrientation(LinearLayout.VERTICAL);
    body.addView(reviewChoices);
    formulaPreviewHost = new LinearLayout(activity);
    formulaPreviewHost.setOrientation(LinearLayout.VERTICAL);
    body.addView(formulaPreviewHost);
    confirmInterpretation =
        button(
            body,
            "Bekräfta tolkningen",
            () -> {
              if (!authorized() || resultSession == null) return;
              interpretationConfirmed = true;
              renderReviewChoices();
              updateUse();
            });
    // Shown by renderReviewChoices only for a single candidate that still needs explicit
    // confirmation.
    confirmInterpretation.setVisibility(View.GONE);
    use = button(body, "Använd formeln", this::useFormula);
    use.setEnabled(false);
    LinearLayout.LayoutParams useParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    useParams.topMargin = dp(12);
    use.setLayoutParams(useParams);
    sourceToggle = button(body, "Visa LaTeX-kod", () -> setSourceExpanded(!sourceExpanded));
    sourceContent = new LinearLayout(activity);
    sourceContent.setOrientation(LinearLayout.VERTICAL);
    body.addView(sourceContent);
    formula =
        new EditText(
            new ContextThemeWrapper(
                activity, R.style.NativeEditorPrecision));
    NativeStrings.description(formula, "Granska och rätta OCR-formeln");
    NativeStrings.hint(formula, "Den avlästa formeln visas här");
    formula.setTextSize(16);
    formula.setPadding(dp(12), dp(12), dp(12), dp(12));
    formula.setSingleLine(false);
    formula.setMinLines(2);
    formula.setMaxLines(5);
    // The 2048-character cap matches the 1–2048 range reported by useFormula.
    formula.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2048)});
    formula.setTextDirection(View.TEXT_DIRECTION_LTR);
    sourceContent.addView(formula);
    setSourceExpanded(false);
    // Every edit reschedules the rendered preview and re-evaluates whether Use may be enabled.
    formula.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            scheduleFormulaPreview();
            updateUse();
          }

          @Override
          public void afterTextChanged(Editable editable) {}
        });

    viewport = new NativeOcrViewport(activity);
    viewport.addView(body);
    heading = new TextView(activity);
    NativeStrings.set(heading, "Equalib · Bild till formel");
    heading.setTextSize(21);
    heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    heading.setPadding(dp(20), dp(20), dp(20), dp(8));
    if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
    // The negative button has a no-op listener; AlertDialog dismisses on it, which reaches the
    // dismiss listener below.
    AlertDialog current =
        new AlertDialog.Builder(activity)
            .setCustomTitle(heading)
            .setView(viewport)
            .setNegativeButton(
                NativeStrings.text(activity, "Stäng"), (ignored, value) -> {})
            .create();
    dialog = current;
    // The identity check keeps a stale dialog's dismissal from tearing down a newer one. Dismissal
    // releases the previews and wipes the image state through invalidate.
    dialog.setOnDismissListener(ignored -> {
      if (dialog != current) return;
      releaseViewport();
      dialog = null;
      invalidate();
    });
    // paint runs after show because AlertDialog creates its buttons only when shown, and paint
    // styles the close button.
    dialog.show();
    paint();
    if (dialog.getWindow() != null) {
      dialog.getWindow().setSoftInputMode(
          WindowManager.LayoutParams
              .SOFT_INPUT_STATE_ALWAYS_HIDDEN
              | WindowManager.LayoutParams
                  .SOFT_INPUT_ADJUST_RESIZE);
      // The viewport is bound only when a window exists, together with a hidden keyboard and
      // resizing for soft input.
      viewport.bind(dialog.getWindow());
    }

    // Restoring removes the draft from the map, so ownership of its image and bitmap passes back
    // to the controller's fields.
    Draft draft = drafts.remove(account(account));
    if (draft != null) {
      selected = draft.selected;
      originalPrepared = draft.original;
      edit = draft.edit;
      thumbnail = draft.thumbnail;
      if (thumbnail != null && edit != null)
        preview.bind(thumbnail, edit, this::beginEdit, this::renderEdit);
      reviewResult = draft.reviewResult;
      selectedCandidate = draft.candidate;
      interpretationConfirmed = draft.confirmed;
      formula.setText(draft.formula);
      // Saved selection offsets are clamped to the restored text; a saved caret of 10 on a
      // 4-character formula becomes 4.
      int caret = Math.max(0, Math.min(draft.caret, formula.length()));
      int selectionEnd =
          Math.max(0, Math.min(draft.selectionEnd, formula.length()));
      formula.setSelection(caret, selectionEnd);
      // A reviewed draft is re-attached to the current session, which has the same account key as
      // the draft.
      resultSession = draft.reviewed ? account : null;
      preview.setCropEditing(draft.cropEditing);
      setSourceExpanded(draft.sourceExpanded);
      setImageToolsExpanded(draft.toolsExpanded);
      renderReviewChoices();
      updateUse();
      read.setEnabled(selected != null);
      editControls(edit != null);
      updateCropControl();
      // A draft parked before its crop finished rendering has no pixels yet, so the render is
      // started again.
      if (selected == null && originalPrepared != null && edit != null) renderEdit();
      message("Ditt bildutkast har återställts för samma konto.");
    }
  }

  /**
   * Splits a row into two equal-weight halves with an 8 dp gap after the first button.
   */
  private void pair(Button first, Button second) {
    LinearLayout.LayoutParams firstParams =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    firstParams.setMarginEnd(dp(8));
    first.setLayoutParams(firstParams);
    second.setLayoutParams(
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
  }

  /**
   * Null checks let this run before the views exist or after they are gone; languageChanged reuses
   * it to reapply the label in the new language.
   */
  private void setSourceExpanded(boolean expanded) {
    sourceExpanded = expanded;
    if (sourceContent != null)
      sourceContent.setVisibility(expanded ? View.VISIBLE : View.GONE);
    if (sourceToggle != null) {
      NativeStrings.set(
          sourceToggle,
          expanded ? "Dölj LaTeX-kod" : "Visa LaTeX-kod");
      sourceToggle.setContentDescription(
          NativeStrings.text(
              activity,
              expanded ? "Dölj LaTeX-kod" : "Visa LaTeX-kod"));
    }
  }

  private void setImageToolsExpanded(boolean expanded) {
    imageToolsExpanded = expanded;
    if (imageTools != null)
      imageTools.setVisibility(expanded ? View.VISIBLE : View.GONE);
    if (imageToolsToggle != null)
      NativeStrings.set(
          imageToolsToggle, expanded ? "Dölj bildverktyg" : "Visa bildverktyg");
  }

  /**
   * The label follows the crop view's mode, and the button works only while an edit exists. A
   * missing preview counts as editing.
   */
  private void updateCropControl() {
    if (cropApply == null) return;
    boolean editing = preview == null || preview.cropEditing();
    NativeStrings.set(
        cropApply, editing ? "Beskär markerat område" : "Ändra beskärning");
    cropApply.setEnabled(edit != null);
  }

  private void toggleCrop() {
    if (!authorized() || preview == null || edit == null) return;
    preview.setCropEditing(!preview.cropEditing());
    updateCropControl();
  }

  /**
   * No result means not accepted; a result that needs no choice is accepted at once. With several
   * candidates a valid index must be selected. A single candidate that needs a choice waits for
   * the confirm button.
   */
  private boolean acceptedInterpretation() {
    if (reviewResult == null) return false;
    if (!reviewResult.requireChoice) return true;
    if (reviewResult.candidates.size() > 1)
      return selectedCandidate >= 0
          && selectedCandidate < reviewResult.candidates.size();
    return interpretationConfirmed;
  }

  /**
   * Use requires a review tied to a session, an accepted interpretation, non-empty text and a
   * still-authorized workspace.
   */
  private void updateUse() {
    if (use != null) {
      use.setEnabled(
          resultSession != null
              && acceptedInterpretation()
              && formula != null
              && formula.length() > 0
              && authorized());
    }
  }

  private void releaseFormulaPreview() {
    if (formulaPreview != null) {
      formulaPreview.release();
      formulaPreview = null;
    }
  }

  /**
   * Releases each rendered candidate and clears both parallel lists, so index i of
   * candidateButtons stays aligned with the candidates rendered next time.
   */
  private void releaseCandidatePreviews() {
    for (NativeMathPreview preview : candidatePreviews) preview.release();
    candidatePreviews.clear();
    candidateButtons.clear();
    if (reviewChoices != null) reviewChoices.removeAllViews();
  }

  /**
   * Bumping the revision also stops a preview runnable that has already been dequeued from adding
   * a view after teardown.
   */
  private void releaseMathPreviews() {
    previewRevision++;
    if (pendingPreview != null) previewHandler.removeCallbacks(pendingPreview);
    pendingPreview = null;
    releaseFormulaPreview();
    releaseCandidatePreviews();
  }

  /**
   * Debounces rendering by 120 ms. Three keystrokes 50 ms apart leave only the last runnable
   * posted, and its revision check rejects it if anything bumped previewRevision in the meantime.
   */
  private void scheduleFormulaPreview() {
    long revision = ++previewRevision;
    if (pendingPreview != null) previewHandler.removeCallbacks(pendingPreview);
    pendingPreview = null;
    if (dialog == null || formulaPreviewHost == null) return;
    // Keep each potentially complex render off the keystroke listener and bound bursts of input.
    pendingPreview =
        () -> {
          pendingPreview = null;
          if (dialog == null || destroyed || revision != previewRevision || !authorized())
            return;
          releaseFormulaPreview();
          String latex = formula.getText().toString();
          // Empty text leaves the host empty instead of rendering a blank preview.
          if (latex.isEmpty()) return;
          formulaPreview = new NativeMathPreview(activity, latex, 28, themeId);
          formulaPreviewHost.addView(formulaPreview, new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, dp(112)));
        };
    previewHandler.postDelayed(pendingPreview, 120);
  }

  /**
   * Rebuilds the candidate list from scratch on every call, so it must follow any change to
   * reviewResult, selectedCandidate or interpretationConfirmed.
   */
  private void renderReviewChoices() {
    releaseCandidatePreviews();
    if (reviewChoices == null || confirmInterpretation == null) return;
    boolean choose = reviewResult != null && reviewResult.candidates.size() > 1;
    confirmInterpretation.setVisibility(
        reviewResult != null
                && reviewResult.requireChoice
                && !choose
                && !interpretationConfirmed
            ? View.VISIBLE
            : View.GONE);
    if (!choose) return;
    TextView label = new TextView(activity);
    NativeStrings.set(label, "Vilken formel stämmer med bilden?");
    label.setTextSize(16);
    label.setTextColor(NativeThemePalette.forId(themeId).text);
    label.setPadding(0, dp(12), 0, dp(8));
    reviewChoices.addView(label);
    for (int index = 0; index < reviewResult.candidates.size(); index++) {
      NativeOcrResult.Candidate candidate = reviewResult.candidates.get(index);
      RadioButton radio = new RadioButton(activity);
      NativeStrings.set(radio, "Alternativ " + (index + 1));
      radio.setMinHeight(dp(48));
      radio.setTextColor(NativeThemePalette.forId(themeId).text);
      radio.setChecked(selectedCandidate == index);
      // Copies the loop index into an effectively final local so each click listener picks its own
      // candidate.
      int selected = index;
      radio.setOnClickListener(ignored -> chooseCandidate(selected));
      candidateButtons.add(radio);
      reviewChoices.addView(radio, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      NativeMathPreview math = new NativeMathPreview(activity, candidate.latex, 28, themeId);
      candidatePreviews.add(math);
      reviewChoices.addView(math, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, dp(112)));
    }
  }

  /**
   * Ignores stale clicks: the review must belong to a session that still matches, and the index
   * must be inside the current candidate list.
   */
  private void chooseCandidate(int index) {
    if (!authorized()
        || resultSession == null
        || !ram.matches(resultSession, System.currentTimeMillis())
        || reviewResult == null
        || index < 0
        || index >= reviewResult.candidates.size()) return;
    selectedCandidate = index;
    interpretationConfirmed = true;
    for (int shown = 0; shown < candidateButtons.size(); shown++)
      candidateButtons.get(shown).setChecked(shown == index);
    // setText fires the text watcher, which schedules a preview and refreshes Use.
    formula.setText(reviewResult.candidates.get(index).latex);
    formula.setSelection(formula.length());
    updateUse();
    message(
        "Tolkningen är vald. Kontrollera formeln mot bilden innan du använder den.");
  }

  /**
   * Drops the review and its session link, so Use cannot be enabled again until a new read
   * succeeds.
   */
  private void clearReview() {
    reviewResult = null;
    selectedCandidate = -1;
    interpretationConfirmed = false;
    resultSession = null;
    releaseCandidatePreviews();
    if (confirmInterpretation != null)
      confirmInterpretation.setVisibility(View.GONE);
    if (use != null) use.setEnabled(false);
  }

  /**
   * Null entries are skipped because this also runs while the buttons are being built.
   */
  private void editControls(boolean enabled) {
    for (Button control : new Button[] {rotateLeft, rotateRight, cropBounds, reset})
      if (control != null) control.setEnabled(enabled);
    updateCropControl();
  }

  /**
   * Previews go first, because they live inside the viewport that is released next.
   */
  private void releaseViewport() {
    releaseMathPreviews();
    if (viewport != null) {
      viewport.release();
      viewport = null;
    }
  }

  /**
   * Called by the host after a language switch. Both dialogs' view trees are re-translated, and
   * state-dependent labels are reapplied through their setters.
   */
  void languageChanged() {
    if (dialog != null) NativeStrings.refresh(dialog.getWindow().getDecorView());
    if (boundsDialog != null)
      NativeStrings.refresh(boundsDialog.getWindow().getDecorView());
    if (preview != null) preview.refresh();
    if (formulaPreview != null) formulaPreview.languageChanged();
    for (NativeMathPreview math : candidatePreviews) math.languageChanged();
    setSourceExpanded(sourceExpanded);
    setImageToolsExpanded(imageToolsExpanded);
    updateCropControl();
  }

  /**
   * Unknown theme ids fall back to "precision".
   */
  void theme(String id) {
    themeId = NativeThemePalette.allowed(id) ? id : "precision";
    paint();
  }

  /**
   * Rounded rectangle with a 1 dp stroke, used for button, input and window backgrounds.
   */
  private GradientDrawable surface(int fill, int stroke, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(radiusDp));
    drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  /**
   * StateListDrawable uses the first matching state, so disabled comes first, then focused, then
   * pressed, and the empty set last as the default. Only the primary button is filled with the
   * accent colour.
   */
  private void paintButton(Button control, boolean primary, NativeThemePalette palette) {
    int foreground = primary ? palette.accent : palette.surface;
    int[][] states =
        new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}};
    control.setTextColor(
        new ColorStateList(
            states,
            new int[] {palette.muted, primary ? palette.accentText : palette.text}));
    StateListDrawable background = new StateListDrawable();
    background.addState(
        new int[] {-android.R.attr.state_enabled},
        surface(palette.background, palette.border, 12));
    background.addState(
        new int[] {android.R.attr.state_focused},
        surface(foreground, palette.text, 12));
    background.addState(
        new int[] {android.R.attr.state_pressed},
        surface(
            primary ? palette.accent : palette.hover, palette.accent, 12));
    background.addState(new int[] {}, surface(foreground, palette.border, 12));
    control.setBackground(background);
  }

  /**
   * Applies the palette to every built view; it does nothing before show, and theme can call it at
   * any time.
   */
  private void paint() {
    if (dialog == null || body == null) return;
    NativeThemePalette palette = NativeThemePalette.forId(themeId);
    body.setBackgroundColor(palette.surface);
    heading.setTextColor(palette.text);
    hint.setTextColor(palette.muted);
    privacy.setTextColor(palette.muted);
    sourceStep.setTextColor(palette.muted);
    reviewStep.setTextColor(palette.muted);
    status.setTextColor(palette.text);
    preview.setBackground(surface(palette.background, palette.border, 12));
    preview.theme(palette);
    formula.setTextColor(palette.text);
    formula.setHintTextColor(palette.muted);
    NativeEditorDrawable.apply(formula, themeId);
    StateListDrawable inputBackground = new StateListDrawable();
    inputBackground.addState(
        new int[] {android.R.attr.state_focused},
        surface(palette.background, palette.accent, 12));
    inputBackground.addState(
        new int[] {}, surface(palette.background, palette.border, 12));
    formula.setBackground(inputBackground);
    formula.setPadding(dp(12), dp(12), dp(12), dp(12));
    for (Button control :
        new Button[] {
          camera,
          picker,
          rotateLeft,
          rotateRight,
          cropBounds,
          reset,
          cropApply,
          imageToolsToggle,
          sourceToggle,
          confirmInterpretation,
          read,
          use
        })
      paintButton(control, control == use, palette);
    if (formulaPreview != null) formulaPreview.theme(themeId);
    for (NativeMathPreview math : candidatePreviews) math.theme(themeId);
    for (RadioButton radio : candidateButtons) {
      radio.setTextColor(palette.text);
      radio.setButtonTintList(ColorStateList.valueOf(palette.accent));
    }
    Button close = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    if (close != null) {
      NativeStrings.set(close, "Stäng");
      close.setAllCaps(false);
      close.setTextSize(14);
      close.setMinHeight(dp(48));
      close.setTextColor(palette.muted);
    }
    if (dialog.getWindow() != null)
      dialog
          .getWindow()
          .setBackgroundDrawable(surface(palette.surface, palette.border, 20));
  }

  /**
   * Writes status text only while the controller is alive and the status view exists.
   */
  private void message(String text) {
    if (!destroyed && status != null) NativeStrings.set(status, text);
  }

  /**
   * Closes the native image and recycles the thumbnail after the preview has been cleared. Any
   * draft whose references were detached beforehand is left untouched.
   */
  private void resetImage() {
    selected = null;
    if (originalPrepared != null) originalPrepared.close();
    originalPrepared = null;
    edit = null;
    clearReview();
    editControls(false);
    if (formula != null) formula.setText("");
    releaseMathPreviews();
    if (read != null) read.setEnabled(false);
    if (preview != null) preview.clear();
    updateCropControl();
    if (thumbnail != null) {
      thumbnail.recycle();
      thumbnail = null;
    }
  }

  // Cancels pending work and releases the current image and its native pixels.
  void invalidate() {
    // Incrementing first makes every callback already posted by the workers compare unequal and
    // return.
    generation++;
    if (cancellation != null) cancellation.cancel();
    cancellation = null;
    // Forgetting the request code makes a late camera or picker result return false from result.
    pending = -1;
    if (boundsDialog != null) {
      boundsDialog.dismiss();
      boundsDialog = null;
    }
    // An unused capture file is revoked and deleted here, because no result will arrive to clean
    // it up.
    cleanCamera();
    resetImage();
    message("Bilden har rensats. Ta eller välj en bild igen.");
  }

  // A different session cannot inherit an unfinished capture or edit; retained results are
  // explicitly marked as belonging to the previous account.
  void authChanged() {
    // A same-account change keeps the workspace; anything else, or a lost trusted connection,
    // parks or discards it.
    MemoryAuthSession.Session next = ram.current(System.currentTimeMillis());
    boolean sameAccount =
        dialog != null
            && workspaceSession != null
            && next != null
            && account(next).equals(account(workspaceSession));
    if (!sameAccount || !trusted.getAsBoolean()) {
      if (dialog != null && workspaceSession != null) {
        // A draft is saved only when there is an image or formula text worth restoring.
        if (originalPrepared != null || formula.length() > 0)
          drafts.put(account(workspaceSession), new Draft(this));
        // Detach the draft's resources so invalidate() does not release them.
        selected = null;
        originalPrepared = null;
        edit = null;
        thumbnail = null;
        resultSession = null;
        AlertDialog previous = dialog;
        // Removing the listener and clearing dialog before dismiss keeps teardown to the explicit
        // calls here.
        previous.setOnDismissListener(null);
        releaseViewport();
        dialog = null;
        invalidate();
        previous.dismiss();
      } else invalidate();
      workspaceSession = null;
      return;
    }
    // Reauthentication may supersede queued work, but the open workspace and draft remain intact.
    generation++;
    if (cancellation != null) cancellation.cancel();
    cancellation = null;
    pending = -1;
    pendingSession = null;
    cleanCamera();
    // An existing review moves to the new session object so Use stays possible without reading the
    // image again.
    boolean reviewed = resultSession != null;
    workspaceSession = next;
    resultSession = reviewed ? next : null;
    updateUse();
    read.setEnabled(selected != null);
    // A crop render superseded by the generation bump is started again under the new generation.
    if (selected == null && originalPrepared != null && edit != null) renderEdit();
  }

  // Releases the workspace and queued drafts and stops both workers.
  void destroy() {
    // destroyed is set first, so authorized() fails and message() stops writing during the
    // teardown below.
    destroyed = true;
    invalidate();
    releaseViewport();
    if (dialog != null) {
      dialog.setOnDismissListener(null);
      dialog.dismiss();
      dialog = null;
    }
    // Parked drafts own their native images and bitmaps, so they are released here; the isRecycled
    // check skips bitmaps that are already gone.
    for (Draft draft : drafts.values()) {
      if (draft.original != null) draft.original.close();
      if (draft.thumbnail != null && !draft.thumbnail.isRecycled()) draft.thumbnail.recycle();
    }
    drafts.clear();
    workspaceSession = null;
    pendingSession = null;
    ((ThreadPoolExecutor) worker).shutdownNow();
    ((ThreadPoolExecutor) editorWorker).shutdownNow();
  }

  /**
   * Starts a camera or picker request after clearing any previous image.
   */
  private void choose(boolean capture) {
    if (!authorized()) return;
    invalidate();
    int request = MainActivity.nextImageRequest();
    // Request codes above 65535 are refused, and the user is asked to restart the app.
    if (request > 65535) {
      message("Starta om appen för att välja fler bilder.");
      return;
    }
    // Generation and session are captured after invalidate's increment, so result can tell whether
    // anything changed while the other app was open.
    pending = request;
    pendingGeneration = generation;
    pendingSession = workspaceSession;
    try {
      final Intent intent;
      if (capture) {
        // The capture file goes in a cache subfolder, and the camera writes to it through the
        // content URI from captureUri.
        File folder = new File(activity.getCacheDir(), "ocr-capture");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException();
        cameraFile = File.createTempFile("equation-", ".jpg", folder);
        cameraUri = captureUri.apply(cameraFile);
        intent =
            new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        // The ClipData and grant flags give the camera app read and write access to that URI.
        intent.setClipData(ClipData.newRawUri("Equation image", cameraUri));
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      } else
        intent =
            new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
      activity.startActivityForResult(intent, request);
      message("Väntar på din bild…");
    } catch (Exception error) {
      // Failure codes in the message tell apart a missing app, a permission refusal, a bad URI,
      // storage trouble and any other start error.
      pending = -1;
      cleanCamera();
      message(
          "Kamera eller bildväljare kunde inte öppnas. Prova Välj bild. ("
              + (error instanceof ActivityNotFoundException
                  ? "CAMERA_APP"
                  : error instanceof SecurityException
                      ? "CAMERA_PERMISSION"
                      : error instanceof IllegalArgumentException
                          ? "CAMERA_URI"
                          : error instanceof IOException
                              ? "CAMERA_STORAGE"
                              : "CAMERA_START")
              + ")");
    }
  }

  /**
   * Returns false for request codes this controller did not issue, so the host can route them
   * elsewhere.
   */
  boolean result(int request, int outcome, Intent intent) {
    if (request != pending) return false;
    pending = -1;
    long expected = pendingGeneration;
    MemoryAuthSession.Session expectedSession = pendingSession;
    pendingSession = null;
    // A camera request uses its own output URI; otherwise the URI returned by the picker is used.
    Uri uri = cameraUri != null ? cameraUri : intent == null ? null : intent.getData();
    // The original capture destination must be cleaned even if the opaque provider reports a
    // different URI. getData() remains only a fallback for system-provided gallery results.
    File cleanupFile = cameraFile;
    Uri cleanupUri = cameraUri;
    cameraFile = null;
    cameraUri = null;
    // The result is dropped if the workspace changed, the session no longer matches, the user
    // cancelled, the generation moved, or the URI is missing or not a content URI.
    if (!authorized()
        || !ram.matches(expectedSession, System.currentTimeMillis())
        || outcome != Activity.RESULT_OK
        || expected != generation
        || uri == null
        || !"content".equals(uri.getScheme())) {
      cleanup(cleanupFile, cleanupUri);
      message("Ingen bild vald. Du kan försöka igen.");
      return true;
    }
    message("Förbereder bilden…");
    try {
      // Decoding, preview scaling and geometry run on the worker thread; only acceptPrepared
      // touches the views.
      worker.execute(
          () -> {
            NativeOcrImage prepared = null;
            Bitmap thumbnail = null;
            try {
              // The input stream is closed as soon as NativeOcrImage.open returns.
              try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                prepared = NativeOcrImage.open(activity.getCacheDir(), input);
              }
              thumbnail = prepared.preview();
              final Bitmap acceptedThumbnail = thumbnail;
              NativeOcrEdit edit = prepared.geometry();
              final NativeOcrImage acceptedPrepared = prepared;
              // A result that arrives after the generation or session moved on is released at
              // once, because nothing else would own it.
              ui.execute(
                  () -> {
                    if (!authorized()
                        || !ram.matches(expectedSession, System.currentTimeMillis())
                        || generation != expected) {
                      acceptedThumbnail.recycle();
                      acceptedPrepared.close();
                      return;
                    }
                    acceptPrepared(acceptedPrepared, acceptedThumbnail, edit);
                  });
            } catch (Exception | OutOfMemoryError error) {
              // Out-of-memory and other failures release partial results and show the supported
              // formats and limits, unless the result is already stale.
              if (thumbnail != null) thumbnail.recycle();
              if (prepared != null) prepared.close();
              ui.execute(
                  () -> {
                    if (!destroyed && generation == expected)
                      message(
                          "Bilden kunde inte öppnas. Välj JPEG, PNG eller WebP, högst 100 MB och 64 megapixel.");
                  });
            } catch (Error fatal) {
              // Any other Error is rethrown after the same release.
              if (thumbnail != null) thumbnail.recycle();
              if (prepared != null) prepared.close();
              throw fatal;
            } finally {
              // The capture file and its URI grant are released whether preparation succeeded or
              // failed.
              cleanup(cleanupFile, cleanupUri);
            }
          });
    } catch (RejectedExecutionException closed) {
      // The worker is busy with earlier work, so the capture is discarded and the user is asked to
      // wait.
      cleanup(cleanupFile, cleanupUri);
      message(
          "Föregående bildarbete avslutas. Försök igen om en stund.");
    }
    return true;
  }

  /**
   * Takes ownership of the prepared image and bitmap and binds them to the crop view with the
   * beginEdit and renderEdit callbacks.
   */
  private void acceptPrepared(
      NativeOcrImage prepared, Bitmap previewBitmap, NativeOcrEdit geometry) {
    originalPrepared = prepared;
    selected = null;
    edit = geometry;
    thumbnail = previewBitmap;
    preview.bind(previewBitmap, geometry, this::beginEdit, this::renderEdit);
    editControls(true);
    // Pixels are not ready yet; the renderEdit call below enables Read when they arrive.
    read.setEnabled(false);
    message(
        "Dra i handtagen eller ange beskärningen. Det markerade området skickas först när du trycker Läs bilden.");
    renderEdit();
  }

  /**
   * Run before every geometry change. It invalidates pending renders and reads, clears any review
   * and formula, and disables Read until a new render completes.
   */
  private void beginEdit() {
    if (!authorized() || edit == null) return;
    // A new edit makes any in-flight OCR result stale, so cancel it immediately.
    generation += 1;
    if (cancellation != null) cancellation.cancel();
    cancellation = null;
    selected = null;
    clearReview();
    formula.setText("");
    releaseMathPreviews();
    read.setEnabled(false);
    updateCropControl();
    message("Förbereder det markerade området…");
  }

  // Rendered pixels are applied only while the generation and source image are still current.
  private void renderEdit() {
    // The snapshot is taken on the UI thread, so the worker renders a fixed geometry even if the
    // user keeps editing.
    if (!authorized() || originalPrepared == null || edit == null) return;
    NativeOcrEdit.Snapshot snapshot = edit.snapshot();
    long expected = generation;
    final NativeOcrImage source = originalPrepared;
    try {
      editorWorker.execute(
          () -> {
            try {
              byte[] pixels = source.edited(snapshot);
              ui.execute(
                  () -> {
                    // Pixels are applied only if the generation still matches and the same source
                    // image is still loaded; a new image or edit discards them.
                    if (!authorized()
                        || generation != expected
                        || originalPrepared != source) return;
                    selected = pixels;
                    read.setEnabled(true);
                    updateCropControl();
                    message(
                        "Markerat område: "
                            + snapshot.width()
                            + " × "
                            + snapshot.height()
                            + " px. Tryck Läs bilden när du är klar.");
                  });
            } catch (Exception failure) {
              ui.execute(
                  () -> {
                    if (!destroyed && generation == expected)
                      message(
                          "Beskärningen kunde inte förberedas. Ändra området eller tryck Återställ.");
                  });
            }
          });
    } catch (RejectedExecutionException closed) {
      // The editor executor has been shut down, so the user must pick the image again.
      if (!destroyed) message("Bildredigeringen har avslutats. Välj bilden igen.");
    }
  }

  /**
   * beginEdit bumps the generation before the rotation, and renderEdit captures the new value.
   * Going from g to g+1, any render started at g is ignored.
   */
  private void rotateImage(int quarterTurns) {
    if (edit == null || !authorized()) return;
    beginEdit();
    edit.rotate(quarterTurns);
    preview.refresh();
    renderEdit();
  }

  /**
   * Returns the edit to its initial geometry and puts the crop view back into editing mode.
   */
  private void resetEdit() {
    if (edit == null || !authorized()) return;
    beginEdit();
    edit.reset();
    preview.setCropEditing(true);
    updateCropControl();
    renderEdit();
  }

  /**
   * Opens a numeric form for the crop rectangle of the edit that was current when the form opened.
   */
  private void showBounds() {
    if (edit == null || !authorized()) return;
    final NativeOcrEdit boundsEdit = edit;
    int[] raw = boundsEdit.bounds();
    NativeThemePalette palette = NativeThemePalette.forId(themeId);
    LinearLayout fields = new LinearLayout(activity);
    fields.setOrientation(LinearLayout.VERTICAL);
    fields.setPadding(dp(20), dp(8), dp(20), dp(8));
    fields.setBackgroundColor(palette.surface);
    String[] labels = {
      "Vänster (px)", "Överkant (px)", "Bredd (px)", "Höjd (px)"
    };
    // bounds() is read as left, top, right, bottom and shown as position plus size; {10, 20, 110,
    // 70} is shown as left 10, top 20, width 100, height 50.
    int[] values = {
      raw[0], raw[1], raw[2] - raw[0], raw[3] - raw[1]
    };
    EditText[] inputs = new EditText[4];
    for (int index = 0; index < labels.length; index++) {
      TextView label = new TextView(activity);
      NativeStrings.set(label, labels[index]);
      label.setTextColor(palette.muted);
      fields.addView(label);
      EditText input = new EditText(activity);
      input.setId(View.generateViewId());
      input.setText(String.valueOf(values[index]));
      input.setInputType(InputType.TYPE_CLASS_NUMBER);
      input.setSingleLine(true);
      input.setMinHeight(dp(48));
      input.setTextColor(palette.text);
      NativeStrings.description(input, labels[index]);
      // Links each label to its input so accessibility services announce the label with the field.
      label.setLabelFor(input.getId());
      NativeEditorDrawable.apply(input, themeId);
      fields.addView(input);
      inputs[index] = input;
    }
    TextView error = new TextView(activity);
    error.setTextColor(palette.error);
    error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    fields.addView(error);
    ScrollView content = new ScrollView(activity);
    content.addView(fields);
    TextView title = new TextView(activity);
    NativeStrings.set(title, "Ange beskärning");
    title.setTextSize(21);
    title.setTextColor(palette.text);
    title.setBackgroundColor(palette.surface);
    title.setPadding(dp(20), dp(20), dp(20), dp(8));
    // Null listeners are replaced after show, so an invalid entry keeps the dialog open instead of
    // auto-dismissing it.
    AlertDialog current =
        new AlertDialog.Builder(activity)
            .setCustomTitle(title)
            .setView(content)
            .setNegativeButton(
                NativeStrings.text(activity, "Avbryt"), null)
            .setPositiveButton(
                NativeStrings.text(activity, "Använd område"), null)
            .create();
    boundsDialog = current;
    // The identity check stops a closing old dialog from clearing a newer boundsDialog.
    current.setOnDismissListener(ignored -> {
      if (boundsDialog == current) boundsDialog = null;
    });
    current.show();
    int[] buttons = {
      DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE
    };
    for (int buttonId : buttons) {
      Button control = current.getButton(buttonId);
      NativeStrings.set(
          control, buttonId == DialogInterface.BUTTON_POSITIVE ? "Använd område" : "Avbryt");
      control.setMinHeight(dp(48));
      control.setAllCaps(false);
      paintButton(control, false, palette);
    }
    current
        .getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(
            ignored -> {
              // The form closes without applying anything when authorization is lost or the image
              // or edit was replaced while it was open.
              if (!authorized() || edit != boundsEdit) {
                current.dismiss();
                return;
              }
              try {
                int left = Integer.parseInt(inputs[0].getText().toString());
                int top = Integer.parseInt(inputs[1].getText().toString());
                int width = Integer.parseInt(inputs[2].getText().toString());
                int height = Integer.parseInt(inputs[3].getText().toString());
                // Size is turned back into right and bottom with addExact, so an overflowing sum
                // throws instead of wrapping.
                boundsEdit.setBounds(
                    left, top, Math.addExact(left, width), Math.addExact(top, height));
                beginEdit();
                preview.setCropEditing(false);
                renderEdit();
                current.dismiss();
              } catch (RuntimeException invalid) {
                // Parse errors, overflow and any RuntimeException from setBounds all show the
                // allowed range; the dialog stays open for correction.
                NativeStrings.set(
                    error,
                    "Ange ett område inom "
                        + boundsEdit.width()
                        + " × "
                        + boundsEdit.height()
                        + " px, minst 16 × 16 px.");
              }
            });
    if (current.getWindow() != null) {
      current
          .getWindow()
          .setSoftInputMode(
              WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      current
          .getWindow()
          .setBackgroundDrawable(
              surface(palette.surface, palette.border, 20));
    }
  }

  /**
   * Sends the rendered crop to the server on the worker thread and turns the response into a
   * reviewable result.
   */
  private void readImage() {
    if (selected == null || !authorized()) return;
    MemoryAuthSession.Session account = ram.current(System.currentTimeMillis());
    if (account == null) {
      message("Logga in med Google under Anslutning för att läsa bilden på servern.");
      return;
    }
    if (!trusted.getAsBoolean()) {
      message("Anslut till din HTTPS-server innan du läser bilden.");
      return;
    }
    // Crop mode is left before the read, so the image the user sees matches what is being sent.
    preview.setCropEditing(false);
    updateCropControl();
    byte[] input = selected;
    // Pre-increment claims a new generation for this read and makes any earlier read or render
    // stale.
    long expected = ++generation;
    NativeHttps.Cancellation token = new NativeHttps.Cancellation();
    cancellation = token;
    clearReview();
    read.setEnabled(false);
    formula.setText("");
    releaseMathPreviews();
    message(
        "Läser bilden på servern… Det kan ta upp till tre minuter. Stäng för att avbryta.");
    try {
      worker.execute(
          () -> {
            try {
              // The session, pixels and token are captured locally, so later field changes cannot
              // alter this request.
              NativeOcrResult response = client.readResult(account, input, token);
              ui.execute(
                  () -> {
                    // A stale or unauthorized result is dropped silently. A session or trust
                    // change only re-enables Read and asks for another read.
                    if (!authorized() || generation != expected) return;
                    if (!ram.matches(account, System.currentTimeMillis())
                        || !trusted.getAsBoolean()) {
                      read.setEnabled(selected != null);
                      message("Kontot eller anslutningen ändrades. Läs bilden igen.");
                      return;
                    }
                    resultSession = account;
                    reviewResult = response;
                    selectedCandidate = -1;
                    interpretationConfirmed = false;
                    // A multi-candidate interpretation is never copied automatically, even
                    // when candidate 0 is just the preferred choice.
                    formula.setText(
                        response.candidates.size() > 1 ? "" : response.latex);
                    // The candidate list, Use state and theme colours are all refreshed for the
                    // new review.
                    renderReviewChoices();
                    updateUse();
                    read.setEnabled(true);
                    paint();
                    message(
                        response.candidates.size() > 1
                            ? "Vilken formel stämmer med bilden?"
                            : "Avläsningen är klar. Kontrollera och rätta formeln mot bilden.");
                  });
            } catch (Exception error) {
              // Failures without an HTTP status are treated as 502.
              int status =
                  error instanceof NativeHttps.Failure
                      ? ((NativeHttps.Failure) error).status
                      : 502;
              // The session generation is read on the worker right after the failure, before the
              // callback is posted.
              long closedGeneration = ram.generation();
              ui.execute(
                  () -> {
                    if (!authorized() || generation != expected) return;
                    // authLoss runs only on a 401, and only when ram.idle returns true for that
                    // captured generation.
                    if (status == 401 && ram.idle(closedGeneration)) {
                      authLoss.run();
                    }
                    read.setEnabled(selected != null);
                    message(
                        status == 401 || status == 403
                            ? "Kontot kunde inte verifieras. Logga in med Google igen."
                            : status == 413
                                ? "Bilden är för stor. Beskär och välj den igen."
                                : status == 408
                                        || error instanceof SocketTimeoutException
                                    ? "Avläsningen tog för lång tid. Försök med en tydligare bild."
                                    : "Bilden kunde inte läsas. Prova en tydligare bild eller skriv formeln själv.");
                  });
            }
          });
    } catch (RejectedExecutionException closed) {
      // The worker is still busy, so Read is re-enabled for another try.
      read.setEnabled(true);
      message("Föregående bildarbete avslutas. Försök igen om en stund.");
    }
  }

  /**
   * Copies the reviewed formula to the host and closes the dialog.
   */
  private void useFormula() {
    // A review whose session no longer matches, or a lost trusted connection, wipes the whole
    // workspace instead of applying the text.
    if (resultSession == null
        || !ram.matches(resultSession, System.currentTimeMillis())
        || !trusted.getAsBoolean()) {
      invalidate();
      return;
    }
    if (!acceptedInterpretation()) {
      message("Välj eller bekräfta tolkningen först.");
      return;
    }
    try {
      // The text is wrapped as {"latex": ...} and passed through NativeOcrClient.formula; any
      // exception there shows the length rule and keeps the dialog open.
      String copied =
          NativeOcrClient.formula(
              new JSONObject().put("latex", formula.getText().toString()));
      apply.accept(copied);
      if (dialog != null) dialog.dismiss();
    } catch (Exception error) {
      message("Formeln måste innehålla 1–2048 tecken.");
    }
  }

  /**
   * Clears the fields after cleanup, so the same file is never released twice.
   */
  private void cleanCamera() {
    cleanup(cameraFile, cameraUri);
    cameraFile = null;
    cameraUri = null;
  }

  /**
   * Permissions are revoked before the file is deleted; either argument may be null.
   */
  private void cleanup(File file, Uri uri) {
    if (uri != null) {
      try {
        activity.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      } catch (RuntimeException ignored) {
        // Revoking is best effort; the temporary file is still deleted below.
      }
    }
    if (file != null) file.delete();
  }

  /**
   * Snapshot of one account's workspace. It holds the same objects as the controller did, so
   * whoever holds the Draft is responsible for closing and recycling them.
   */
  private static final class Draft {
    final byte[] selected;
    final NativeOcrImage original;
    final NativeOcrEdit edit;
    final Bitmap thumbnail;
    final String formula;
    final int caret;
    final int selectionEnd;
    final boolean reviewed;
    final NativeOcrResult reviewResult;
    final int candidate;
    final boolean confirmed;
    final boolean sourceExpanded;
    final boolean toolsExpanded;
    final boolean cropEditing;

    Draft(NativeOcrController controller) {
      selected = controller.selected;
      original = controller.originalPrepared;
      edit = controller.edit;
      thumbnail = controller.thumbnail;
      formula = controller.formula.getText().toString();
      caret = controller.formula.getSelectionStart();
      selectionEnd = controller.formula.getSelectionEnd();
      // Only whether a review existed is stored; show re-attaches it to the restoring session.
      reviewed = controller.resultSession != null;
      reviewResult = controller.reviewResult;
      candidate = controller.selectedCandidate;
      confirmed = controller.interpretationConfirmed;
      sourceExpanded = controller.sourceExpanded;
      toolsExpanded = controller.imageToolsExpanded;
      // A missing crop view counts as editing mode, the same default updateCropControl uses.
      cropEditing = controller.preview == null || controller.preview.cropEditing();
    }
  }
}
