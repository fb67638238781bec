/*
 * Edits a timeline document of steps (bombard runs, NPC moves, vehicle support and fire support)
 * through a step list, a 3D world viewport, a timeline and a scrollable inspector form. Text typed
 * into inputs flows through commit(), which parses it into a new step, checks it by an
 * encode/decode round trip through GimmickCodec and only then replaces it in the
 * GimmickEditorDraft. Structural changes go through edit(), which commits, snapshots for undo,
 * runs the change and rebuilds. Every rebuild recreates all widgets from state, so typed text,
 * focus and flyout query are carried across in resizedFields and related fields. Server requests
 * (list, load, save, run, simulate) go out through GimmickPackets under UUID request ids; replies
 * arrive through the static receive() and are dropped when their id is stale, while method_25393
 * times out the ones that never answer.
 */
package net.lorvifen.warfare.vehicle.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.lorvifen.tacznpcfire.TaczNpcFireMod;
import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.client.EditorHelpController;
import net.lorvifen.tacznpcfire.client.TaczNpcFireLoadFlyout;
import net.lorvifen.tacznpcfire.client.TaczNpcFireScreenInput;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiSkinRenderer;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.lorvifen.warfare.api.client.DwClientText;
import net.lorvifen.warfare.api.client.DwEditorNavigation;
import net.lorvifen.warfare.api.client.DwEditorSaveTracker;
import net.lorvifen.warfare.api.client.DwEditorTopbar;
import net.lorvifen.warfare.vehicle.gimmick.AirSupportCatalog;
import net.lorvifen.warfare.vehicle.gimmick.GimmickCodec;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDefaults;
import net.lorvifen.warfare.vehicle.gimmick.GimmickDocument;
import net.lorvifen.warfare.vehicle.gimmick.GimmickStorage;
import net.lorvifen.warfare.vehicle.gimmick.NpcCloneReference;
import net.lorvifen.warfare.vehicle.network.GimmickPackets;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_746;

/**
 * Holds one draft plus all transient UI state. selected is an index into draft.steps(), or -1 for
 * none. The draft's add, replace, reorder and retime return the touched step's resulting index,
 * and each caller stores that result in selected instead of keeping the old index.
 */
public final class GimmickEditorScreen extends class_437 {
   private final class_437 parent;
   /**
    * Document being edited; dirty() drives the title asterisk and the discard prompt in guard().
    */
   private final GimmickEditorDraft draft;
   /**
    * Back/forward history over step ids; visit() is called whenever the user jumps to a step, and
    * the history buttons commit pending text before reselecting by id.
    */
   private final DwEditorNavigation<UUID> navigation = new DwEditorNavigation<UUID>(new UUID(0L, 0L));
   /**
    * Tracks the one save in flight: begin() stores a sequence number and the submitted snapshot,
    * finish() hands that snapshot back only for the matching number, and expire() reports a
    * timeout.
    */
   private final DwEditorSaveTracker<GimmickDocument> saves = new DwEditorSaveTracker<GimmickDocument>();
   private final EditorHelpController help = new EditorHelpController();
   /**
    * Text inputs built in the current pass, keyed by field key such as "tick" or "origin_x";
    * commit() reads values from here, and which keys exist decides which commit path runs.
    */
   private final Map<String, class_342> fields = new LinkedHashMap<String, class_342>();
   /**
    * Frame rectangles drawn behind each input; inspector entries are rewritten with the scroll
    * shift so frames stay on their moved inputs.
    */
   private final List<GimmickEditorScreen.FieldFrame> frames = new ArrayList<GimmickEditorScreen.FieldFrame>();
   /**
    * Every button made in the current pass; buildInspectorForm notes its size before and after
    * building the form to pick out the inspector's own buttons.
    */
   private final List<class_4185> controls = new ArrayList<class_4185>();
   private final GimmickInspectorForm inspectorForm = new GimmickInspectorForm();
   /**
    * Widgets living in the scrollable inspector. They are drawn in a separate clipped pass and,
    * while the pointer is outside the form, withheld from pointer dispatch by pointerChildren.
    */
   private final Set<class_339> inspectorWidgets = new LinkedHashSet<class_339>();
   /**
    * Keys of the inputs inside the inspector, used at render time to decide which input frames
    * need clipping.
    */
   private final Set<String> inspectorFields = new HashSet<String>();
   /**
    * True while the inspector form is being built; box, dropdown and choice then keep the
    * coordinates the form gives them and skip their own help regions, which buildInspectorForm
    * adds after applying the scroll.
    */
   private boolean buildingInspector;
   /**
    * Saved file id and the server revision it was loaded or saved at. An empty name makes Save
    * open the Save As flyout; the revision is sent with a save only when overwriting the same
    * name.
    */
   private String name = "";
   private String revision = "";
   private String status = "";
   /**
    * Entry highlighted in the file or catalog flyout; for loads it is also the id whose preview
    * reply is awaited.
    */
   private String pickerName = "";
   /**
    * Catalog data replaced by each list reply: saved file ids, NPC clone ids, aircraft to payload
    * lists, fire-support keys of the form "air/<vehicle>" or "ground/<vehicle>" to weapon lists,
    * support vehicle ids and per-vehicle support weapon names.
    */
   private List<String> files = List.of();
   private List<String> npcClones = List.of();
   private Map<String, List<String>> nativePayloads = Map.of();
   private Map<String, List<String>> fireWeapons = Map.of();
   private List<String> supportVehicles = List.of();
   private Map<String, Map<String, String>> supportWeapons = Map.of();
   /**
    * Set once a list reply carried support weapons; applyPreview asks for the list again until
    * then.
    */
   private boolean supportCatalogReceived;
   private int selected = -1;
   /**
    * scroll is the first visible step row, fileScroll the flyout's first row, and grab the
    * pointer's offset within a scrollbar thumb.
    */
   private int scroll;
   private int fileScroll;
   private int grab;
   /**
    * Steps ticked for bulk removal, kept by id so reordering or retiming does not change what is
    * ticked; build() drops ids of steps that no longer exist.
    */
   private final Set<UUID> checked = new LinkedHashSet<UUID>();
   private final GimmickTimelineView timelineView = new GimmickTimelineView();
   /**
    * Document as it was before the first keystroke of the current typing burst. The per-keystroke
    * commit only updates the draft; commit() pushes this snapshot to undo once the text validates,
    * so a whole burst undoes as one entry.
    */
   private GimmickDocument textUndo;
   /**
    * Offset from the picked surface point to the dragged step's target, so a badge drag moves the
    * target by the pointer's motion instead of snapping it under the cursor.
    */
   private GimmickDocument.Point worldGrabOffset;
   private class_4185 deleteChecked;
   private boolean worldBadgeDrag;
   private double worldDragX;
   private double worldDragY;
   private final GimmickListCaption listCaption = new GimmickListCaption();
   private final GimmickWorldBadges worldBadges = new GimmickWorldBadges();
   private final GimmickWorldCamera worldCamera = new GimmickWorldCamera();
   /**
    * Id of the requested or running simulation. It stays set after a stop request until a "simend"
    * or failed "sim" reply clears it; simulationPending covers the wait for the start reply and
    * simulationStopping the wait after a stop.
    */
   private UUID simulationId;
   private boolean simulationPending;
   private boolean simulationStopping;
   /**
    * World tick reported when the simulation started; playback seeks to the current world tick
    * minus this value.
    */
   private long simulationStartedTick;
   private long simulationRequestedAt;
   private static final boolean worldMode = true;
   private boolean precise;
   private boolean worldLooking;
   private boolean previewMode;
   private boolean previewScrubbing;
   private int panButton = -1;
   /**
    * Depth of the surface under the pointer when a pan began, passed to worldCamera.pan during the
    * drag; 48 is the value used before any pan.
    */
   private double panDepth = 48.0;
   private final GimmickPlayback playback = new GimmickPlayback();
   private class_4185 playbackPlay;
   private class_4185 playbackSpeed;
   private String worldTool;
   /**
    * Order of the tool rows in the list panel; a click on row i selects WORLD_TOOLS[i]. "point",
    * "line" and "area" also become the bombard shape of a placed step.
    */
   private static final String[] WORLD_TOOLS = new String[]{"select", "npc", "support", "fire", "point", "line", "area"};
   /**
    * resizedFocus, resizedCursor and resizedSubject restore the focused input, its cursor and the
    * step they belonged to after a rebuild; pickerKind names which catalog the flyout lists.
    */
   private String resizedFocus;
   private String pickerKind;
   private int resizedCursor;
   private UUID resizedSubject;
   private final EnumMap<GimmickEditorLayout.Split, class_4185> foldButtons;
   /**
    * Current timeline tick; new world steps are placed at it, and during preview it follows
    * playback, capped at 72000.
    */
   private int playhead;
   /**
    * Camera view from the last rendered frame; picking and projection in the input handlers use
    * it, so it is null until the world has rendered once.
    */
   private GimmickWorldGeometry.View worldView;
   /**
    * worldOriginal is the step when a world drag started, worldGhost its live preview, and
    * worldAnchor the first point of a new placement, from which the corridor to the pointer is
    * built.
    */
   private GimmickDocument.Step worldOriginal;
   private GimmickDocument.Step worldGhost;
   private GimmickDocument.Point worldAnchor;
   /**
    * When true, position inputs show and accept values relative to the document origin; the
    * conversion is done by GimmickEditorCoordinates.
    */
   private boolean relativeCoordinates;
   /**
    * True while the origin, not a step, is the inspector's subject; commit() then stops after the
    * origin inputs.
    */
   private boolean originSelected;
   private boolean worldOriginValid;
   /**
    * State of an origin drag: worldOriginBefore is the document at drag start, worldOriginGhost
    * the recentred preview, worldOriginGrab the offset from the picked point to the origin, and
    * worldOriginValid whether the last pointer position produced a usable ghost.
    */
   private GimmickDocument worldOriginBefore;
   private GimmickDocument worldOriginGhost;
   private GimmickDocument.Point worldOriginGrab;
   /**
    * Handle of the selected step being dragged, or null when a new step is being placed; worldNew
    * tells those two cases apart.
    */
   private GimmickWorldGeometry.Handle worldHandle;
   private boolean worldNew;
   /**
    * Undo and redo stacks of whole documents, newest at the end; remember() caps the undo side.
    */
   private final Deque<GimmickDocument> worldUndo;
   private final Deque<GimmickDocument> worldRedo;
   /**
    * Handle under the pointer in the last frame, used to show its tooltip.
    */
   private GimmickWorldGeometry.Handle hoveredWorldHandle;
   /**
    * Positions of dropdown buttons built this pass, used to draw their arrows.
    */
   private final List<GimmickEditorScreen.Dropdown> dropdowns;
   /**
    * Open popup list: choices holds the rows, choiceBounds where they are drawn, choiceAction what
    * a pick runs and choiceFocus the keyboard-highlighted row. A non-null choiceAction means the
    * popup is open.
    */
   private List<GimmickEditorScreen.Choice> choices;
   private GimmickEditorLayout.Rect choiceBounds;
   private Consumer<String> choiceAction;
   private int choiceFocus;
   /**
    * Step drag state: dragSource is the dragged index, dragInsertion the list gap a row drag would
    * drop into, dragTick the tick a timeline drag would set, and dragSpan the visible tick span
    * captured at drag start.
    */
   private int dragSource;
   private int dragInsertion;
   private int dragTick;
   private int dragOriginalTick;
   private int dragSpan;
   /**
    * rowDrag or timeDrag is set on press, but dragActive only once the pointer has moved far
    * enough; before that a release changes nothing.
    */
   private boolean rowDrag;
   private boolean timeDrag;
   private boolean dragActive;
   private double dragStartX;
   private double dragStartY;
   private double dragX;
   private double dragY;
   /**
    * Earliest nanoTime at which the next auto-scroll step of a row drag may run.
    */
   private long nextDragScroll;
   private boolean listDragging;
   private boolean fileDragging;
   /**
    * While true, text set on inputs by code does not count as a user edit.
    */
   private boolean loadingFields;
   /**
    * saveAs, loadOpen and cloneOpen pick what the shared flyout shows; loadWhenReady applies the
    * next matching preview reply at once instead of waiting for the Load button.
    */
   private boolean saveAs;
   private boolean loadOpen;
   private boolean loadWhenReady;
   private boolean cloneOpen;
   private class_342 query;
   /**
    * Ids of outstanding list, preview, save and run requests. Replies with any other id are
    * ignored, and a new list, preview or run request is not sent while one of its kind is out.
    */
   private UUID listRequest;
   private UUID previewRequest;
   private UUID saveRequest;
   private UUID runRequest;
   /**
    * Start time of the most recent list, preview or run request; method_25393 times out all three
    * from this one value.
    */
   private long requestStarted;
   /**
    * saveNumber numbers saves for saves.begin/finish. editGeneration rises with each text or world
    * edit; submittedGeneration is its value when a save was sent, so a save reply can tell whether
    * edits arrived meanwhile.
    */
   private long saveNumber;
   private long editGeneration;
   private long submittedGeneration;
   /**
    * Last file loaded into the load flyout, applied by applyPreview.
    */
   private GimmickStorage.Loaded preview;
   /**
    * Action waiting on the discard prompt; non-null means the prompt is shown.
    */
   private Runnable discardAction;
   /**
    * Set when the screen was opened in "load_existing" mode so the first build opens the load
    * flyout.
    */
   private final boolean openLoad;
   private boolean sourceHandled;
   /**
    * Value of method_1562 at construction; receive() compares it with the current value before
    * forwarding a reply.
    */
   private final Object connection;
   /**
    * Input text carried across rebuilds, keyed like fields. build() writes back values whose
    * inputs exist again and keeps the rest, and commit() and value() read from it for inputs not
    * built in this pass.
    */
   private Map<String, String> resizedFields;
   /**
    * Flyout query text carried across a rebuild.
    */
   private String resizedQuery;
   /**
    * Open/closed state and sizes of the list, inspector and timeline docks; layout() turns it into
    * rectangles for the current editor size.
    */
   private final GimmickEditorLayout.Panels panels;
   /**
    * Splitter being dragged, NONE otherwise; resizeGrab is the pointer's offset from that bar when
    * it was pressed.
    */
   private GimmickEditorLayout.Split resizing;
   private double resizeGrab;
   /**
    * File id to open on first build; blank means none.
    */
   private String initialFile;

   /**
    * Open exactly when choiceAction is set; closeChoices clears it together with the rows and
    * bounds.
    */
   private boolean choicesOpen() {
      return this.choiceAction != null;
   }

   private void closeChoices() {
      this.choices = List.of();
      this.choiceAction = null;
      this.choiceBounds = null;
   }

   /**
    * Top of the first step row: 280 plus 24 per row of list action buttons, e.g. 304 with one row
    * and 328 when the buttons wrap onto two.
    */
   private int listTop() {
      return 280 + this.listActionRows() * 24;
   }

   /**
    * True while an overlay takes input: load, Save As or catalog flyout, discard prompt, or the
    * popup list.
    */
   private boolean modal() {
      return this.loadOpen || this.saveAs || this.cloneOpen || this.discardAction != null || this.choicesOpen();
   }

   /**
    * World viewport inside the preview panel: 2 pixels in at each side and 24 below its top,
    * leaving the caption bar uncovered; the footer height is 0, so it reaches the panel's bottom.
    */
   private GimmickEditorLayout.Rect worldBounds() {
      GimmickEditorLayout.Rect preview = this.layout().preview();
      return new GimmickEditorLayout.Rect(preview.x() + 2, preview.y() + 24, preview.width() - 4, preview.height() - 24 - this.worldFooterHeight());
   }

   private int worldFooterHeight() {
      return 0;
   }

   /**
    * Reports whether worldCamera can be used, for callers outside this screen.
    */
   public boolean ownsWorldCamera() {
      return this.worldCamera.available();
   }

   /**
    * Drops any in-progress world interaction without touching the document: origin drags, step
    * drags, placements, look and pan. Called before selection, layout or mode changes so a stale
    * ghost is never committed onto a different step.
    */
   private void cancelWorld() {
      this.worldOriginGhost = null;
      this.worldOriginBefore = null;
      this.worldOriginGrab = null;
      this.worldOriginValid = false;
      this.worldGrabOffset = null;
      this.worldBadgeDrag = false;
      this.worldOriginal = null;
      this.worldGhost = null;
      this.worldHandle = null;
      this.worldAnchor = null;
      this.worldLooking = false;
      this.panButton = -1;
      this.worldCamera.stop();
   }

   /**
    * Pushes a snapshot taken before a change onto undo, but only if the draft now differs from it.
    * The oldest entries are dropped while more than 24 remain or their step counts total above
    * 16384; e.g. 20 snapshots of 900 steps (18000) lose entries until 18 remain. Any recorded
    * change clears redo.
    */
   private void remember(GimmickDocument before) {
      if (!before.equals(this.draft.document())) {
         this.worldUndo.addLast(before);

         // Bound the undo history both by entry count and by total step count.
         while(this.worldUndo.size() > 24 || this.worldUndo.stream().mapToInt((document) -> {
            return document.steps().size();
         }).sum() > 16384) {
            this.worldUndo.removeFirst();
         }

         this.worldRedo.clear();
      }
   }

   /**
    * Undo (redo false) or redo. Pending text is committed first, which may push its own entry. The
    * current document goes onto the opposite stack and the top of the source stack is restored;
    * the previously selected step is found again by id, falling back to the first step, or -1 for
    * an empty document. Retained text and drags are discarded since they belong to the replaced
    * document.
    */
   private void history(boolean redo) {
      if (this.commit()) {
         Deque<GimmickDocument> from = redo ? this.worldRedo : this.worldUndo;
         Deque<GimmickDocument> to = redo ? this.worldUndo : this.worldRedo;
         if (!from.isEmpty()) {
            this.disablePreview();
            UUID active = this.selected >= 0 ? this.draft.steps().get(this.selected).id() : null;
            to.addLast(this.draft.document());
            this.draft.restoreEdited(from.removeLast());
            this.selected = -1;

            for(int i = 0; i < this.draft.steps().size(); ++i) {
               if (this.draft.steps().get(i).id().equals(active)) {
                  this.selected = i;
               }
            }

            if (this.selected < 0 && !this.draft.steps().isEmpty()) {
               this.selected = 0;
            }

            this.resizedFields = Map.of();
            this.resizedFocus = "";
            this.cancelWorld();
            this.cancelDrag();
            this.rebuild();
         }
      }
   }

   /**
    * Factor between screen pixels and the fixed editor coordinate space, from field_22789 and
    * field_22790; mouseX and mouseY divide pointer positions by it before subtracting the zero
    * offsets.
    */
   private double scale() {
      return GimmickEditorViewport.scale(this.field_22789, this.field_22790);
   }

   private double mouseX(double x) {
      return x / this.scale() - this.offsetX();
   }

   private double mouseY(double y) {
      return y / this.scale() - this.offsetY();
   }

   private double offsetX() {
      return 0.0;
   }

   private double offsetY() {
      return 0.0;
   }

   /**
    * build() has no other caller, so every rebuild runs through here; sourceHandled lets the
    * opening action happen once. A given file opens the load flyout with loadWhenReady set, so its
    * preview reply is applied straight away; load mode only opens the flyout; otherwise the
    * catalogs are fetched.
    */
   protected void method_25426() {
      this.build();
      if (!this.sourceHandled) {
         this.sourceHandled = true;
         if (!this.initialFile.isBlank()) {
            this.loadOpen = true;
            this.loadWhenReady = true;
            // Rebuilds so the next build creates the flyout query input now that loadOpen is set.
            this.method_41843();
            this.preview(this.initialFile);
         } else if (this.openLoad) {
            this.openFiles(false);
         } else {
            this.requestFiles();
         }
      }
   }

   private void rebuild() {
      this.method_41843();
   }

   /**
    * Creates a flat 20-pixel-high button, adds it to the screen and to controls, and registers a
    * hover help region with its translated label; inside the inspector that region is added later
    * by buildInspectorForm at the scrolled position.
    */
   private class_4185 button(int x, int y, int width, String key, Runnable action) {
      class_4185 button = TaczNpcFireUiTheme.flatButton(x, y, width, 20, tr(key), (ignored) -> {
         action.run();
      });
      this.method_37063(button);
      this.controls.add(button);
      if (!this.buildingInspector) {
         this.help.addRegion(x, y, width, 20, () -> {
            return tr(key);
         }, () -> {
            return "";
         }, false);
      }

      button.method_47400(null);
      return button;
   }

   /**
    * Top-bar icon button at the slot's x and the bar's fixed y; no help region is registered for
    * it.
    */
   private class_4185 toolbar(DwEditorTopbar.Slot slot, TaczNpcFireUiSkinRenderer.ToolbarIcon icon, String key, Runnable action) {
      class_4185 button = TaczNpcFireUiTheme.toolbarButton(slot.x(), DwEditorTopbar.y(), 20, 21, tr(key), icon, true, (ignored) -> {
         action.run();
      });
      this.method_37063(button);
      this.controls.add(button);
      return button;
   }

   /**
    * Recreates every widget from the current state. Per-pass lists are emptied first; then the top
    * bar, document bar, list actions, folds, viewport and timeline controls and inspector are
    * built; retained text, focus and flyout query are restored last, with loadingFields set so
    * restoring does not count as an edit.
    */
   private void build() {
      // Forget checked ids whose steps were removed by undo, load or deletion.
      this.checked.retainAll(this.draft.steps().stream().map(GimmickDocument.Step::id).toList());
      this.inspectorWidgets.clear();
      this.inspectorFields.clear();
      this.dropdowns.clear();
      this.controls.clear();
      this.fields.clear();
      this.frames.clear();
      this.foldButtons.clear();
      this.help.clearRegions();
      this.worldBadges.clear();
      this.playbackSpeed = null;
      this.playbackPlay = null;
      this.loadingFields = true;
      // Retained text belongs to the step it was typed for; if a different step is now selected it
      // is thrown away rather than written into the wrong form.
      UUID subject = this.selected >= 0 && this.selected < this.draft.steps().size() ? this.draft.steps().get(this.selected).id() : null;
      if (this.resizedSubject != null && !this.resizedSubject.equals(subject)) {
         this.resizedFields = Map.of();
         this.resizedFocus = "";
         this.resizedSubject = null;
      }

      this.worldCamera.attach();
      // History buttons commit first, then select the step with the visited id if it still exists,
      // keeping the current selection otherwise.
      this.navigation.addButtons(this, (x, y, forward, label, action) -> {
         class_4185 button = TaczNpcFireUiTheme.toolbarButton(x, y, 20, 21, tr(forward ? "dwe.topbar.forward" : "dwe.topbar.back"), forward ? TaczNpcFireUiSkinRenderer.ToolbarIcon.FORWARD : TaczNpcFireUiSkinRenderer.ToolbarIcon.BACK, true, action);
         this.controls.add(button);
         this.method_37063(button);
         return button;
      }, this::commit, (id) -> {
         if (this.commit()) {
            for(int i = 0; i < this.draft.steps().size(); ++i) {
               if (this.draft.steps().get(i).id().equals(id)) {
                  this.selected = i;
                  break;
               }
            }

            this.rebuild();
         }
      });
      this.toolbar(DwEditorTopbar.Slot.EDITORS, TaczNpcFireUiSkinRenderer.ToolbarIcon.EDITORS, "dwe.topbar.editors", () -> {
         this.guard(this::editors);
      });
      // New document, behind the discard prompt when dirty: stops any preview, clears history,
      // checks and typing snapshot, refits the timeline and forgets the file name and revision.
      this.toolbar(DwEditorTopbar.Slot.CREATE_NEW, TaczNpcFireUiSkinRenderer.ToolbarIcon.CREATE_NEW, "dwe.topbar.new", () -> {
         this.guard(() -> {
            this.disablePreview();
            this.playback.rewind();
            this.playhead = 0;
            this.originSelected = false;
            this.draft.load(newDocument());
            this.worldUndo.clear();
            this.worldRedo.clear();
            this.checked.clear();
            this.textUndo = null;
            this.timelineView.fit(this.draft.duration());
            this.revision = this.name = "";
            this.selected = -1;
            this.rebuild();
         });
      });
      this.toolbar(DwEditorTopbar.Slot.LOAD, TaczNpcFireUiSkinRenderer.ToolbarIcon.LOAD, "dwe.topbar.load", () -> {
         this.guard(() -> {
            this.openFiles(false);
         });
      });
      // Save writes to the current name, or opens Save As when the document has never been saved.
      this.toolbar(DwEditorTopbar.Slot.SAVE, TaczNpcFireUiSkinRenderer.ToolbarIcon.SAVE, "dwe.topbar.save", () -> {
         if (this.name.isEmpty()) {
            this.openFiles(true);
         } else {
            this.save(this.name);
         }

      });
      this.toolbar(DwEditorTopbar.Slot.SAVE_AS, TaczNpcFireUiSkinRenderer.ToolbarIcon.SAVE_AS, "dwe.topbar.save_as", () -> {
         this.openFiles(true);
      });
      // Reset delegates to draft.reset(), then clears history and selects the first step if there
      // is one.
      this.toolbar(DwEditorTopbar.Slot.RESET, TaczNpcFireUiSkinRenderer.ToolbarIcon.RESET, "dwe.topbar.reset", () -> {
         this.guard(() -> {
            this.disablePreview();
            this.playback.rewind();
            this.playhead = 0;
            this.originSelected = false;
            this.draft.reset();
            this.worldUndo.clear();
            this.worldRedo.clear();
            this.checked.clear();
            this.textUndo = null;
            this.timelineView.fit(this.draft.duration());
            this.selected = !this.draft.steps().isEmpty() ? 0 : -1;
            this.rebuild();
         });
      });
      // Close button 38 pixels in from the editor's right edge; it goes through method_25419,
      // which asks before discarding unsaved changes.
      class_4185 close = TaczNpcFireUiTheme.toolbarButton(this.editorWidth() - 38, 16, 20, 21, tr("dwe.gimmick.close"), TaczNpcFireUiSkinRenderer.ToolbarIcon.CLOSE, true, (ignored) -> {
         this.method_25419();
      });
      this.controls.add(close);
      this.method_37063(close);
      this.buildDocumentBar();
      if (this.panels.open(GimmickEditorLayout.Split.LIST)) {
         this.buildListActions();
      }

      this.buildFolds();
      this.buildViewportControls();
      this.buildTimelineControls();
      if (this.panels.open(GimmickEditorLayout.Split.INSPECTOR)) {
         this.buildInspectorForm();
         if (!this.originSelected && this.selected >= 0 && this.selected < this.draft.steps().size()) {
            // Toggle between the compact inspector (seconds-based inputs) and the detailed one
            // (raw ticks and coordinates). Pending text must commit first because the two forms
            // use different field keys, and retained text is cleared for the same reason.
            String key = this.precise ? "dwe.dock.basic" : "dwe.dock.advanced";
            int width = this.field_22793.method_1727(tr(key)) + 12;
            this.button(this.layout().inspector().right() - 28 - width, 84, width, key, () -> {
               if (this.commit()) {
                  this.resizedFields = Map.of();
                  this.resizedFocus = "";
                  this.precise = !this.precise;
                  this.rebuild();
               }
            });
         }
      }

      // Help regions for the step list, the timeline and one per tool row; tool rows start at y
      // 108 and are 20 pixels apart, matching renderList.
      if (this.panels.open(GimmickEditorLayout.Split.LIST)) {
         this.help.addRegion(22, this.listTop(), this.listWidth(), this.listHeight(), () -> {
            return tr("dwe.gimmick.steps");
         }, () -> {
            return tr("dwe.gimmick.help.timeline");
         }, false);
      }

      if (this.panels.open(GimmickEditorLayout.Split.TIMELINE)) {
         GimmickEditorLayout.Rect timeline = this.layout().timeline();
         this.help.addRegion(timeline.x() + 8, timeline.y() + 24, timeline.width() - 16, timeline.height() - 28, () -> {
            return tr("dwe.gimmick.timeline");
         }, () -> {
            return tr("dwe.gimmick.help.time_drag");
         }, false);
      }

      if (this.panels.open(GimmickEditorLayout.Split.LIST)) {
         for(int i = 0; i < WORLD_TOOLS.length; ++i) {
            String tool = WORLD_TOOLS[i];
            int rowY = 108 + i * 20;
            this.help.addRegion(22, rowY, this.listWidth(), 19, () -> {
               return tr("dwe.world.tool." + tool);
            }, () -> {
               return tr("dwe.world.tool_help." + tool);
            }, false);
         }
      }

      this.loadingFields = false;
      // Restore text retained across a rebuild; values for fields that no longer exist stay hidden.
      if (!this.resizedFields.isEmpty()) {
         this.loadingFields = true;
         Map<String, String> hidden = new LinkedHashMap<String, String>();

         for(Map.Entry<String, String> entry : this.resizedFields.entrySet()) {
            if (this.fields.containsKey(entry.getKey())) {
               GimmickEditorWidgets.set(this.fields.get(entry.getKey()), entry.getValue());
            } else {
               hidden.put(entry.getKey(), entry.getValue());
            }
         }

         this.loadingFields = false;
         this.resizedFields = hidden;
      }

      // Refocus the input that had focus before the rebuild and put its cursor back, then forget
      // it so later rebuilds do not take focus again.
      if (!this.resizedFocus.isEmpty() && this.fields.containsKey(this.resizedFocus)) {
         this.fields.get(this.resizedFocus).method_25365(true);
         GimmickEditorWidgets.cursor(this.fields.get(this.resizedFocus), this.resizedCursor);
         this.resizedFocus = "";
      }

      // Flyouts get a fresh query input on each build; its earlier text comes back from
      // resizedQuery just below.
      if (this.loadOpen || this.saveAs || this.cloneOpen) {
         this.createQuery();
      }

      if (this.resizedQuery != null && this.query != null) {
         GimmickEditorWidgets.set(this.query, this.resizedQuery);
         this.resizedQuery = null;
      }

   }

   /**
    * Document bar slot widths. Each button slot is sized to the wider of its two possible labels
    * so the bar does not shift when the label toggles between start and stop or relative and
    * absolute.
    */
   private GimmickDocumentBar.Layout docBar() {
      return GimmickDocumentBar.coordinates(this.field_22793.method_1727(tr("dwe.gimmick.title_label")), Math.max(this.field_22793.method_1727(tr("dwe.preview.start")), this.field_22793.method_1727(tr("dwe.simulation.stop"))) + 16, Math.max(this.field_22793.method_1727(tr("dwe.world.coordinates.relative")), this.field_22793.method_1727(tr("dwe.world.coordinates.absolute"))) + 24, this.field_22793.method_1727(tr("dwe.world.center")) + 16);
   }

   private class_4185 docButton(String slot, String key, Runnable action) {
      GimmickEditorLayout.Rect rect = this.docBar().slot(slot);
      return this.button(rect.x(), rect.y(), rect.width(), key, action);
   }

   /**
    * Title input (up to 128 characters), coordinate mode dropdown, origin button and preview
    * start/stop button.
    */
   private void buildDocumentBar() {
      GimmickEditorLayout.Rect title = this.docBar().slot("title");
      this.box("title", title.x(), title.y(), title.width(), this.draft.title(), 128);
      GimmickEditorLayout.Rect mode = this.docBar().slot("coordinates");
      // The coordinate mode dropdown passes edits=false: it changes only how positions are shown,
      // so it bypasses edit() and undo. Retained text is dropped because it was formatted for the
      // old mode.
      this.dropdown(mode.x(), mode.y(), mode.width(), this.relativeCoordinates ? "relative" : "absolute", List.of("relative", "absolute"), (value) -> {
         return tr("dwe.world.coordinates." + value);
      }, (value) -> {
         this.cancelWorld();
         this.relativeCoordinates = value.equals("relative");
         this.resizedFields = Map.of();
         this.resizedFocus = "";
      }, false);
      mode = this.docBar().slot("coordinates");
      this.help.addRegion(mode.x(), mode.y(), mode.width(), mode.height(), () -> {
         return tr("dwe.world.coordinates.relative");
      }, () -> {
         return tr("dwe.world.coordinates_help");
      }, false);
      // Toggles the origin as inspector subject after committing, switching to the select tool and
      // unfolding the inspector if needed.
      class_4185 button = this.docButton("center", "dwe.world.center", () -> {
         if (this.commit()) {
            this.cancelWorld();
            this.originSelected = !this.originSelected;
            this.worldTool = "select";
            this.resizedFields = Map.of();
            this.resizedFocus = "";
            if (this.originSelected && !this.panels.open(GimmickEditorLayout.Split.INSPECTOR)) {
               this.panels.toggle(GimmickEditorLayout.Split.INSPECTOR);
            }

            this.rebuild();
         }
      });
      // field_22763 is cleared on this button while a simulation exists.
      button.field_22763 = this.simulationId == null;
      GimmickEditorLayout.Rect slot = this.docBar().slot("center");
      this.help.addRegion(slot.x(), slot.y(), slot.width(), slot.height(), () -> {
         return tr("dwe.world.center");
      }, () -> {
         return tr("dwe.world.center_help");
      }, false);
      // The preview button reads Stop while simulationId is set; its field_22763 is false with no
      // steps or while a stop is pending.
      button = this.docButton("preview", this.simulationId != null ? "dwe.simulation.stop" : "dwe.preview.start", this::togglePreview);
      button.field_22763 = !this.draft.steps().isEmpty() && !this.simulationStopping;
      slot = this.docBar().slot("preview");
      this.help.addRegion(slot.x(), slot.y(), slot.width(), slot.height(), () -> {
         return tr("dwe.preview.start");
      }, () -> {
         return tr("dwe.preview.help");
      }, false);
   }

   /**
    * Viewport speed controls, with the speed readout sized to fit "0.25×" plus padding.
    */
   private GimmickWorldControls.Camera cameraControls() {
      return GimmickWorldControls.camera(this.layout().preview(), this.field_22793.method_1727("0.25×") + 8);
   }

   private void buildViewportControls() {
      GimmickWorldControls.Camera camera = this.cameraControls();
      GimmickEditorLayout.Rect rect = camera.slower();
      this.button(rect.x(), rect.y(), rect.width(), "dwe.world.slower", () -> {
         this.worldCamera.changeSpeed(false);
      }).method_25355(TaczNpcFireText.literal("−"));
      rect = camera.faster();
      this.button(rect.x(), rect.y(), rect.width(), "dwe.world.faster", () -> {
         this.worldCamera.changeSpeed(true);
      }).method_25355(TaczNpcFireText.literal("+"));
      rect = camera.focus();
      // Points the camera at the origin or the selected step's target; with neither selected it
      // does nothing.
      this.button(rect.x(), rect.y(), rect.width(), "dwe.world.focus", () -> {
         if (this.originSelected || this.selected >= 0) {
            this.worldCamera.focus(this.originSelected ? this.draft.origin() : this.draft.steps().get(this.selected).target());
         }

      }).method_25355(TaczNpcFireText.literal("F"));
      rect = camera.help();
      this.button(rect.x(), rect.y(), rect.width(), "dwe.world.help", () -> {
      }).method_25355(TaczNpcFireText.literal("?"));
      this.help.addRegion(rect.x(), rect.y(), rect.width(), rect.height(), () -> {
         return tr("dwe.world.help");
      }, () -> {
         return tr("dwe.world.navigation_help");
      }, false);
      GimmickEditorLayout.Rect value = camera.value();
      this.help.addRegion(value.x(), value.y(), value.width(), value.height(), () -> {
         return tr("dwe.world.move_speed");
      }, () -> {
         return tr("dwe.world.speed_help");
      }, false);
   }

   /**
    * Timeline zoom controls, with the span readout sized to fit "3600.00s" plus padding.
    */
   private GimmickWorldControls.Timeline timelineControls() {
      return GimmickWorldControls.timeline(this.layout().timeline(), this.field_22793.method_1727("3600.00s") + 8);
   }

   private void buildTimelineControls() {
      if (this.panels.open(GimmickEditorLayout.Split.TIMELINE)) {
         GimmickWorldControls.Timeline timeline = this.timelineControls();
         GimmickEditorLayout.Rect rect = timeline.less();
         // Zoom uses the playhead as reference and the timeline duration of the current mode.
         this.button(rect.x(), rect.y(), rect.width(), "dwe.timeline.zoom_out", () -> {
            this.timelineView.zoom(false, this.playhead, this.timelineDuration());
         }).method_25355(TaczNpcFireText.literal("−"));
         rect = timeline.more();
         this.button(rect.x(), rect.y(), rect.width(), "dwe.timeline.zoom_in", () -> {
            this.timelineView.zoom(true, this.playhead, this.timelineDuration());
         }).method_25355(TaczNpcFireText.literal("+"));
      }
   }

   private int previewDuration() {
      return GimmickPreviewModel.duration(this.draft.document());
   }

   /**
    * Preview mode shows the simulated duration from GimmickPreviewModel; editing shows the draft's
    * own duration.
    */
   private int timelineDuration() {
      return this.previewMode ? this.previewDuration() : this.draft.duration();
   }

   /**
    * Sends a stop once per simulation: simulationStopping blocks repeats, and simulationId stays
    * set until the server confirms. Playback is paused either way.
    */
   private void disablePreview() {
      if (this.simulationId != null && !this.simulationStopping) {
         GimmickPackets.stopSimulation(this.simulationId);
         this.simulationStopping = true;
      }

      this.previewScrubbing = false;
      this.playback.pause();
   }

   /**
    * Stops a running simulation, or starts one from the committed draft. Starting needs at least
    * one step and valid text; it cancels world and drag input, switches to the select tool,
    * encodes the document and marks the request pending so method_25393 can time it out. An
    * encoding failure only reports an error.
    */
   private void togglePreview() {
      if (this.simulationId != null) {
         this.disablePreview();
         this.rebuild();
      } else if (!this.draft.steps().isEmpty() && this.commit()) {
         this.cancelWorld();
         this.cancelDrag();
         this.worldTool = "select";
         this.originSelected = false;

         try {
            this.simulationId = GimmickPackets.simulate(GimmickCodec.encode(this.draft.document()));
            this.simulationPending = true;
            this.simulationStopping = false;
            this.previewMode = true;
            this.simulationRequestedAt = System.nanoTime();
            this.status = tr("dwe.simulation.starting");
            this.rebuild();
         } catch (RuntimeException bad) {
            this.status = tr("dwe.gimmick.error", bad.getMessage());
         }

      }
   }

   private void togglePlayback() {
      this.togglePreview();
   }

   /**
    * Formats preview ticks as seconds at 20 ticks per second, e.g. 130 ticks gives "6.50".
    */
   private String previewTime(double ticks) {
      return tr("dwe.preview.time", String.format(Locale.ROOT, "%.2f", ticks / 20.0D));
   }

   private GimmickPlaybackBar.Layout playbackBar() {
      return GimmickPlaybackBar.layout(this.layout().preview(), Math.max(this.field_22793.method_1727(tr("dwe.preview.play")), this.field_22793.method_1727(tr("dwe.preview.pause"))) + 10, this.field_22793.method_1727(tr("dwe.preview.rewind")) + 10, this.field_22793.method_1727("1x") + 10);
   }

   private void buildPlaybackControls() {
      GimmickEditorLayout.Rect rect = this.playbackBar().play();
      this.playbackPlay = this.button(rect.x(), rect.y(), rect.width(), "dwe.simulation.stop", this::togglePreview);
      this.playbackPlay.field_22763 = !this.simulationStopping;
   }

   private void refreshPlaybackControls() {
      if (this.playbackPlay != null) {
         this.playbackPlay.field_22763 = !this.simulationStopping;
      }

   }

   /**
    * Starts a camera pan with the given mouse button. Inputs lose focus so keys go to the camera,
    * and the depth of the surface under the pointer is stored for worldCamera.pan during the drag.
    */
   private void beginPan(double x, double y, int button) {
      this.cancelWorld();

      for(class_342 field : this.fields.values()) {
         field.method_25365(false);
      }

      this.panDepth = GimmickWorldGeometry.depth(this.worldView, this.worldCamera.pick(this.worldView, x, y));
      this.panButton = button;
   }

   /**
    * Rectangles for the add, duplicate and remove buttons, laid out by GimmickDocumentBar from
    * their label widths.
    */
   private List<GimmickEditorLayout.Rect> listActions() {
      return GimmickDocumentBar.actions(22, this.listTop() - 4, this.layout().list().width() - 20, this.field_22793.method_1727(tr("dwe.gimmick.add")) + 16, this.field_22793.method_1727(tr("dwe.gimmick.duplicate")) + 16, this.field_22793.method_1727(tr("dwe.gimmick.remove")) + 16);
   }

   /**
    * Counts how many rows those three buttons wrap into, using the same widths and a 6-pixel gap.
    * With 150 pixels available and widths 60, 80 and 70: x goes from 0 to 66, 80 still fits (146)
    * so x becomes 152, then 70 overflows and starts a second row, giving 2.
    */
   private int listActionRows() {
      int available = this.layout().list().width() - 20;
      int rows = 1;
      int x = 0;

      for(String key : List.of("add", "duplicate", "remove")) {
         int width = this.field_22793.method_1727(tr("dwe.gimmick." + key)) + 16;
         if (x > 0 && x + width > available) {
            ++rows;
            x = 0;
         }

         x += width + 6;
      }

      return rows;
   }

   private void buildListActions() {
      List<GimmickEditorLayout.Rect> actions = this.listActions();
      GimmickEditorLayout.Rect add = actions.get(0);
      GimmickEditorLayout.Rect duplicate = actions.get(1);
      GimmickEditorLayout.Rect remove = actions.get(2);
      // Add places a default bombard at the player 10 ticks after the current end, capped at
      // 72000, with lifetime 1200, then scrolls so the new row is the last visible one.
      this.button(add.x(), add.y(), add.width(), "dwe.gimmick.add", () -> {
         this.edit(() -> {
            this.selected = this.draft.add((new GimmickDocument.Step(UUID.randomUUID(), Math.min(72000, this.draft.duration() + 10), defaultAtPlayer())).withLifetime(1200));
            this.scroll = Math.max(0, this.selected - this.rows() + 1);
         });
      });
      // Duplicate copies the selected step and selects the copy; its button's field_22763 is false
      // without a selection.
      this.button(duplicate.x(), duplicate.y(), duplicate.width(), "dwe.gimmick.duplicate", () -> {
         this.edit(() -> {
            if (this.selected >= 0) {
               this.selected = this.draft.add(this.draft.steps().get(this.selected).duplicate());
            }

         });
      }).field_22763 = this.selected >= 0;
      // Remove deletes the checked steps only; its field_22763 is false when nothing is checked.
      // The delete key uses removeSteps(true) to fall back to the selected step.
      this.deleteChecked = this.button(remove.x(), remove.y(), remove.width(), "dwe.gimmick.remove", () -> {
         this.removeSteps(false);
      });
      this.deleteChecked.field_22763 = !this.checked.isEmpty();
      // Help for the select-all header row at y 254.
      this.help.addRegion(22, 254, this.listWidth(), 20, () -> {
         return tr("dwe.gimmick.steps");
      }, () -> {
         return tr("dwe.gimmick.selection_help");
      }, false);
   }

   /**
    * After a checkbox change: unfocus inputs, keep their text and rebuild, so the remove button
    * follows the new check set without losing typing.
    */
   private void refreshChecks() {
      for(class_342 field : this.fields.values()) {
         field.method_25365(false);
      }

      this.retainFieldText();
      this.resizedFocus = "";
      this.rebuild();
   }

   /**
    * Removes checked steps, or with activeFallback the selected step when none are checked.
    * Deletion runs from the last index down so earlier indices stay valid. selected is clamped to
    * the new size, e.g. removing all 3 steps gives min(2, -1) = -1, and scroll is clamped so no
    * empty rows show at the bottom.
    */
   private void removeSteps(boolean activeFallback) {
      if (!this.checked.isEmpty() || activeFallback && this.selected >= 0) {
         this.edit(() -> {
            Set<UUID> ids = new HashSet<UUID>(this.checked);
            if (ids.isEmpty()) {
               ids.add(this.draft.steps().get(this.selected).id());
            }

            for(int i = this.draft.steps().size() - 1; i >= 0; --i) {
               if (ids.contains(this.draft.steps().get(i).id())) {
                  this.draft.remove(i);
               }
            }

            this.checked.clear();
            this.selected = Math.min(this.selected, this.draft.steps().size() - 1);
            this.scroll = Math.min(this.scroll, Math.max(0, this.draft.steps().size() - this.rows()));
            this.cancelWorld();
            this.cancelDrag();
         });
      }
   }

   /**
    * Folds or unfolds a dock; text is retained and interactions cancelled because the rebuild
    * moves every widget.
    */
   private void toggleDock(GimmickEditorLayout.Split split) {
      this.retainFieldText();
      this.cancelWorld();
      this.cancelDrag();
      this.listDragging = false;
      this.panels.toggle(split);
      this.rebuild();
   }

   /**
    * One fold button per split except NONE, labelled hide or show by its current state.
    */
   private void buildFolds() {
      for(GimmickEditorLayout.Split split : GimmickEditorLayout.Split.values()) {
         if (split != GimmickEditorLayout.Split.NONE) {
            GimmickEditorLayout.Rect rect = this.layout().fold(split);
            String key = "dwe.dock." + (this.panels.open(split) ? "hide_" : "show_") + split.name().toLowerCase(Locale.ROOT);
            class_4185 button = TaczNpcFireUiTheme.flatButton(rect.x(), rect.y(), rect.width(), rect.height(), GimmickWorldControls.fold(split, this.panels.open(split)), (ignored) -> {
               this.toggleDock(split);
            });
            this.controls.add(button);
            this.method_37063(button);
            this.foldButtons.put(split, button);
            this.help.addRegion(rect.x(), rect.y(), rect.width(), rect.height(), () -> {
               return tr(key);
            }, () -> {
               return "";
            }, false);
         }
      }

   }

   /**
    * Draws a dock's background; the caption appears only while it is open, and the timeline
    * caption is narrowed to leave room for its zoom controls.
    */
   private void dock(class_332 graphics, GimmickEditorLayout.Split split, String title) {
      GimmickEditorLayout.Rect rect;
      switch (split) {
         case LIST:
            rect = this.layout().list();
            break;
         case INSPECTOR:
            rect = this.layout().inspector();
            break;
         case TIMELINE:
            rect = this.layout().timeline();
            break;
         default:
            rect = this.layout().preview();
            break;
      }

      GimmickEditorSurface.panel(graphics, rect.x(), rect.y(), rect.width(), rect.height());
      if (this.panels.open(split)) {
         this.rawText(graphics, tr(title), rect.x() + 10, rect.y() + 6, split == GimmickEditorLayout.Split.TIMELINE ? this.timelineControls().captionWidth() : rect.width() - 40);
      }

   }

   /**
    * Creates a text input of up to max characters. Outside the inspector, an x of 694 or more is
    * mapped into the inspector's actual rectangle through ix and iw. The input sits 4 pixels
    * inside its frame.
    */
   private void box(String key, int x, int y, int width, String value, int max) {
      if (!this.buildingInspector && x >= 694) {
         width = this.iw(x, width);
         x = this.ix(x);
      }

      class_342 field = new class_342(this.field_22793, x + 4, y + 5, width - 8, 10, TaczNpcFireText.literal(tr("dwe.gimmick." + key)));
      // On user typing: snapshot the document for undo once per burst, pause playback, mark the
      // draft edited, bump editGeneration and apply the text silently, so invalid half-typed text
      // leaves the step unchanged and writes no error while typing.
      GimmickEditorWidgets.initialize(field, max, value, (text) -> {
         if (!this.loadingFields) {
            if (this.textUndo == null) {
               this.textUndo = this.draft.document();
            }

            this.playback.pause();
            this.draft.edited();
            ++this.editGeneration;
            this.commit(false);
         }
      });
      this.method_37063(field);
      this.fields.put(key, field);
      this.frames.add(new GimmickEditorScreen.FieldFrame(key, x, y, width));
      if (!this.buildingInspector) {
         this.help.addRegion(x, y, width, 20, () -> {
            return tr("dwe.gimmick." + key);
         }, () -> {
            return tr("dwe.gimmick.help." + key);
         }, false);
      }

   }

   /**
    * Builds the inspector through inspectorForm for the origin, the selected step in compact or
    * detailed mode, or a hint when nothing is selected. owner names the subject, e.g. the step id
    * followed by ":true" in detailed mode. The sizes of controls, frames and dropdowns before
    * building mark where the inspector's own entries start, so only those are shifted by the
    * form's scroll afterwards.
    */
   private void buildInspectorForm() {
      GimmickEditorLayout.Rect panel = this.layout().inspector();
      String owner = this.originSelected ? "origin" : (this.selected >= 0 ? this.draft.steps().get(this.selected).id() + ":" + this.precise : "empty");
      this.inspectorForm.begin(this.field_22793, new GimmickEditorLayout.Rect(panel.x() + 10, panel.y() + 28, panel.width() - 28, panel.height() - 36), owner);
      int firstControl = this.controls.size();
      int firstFrame = this.frames.size();
      int firstDropdown = this.dropdowns.size();
      this.buildingInspector = true;
      if (this.originSelected) {
         this.centerInspector();
      } else if (this.selected >= 0 && this.selected < this.draft.steps().size()) {
         if (!this.precise) {
            this.compactInspector(this.draft.steps().get(this.selected));
         } else {
            this.inspector(this.draft.steps().get(this.selected));
         }
      } else {
         this.inspectorForm.note(tr("dwe.gimmick.select_step"));
      }

      this.buildingInspector = false;
      this.inspectorForm.finish();
      // shift is the form's scroll in pixels; every inspector widget and frame moves up by it.
      int shift = this.inspectorForm.scroll();
      GimmickEditorLayout.Rect viewport = this.inspectorForm.viewport();

      // Shift everything built for the inspector by its scroll offset and register only the visible help area.
      for(int i = firstFrame; i < this.frames.size(); ++i) {
         GimmickEditorScreen.FieldFrame frame = this.frames.get(i);
         class_342 widget = this.fields.get(frame.key());
         this.inspectorFields.add(frame.key());
         this.inspectorWidgets.add(widget);
         widget.method_46419(widget.method_46427() - shift);
         this.frames.set(i, new GimmickEditorScreen.FieldFrame(frame.key(), frame.x(), frame.y() - shift, frame.width()));
         int top = Math.max(viewport.y(), frame.y() - shift);
         int bottom = Math.min(viewport.bottom(), frame.y() - shift + 20);
         if (bottom > top) {
            String key = frame.key();
            this.help.addRegion(frame.x(), top, frame.width(), bottom - top, () -> {
               return tr("dwe.gimmick." + key);
            }, () -> {
               return tr("dwe.gimmick.help." + key);
            }, false);
         }
      }

      // Buttons built by the form are shifted the same way, with help taken from their own labels
      // and clipped to the viewport.
      for(int i = firstControl; i < this.controls.size(); ++i) {
         class_4185 widget = this.controls.get(i);
         this.inspectorWidgets.add(widget);
         widget.method_46419(widget.method_46427() - shift);
         int top = Math.max(viewport.y(), widget.method_46427());
         int bottom = Math.min(viewport.bottom(), widget.method_46427() + widget.method_25364());
         if (bottom > top) {
            this.help.addRegion(widget.method_46426(), top, widget.method_25368(), bottom - top, () -> {
               return widget.method_25369().getString();
            }, () -> {
               return "";
            }, false);
         }
      }

      // Dropdown positions are moved too so their arrows stay on the buttons.
      for(int i = firstDropdown; i < this.dropdowns.size(); ++i) {
         GimmickEditorScreen.Dropdown dropdown = this.dropdowns.get(i);
         this.dropdowns.set(i, new GimmickEditorScreen.Dropdown(dropdown.x(), dropdown.y() - shift, dropdown.width()));
      }

      // field_22764 is set from inspectorForm.visible at each inspector widget's new position.
      for(class_339 widget : this.inspectorWidgets) {
         widget.field_22764 = this.inspectorForm.visible(widget.method_46427(), widget.method_25364());
      }

   }

   /**
    * Adds a labelled value input of up to 24 characters. Keys starting with "origin_" are labelled
    * by their axis letter, so "origin_y" becomes "Y"; others use the translated key.
    */
   private void formValue(String key, String value) {
      GimmickEditorLayout.Rect rect = this.inspectorForm.value(key.startsWith("origin_") ? key.substring(7).toUpperCase(Locale.ROOT) : tr("dwe.gimmick." + key));
      this.box(key, rect.x(), rect.y(), rect.width(), value, 24);
   }

   /**
    * Time inputs show seconds text from GimmickWorldSettings.seconds; the compact commit path
    * converts them back.
    */
   private void formTime(String key, int ticks) {
      this.formValue(key, GimmickWorldSettings.seconds(ticks));
   }

   /**
    * Three inputs keyed prefix plus "x", "y" and "z"; each shows its value as positionText gives
    * it, which depends on the coordinate mode.
    */
   private void formCoordinates(String prefix, GimmickDocument.Point point) {
      GimmickEditorLayout.Rect[] rows = this.inspectorForm.coordinates();
      String[] axes = new String[]{"x", "y", "z"};
      double[] values = new double[]{point.x(), point.y(), point.z()};

      for(int i = 0; i < 3; ++i) {
         GimmickEditorLayout.Rect rect = rows[i];
         this.box(prefix + axes[i], rect.x(), rect.y(), rect.width(), this.positionText(values[i], i), 24);
      }

   }

   /**
    * A labelled full-width button whose action runs through edit().
    */
   private void formChoice(String key, String value, Runnable action) {
      GimmickEditorLayout.Rect rect = this.inspectorForm.picker(tr("dwe.gimmick." + key), this.inspectorForm.viewport().width());
      this.choice(rect.x(), rect.y(), rect.width(), value, action);
   }

   /**
    * Aircraft and payload pickers side by side; each opens its catalog flyout.
    */
   private void formLoadout(GimmickDocument.Bombard bombard) {
      GimmickEditorLayout.Rect[] rows = this.inspectorForm.pair(tr("dwe.gimmick.aircraft"), 96, tr("dwe.gimmick.payload"), 96);
      GimmickEditorLayout.Rect rect = rows[0];
      this.choice(rect.x(), rect.y(), rect.width(), shortLabel(bombard.aircraft()), () -> {
         this.openCatalog("aircraft");
      });
      rect = rows[1];
      this.choice(rect.x(), rect.y(), rect.width(), shortLabel(bombard.payload()), () -> {
         this.openCatalog("payload");
      });
   }

   /**
    * Shape and attack dropdowns side by side, each sized to its widest translated option plus 24.
    */
   private void formBombModes() {
      int shape = List.of("point", "line", "area").stream().mapToInt((value) -> {
         return this.field_22793.method_1727(tr("dwe.gimmick.shape." + value)) + 24;
      }).max().orElse(48);
      int attack = List.of("LEVEL", "DIVE").stream().mapToInt((value) -> {
         return this.field_22793.method_1727(tr("dwe.gimmick.attack." + value)) + 24;
      }).max().orElse(48);
      GimmickEditorLayout.Rect[] rows = this.inspectorForm.pair(tr("dwe.gimmick.shape_label"), shape, tr("dwe.gimmick.attack_label"), attack);
      GimmickEditorLayout.Rect rect = rows[0];
      this.bombShape(rect.x(), rect.y(), rect.width());
      rect = rows[1];
      this.bombAttack(rect.x(), rect.y(), rect.width());
   }

   /**
    * Widgets that may receive a pointer event at (x, y): all children while the pointer is over
    * the open inspector form, otherwise all but the inspector's, so scrolled-out inspector widgets
    * cannot catch clicks meant for other panels.
    */
   private List<? extends class_364> pointerChildren(double x, double y) {
      return this.inspectorForm.contains(x, y) && this.panels.open(GimmickEditorLayout.Split.INSPECTOR) ? this.method_25396() : this.method_25396().stream().filter((child) -> {
         return !this.inspectorWidgets.contains(child);
      }).toList();
   }

   /**
    * Draws the chrome and non-inspector widgets with inspector widgets hidden, then draws the
    * inspector widgets clipped to the form. They get the real pointer position only while it is
    * inside the form, otherwise -100000, so they show no hover.
    */
   private void renderEditorWidgets(class_332 graphics, int x, int y, float tick) {
      for(class_339 widget : this.inspectorWidgets) {
         widget.field_22764 = false;
      }

      DweEditorChrome.draw(graphics, this.editorWidth());
      super.method_25394(graphics, x, y, tick);
      this.inspectorForm.clip(graphics);

      for(class_339 widget : this.inspectorWidgets) {
         widget.field_22764 = this.inspectorForm.visible(widget.method_46427(), widget.method_25364());
         widget.method_25394(graphics, this.inspectorForm.contains(x, y) ? x : -100000, this.inspectorForm.contains(x, y) ? y : -100000, tick);
      }

      graphics.method_44380();
   }

   /**
    * An input counts as present if it is built now or its text is retained from an earlier build.
    */
   private boolean hasField(String key) {
      return this.fields.containsKey(key) || this.resizedFields.containsKey(key);
   }

   /**
    * Text of the live input, falling back to retained text; null when neither has the key.
    */
   private String value(String key) {
      return this.fields.containsKey(key) ? GimmickEditorWidgets.get(this.fields.get(key)) : this.resizedFields.get(key);
   }

   /**
    * Parses an input as a double. Non-numeric text throws from parseDouble, and NaN or infinity
    * throws with the field's label; commit catches both and shows the message.
    */
   private double number(String key) {
      double value = Double.parseDouble(this.value(key));
      if (!Double.isFinite(value)) {
         throw new IllegalArgumentException(tr("dwe.gimmick." + key));
      } else {
         return value;
      }
   }

   /**
    * Items for the catalog flyout by pickerKind. Aircraft are those with at least one payload,
    * sorted; payloads are those of the selected step's aircraft. Fire vehicles are the keys with
    * the step's "air/" or "ground/" prefix, stripped, so "ground/tank" lists as "tank"; weapons
    * come from the full key. Any other kind lists the support vehicles.
    */
   private List<String> catalogItems() {
      if (this.pickerKind.equals("npc")) {
         return this.npcClones;
      } else if (this.pickerKind.equals("aircraft")) {
         return this.nativePayloads.keySet().stream().filter((key) -> {
            return !this.nativePayloads.get(key).isEmpty();
         }).sorted().toList();
      } else if (this.pickerKind.equals("payload")) {
         return this.selected >= 0 ? this.nativePayloads.getOrDefault(this.draft.steps().get(this.selected).bombard().aircraft(), List.of()) : List.of();
      } else if (this.pickerKind.equals("fire_vehicle")) {
         String prefix = this.draft.steps().get(this.selected).fire().airborne() ? "air/" : "ground/";
         return this.fireWeapons.keySet().stream().filter((key) -> {
            return key.startsWith(prefix);
         }).map((key) -> {
            return key.substring(prefix.length());
         }).sorted().toList();
      } else if (this.pickerKind.equals("weapon")) {
         GimmickDocument.FireSupport fire = this.draft.steps().get(this.selected).fire();
         return this.fireWeapons.getOrDefault((fire.airborne() ? "air/" : "ground/") + fire.vehicle(), List.of());
      } else {
         return this.supportVehicles;
      }
   }

   /**
    * Opens the catalog flyout for a kind with an empty query and no pick, and asks for a fresh
    * list so the items are current.
    */
   private void openCatalog(String kind) {
      this.cancelWorld();
      this.pickerKind = kind;
      this.cloneOpen = true;
      this.pickerName = "";
      this.fileScroll = 0;
      this.createQuery();
      this.requestFiles();
   }

   /**
    * Compact inspector: times in seconds and the most used values for each step kind. Its
    * "start_seconds" key makes commit() route through GimmickWorldSettings.apply. Inputs that do
    * not apply get field_22763 false: NPC radius outside the "area" source, fire altitude on
    * ground fire, bomb count and interval for a point bombard.
    */
   private void compactInspector(GimmickDocument.Step step) {
      this.formTime("start_seconds", step.atTick());
      if (step.isNpc()) {
         GimmickDocument.NpcMove npc = step.npc();
         GimmickEditorLayout.Rect rect = this.inspectorForm.picker(tr("dwe.gimmick.npc_source_label"), this.inspectorForm.viewport().width());
         this.npcSource(rect.x(), rect.y(), rect.width());
         if (npc.source().equals("clone")) {
            // Shows the clone id without its first four characters.
            this.formChoice("npc_library", npc.cloneId().substring(4), () -> {
               this.openCatalog("npc");
            });
         }

         this.formValue("npc_count", "" + npc.count());
         this.formValue("npc_radius", GimmickEditorNumbers.coordinate(npc.radius()));
         this.formValue("npc_spacing", GimmickEditorNumbers.coordinate(npc.spacing()));
         this.formValue("npc_speed", GimmickEditorNumbers.coordinate(npc.speed()));
         this.formValue("npc_faction", npc.faction());
         this.formTime("lifetime_seconds", step.lifetimeTicks());
         this.fields.get("npc_radius").field_22763 = npc.source().equals("area");
      } else if (step.isSupport()) {
         GimmickDocument.VehicleSupport support = step.support();
         this.formChoice("vehicle", shortLabel(support.vehicle()), () -> {
            this.openCatalog("vehicle");
         });
         this.formValue("count", "" + support.count());
         this.formValue("spacing", GimmickEditorNumbers.coordinate(support.spacing()));
         this.formValue("faction", support.faction());
         this.formValue("guard_radius", GimmickEditorNumbers.coordinate(support.guardRadius()));
         this.formTime("lifetime_seconds", step.lifetimeTicks());
         this.supportWeaponControls(support);
      } else if (step.isFire()) {
         GimmickDocument.FireSupport fire = step.fire();
         this.formChoice("vehicle", shortLabel(fire.vehicle()), () -> {
            this.openCatalog("fire_vehicle");
         });
         this.formChoice("fire_weapon", fire.weapon(), () -> {
            this.openCatalog("weapon");
         });
         GimmickEditorLayout.Rect rect = this.inspectorForm.picker(tr("dwe.gimmick.type.fire"), this.inspectorForm.viewport().width());
         this.fireMode(rect.x(), rect.y(), rect.width());
         this.formValue("rounds", "" + fire.rounds());
         this.formTime("fire_seconds", fire.fireTicks());
         this.formValue("fire_distance", GimmickEditorNumbers.coordinate(fire.distance()));
         this.formValue("fire_altitude", GimmickEditorNumbers.coordinate(fire.altitude()));
         this.formValue("sweep_length", GimmickEditorNumbers.coordinate(fire.sweepLength()));
         this.formTime("lifetime_seconds", step.lifetimeTicks());
         this.fields.get("fire_altitude").field_22763 = fire.airborne();
      } else {
         GimmickDocument.Bombard bombard = step.bombard();
         this.formLoadout(bombard);
         this.formBombModes();
         this.formValue("bomb_count", bombard.bombCount() == 0 ? "" : Integer.toString(bombard.bombCount()));
         this.formTime("interval_seconds", bombard.interval());
         this.formValue("altitude", GimmickEditorNumbers.coordinate(bombard.altitude()));
         this.formTime("lifetime_seconds", step.lifetimeTicks());
         this.fields.get("bomb_count").field_22763 = !bombard.shape().equals("point");
         this.fields.get("interval_seconds").field_22763 = !bombard.shape().equals("point");
      }

      this.inspectorForm.note(tr("dwe.world.inspector_help"));
   }

   /**
    * Origin inspector: three coordinates plus buttons to move the origin to the player and to look
    * at it. The inputs' and buttons' field_22763 are false while a simulation exists.
    */
   private void centerInspector() {
      this.inspectorForm.section(tr("dwe.world.center"));
      GimmickDocument.Point origin = this.draft.origin();
      this.formValue("origin_x", GimmickEditorNumbers.coordinate(origin.x()));
      this.formValue("origin_y", GimmickEditorNumbers.coordinate(origin.y()));
      this.formValue("origin_z", GimmickEditorNumbers.coordinate(origin.z()));

      for(String key : List.of("origin_x", "origin_y", "origin_z")) {
         this.fields.get(key).field_22763 = this.simulationId == null;
      }

      GimmickEditorLayout.Rect rect = this.inspectorForm.action(this.field_22793.method_1727(tr("dwe.world.center_player")) + 12);
      this.button(rect.x(), rect.y(), rect.width(), "dwe.world.center_player", () -> {
         // Recentres the document on the player's position through GimmickEditorCoordinates.center
         // as an undoable edit; with no player nothing changes.
         this.edit(() -> {
            class_746 player = class_310.method_1551().field_1724;
            if (player != null) {
               this.draft.restoreEdited(GimmickEditorCoordinates.center(this.draft.document(), new GimmickDocument.Point(player.method_23317(), player.method_23318(), player.method_23321()), this.relativeCoordinates));
            }

         });
      }).field_22763 = this.simulationId == null;
      rect = this.inspectorForm.action(this.field_22793.method_1727(tr("dwe.world.center_place")) + 12);
      // Commits and points the camera at the origin; inputs lose focus so camera keys reach the
      // camera.
      this.button(rect.x(), rect.y(), rect.width(), "dwe.world.center_place", () -> {
         if (this.commit()) {
            for(class_342 field : this.fields.values()) {
               field.method_25365(false);
            }

            this.worldCamera.focus(this.draft.origin());
         }

      }).field_22763 = this.simulationId == null;
      this.inspectorForm.note(tr(this.relativeCoordinates ? "dwe.world.center_relative_help" : "dwe.world.center_absolute_help"));
   }

   /**
    * Display text for one axis (0 x, 1 y, 2 z) in the current coordinate mode.
    */
   private String positionText(double value, int axis) {
      return GimmickEditorCoordinates.text(value, this.draft.origin(), axis, this.relativeCoordinates);
   }

   /**
    * True when the pointer is within 10 pixels of the projected origin; false when the origin does
    * not project into view.
    */
   private boolean centerHit(double x, double y) {
      GimmickWorldGeometry.Pixel pixel = this.worldView.project(this.draft.origin());
      return pixel != null && Math.hypot(pixel.x() - x, pixel.y() - y) <= 10.0D;
   }

   /**
    * Starts dragging the origin. Nothing happens in preview mode, with invalid pending text, or
    * with no surface under the pointer. grabbed keeps the offset between origin and picked point
    * so the origin does not jump; otherwise it moves right under the pointer. The inspector is
    * rebuilt for the origin before the drag snapshot, then updateWorld computes the first ghost.
    */
   private void beginCenter(double x, double y, boolean grabbed) {
      if (!this.previewMode && this.commit()) {
         GimmickDocument.Point at = this.worldCamera.pick(this.worldView, x, y);
         if (at == null) {
            this.status = tr("dwe.world.no_surface");
         } else {
            this.originSelected = true;
            this.worldTool = "select";
            this.resizedFields = Map.of();
            this.resizedFocus = "";
            this.rebuild();
            this.worldOriginBefore = this.draft.document();
            this.worldOriginGhost = this.worldOriginBefore;
            this.worldOriginValid = true;
            this.worldOriginGrab = grabbed ? GimmickWorldGeometry.sub(this.draft.origin(), at) : new GimmickDocument.Point(0.0D, 0.0D, 0.0D);

            for(class_342 field : this.fields.values()) {
               field.method_25365(false);
            }

            this.updateWorld(x, y);
         }
      }
   }

   /**
    * Default step for the active placement tool at the playhead: an NPC move (first clone if any,
    * else area source) with lifetime 600, vehicle support with 3600, ground fire support with
    * 1200, or otherwise a bombard whose shape is the tool name with lifetime 1200. The placed
    * point serves as both start and destination where a step has two points.
    */
   private GimmickDocument.Step newWorldAction(GimmickDocument.Point point) {
      int tick = this.playhead;
      if (this.worldTool.equals("npc")) {
         return new GimmickDocument.Step(UUID.randomUUID(), tick, new GimmickDocument.NpcMove(this.npcClones.isEmpty() ? "area" : "clone", this.npcClones.isEmpty() ? "" : this.npcClones.get(0), 4, point, point, 16.0D, 2.0D, 5.0D, ""), 600);
      } else if (this.worldTool.equals("support")) {
         return new GimmickDocument.Step(UUID.randomUUID(), tick, new GimmickDocument.VehicleSupport("superbwarfare:m_1a_2", 1, point, point, 12.0D, "0", 32.0D), 3600);
      } else if (this.worldTool.equals("fire")) {
         return new GimmickDocument.Step(UUID.randomUUID(), tick, defaultFire(point, false), 1200);
      } else {
         GimmickDocument.Bombard defaults = GimmickDocument.defaultBombard();
         return new GimmickDocument.Step(UUID.randomUUID(), tick, new GimmickDocument.Bombard(defaults.aircraft(), defaults.payload(), this.worldTool, point, defaults.heading(), defaults.length(), defaults.width(), "LEVEL", defaults.altitude(), defaults.interval()), null, 1200);
      }
   }

   /**
    * Pointer press in the viewport. With the select tool the order is: origin drag, handle drag on
    * the selected step, badge hit, nearest marker, and otherwise a pan with button 0. Other tools
    * start placing a new step at the picked surface point. Nothing happens until the world has
    * rendered and the camera is available.
    */
   private void beginWorld(double x, double y) {
      if (this.worldView != null && this.worldCamera.available()) {
         if (this.worldTool.equals("select")) {
            // The origin wins when it is the current subject, or when the press is on it and not
            // on a badge.
            if (!this.previewMode && (this.originSelected || this.worldBadges.hit(x, y) == null && this.centerHit(x, y))) {
               this.beginCenter(x, y, this.centerHit(x, y));
               return;
            }

            if (!this.previewMode && this.selected >= 0 && this.worldBadges.hit(x, y) == null) {
               GimmickDocument.Step step = this.draft.steps().get(this.selected);
               GimmickWorldGeometry.Handle handle = GimmickWorldOverlay.hit(step, this.worldView, x, y);
               // A handle of the selected step was hit: drag it from the step's current state.
               if (handle != null) {
                  if (!this.commit()) {
                     return;
                  }

                  for(class_342 field : this.fields.values()) {
                     field.method_25365(false);
                  }

                  this.worldGhost = step;
                  this.worldOriginal = step;
                  this.worldHandle = handle;
                  this.worldNew = false;
                  return;
               }
            }

            int hit = -1;
            UUID badge = this.worldBadges.hit(x, y);
            if (badge != null) {
               for(int i = 0; i < this.draft.steps().size(); ++i) {
                  if (this.draft.steps().get(i).id().equals(badge)) {
                     hit = i;
                     break;
                  }
               }
            }

            // Without a badge hit, pick the nearest marker within 12 pixels.
            if (hit < 0 && !this.previewMode) {
               // 144 is the squared pixel radius, compared against squared distances.
               double nearest = 144.0D;

               for(int i : this.draft.markerIndices()) {
                  GimmickWorldGeometry.Pixel pixel = this.worldView.project(this.draft.steps().get(i).target());
                  if (pixel != null) {
                     double distance = Math.pow(pixel.x() - x, 2.0D) + Math.pow(pixel.y() - y, 2.0D);
                     if (distance < nearest) {
                        hit = i;
                        nearest = distance;
                     }
                  }
               }
            }

            if (hit < 0) {
               this.beginPan(x, y, 0);
               return;
            }

            if (!this.commit()) {
               return;
            }

            this.originSelected = false;
            this.selected = hit;
            this.navigation.visit(this.draft.steps().get(hit).id());
            // Scroll so the selected row is first, clamped so the last page stays full; e.g. with
            // 30 steps and 10 rows, selecting index 25 scrolls to 20.
            this.scroll = Math.max(0, Math.min(this.selected, Math.max(0, this.draft.steps().size() - this.rows())));
            this.rebuild();
            // The clicked marker is also grabbed at once, so pressing and dragging moves its
            // target while keeping the grab offset.
            if (!this.previewMode) {
               for(class_342 field : this.fields.values()) {
                  field.method_25365(false);
               }

               GimmickDocument.Point at = this.worldCamera.pick(this.worldView, x, y);
               if (at != null) {
                  this.worldOriginal = this.worldGhost = this.draft.steps().get(this.selected);
                  this.worldHandle = GimmickWorldGeometry.Handle.TARGET;
                  this.worldNew = false;
                  this.worldBadgeDrag = true;
                  this.worldDragX = x;
                  this.worldDragY = y;
                  this.worldGrabOffset = GimmickWorldGeometry.sub(this.worldOriginal.target(), at);
               }
            }

            return;
         }

         // Placement tools: the pointer's surface point anchors the new step, and dragging
         // stretches a corridor from it.
         if (!this.previewMode && this.commit()) {
            for(class_342 field : this.fields.values()) {
               field.method_25365(false);
            }

            GimmickDocument.Point point = this.worldCamera.pick(this.worldView, x, y);
            if (point == null) {
               this.status = tr("dwe.world.no_surface");
               return;
            }

            GimmickDocument.Step step = this.newWorldAction(point);
            if (step == null) {
               return;
            }

            this.worldAnchor = point;
            this.worldGhost = step;
            this.worldOriginal = step;
            this.worldNew = true;
            this.worldHandle = null;
         }
      }
   }

   /**
    * Follows the pointer during a world drag. Positions outside the viewport leave the ghost
    * unchanged, and positions with no surface mark an origin ghost invalid. Origin ghosts are
    * recomputed from the start snapshot each time, so moves do not accumulate; a new step
    * stretches a corridor from the anchor, an existing one moves its grabbed handle.
    */
   private void updateWorld(double x, double y) {
      this.worldDragX = x;
      this.worldDragY = y;
      if (this.worldView != null && this.worldBounds().contains(x, y)) {
         GimmickDocument.Point point = this.worldCamera.pick(this.worldView, x, y);
         if (point == null) {
            this.worldOriginValid = false;
         } else if (this.worldOriginBefore != null) {
            try {
               GimmickDocument.Point center = new GimmickDocument.Point(point.x() + this.worldOriginGrab.x(), point.y() + this.worldOriginGrab.y(), point.z() + this.worldOriginGrab.z());
               this.worldOriginGhost = GimmickEditorCoordinates.center(this.worldOriginBefore, center, this.relativeCoordinates);
               this.worldOriginValid = true;
            } catch (RuntimeException bad) {
               this.worldOriginValid = false;
               this.status = tr("dwe.gimmick.error", bad.getMessage());
            }

         } else if (this.worldGhost != null) {
            if (this.worldGrabOffset != null) {
               point = new GimmickDocument.Point(point.x() + this.worldGrabOffset.x(), point.y() + this.worldGrabOffset.y(), point.z() + this.worldGrabOffset.z());
            }

            this.worldGhost = this.worldNew ? GimmickWorldGeometry.corridor(this.worldOriginal, this.worldAnchor, point) : GimmickWorldGeometry.drag(this.worldOriginal, this.worldHandle, point);
         }
      }
   }

   /**
    * Ends a world drag. A release outside the viewport or off any surface discards it. An origin
    * drag applies its ghost if valid and records undo. A step is validated by encoding and
    * decoding it in a one-step document, refused when new and 16 steps already share its tick,
    * then added or replaced, and the tool returns to select. The finally block clears drag state
    * and rebuilds on every path.
    */
   private void finishWorld(double x, double y) {
      try {
         if (!this.worldBounds().contains(x, y) || this.worldCamera.pick(this.worldView, x, y) == null) {
            return;
         }

         this.updateWorld(x, y);
         if (this.worldOriginBefore != null) {
            if (!this.worldOriginValid) {
               return;
            }

            this.draft.restoreEdited(this.worldOriginGhost);
            this.remember(this.worldOriginBefore);
            ++this.editGeneration;
            this.resizedFields = Map.of();
            this.resizedFocus = "";
            this.status = tr("dwe.world.center_moved");
            return;
         }

         GimmickDocument before = this.draft.document();
         GimmickDocument.Step next = this.worldGhost;
         // Throws on an invalid step before the draft is touched; the catch reports the message.
         GimmickCodec.decode(GimmickCodec.encode(new GimmickDocument(this.draft.title(), List.of(next), this.draft.origin())));
         if (this.worldNew && this.draft.steps().stream().filter((step) -> {
            return step.atTick() == next.atTick();
         }).count() >= 16L) {
            this.status = tr("dwe.world.same_tick");
            return;
         }

         if (this.worldNew) {
            // A new step is added and selected; an existing one is replaced only if the drag
            // changed it.
            this.selected = this.draft.add(next);
         } else if (!next.equals(this.worldOriginal)) {
            this.selected = this.draft.replace(this.selected, next);
         }

         this.resizedFields = Map.of();
         this.resizedFocus = "";
         this.remember(before);
         this.worldTool = "select";
         this.scroll = Math.max(0, Math.min(this.selected, Math.max(0, this.draft.steps().size() - this.rows())));
         this.navigation.visit(next.id());
         this.status = tr("dwe.world.placed");
      } catch (RuntimeException invalid) {
         this.status = tr("dwe.gimmick.error", invalid.getMessage());
         return;
      } finally {
         this.cancelWorld();
         this.rebuild();
      }

   }

   /**
    * Renders the world viewport. During an origin drag the ghost document's steps are shown so
    * markers preview the move. Unselected markers are drawn first, the active step last and
    * highlighted. Handle hover is looked up only when nothing else is in progress. Badges go to
    * the active step plus at most 95 others, and a cross marks the placement point for non-select
    * tools.
    */
   private void renderWorld(class_332 graphics, int x, int y, float partial) {
      GimmickEditorLayout.Rect preview = this.layout().preview();
      GimmickEditorLayout.Rect bounds = this.worldBounds();
      this.hoveredWorldHandle = null;
      if (!this.worldCamera.available()) {
         this.rawText(graphics, tr("dwe.world.unavailable"), preview.x() + 12, preview.y() + 40, preview.width() - 24);
      } else {
         this.worldView = this.worldCamera.view(this.editorWidth(), this.editorHeight(), partial);
         GimmickWorldOverlay overlay = new GimmickWorldOverlay(graphics, this.worldView, bounds);
         this.worldBadges.clear();
         List<GimmickDocument.Step> shown = this.worldOriginGhost != null ? this.worldOriginGhost.steps() : this.draft.steps();
         // The active step is the ghost during a drag, else the selected step; none while the
         // origin is the subject.
         GimmickDocument.Step active = this.originSelected ? null : (this.worldGhost != null ? this.worldGhost : (this.selected >= 0 ? shown.get(this.selected) : null));
         if (!this.previewMode) {
            for(int index : this.draft.markerIndices()) {
               if (this.originSelected || index != this.selected) {
                  overlay.action(shown.get(index), false);
               }
            }

            if (active != null && !this.modal() && this.worldGhost == null && this.worldOriginBefore == null && !this.worldLooking && this.panButton < 0 && bounds.contains(x, y)) {
               this.hoveredWorldHandle = GimmickWorldOverlay.hit(active, this.worldView, x, y);
            }

            if (active != null) {
               overlay.action(active, true);
               // While a badge is dragged it follows the pointer rather than the projected target.
               this.worldBadges.add(this.field_22793, active, this.stepLabel(active), this.worldBadgeDrag ? new GimmickWorldGeometry.Pixel(this.worldDragX, this.worldDragY) : this.worldView.project(active.target()), bounds, true);
            }

            int count = 0;

            for(int index : this.draft.markerIndices()) {
               if ((this.originSelected || index != this.selected) && count++ < 95) {
                  GimmickDocument.Step step = shown.get(index);
                  this.worldBadges.add(this.field_22793, step, this.stepLabel(step), this.worldView.project(step.target()), bounds, false);
               }
            }
         }

         GimmickDocument.Point center = this.worldOriginGhost != null ? this.worldOriginGhost.origin() : this.draft.origin();
         overlay.center(center, this.originSelected);
         this.worldBadges.render(graphics, this.field_22793, x, y);
         if (!this.previewMode && !this.modal() && this.worldBounds().contains(x, y) && this.worldGhost == null && this.worldOriginBefore == null && !this.worldLooking && this.panButton < 0) {
            GimmickDocument.Point hit = this.worldCamera.pick(this.worldView, x, y);
            if (hit != null && !this.worldTool.equals("select")) {
               overlay.cross(hit, -5767312, 6);
            }
         }

      }
   }

   /**
    * Detailed inspector with raw ticks and coordinates. The type dropdown replaces the step with
    * defaults of the new kind through setType. Its "tick" key routes commit() to the per-kind
    * commit methods.
    */
   private void inspector(GimmickDocument.Step step) {
      this.inspectorForm.section(tr("dwe.gimmick.section.launch"));
      GimmickEditorLayout.Rect rect = this.inspectorForm.action(this.inspectorForm.viewport().width());
      this.dropdown(rect.x(), rect.y(), rect.width(), step.isNpc() ? "npc" : (step.isFire() ? "fire" : (step.isSupport() ? "support" : "bombard")), List.of("bombard", "npc", "support", "fire"), (value) -> {
         return tr("dwe.gimmick.type." + value);
      }, this::setType);
      this.formValue("tick", "" + step.atTick());
      if (step.isNpc()) {
         this.npcInspector(step);
      } else if (step.isFire()) {
         this.fireInspector(step);
      } else if (step.isSupport()) {
         this.supportInspector(step);
      } else {
         GimmickDocument.Bombard bombard = step.bombard();
         this.formLoadout(bombard);
         this.inspectorForm.section(tr("dwe.gimmick.section.target"));
         this.formBombModes();
         this.formCoordinates("", bombard.position());
         this.formValue("heading", GimmickEditorNumbers.coordinate(bombard.heading()));
         this.inspectorForm.section(tr("dwe.gimmick.section.corridor"));
         this.formValue("length", GimmickEditorNumbers.coordinate(bombard.length()));
         this.formValue("width", GimmickEditorNumbers.coordinate(bombard.width()));
         this.inspectorForm.section(tr("dwe.gimmick.section.flight"));
         this.formValue("altitude", GimmickEditorNumbers.coordinate(bombard.altitude()));
         this.formValue("interval", "" + bombard.interval());
         this.formValue("bomb_count", bombard.bombCount() == 0 ? "" : Integer.toString(bombard.bombCount()));
         this.inspectorForm.section(tr("dwe.gimmick.section.damage"));
         this.formValue("explosion_damage", damageText(bombard.explosionDamage()));
         this.formValue("direct_damage", damageText(bombard.directDamage()));
         this.formValue("lifetime", "" + step.lifetimeTicks());
         // Length is editable only for a line or area bombard with no explicit bomb count; with a
         // count set, rendering draws a note over it. Width applies to areas only.
         this.fields.get("length").field_22763 = !bombard.shape().equals("point") && bombard.bombCount() == 0;
         this.fields.get("bomb_count").field_22763 = !bombard.shape().equals("point");
         this.fields.get("interval").field_22763 = !bombard.shape().equals("point");
         this.fields.get("width").field_22763 = bombard.shape().equals("area");
      }
   }

   /**
    * Changes the selected step's kind, keeping id, tick and target. Support starts 64 below the
    * target on z with lifetime 3600, NPC moves start 24 below on z with lifetime 600, fire support
    * uses the air defaults with 1200, and anything else becomes a default bombard at the target
    * with 1200.
    */
   private void setType(String type) {
      GimmickDocument.Step step = this.draft.steps().get(this.selected);
      GimmickDocument.Point target = step.target();
      if (type.equals("support")) {
         this.selected = this.draft.replace(this.selected, new GimmickDocument.Step(step.id(), step.atTick(), new GimmickDocument.VehicleSupport("superbwarfare:m_1a_2", 2, new GimmickDocument.Point(target.x(), target.y(), target.z() - 64.0D), target, 12.0D, "0", 32.0D), 3600));
      } else if (type.equals("fire")) {
         this.selected = this.draft.replace(this.selected, new GimmickDocument.Step(step.id(), step.atTick(), defaultFire(target, true), 1200));
      } else if (type.equals("npc")) {
         this.selected = this.draft.replace(this.selected, new GimmickDocument.Step(step.id(), step.atTick(), new GimmickDocument.NpcMove("area", "", 4, new GimmickDocument.Point(target.x(), target.y(), target.z() - 24.0D), target, 16.0D, 2.0D, 5.0D), 600));
      } else {
         GimmickDocument.Bombard defaults = GimmickDocument.defaultBombard();
         this.selected = this.draft.replace(this.selected, new GimmickDocument.Step(step.id(), step.atTick(), new GimmickDocument.Bombard(defaults.aircraft(), defaults.payload(), defaults.shape(), target, defaults.heading(), defaults.length(), defaults.width(), defaults.attack(), defaults.altitude(), defaults.interval())).withLifetime(1200));
      }

   }

   private void runSaved() {
      if (this.commit()) {
         if (!this.name.isEmpty() && !this.draft.dirty() && !this.saves.pending()) {
            if (this.runRequest == null) {
               this.runRequest = UUID.randomUUID();
               this.requestStarted = System.nanoTime();
               GimmickPackets.run(this.runRequest, this.name, this.revision);
               this.status = tr("dwe.gimmick.loading");
            }
         } else {
            this.status = tr("dwe.gimmick.run_save_first");
         }

      }
   }

   /**
    * Swaps in new NPC settings, keeping id, tick and lifetime.
    */
   private void replaceNpc(GimmickDocument.NpcMove npc) {
      GimmickDocument.Step step = this.draft.steps().get(this.selected);
      this.selected = this.draft.replace(this.selected, new GimmickDocument.Step(step.id(), step.atTick(), npc, step.lifetimeTicks()));
   }

   /**
    * Detailed NPC form: start (or area) and destination coordinates, count, radius, spacing,
    * speed, faction and lifetime; the closing note depends on the source.
    */
   private void npcInspector(GimmickDocument.Step step) {
      GimmickDocument.NpcMove npc = step.npc();
      GimmickEditorLayout.Rect rect = this.inspectorForm.picker(tr("dwe.gimmick.npc_source_label"), this.inspectorForm.viewport().width());
      this.npcSource(rect.x(), rect.y(), rect.width());
      if (npc.source().equals("clone")) {
         this.formChoice("npc_library", npc.cloneId().substring(4), () -> {
            this.openCatalog("npc");
         });
      }

      this.inspectorForm.section(tr(npc.source().equals("clone") ? "dwe.gimmick.start" : "dwe.gimmick.npc_area"));
      this.formCoordinates("start_", npc.start());
      this.inspectorForm.section(tr("dwe.gimmick.destination"));
      this.formCoordinates("", npc.destination());
      this.formValue("npc_count", "" + npc.count());
      this.formValue("npc_radius", GimmickEditorNumbers.coordinate(npc.radius()));
      this.formValue("npc_spacing", GimmickEditorNumbers.coordinate(npc.spacing()));
      this.formValue("npc_speed", GimmickEditorNumbers.coordinate(npc.speed()));
      this.formValue("npc_faction", npc.faction());
      this.fields.get("npc_radius").field_22763 = npc.source().equals("area");
      this.inspectorForm.section(tr("dwe.gimmick.lifetime"));
      this.formValue("lifetime", "" + step.lifetimeTicks());
      this.inspectorForm.note(tr(npc.source().equals("clone") ? "dwe.gimmick.npc_despawn" : "dwe.gimmick.npc_restore"));
   }

   /**
    * Builds the NPC step from the detailed form, reading positions through coordinate() so
    * relative mode is honoured, validates it by a codec round trip, and replaces the step only if
    * something changed.
    */
   private void commitNpc() {
      GimmickDocument.Step step = this.draft.steps().get(this.selected);
      GimmickDocument.NpcMove npc = step.npc();
      GimmickDocument.Step next = new GimmickDocument.Step(step.id(), this.integerField("tick"), new GimmickDocument.NpcMove(npc.source(), npc.cloneId(), this.integerField("npc_count"), new GimmickDocument.Point(this.coordinate("start_x", npc.start().x()), this.coordinate("start_y", npc.start().y()), this.coordinate("start_z", npc.start().z())), new GimmickDocument.Point(this.coordinate("x", npc.destination().x()), this.coordinate("y", npc.destination().y()), this.coordinate("z", npc.destination().z())), this.coordinate("npc_radius", npc.radius()), this.coordinate("npc_spacing", npc.spacing()), this.coordinate("npc_speed", npc.speed()), this.value("npc_faction")), this.integerField("lifetime"));
      GimmickCodec.decode(GimmickCodec.encode(new GimmickDocument(this.draft.title(), List.of(next), this.draft.origin())));
      if (!step.equals(next)) {
         this.selected = this.draft.replace(this.selected, next);
      }
   }

   /**
    * Applies the flyout pick when it is in the current catalog. A new support vehicle drops the
    * disabled weapon set, which applies only to the vehicle it was made for. A new aircraft takes
    * its first payload and a new fire vehicle its first weapon. The flyout closes inside the edit,
    * so it stays open when commit fails.
    */
   private void chooseClone() {
      if (this.catalogItems().contains(this.pickerName)) {
         if (!this.pickerKind.equals("npc")) {
            this.edit(() -> {
               GimmickDocument.Step step = this.draft.steps().get(this.selected);
               if (this.pickerKind.equals("vehicle")) {
                  GimmickDocument.VehicleSupport support = step.support();
                  this.selected = this.draft.replace(this.selected, new GimmickDocument.Step(step.id(), step.atTick(), new GimmickDocument.VehicleSupport(this.pickerName, support.count(), support.start(), support.destination(), support.spacing(), support.faction(), support.guardRadius(), this.pickerName.equals(support.vehicle()) ? support.disabledWeapons() : Set.of()), step.lifetimeTicks()));
               } else if (!this.pickerKind.equals("fire_vehicle") && !this.pickerKind.equals("weapon")) {
                  GimmickDocument.Bombard bombard = step.bombard();
                  String aircraft = this.pickerKind.equals("aircraft") ? this.pickerName : bombard.aircraft();
                  String payload = this.pickerKind.equals("payload") ? this.pickerName : this.nativePayloads.get(aircraft).get(0);
                  this.replaceBomb(new GimmickDocument.Bombard(aircraft, payload, bombard.shape(), bombard.position(), bombard.heading(), bombard.length(), bombard.width(), bombard.attack(), bombard.altitude(), bombard.interval(), bombard.damageMultiplier(), bombard.explosionDamage(), bombard.directDamage(), bombard.bombCount()));
               } else {
                  GimmickDocument.FireSupport fire = step.fire();
                  String vehicle = this.pickerKind.equals("fire_vehicle") ? this.pickerName : fire.vehicle();
                  String weapon = this.pickerKind.equals("weapon") ? this.pickerName : this.fireWeapons.get((fire.airborne() ? "air/" : "ground/") + vehicle).get(0);
                  this.replaceFire(new GimmickDocument.FireSupport(vehicle, weapon, fire.airborne(), fire.position(), fire.heading(), fire.distance(), fire.altitude(), fire.sweepLength(), fire.fireTicks(), fire.rounds()));
               }

               this.cloneOpen = false;
            });
         } else {
            this.edit(() -> {
               GimmickDocument.NpcMove npc = this.draft.steps().get(this.selected).npc();
               this.replaceNpc(new GimmickDocument.NpcMove("clone", this.pickerName, npc.count(), npc.start(), npc.destination(), npc.radius(), npc.spacing(), npc.speed(), npc.faction()));
               this.cloneOpen = false;
            });
            this.rebuild();
         }

      }
   }

   /**
    * Default fire support at a point: airborne uses distance 320 and sweep length 12, ground uses
    * 64 and 24; both use heading 0, altitude 32, 100 fire ticks and 60 rounds.
    */
   private static GimmickDocument.FireSupport defaultFire(GimmickDocument.Point point, boolean air) {
      return new GimmickDocument.FireSupport(air ? "superbwarfare:a_10a" : "superbwarfare:m_1a_2", air ? "Cannon" : "MachineGun", air, point, 0.0D, air ? 320.0D : 64.0D, 32.0D, air ? 12.0D : 24.0D, 100, 60);
   }

   /**
    * Swaps in new fire settings, keeping id, tick and lifetime.
    */
   private void replaceFire(GimmickDocument.FireSupport fire) {
      GimmickDocument.Step step = this.draft.steps().get(this.selected);
      this.selected = this.draft.replace(this.selected, new GimmickDocument.Step(step.id(), step.atTick(), fire, step.lifetimeTicks()));
   }

   private void cycleFireVehicle() {
      GimmickDocument.FireSupport fire = this.draft.steps().get(this.selected).fire();
      String prefix = fire.airborne() ? "air/" : "ground/";
      List<String> ids = this.fireWeapons.keySet().stream().filter((key) -> {
         return key.startsWith(prefix);
      }).sorted().toList();
      if (ids.isEmpty()) {
         this.status = tr("dwe.gimmick.unavailable");
      } else {
         String key = cycle(ids, prefix + fire.vehicle());
         this.replaceFire(new GimmickDocument.FireSupport(key.substring(prefix.length()), this.fireWeapons.get(key).get(0), fire.airborne(), fire.position(), fire.heading(), fire.distance(), fire.altitude(), fire.sweepLength(), fire.fireTicks(), fire.rounds()));
      }
   }

   private void cycleFireWeapon() {
      GimmickDocument.FireSupport fire = this.draft.steps().get(this.selected).fire();
      List<String> guns = this.fireWeapons.getOrDefault((fire.airborne() ? "air/" : "ground/") + fire.vehicle(), List.of());
      if (guns.isEmpty()) {
         this.status = tr("dwe.gimmick.unavailable");
      } else {
         this.replaceFire(new GimmickDocument.FireSupport(fire.vehicle(), cycle(guns, fire.weapon()), fire.airborne(), fire.position(), fire.heading(), fire.distance(), fire.altitude(), fire.sweepLength(), fire.fireTicks(), fire.rounds()));
      }
   }

   /**
    * Detailed fire form: vehicle and weapon pickers, mode, target, heading, distance, altitude
    * (editable only when airborne), sweep length, fire ticks, rounds and lifetime.
    */
   private void fireInspector(GimmickDocument.Step step) {
      GimmickDocument.FireSupport fire = step.fire();
      GimmickEditorLayout.Rect[] rows = this.inspectorForm.pair(tr("dwe.gimmick.vehicle"), 96, tr("dwe.gimmick.fire_weapon"), 96);
      GimmickEditorLayout.Rect rect = rows[0];
      this.choice(rect.x(), rect.y(), rect.width(), shortLabel(fire.vehicle()), () -> {
         this.openCatalog("fire_vehicle");
      });
      rect = rows[1];
      this.choice(rect.x(), rect.y(), rect.width(), fire.weapon(), () -> {
         this.openCatalog("weapon");
      });
      rect = this.inspectorForm.picker(tr("dwe.gimmick.type.fire"), this.inspectorForm.viewport().width());
      this.fireMode(rect.x(), rect.y(), rect.width());
      this.inspectorForm.section(tr("dwe.gimmick.section.target"));
      this.formCoordinates("", fire.position());
      this.formValue("heading", GimmickEditorNumbers.coordinate(fire.heading()));
      this.formValue("fire_distance", GimmickEditorNumbers.coordinate(fire.distance()));
      this.formValue("fire_altitude", GimmickEditorNumbers.coordinate(fire.altitude()));
      this.formValue("sweep_length", GimmickEditorNumbers.coordinate(fire.sweepLength()));
      this.fields.get("fire_altitude").field_22763 = fire.airborne();
      this.inspectorForm.section(tr("dwe.gimmick.type.fire"));
      this.formValue("fire_ticks", "" + fire.fireTicks());
      this.formValue("rounds", "" + fire.rounds());
      this.formValue("lifetime", "" + step.lifetimeTicks());
   }

   /**
    * Builds the fire step from the detailed form; vehicle, weapon and mode come from the current
    * step since they change only through their pickers.
    */
   private void commitFire() {
      GimmickDocument.Step step = this.draft.steps().get(this.selected);
      GimmickDocument.FireSupport fire = step.fire();
      GimmickDocument.Step next = new GimmickDocument.Step(step.id(), this.integerField("tick"), new GimmickDocument.FireSupport(fire.vehicle(), fire.weapon(), fire.airborne(), new GimmickDocument.Point(this.coordinate("x", fire.position().x()), this.coordinate("y", fire.position().y()), this.coordinate("z", fire.position().z())), this.coordinate("heading", fire.heading()), this.coordinate("fire_distance", fire.distance()), this.coordinate("fire_altitude", fire.altitude()), this.coordinate("sweep_length", fire.sweepLength()), this.integerField("fire_ticks"), this.integerField("rounds")), this.integerField("lifetime"));
      GimmickCodec.decode(GimmickCodec.encode(new GimmickDocument(this.draft.title(), List.of(next), this.draft.origin())));
      if (!step.equals(next)) {
         this.selected = this.draft.replace(this.selected, next);
      }
   }

   /**
    * Detailed support form; here the vehicle is a free text input of up to 128 characters rather
    * than a catalog picker.
    */
   private void supportInspector(GimmickDocument.Step step) {
      GimmickDocument.VehicleSupport support = step.support();
      GimmickEditorLayout.Rect rect = this.inspectorForm.picker(tr("dwe.gimmick.vehicle"), this.inspectorForm.viewport().width());
      this.box("vehicle", rect.x(), rect.y(), rect.width(), support.vehicle(), 128);
      this.inspectorForm.section(tr("dwe.gimmick.start"));
      this.formCoordinates("start_", support.start());
      this.inspectorForm.section(tr("dwe.gimmick.destination"));
      this.formCoordinates("", support.destination());
      this.formValue("count", "" + support.count());
      this.formValue("spacing", GimmickEditorNumbers.coordinate(support.spacing()));
      this.inspectorForm.section(tr("dwe.gimmick.defense"));
      this.formValue("faction", support.faction());
      this.formValue("guard_radius", GimmickEditorNumbers.coordinate(support.guardRadius()));
      this.inspectorForm.section(tr("dwe.gimmick.lifetime"));
      this.formValue("lifetime", "" + step.lifetimeTicks());
      this.supportWeaponControls(support);
   }

   /**
    * Lists each weapon known for the vehicle or already disabled, sorted by key, with an on/off
    * button. Including disabled keys keeps a weapon switchable even when the catalog no longer
    * reports it. With no keys at all, a refresh button asks for the catalog instead.
    */
   private void supportWeaponControls(GimmickDocument.VehicleSupport support) {
      this.inspectorForm.section(tr("dwe.gimmick.support_weapons"));
      Map<String, String> nativeWeapons = this.supportWeapons.getOrDefault(support.vehicle(), Map.of());
      TreeSet<String> keys = new TreeSet<String>(nativeWeapons.keySet());
      keys.addAll(support.disabledWeapons());
      if (keys.isEmpty()) {
         String refreshKey = "dwe.gimmick.support_weapons.refresh";
         GimmickEditorLayout.Rect row = this.inspectorForm.action(this.field_22793.method_1727(tr(refreshKey)) + 12);
         this.button(row.x(), row.y(), row.width(), refreshKey, this::requestFiles);
      } else {
         String on = tr("screen.tacznpcfire.vehicle_ai.on");
         String off = tr("screen.tacznpcfire.vehicle_ai.off");
         int width = Math.max(this.field_22793.method_1727(on), this.field_22793.method_1727(off)) + 12;

         for(String key : keys) {
            String nameKey = nativeWeapons.getOrDefault(key, "");
            // Weapon names come as translation keys; tr is given an empty argument and the result
            // trimmed.
            String label = nameKey.isBlank() ? key : tr(nameKey, "").strip();
            // Fall back to the raw weapon key when the translation is missing.
            if (label.isEmpty() || label.equals(nameKey)) {
               label = key;
            }

            GimmickEditorLayout.Rect row = this.inspectorForm.toggle(label, width);
            this.choice(row.x(), row.y(), row.width(), support.disabledWeapons().contains(key) ? off : on, () -> {
               this.toggleSupportWeapon(support.vehicle(), key);
            });
         }

      }
   }

   /**
    * Flips one weapon, but only if the step still has the vehicle the button was built for.
    */
   private void toggleSupportWeapon(String vehicle, String key) {
      GimmickDocument.Step step = this.draft.steps().get(this.selected);
      GimmickDocument.VehicleSupport support = step.support();
      if (support.vehicle().equals(vehicle)) {
         this.selected = this.draft.replace(this.selected, new GimmickDocument.Step(step.id(), step.atTick(), support.withWeaponToggled(key), step.lifetimeTicks()));
      }
   }

   /**
    * Parses an integer-valued input: "3" and "3.0" give 3, "3.5" throws.
    */
   private int integerField(String key) {
      double value = this.number(key);
      if (value != Math.rint(value)) {
         throw new IllegalArgumentException(tr("dwe.gimmick.integer"));
      } else {
         return (int)value;
      }
   }

   /**
    * Builds the support step from the detailed form; changing the vehicle text resets the disabled
    * weapon set.
    */
   private void commitSupport() {
      GimmickDocument.Step step = this.draft.steps().get(this.selected);
      GimmickDocument.VehicleSupport support = step.support();
      GimmickDocument.Step next = new GimmickDocument.Step(step.id(), this.integerField("tick"), new GimmickDocument.VehicleSupport(this.value("vehicle"), this.integerField("count"), new GimmickDocument.Point(this.coordinate("start_x", support.start().x()), this.coordinate("start_y", support.start().y()), this.coordinate("start_z", support.start().z())), new GimmickDocument.Point(this.coordinate("x", support.destination().x()), this.coordinate("y", support.destination().y()), this.coordinate("z", support.destination().z())), this.coordinate("spacing", support.spacing()), this.value("faction"), this.coordinate("guard_radius", support.guardRadius()), this.value("vehicle").equals(support.vehicle()) ? support.disabledWeapons() : Set.of()), this.integerField("lifetime"));
      GimmickCodec.decode(GimmickCodec.encode(new GimmickDocument(this.draft.title(), List.of(next), this.draft.origin())));
      if (!step.equals(next)) {
         this.selected = this.draft.replace(this.selected, next);
      }
   }

   /**
    * Short display form of an id: drops everything up to and including the first character with
    * code 58, turns underscores into hyphens and uppercases. Without that character indexOf gives
    * -1, so the whole id is kept, e.g. "x_y" becomes "X-Y".
    */
   private static String shortLabel(String id) {
      return id.substring(id.indexOf(58) + 1).replace('_', '-').toUpperCase(Locale.ROOT);
   }

   /**
    * A null damage shows as a blank input, and damageValue turns a blank input back into null.
    */
   private static String damageText(Double damage) {
      return damage == null ? "" : Double.toString(damage);
   }

   private Double damageValue(String key) {
      return this.value(key).isBlank() ? null : this.number(key);
   }

   /**
    * Reads a numeric input. Keys x, y, z and their start_ forms map to axes 0 to 2 and are read
    * against the origin in relative mode; other keys are plain numbers. original is passed to both
    * readers.
    */
   private double coordinate(String key, double original) {
      int axis;
      switch (key) {
         case "x":
         case "start_x":
            axis = 0;
            break;
         case "y":
         case "start_y":
            axis = 1;
            break;
         case "z":
         case "start_z":
            axis = 2;
            break;
         default:
            axis = -1;
            break;
      }

      // Position axes honour the relative/absolute mode; other values are plain numbers.
      return axis < 0 ? GimmickEditorNumbers.coordinateValue(this.value(key), original) : GimmickEditorCoordinates.read(this.value(key), original, this.draft.origin(), axis, this.relativeCoordinates);
   }

   /**
    * Dropdown whose pick is applied as an undoable edit.
    */
   private class_4185 dropdown(int x, int y, int width, String current, List<String> values, Function<String, String> label, Consumer<String> action) {
      return this.dropdown(x, y, width, current, values, label, action, true);
   }

   /**
    * Dropdown button that opens the popup list. Outside the inspector it is remapped like box and
    * sized to its widest label plus 24; inside, it is clamped between 48 and the smaller of the
    * given and measured widths, e.g. a widest label of 40 in a 100-wide slot gives 64. edits
    * decides whether the pick goes through edit() or just runs and rebuilds.
    */
   private class_4185 dropdown(int x, int y, int width, String current, List<String> values, Function<String, String> label, Consumer<String> action, boolean edits) {
      if (!this.buildingInspector && x >= 694) {
         width = this.iw(x, width);
         x = this.ix(x);
      }

      int measured = values.stream().mapToInt((value) -> {
         return this.field_22793.method_1727(label.apply(value));
      }).max().orElse(0) + 24;
      if (this.buildingInspector) {
         width = Math.max(48, Math.min(width, measured));
      } else {
         width = Math.max(48, measured);
      }

      int buttonX = x;
      int buttonY = y;
      int buttonWidth = width;
      boolean inInspector = this.buildingInspector;
      class_4185 button = TaczNpcFireUiTheme.flatButton(x, y, width, 20, label.apply(current), (ignored) -> {
         if (this.commit()) {
            this.cancelWorld();
            this.cancelDrag();
            this.choices = values.stream().map((value) -> {
               return new GimmickEditorScreen.Choice(value, label.apply(value));
            }).toList();
            this.choiceFocus = Math.max(0, values.indexOf(current));
            // The popup is placed at click time; inspector buttons subtract the current scroll
            // because buttonY was captured before buildInspectorForm shifted the widget.
            this.choiceBounds = GimmickWorldControls.choices(new GimmickEditorLayout.Rect(buttonX, buttonY - (inInspector ? this.inspectorForm.scroll() : 0), buttonWidth, 20), measured, values.size(), this.editorWidth(), this.editorHeight());
            this.choiceAction = (value) -> {
               // Picking the current value does nothing, so no empty undo entry or rebuild
               // happens.
               if (value.equals(current)) {
                  return;
               }

               if (edits) {
                  this.edit(() -> {
                     action.accept(value);
                  });
               } else {
                  action.accept(value);
                  this.rebuild();
               }

            };
         }

      });
      this.controls.add(button);
      this.method_37063(button);
      this.dropdowns.add(new GimmickEditorScreen.Dropdown(x, y, width));
      return button;
   }

   /**
    * Runs the action of a popup row. The action is read before closeChoices clears it, and the
    * popup is closed first so the action's rebuild starts with no popup open.
    */
   private void choose(int index) {
      if (index >= 0 && index < this.choices.size()) {
         String id = this.choices.get(index).id();
         Consumer<String> action = this.choiceAction;
         this.closeChoices();
         action.accept(id);
      }
   }

   /**
    * Draws the popup above everything else by translating it 1800 on z; rows are 20 pixels tall
    * from 2 below the top, matching the hit test in the press handler.
    */
   private void renderChoices(class_332 graphics, int x, int y) {
      if (this.choicesOpen()) {
         graphics.method_51452();
         graphics.method_51448().method_22903();
         graphics.method_51448().method_46416(0.0F, 0.0F, 1800.0F);
         GimmickEditorLayout.Rect bounds = this.choiceBounds;
         GimmickEditorSurface.panel(graphics, bounds.x(), bounds.y(), bounds.width(), bounds.height());

         for(int i = 0; i < this.choices.size(); ++i) {
            int rowY = bounds.y() + 2 + i * 20;
            boolean hover = inside(bounds.x() + 2, rowY, bounds.width() - 4, 20, x, y);
            TaczNpcFireUiTheme.drawSelectableListRow(graphics, bounds.x() + 2, rowY, bounds.width() - 4, 20, i == this.choiceFocus, hover);
            this.listCaption.draw(graphics, this.field_22793, this.choices.get(i).label(), bounds.x() + 8, rowY + 6, bounds.width() - 16, x, y, -1511688);
         }

         graphics.method_51452();
         graphics.method_51448().method_22909();
      }
   }

   /**
    * Shape dropdown; any shape other than point forces level attack, since the attack dropdown is
    * enabled only for point.
    */
   private void bombShape(int x, int y, int width) {
      GimmickDocument.Bombard bombard = this.draft.steps().get(this.selected).bombard();
      this.dropdown(x, y, width, bombard.shape(), List.of("point", "line", "area"), (value) -> {
         return tr("dwe.gimmick.shape." + value);
      }, (shape) -> {
         GimmickDocument.Bombard current = this.draft.steps().get(this.selected).bombard();
         this.replaceBomb(new GimmickDocument.Bombard(current.aircraft(), current.payload(), shape, current.position(), current.heading(), current.length(), current.width(), shape.equals("point") ? current.attack() : "LEVEL", current.altitude(), current.interval(), current.damageMultiplier(), current.explosionDamage(), current.directDamage(), current.bombCount()));
      });
   }

   /**
    * Attack dropdown; its field_22763 is true only for point bombing.
    */
   private void bombAttack(int x, int y, int width) {
      GimmickDocument.Bombard bombard = this.draft.steps().get(this.selected).bombard();
      class_4185 button = this.dropdown(x, y, width, bombard.attack(), List.of("LEVEL", "DIVE"), (value) -> {
         return tr("dwe.gimmick.attack." + value);
      }, (attack) -> {
         GimmickDocument.Bombard current = this.draft.steps().get(this.selected).bombard();
         this.replaceBomb(new GimmickDocument.Bombard(current.aircraft(), current.payload(), current.shape(), current.position(), current.heading(), current.length(), current.width(), attack, current.altitude(), current.interval(), current.damageMultiplier(), current.explosionDamage(), current.directDamage(), current.bombCount()));
      });
      button.field_22763 = bombard.shape().equals("point");
   }

   /**
    * Switching between ground and air replaces the whole fire setup with that mode's defaults at
    * the current target.
    */
   private void fireMode(int x, int y, int width) {
      GimmickDocument.FireSupport fire = this.draft.steps().get(this.selected).fire();
      this.dropdown(x, y, width, fire.airborne() ? "air" : "ground", List.of("ground", "air"), (value) -> {
         return tr(value.equals("air") ? "dwe.gimmick.air_pass" : "dwe.gimmick.ground_fire");
      }, (value) -> {
         this.replaceFire(defaultFire(this.draft.steps().get(this.selected).target(), value.equals("air")));
      });
   }

   /**
    * NPC source dropdown. Choosing clone with no clones known reports it and refreshes the catalog
    * instead; otherwise clone takes the first known clone and area clears the clone id.
    */
   private void npcSource(int x, int y, int width) {
      GimmickDocument.NpcMove npc = this.draft.steps().get(this.selected).npc();
      this.dropdown(x, y, width, npc.source(), List.of("area", "clone"), (value) -> {
         return tr("dwe.gimmick.npc_source." + value);
      }, (source) -> {
         if (source.equals("clone") && this.npcClones.isEmpty()) {
            this.status = tr("dwe.gimmick.no_clones");
            this.requestFiles();
         } else {
            GimmickDocument.NpcMove current = this.draft.steps().get(this.selected).npc();
            this.replaceNpc(new GimmickDocument.NpcMove(source, source.equals("clone") ? this.npcClones.get(0) : "", current.count(), current.start(), current.destination(), current.radius(), current.spacing(), current.speed(), current.faction()));
         }

      });
   }

   /**
    * Picker button; outside the inspector it is remapped like box, and its action runs through
    * edit().
    */
   private void choice(int x, int y, int width, String text, Runnable action) {
      if (!this.buildingInspector && x >= 694) {
         width = this.iw(x, width);
         x = this.ix(x);
      }

      class_4185 button = TaczNpcFireUiTheme.flatButton(x, y, width, 20, text, (ignored) -> {
         this.edit(action);
      });
      this.controls.add(button);
      this.method_37063(button);
   }

   private static String cycle(List<String> options, String current) {
      int next = (options.indexOf(current) + 1) % options.size();
      return options.get(next);
   }

   private void cycleAircraft() {
      GimmickDocument.Bombard bombard = this.draft.steps().get(this.selected).bombard();
      List<String> choices = this.nativePayloads.entrySet().stream().filter((entry) -> {
         return !entry.getValue().isEmpty();
      }).map(Map.Entry::getKey).sorted().toList();
      if (choices.isEmpty()) {
         this.status = tr("dwe.gimmick.unavailable");
      } else {
         String aircraft = cycle(choices, bombard.aircraft());
         this.replaceBomb(new GimmickDocument.Bombard(aircraft, this.nativePayloads.get(aircraft).get(0), bombard.shape(), bombard.position(), bombard.heading(), bombard.length(), bombard.width(), bombard.attack(), bombard.altitude(), bombard.interval(), bombard.damageMultiplier(), bombard.explosionDamage(), bombard.directDamage(), bombard.bombCount()));
      }
   }

   private void cyclePayload() {
      GimmickDocument.Bombard bombard = this.draft.steps().get(this.selected).bombard();
      List<String> choices = this.nativePayloads.getOrDefault(bombard.aircraft(), List.of());
      if (choices.isEmpty()) {
         this.status = tr("dwe.gimmick.unavailable");
      } else {
         this.replaceBomb(new GimmickDocument.Bombard(bombard.aircraft(), cycle(choices, bombard.payload()), bombard.shape(), bombard.position(), bombard.heading(), bombard.length(), bombard.width(), bombard.attack(), bombard.altitude(), bombard.interval(), bombard.damageMultiplier(), bombard.explosionDamage(), bombard.directDamage(), bombard.bombCount()));
      }
   }

   /**
    * Swaps in new bombard settings through Step.withBombard.
    */
   private void replaceBomb(GimmickDocument.Bombard bombard) {
      GimmickDocument.Step step = this.draft.steps().get(this.selected);
      this.selected = this.draft.replace(this.selected, step.withBombard(bombard));
   }

   /**
    * Commits pending text with error reporting; on success a typing snapshot becomes one undo
    * entry.
    */
   private boolean commit() {
      boolean valid = this.commit(true);
      if (valid && this.textUndo != null) {
         this.remember(this.textUndo);
         this.textUndo = null;
      }

      return valid;
   }

   /**
    * Applies all built inputs to the draft. Title and origin come first; with the origin as
    * subject that is all. Otherwise the compact form goes through GimmickWorldSettings and the
    * detailed form per step kind, with the bombard handled here. Any exception, from parsing,
    * validation or the tick limit, returns false and leaves later inputs unapplied; report decides
    * whether its message goes to the status line.
    */
   private boolean commit(boolean report) {
      try {
         if (this.fields.containsKey("title")) {
            this.draft.title(this.value("title"));
         }

         if (this.fields.containsKey("origin_x")) {
            GimmickDocument.Point previous = this.draft.origin();
            GimmickDocument.Point next = new GimmickDocument.Point(this.coordinate("origin_x", previous.x()), this.coordinate("origin_y", previous.y()), this.coordinate("origin_z", previous.z()));
            // The new origin is applied to the whole document through
            // GimmickEditorCoordinates.center with the current mode.
            this.draft.restoreEdited(GimmickEditorCoordinates.center(this.draft.document(), next, this.relativeCoordinates));
         }

         if (this.originSelected) {
            return true;
         }

         if (this.selected >= 0 && !this.precise && this.hasField("start_seconds")) {
            GimmickDocument.Step original = this.draft.steps().get(this.selected);
            // Retained values form the base and live inputs override them, so keys not built this
            // pass still reach GimmickWorldSettings.apply.
            Map<String, String> values = new LinkedHashMap<String, String>(this.resizedFields);

            for(Map.Entry<String, class_342> field : this.fields.entrySet()) {
               values.put(field.getKey(), GimmickEditorWidgets.get(field.getValue()));
            }

            // GimmickWorldSettings.apply turns the compact form's values into a new step; its
            // exceptions abort the commit.
            GimmickDocument.Step next = GimmickWorldSettings.apply(original, values);
            // At most 16 steps may share one tick; the step being edited is not counted against
            // itself.
            if (this.draft.steps().stream().filter((other) -> {
               return !other.id().equals(next.id()) && other.atTick() == next.atTick();
            }).count() >= 16L) {
               throw new IllegalArgumentException(tr("dwe.world.same_tick"));
            }

            GimmickCodec.decode(GimmickCodec.encode(new GimmickDocument(this.draft.title(), List.of(next), this.draft.origin())));
            if (!next.equals(original)) {
               this.selected = this.draft.replace(this.selected, next);
            }

            return true;
         }

         if (this.selected >= 0 && this.hasField("tick")) {
            if (this.draft.steps().get(this.selected).isNpc()) {
               this.commitNpc();
               return true;
            }

            if (this.draft.steps().get(this.selected).isFire()) {
               this.commitFire();
               return true;
            }

            if (this.draft.steps().get(this.selected).isSupport()) {
               this.commitSupport();
               return true;
            }

            GimmickDocument.Step step = this.draft.steps().get(this.selected);
            GimmickDocument.Bombard bombard = step.bombard();
            double tick = this.number("tick");
            double interval = this.number("interval");
            double count = this.value("bomb_count").isBlank() ? 0.0D : this.number("bomb_count");
            // Tick, interval and bomb count must be whole numbers; a blank count means 0.
            if (tick == Math.rint(tick) && interval == Math.rint(interval) && count == Math.rint(count)) {
               GimmickDocument.Step next = (new GimmickDocument.Step(step.id(), (int)tick, new GimmickDocument.Bombard(bombard.aircraft(), bombard.payload(), bombard.shape(), new GimmickDocument.Point(this.coordinate("x", bombard.position().x()), this.coordinate("y", bombard.position().y()), this.coordinate("z", bombard.position().z())), this.coordinate("heading", bombard.heading()), this.coordinate("length", bombard.length()), this.coordinate("width", bombard.width()), bombard.attack(), this.coordinate("altitude", bombard.altitude()), (int)interval, bombard.damageMultiplier(), this.damageValue("explosion_damage"), this.damageValue("direct_damage"), (int)count))).withLifetime(this.integerField("lifetime"));
               GimmickDocument check = new GimmickDocument(this.draft.title(), List.of(next));
               GimmickCodec.decode(GimmickCodec.encode(check));
               if (!next.equals(step)) {
                  this.selected = this.draft.replace(this.selected, next);
               }

               // The length input's field_22763 is refreshed right away so setting a bomb count
               // disables it without a rebuild.
               if (this.fields.containsKey("length")) {
                  this.fields.get("length").field_22763 = !bombard.shape().equals("point") && count == 0.0D;
               }

               return true;
            }

            throw new IllegalArgumentException(tr("dwe.gimmick.integer"));
         }

         return true;
      } catch (Exception bad) {
         if (report) {
            this.status = tr("dwe.gimmick.error", bad.getMessage());
         }

         return false;
      }
   }

   /**
    * Runs a structural change as one undo entry: commit pending text, stop any preview, snapshot,
    * run, record, note the selected step in navigation and rebuild. When commit fails the action
    * does not run; when the action throws, the error goes to the status line and no undo entry or
    * rebuild follows.
    */
   private void edit(Runnable action) {
      if (this.commit()) {
         this.disablePreview();
         GimmickDocument before = this.draft.document();

         try {
            action.run();
            this.remember(before);
            if (this.selected >= 0) {
               this.navigation.visit(this.draft.steps().get(this.selected).id());
            }

            this.rebuild();
         } catch (Exception bad) {
            this.status = tr("dwe.gimmick.error", bad.getMessage());
         }

      }
   }

   /**
    * Runs an action that would drop the draft: refused while a save is pending, routed through the
    * discard prompt when there are unsaved edits, run at once otherwise.
    */
   private void guard(Runnable action) {
      if (this.saves.pending()) {
         this.status = tr("dwe.gimmick.saving");
      } else if (this.draft.dirty()) {
         this.discardAction = action;
      } else {
         action.run();
      }

   }

   /**
    * Asks for the file list and catalogs unless a list request is already out.
    */
   private void requestFiles() {
      if (this.listRequest == null) {
         this.listRequest = UUID.randomUUID();
         this.requestStarted = System.nanoTime();
         GimmickPackets.list(this.listRequest);
         this.status = tr("dwe.gimmick.loading");
      }
   }

   /**
    * Opens the load flyout or, with as, the Save As flyout. Save As commits first so the saved
    * document contains the typed text, and does nothing if that fails.
    */
   private void openFiles(boolean as) {
      this.cancelDrag();
      this.cancelWorld();
      if (!as || this.commit()) {
         this.cloneOpen = false;
         this.saveAs = as;
         this.loadOpen = !as;
         this.loadWhenReady = false;
         this.preview = null;
         this.pickerName = "";
         this.fileScroll = 0;
         this.createQuery();
         this.requestFiles();
      }
   }

   private TaczNpcFireLoadFlyout.Layout flyout() {
      return TaczNpcFireLoadFlyout.layout(this.editorWidth(), this.editorHeight());
   }

   /**
    * New flyout query input of up to 64 characters, holding the current name for Save As and empty
    * otherwise; typing resets the list to the top.
    */
   private void createQuery() {
      TaczNpcFireLoadFlyout.Layout layout = this.flyout();
      this.query = new class_342(this.field_22793, layout.searchX() + 6, layout.searchY() + 4, layout.searchWidth() - 12, 12, TaczNpcFireText.literal(tr(this.saveAs ? "dwe.gimmick.name" : "dwe.gimmick.search")));
      GimmickEditorWidgets.initialize(this.query, 64, this.saveAs ? this.name : "", (value) -> {
         this.fileScroll = 0;
      });
   }

   /**
    * Flyout entries matching the query; the NPC catalog passes the term through
    * NpcCloneReference.search first.
    */
   private List<String> filtered() {
      String term = this.query == null ? "" : GimmickEditorWidgets.get(this.query);
      return TaczNpcFireLoadFlyout.filter(this.cloneOpen ? this.catalogItems() : this.files, this.cloneOpen && this.pickerKind.equals("npc") ? NpcCloneReference.search(term) : term);
   }

   /**
    * Picks a file and requests its contents. The pick is recorded even while another list or
    * preview request is out; that request's reply then asks for the current pick.
    */
   private void preview(String id) {
      this.pickerName = id;
      this.preview = null;
      if (this.previewRequest == null && this.listRequest == null) {
         this.previewRequest = UUID.randomUUID();
         this.requestStarted = System.nanoTime();
         GimmickPackets.load(this.previewRequest, id);
         this.status = tr("dwe.gimmick.loading");
      }
   }

   /**
    * Replaces the draft with the previewed file, converted through GimmickEditorCoordinates.load
    * with the current origin and mode. History, checks, drags and preview are reset, the camera is
    * framed on the new content, and name and revision come from the file. The catalog is requested
    * again if support weapons never arrived.
    */
   private void applyPreview() {
      if (this.preview != null) {
         this.disablePreview();
         this.playback.rewind();
         this.playhead = 0;
         this.worldUndo.clear();
         this.worldRedo.clear();
         this.checked.clear();
         this.textUndo = null;
         this.cancelWorld();
         this.originSelected = false;
         GimmickDocument loaded = GimmickEditorCoordinates.load(this.preview.document(), this.draft.origin(), this.relativeCoordinates);
         this.draft.load(loaded);
         this.timelineView.fit(this.draft.duration());
         this.resizedFields = Map.of();
         this.resizedFocus = "";
         this.worldCamera.frame(loaded, this.worldBounds(), this.editorWidth(), this.editorHeight());
         this.name = this.preview.id();
         this.revision = this.preview.revision();
         this.selected = this.draft.steps().isEmpty() ? -1 : 0;
         this.scroll = 0;
         this.loadWhenReady = false;
         this.loadOpen = false;
         this.rebuild();
         if (!this.supportCatalogReceived) {
            this.requestFiles();
         }

      }
   }

   /**
    * Sends the committed draft to be saved under id. Nothing is sent while another save, list or
    * preview request is pending or if the draft fails to encode and decode. The revision goes
    * along only when overwriting the loaded name, otherwise empty. The snapshot and edit
    * generation are kept so the reply can confirm exactly what was sent.
    */
   private void save(String id) {
      if (!this.saves.pending() && this.commit()) {
         if (this.listRequest == null && this.previewRequest == null) {
            try {
               GimmickDocument submitted = this.draft.document();
               String json = GimmickCodec.encode(submitted);
               GimmickCodec.decode(json);
               this.saveRequest = GimmickPackets.save(id, id.equals(this.name) ? this.revision : "", json);
               // saveNumber is incremented before begin, so each save gets a new number.
               this.saves.begin(this.saveNumber += 1L, System.nanoTime(), submitted);
               this.submittedGeneration = this.editGeneration;
               this.loadOpen = false;
               this.saveAs = false;
               this.pickerName = id;
               this.status = tr("dwe.gimmick.saving");
            } catch (Exception bad) {
               this.status = tr("dwe.gimmick.error", bad.getMessage());
            }
         } else {
            this.status = tr("dwe.gimmick.loading");
         }

      }
   }

   /**
    * Static entry for server replies: forwarded only when the open screen (field_1755) is a
    * gimmick editor whose stored connection equals what method_1562 returns now.
    */
   public static void receive(UUID request, String kind, String name, String revision, String json, boolean ok, String detail) {
      if (class_310.method_1551().field_1755 instanceof GimmickEditorScreen screen && screen.connection == class_310.method_1551().method_1562()) {
         screen.reply(request, kind, name, revision, json, ok, detail);
      }

   }

   /**
    * Rebuilds the vehicle to weapon-name map from "support_weapons", skipping invalid vehicle ids
    * and weapon keys. The catalog counts as received even when the map is unchanged. A changed map
    * rebuilds the screen only when the selected step is a support step, keeping typed text and any
    * flyout query.
    */
   private void updateSupportWeapons(JsonObject catalog) {
      if (catalog.has("support_weapons")) {
         Map<String, Map<String, String>> next = new HashMap<String, Map<String, String>>();

         for(Map.Entry<String, JsonElement> vehicle : catalog.getAsJsonObject("support_weapons").entrySet()) {
            if (AirSupportCatalog.validId(vehicle.getKey())) {
               Map<String, String> weapons = new HashMap<String, String>();

               for(Map.Entry<String, JsonElement> weapon : vehicle.getValue().getAsJsonObject().entrySet()) {
                  if (GimmickDocument.VehicleSupport.validWeaponKey(weapon.getKey())) {
                     weapons.put(weapon.getKey(), weapon.getValue().getAsString());
                  }
               }

               next.put(vehicle.getKey(), Map.copyOf(weapons));
            }
         }

         this.supportCatalogReceived = true;
         // Equal maps leave the screen as it is.
         if (this.supportWeapons.equals(next)) {
            return;
         }

         this.supportWeapons = Map.copyOf(next);
         if (!this.originSelected && this.selected >= 0 && this.draft.steps().get(this.selected).isSupport()) {
            this.retainFieldText();
            if (this.query != null && (this.loadOpen || this.saveAs || this.cloneOpen)) {
               this.resizedQuery = GimmickEditorWidgets.get(this.query);
            }

            this.rebuild();
         }
      }

   }

   /**
    * Handles one reply by kind. Each kind checks its request id and returns on a mismatch, so late
    * or unrelated replies are ignored. Any exception, such as malformed JSON, cancels
    * loadWhenReady, shows the error and logs a warning.
    */
   private void reply(UUID request, String kind, String id, String rev, String json, boolean ok, String detail) {
      try {
         if (kind.equals("sim") || kind.equals("simend")) {
            if (!request.equals(this.simulationId)) {
               return;
            }

            // A successful "sim" reply carries the simulation's start tick in the revision
            // argument; "simend" or a failure ends preview mode and rewinds.
            if (!kind.equals("simend") && ok) {
               this.simulationPending = false;
               this.simulationStartedTick = Long.parseLong(rev);
               this.playback.rewind();
               this.status = tr("dwe.simulation.running");
            } else {
               this.simulationId = null;
               this.simulationPending = this.simulationStopping = false;
               this.previewMode = false;
               this.playback.rewind();
               this.playhead = 0;
               this.status = tr(ok ? "dwe.simulation.stopped" : "dwe.gimmick.error", detail);
            }

            this.rebuild();
            return;
         }

         if (kind.equals("run")) {
            if (!request.equals(this.runRequest)) {
               return;
            }

            this.runRequest = null;
            this.status = tr(ok ? "dwe.gimmick.running" : "dwe.gimmick.error", ok ? id : detail);
            return;
         }

         if (kind.equals("save")) {
            if (!request.equals(this.saveRequest)) {
               return;
            }

            // finish returns empty unless this reply matches the current save number.
            Optional<GimmickDocument> submitted = this.saves.finish(this.saveNumber);
            if (submitted.isEmpty()) {
               return;
            }

            // On success the draft is confirmed as the submitted snapshot, not the current one,
            // and the id is added to the sorted file list if new.
            if (ok) {
               this.name = id;
               this.revision = rev;
               this.draft.confirmed(submitted.get());
               // Edits made while the save was in flight keep the draft dirty.
               if (this.editGeneration != this.submittedGeneration) {
                  this.draft.edited();
               }

               this.status = tr("dwe.gimmick.saved", id);
               // files may be an unmodifiable list from a list reply, so it is copied before
               // adding.
               this.files = new ArrayList<String>(this.files);
               if (!this.files.contains(id)) {
                  this.files.add(id);
               }

               this.files = this.files.stream().sorted().toList();
            } else {
               this.status = tr("dwe.gimmick.error", detail);
            }
            return;
         }

         if (kind.equals("list")) {
            if (!request.equals(this.listRequest)) {
               return;
            }

            this.listRequest = null;
            if (!ok) {
               this.status = tr("dwe.gimmick.error", detail);
               return;
            }

            JsonObject catalog = JsonParser.parseString(json).getAsJsonObject();
            JsonArray array = catalog.getAsJsonArray("files");
            List<String> ids = new ArrayList<String>();
            // A list with more than 4096 files fails the whole reply.
            if (array.size() > 4096) {
               throw new IllegalArgumentException("File list limit");
            }

            for(JsonElement element : array) {
               ids.add(GimmickStorage.id(element.getAsString()));
            }

            this.files = List.copyOf(ids);
            Map<String, List<String>> pairs = new LinkedHashMap<String, List<String>>();

            // Payload lists keep only entries where both the aircraft id and the payload id are
            // valid; an invalid aircraft stays as a key with an empty list.
            for(Map.Entry<String, JsonElement> entry : catalog.getAsJsonObject("payloads").entrySet()) {
               List<String> payloads = new ArrayList<String>();

               for(JsonElement value : entry.getValue().getAsJsonArray()) {
                  if (AirSupportCatalog.validId(entry.getKey()) && AirSupportCatalog.validId(value.getAsString())) {
                     payloads.add(value.getAsString());
                  }
               }

               pairs.put(entry.getKey(), List.copyOf(payloads));
            }

            this.nativePayloads = Map.copyOf(pairs);
            // Fire-support keys are kept sorted by the TreeMap.
            Map<String, List<String>> guns = new TreeMap<String, List<String>>();
            if (catalog.has("fire_weapons")) {
               for(Map.Entry<String, JsonElement> entry : catalog.getAsJsonObject("fire_weapons").entrySet()) {
                  List<String> keys = new ArrayList<String>();

                  for(JsonElement value : entry.getValue().getAsJsonArray()) {
                     keys.add(value.getAsString());
                  }

                  guns.put(entry.getKey(), List.copyOf(keys));
               }
            }

            this.fireWeapons = Map.copyOf(guns);
            List<String> vehicles = new ArrayList<String>();
            // Without "support_vehicles" the ground fire vehicles are used, e.g. "ground/tank"
            // gives "tank" after the 7-character prefix is cut.
            if (catalog.has("support_vehicles")) {
               JsonArray entries = catalog.getAsJsonArray("support_vehicles");
               if (entries.size() > 4096) {
                  throw new IllegalArgumentException("Vehicle list limit");
               }

               for(JsonElement entry : entries) {
                  if (AirSupportCatalog.validId(entry.getAsString())) {
                     vehicles.add(entry.getAsString());
                  }
               }
            } else {
               vehicles.addAll(this.fireWeapons.keySet().stream().filter((key) -> {
                  return key.startsWith("ground/");
               }).map((key) -> {
                  return key.substring(7);
               }).toList());
            }

            this.supportVehicles = vehicles.stream().distinct().sorted().toList();
            this.updateSupportWeapons(catalog);
            List<String> clones = new ArrayList<String>();
            if (catalog.has("npc_clones")) {
               for(JsonElement element : catalog.getAsJsonArray("npc_clones")) {
                  // At most 4096 valid clone ids are kept; invalid ones are skipped.
                  if (clones.size() < 4096 && GimmickCodec.validCloneId(element.getAsString())) {
                     clones.add(element.getAsString());
                  }
               }
            }

            this.npcClones = List.copyOf(clones);
            this.status = tr("dwe.gimmick.files", this.files.size());
            // A pick made while this list request was out is requested now.
            if (this.loadOpen && !this.pickerName.isEmpty()) {
               this.preview(this.pickerName);
            }
            return;
         }

         // Remaining replies are file previews.
         if (!request.equals(this.previewRequest)) {
            return;
         }

         this.previewRequest = null;
         // A reply for an outdated pick: request the current one instead.
         if (!id.equals(this.pickerName)) {
            if (this.loadOpen && !this.pickerName.isEmpty()) {
               this.preview(this.pickerName);
            }
            return;
         }

         if (!ok) {
            this.status = tr("dwe.gimmick.error", detail);
            return;
         }

         // A decoding failure throws into the catch below; the summary reports the step count and
         // the tick of the last step in the list.
         GimmickDocument document = GimmickCodec.decode(json);
         this.preview = new GimmickStorage.Loaded(id, rev, json, document);
         this.status = tr("dwe.gimmick.summary", document.steps().size(), document.steps().isEmpty() ? 0 : document.steps().get(document.steps().size() - 1).atTick());
         // Applied at once when the pick came with an opening file or a Load press.
         if (this.loadOpen && this.loadWhenReady) {
            this.applyPreview();
         }
      } catch (Exception bad) {
         this.loadWhenReady = false;
         this.status = tr("dwe.gimmick.error", bad.getMessage());
         TaczNpcFireMod.warn("DWE gimmick editor " + kind + " reply failed for " + id + ": " + bad);
      }
   }

   /**
    * Per-tick upkeep. A simulation start pending over 45 seconds is stopped. The camera moves only
    * when no overlay is open and no input has focus. In preview the playhead follows the world
    * tick minus the start tick. A row drag near the list's top or bottom edge scrolls one row per
    * 100 ms. Saves expire after 45 seconds; list, preview and run requests after 35.
    */
   public void method_25393() {
      // nanoTime differences are in nanoseconds, so 45000000000 is 45 seconds.
      if (this.simulationPending && !this.simulationStopping && System.nanoTime() - this.simulationRequestedAt > 45000000000L) {
         this.disablePreview();
         this.status = tr("dwe.gimmick.timeout");
      }

      this.worldCamera.tick(!this.modal() && !this.fields.values().stream().anyMatch(class_339::method_25370));
      if (this.previewMode) {
         if (!this.simulationPending && !this.simulationStopping && class_310.method_1551().field_1687 != null) {
            this.playback.seek(Math.max(0L, class_310.method_1551().field_1687.method_8510() - this.simulationStartedTick), Integer.MAX_VALUE);
         }

         this.playhead = (int)Math.min(72000.0D, this.playback.tick());
         this.refreshPlaybackControls();
      }

      // Auto-scroll the step list while a row is dragged near its top or bottom edge.
      if (this.rowDrag && this.dragActive && System.nanoTime() >= this.nextDragScroll && inside(22, this.listTop() - 4, this.listWidth(), this.listHeight() + 4, this.dragX, this.dragY)) {
         // Within 16 pixels of the top scrolls up, within 18 of the bottom scrolls down, and the
         // insertion gap is recomputed for the new scroll.
         int delta = this.dragY < (double)(this.listTop() + 16) ? -1 : (this.dragY > (double)(this.listTop() + this.listHeight() - 18) ? 1 : 0);
         if (delta != 0) {
            this.scroll = Math.max(0, Math.min(Math.max(0, this.draft.steps().size() - this.rows()), this.scroll + delta));
            this.updateInsertion(this.dragY);
            this.nextDragScroll = System.nanoTime() + 100000000L;
         }
      }

      if (this.saves.expire(System.nanoTime(), 45000000000L)) {
         this.status = tr("dwe.gimmick.timeout");
      }

      // One shared start time covers all three requests, so a newer request restarts the clock for
      // the older ones.
      if ((this.listRequest != null || this.previewRequest != null || this.runRequest != null) && System.nanoTime() - this.requestStarted > 35000000000L) {
         this.previewRequest = this.listRequest = this.runRequest = null;
         this.status = tr("dwe.gimmick.timeout");
      }

   }

   /**
    * Before the superclass applies the new size, the popup and drags are dropped and input and
    * query text are retained so the rebuild at the new size can restore them.
    */
   public void method_25410(class_310 minecraft, int width, int height) {
      this.closeChoices();
      this.cancelDrag();
      this.cancelWorld();
      this.retainFieldText();
      this.resizing = GimmickEditorLayout.Split.NONE;
      this.resizedQuery = !this.loadOpen && !this.saveAs && !this.cloneOpen || this.query == null ? null : GimmickEditorWidgets.get(this.query);
      super.method_25423(minecraft, width, height);
   }

   public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
   }

   /**
    * Draws the editor in its own coordinate space scaled by scale(). Layers run: bars, docks and
    * captions, list, world, timeline, splitters, inspector form, input frames, widgets, dropdown
    * arrows, field notes and status line, then at most one overlay: popup, discard prompt, drag
    * ghost, tooltip, or flyout.
    */
   public void method_25394(class_332 graphics, int rawX, int rawY, float tick) {
      double scale = this.scale();
      int x = (int)this.mouseX(rawX);
      int y = (int)this.mouseY(rawY);
      graphics.method_51448().method_22903();
      graphics.method_51448().method_22905((float)scale, (float)scale, 1.0F);
      graphics.method_25294(0, 0, this.editorWidth(), 82, -15656928);
      graphics.method_25294(0, this.editorHeight() - 22, this.editorWidth(), this.editorHeight(), -15656928);
      graphics.method_51448().method_22904(this.offsetX(), this.offsetY(), 0.0);
      this.panel(graphics, GimmickEditorLayout.DOCUMENT, "");
      this.dock(graphics, GimmickEditorLayout.Split.LIST, "dwe.world.tools");
      GimmickEditorLayout.Rect preview = this.layout().preview();
      graphics.method_49601(preview.x(), preview.y(), preview.width(), preview.height(), -12959926);
      graphics.method_25294(preview.x(), preview.y(), preview.right(), preview.y() + 22, -15656928);
      graphics.method_25294(preview.x(), preview.bottom() - this.worldFooterHeight(), preview.right(), preview.bottom(), -15656928);
      // The viewport caption shows the playback time in preview and the viewport title otherwise.
      this.listCaption.draw(graphics, this.field_22793, this.previewMode ? this.previewTime(this.playback.tick()) : tr("dwe.world.viewport"), preview.x() + 8, preview.y() + 7, this.cameraControls().captionWidth(), x, y, -1511688);
      this.dock(graphics, GimmickEditorLayout.Split.INSPECTOR, "dwe.gimmick.inspector");
      this.dock(graphics, GimmickEditorLayout.Split.TIMELINE, "dwe.gimmick.timeline");
      // Title bar text with the file name or "untitled", plus an asterisk when the draft is dirty.
      this.text(graphics, tr("dwe.gimmick.title") + " / " + (this.name.isEmpty() ? tr("dwe.gimmick.untitled") : this.name) + (this.draft.dirty() ? " *" : ""), 242, 22, this.editorWidth() - 294);
      if (this.panels.open(GimmickEditorLayout.Split.TIMELINE)) {
         GimmickEditorLayout.Rect value = this.timelineControls().value();
         String label = GimmickWorldSettings.seconds(this.timelineView.span(this.timelineDuration())) + "s";
         this.rawText(graphics, label, value.x() + (value.width() - this.field_22793.method_1727(label)) / 2, value.y() + 6, value.width());
      }

      GimmickEditorLayout.Rect speed = this.cameraControls().value();
      String speedText = this.worldCamera.speedLabel();
      this.rawText(graphics, speedText, speed.x() + (speed.width() - this.field_22793.method_1727(speedText)) / 2, speed.y() + 6, speed.width());
      GimmickDocumentBar.Layout document = this.docBar();
      GimmickEditorLayout.Rect titleLabel = document.titleLabel();
      this.rawText(graphics, tr("dwe.gimmick.title_label"), titleLabel.x(), 58, titleLabel.width());
      if (this.panels.open(GimmickEditorLayout.Split.LIST)) {
         this.renderList(graphics, x, y);
      }

      this.renderWorld(graphics, x, y, tick);
      if (this.panels.open(GimmickEditorLayout.Split.TIMELINE)) {
         this.renderTimeline(graphics, x, y);
      }

      this.renderSplitters(graphics, x, y);
      if (this.panels.open(GimmickEditorLayout.Split.INSPECTOR)) {
         this.inspectorForm.render(graphics);
      }

      // While an overlay or drag is active, widgets get a far-off pointer so they show no hover.
      boolean modal = this.modal();
      int widgetX = modal || this.dragActive ? -100000 : x;
      int widgetY = modal || this.dragActive ? -100000 : y;

      for(GimmickEditorScreen.FieldFrame frame : this.frames) {
         boolean clipped = this.inspectorFields.contains(frame.key());
         if (clipped) {
            this.inspectorForm.clip(graphics);
         }

         // Inspector input frames are clipped to the form; each frame reflects its input's focus
         // and field_22763 state.
         TaczNpcFireUiTheme.drawInputFrame(graphics, frame.x(), frame.y(), frame.width(), 18, this.fields.get(frame.key()).method_25370(), this.fields.get(frame.key()).field_22763);
         if (clipped) {
            graphics.method_44380();
         }
      }

      this.renderEditorWidgets(graphics, widgetX, widgetY, tick);

      // Small arrow marking each dropdown button.
      for(GimmickEditorScreen.Dropdown dropdown : this.dropdowns) {
         // Arrows of dropdowns at or right of the inspector's x are clipped to the form.
         boolean clipped = dropdown.x() >= this.layout().inspector().x();
         if (clipped) {
            this.inspectorForm.clip(graphics);
         }

         int arrowX = dropdown.x() + dropdown.width() - 10;
         int arrowY = dropdown.y() + 9;
         graphics.method_25294(arrowX - 2, arrowY - 1, arrowX + 3, arrowY, -2039584);
         graphics.method_25294(arrowX - 1, arrowY, arrowX + 2, arrowY + 1, -2039584);
         graphics.method_25294(arrowX, arrowY + 1, arrowX + 1, arrowY + 2, -2039584);
         if (clipped) {
            graphics.method_44380();
         }
      }

      // For a line or area bombard with an explicit bomb count, the length input is covered by the
      // count note, matching its disabled state.
      if (this.fields.containsKey("length") && this.selected >= 0 && !this.draft.steps().get(this.selected).isNpc() && !this.draft.steps().get(this.selected).isSupport() && !this.draft.steps().get(this.selected).isFire() && this.draft.steps().get(this.selected).bombard().bombCount() > 0 && !this.draft.steps().get(this.selected).bombard().shape().equals("point")) {
         for(GimmickEditorScreen.FieldFrame frame : this.frames) {
            if (frame.key().equals("length")) {
               this.inspectorForm.clip(graphics);
               GimmickEditorSurface.panel(graphics, frame.x(), frame.y(), frame.width(), 18);
               this.rawText(graphics, tr("dwe.gimmick.count_native"), frame.x() + 4, frame.y() + 5, frame.width() - 8);
               graphics.method_44380();
            }
         }
      }

      // Placeholder text for blank optional fields.
      for(String key : List.of("explosion_damage", "direct_damage", "bomb_count")) {
         if (this.fields.containsKey(key)) {
            class_342 field = this.fields.get(key);
            // Blank, unfocused optional inputs show a note: inherited damage, or the native bomb
            // count.
            if (GimmickEditorWidgets.get(field).isBlank() && !field.method_25370()) {
               for(GimmickEditorScreen.FieldFrame frame : this.frames) {
                  if (frame.key.equals(key)) {
                     this.inspectorForm.clip(graphics);
                     this.rawText(graphics, tr(key.equals("bomb_count") ? "dwe.gimmick.count_native" : "dwe.gimmick.damage_inherited"), frame.x + 4, frame.y + 5, frame.width - 8);
                     graphics.method_44380();
                  }
               }
            }
         }
      }

      // The status line shows drag help while a drag is active.
      this.text(graphics, this.dragActive ? tr(this.rowDrag ? "dwe.gimmick.help.row_drag" : "dwe.gimmick.help.time_drag") : this.status, 16, this.editorHeight() - 14, this.editorWidth() - 32);
      if (this.choicesOpen()) {
         this.renderChoices(graphics, x, y);
      } else if (!this.loadOpen && !this.saveAs && !this.cloneOpen) {
         // Discard prompt: darkens the editor and draws the dialog at z 1200; its buttons sit at
         // fixed positions matching the hit tests in the press handler.
         if (this.discardAction != null) {
            graphics.method_51452();
            graphics.method_25294(0, 0, this.editorWidth(), this.editorHeight(), 1879773466);
            graphics.method_51452();
            graphics.method_51448().method_22903();
            graphics.method_51448().method_46416(0.0F, 0.0F, 1200.0F);
            GimmickEditorSurface.panel(graphics, 232, 150, 400, 120);
            graphics.method_51452();
            this.text(graphics, tr("dwe.gimmick.discard"), 248, 170, 368);
            TaczNpcFireUiTheme.drawFlatButton(graphics, this.field_22793, 360, 226, 100, 20, tr("dwe.gimmick.cancel"), inside(360, 226, 100, 20, x, y), true);
            TaczNpcFireUiTheme.drawFlatButton(graphics, this.field_22793, 472, 226, 144, 20, tr("dwe.gimmick.discard_action"), inside(472, 226, 144, 20, x, y), true);
            graphics.method_51452();
            graphics.method_51448().method_22909();
         } else if (this.dragActive) {
            this.renderDrag(graphics);
         } else if (this.worldGhost == null && this.worldOriginBefore == null && !this.worldLooking && this.panButton < 0 && this.resizing == GimmickEditorLayout.Split.NONE && !this.worldBadges.renderHover(graphics, this.field_22793, x, y, this.editorWidth(), this.editorHeight())) {
            if (this.hoveredWorldHandle != null && this.selected >= 0) {
               TaczNpcFireUiTheme.drawTextTooltip(graphics, this.field_22793, tr("dwe.world.handle." + this.hoveredWorldHandle.name().toLowerCase(Locale.ROOT)), x, y, this.editorWidth(), this.editorHeight());
            } else {
               this.help.renderHover(graphics, this.field_22793, x, y, this.editorWidth(), this.editorHeight());
            }
         }
      } else {
         // Flyout title and context line depend on its use: catalog kind, Save As with name help,
         // or load with the pick and status. The action button is enabled for Save As by a
         // non-blank name, otherwise by a pick.
         String context;
         if (this.cloneOpen) {
            context = tr("dwe.world.catalog." + this.pickerKind);
         } else if (this.saveAs) {
            context = this.status + " / " + tr("dwe.gimmick.name_help");
         } else {
            context = this.pickerName.isEmpty() ? this.status + " / " + tr("dwe.gimmick.path") : this.pickerName + " / " + this.status;
         }

         GimmickFileFlyout.render(graphics, this.field_22793, this.flyout(), tr(this.cloneOpen ? "dwe.world.catalog." + this.pickerKind : (this.saveAs ? "dwe.gimmick.save_as" : "dwe.gimmick.load")), context, tr("dwe.gimmick.search"), this.query, this.filtered(), this.pickerName, this.fileScroll, tr(this.cloneOpen ? "dwe.gimmick.no_clones" : "dwe.gimmick.empty_files"), tr("dwe.gimmick.cancel"), tr(this.cloneOpen ? "dwe.gimmick.select" : (this.saveAs ? "dwe.topbar.save" : "dwe.topbar.load")), this.saveAs ? !GimmickEditorWidgets.get(this.query).isBlank() : !this.pickerName.isEmpty(), x, y, tick);
      }

      graphics.method_51448().method_22909();
   }

   /**
    * Draws a panel over the rectangle mapped through layout().zone.
    */
   private void panel(class_332 graphics, GimmickEditorLayout.Rect rect, String ignored) {
      GimmickEditorLayout.Rect zone = this.zone(rect);
      GimmickEditorSurface.panel(graphics, zone.x(), zone.y(), zone.width(), zone.height());
   }

   private void section(class_332 graphics, GimmickEditorLayout.Rect rect, String key) {
      GimmickEditorLayout.Rect zone = this.zone(rect);
      GimmickEditorSurface.panel(graphics, zone.x(), zone.y(), zone.width(), zone.height());
      this.rawText(graphics, tr(key), zone.x() + 10, zone.y() + 6, zone.width() - 20);
   }

   /**
    * Draws each splitter; while a flyout or the discard prompt is open the pointer is moved far
    * off so no bar shows hover.
    */
   private void renderSplitters(class_332 graphics, int x, int y) {
      if (this.loadOpen || this.saveAs || this.cloneOpen || this.discardAction != null) {
         y = -10000;
         x = -10000;
      }

      GimmickEditorLayout.Frame frame = this.layout();

      for(GimmickEditorLayout.Split split : GimmickEditorLayout.Split.values()) {
         if (split != GimmickEditorLayout.Split.NONE) {
            GimmickEditorLayout.Rect bar = frame.bar(split);
            GimmickResizeBar.draw(graphics, bar, split == GimmickEditorLayout.Split.TIMELINE, bar.contains(x, y), this.resizing == split);
         }
      }

   }

   /**
    * Copies all built inputs' text over previously retained text, notes the selected step's id so
    * build() can tell whether the text still applies, and records the focused input and its
    * cursor.
    */
   private void retainFieldText() {
      Map<String, String> copy = new LinkedHashMap<String, String>(this.resizedFields);
      this.resizedSubject = this.selected >= 0 && this.selected < this.draft.steps().size() ? this.draft.steps().get(this.selected).id() : null;

      for(Map.Entry<String, class_342> entry : this.fields.entrySet()) {
         copy.put(entry.getKey(), GimmickEditorWidgets.get(entry.getValue()));
         if (entry.getValue().method_25370()) {
            this.resizedFocus = entry.getKey();
            this.resizedCursor = GimmickEditorWidgets.cursor(entry.getValue());
         }
      }

      this.resizedFields = copy;
   }

   /**
    * Text at x of 694 or more is placed in the inspector through ix and wrapped to iw's width with
    * 10-pixel lines; other text is trimmed to one line.
    */
   private void text(class_332 graphics, String text, int x, int y, int width) {
      if (x >= 694) {
         int wrapWidth = this.iw(x, width);
         int lineY = y;

         for(class_5481 line : this.field_22793.method_1728(TaczNpcFireText.literal(text), wrapWidth)) {
            graphics.method_35720(this.field_22793, line, this.ix(x), lineY, -1511688);
            lineY += 10;
         }
      } else {
         this.rawText(graphics, text, x, y, width);
      }

   }

   /**
    * One line of text trimmed to width.
    */
   private void rawText(class_332 graphics, String text, int x, int y, int width) {
      graphics.method_51433(this.field_22793, TaczNpcFireUiTheme.trim(this.field_22793, text, width), x, y, -1511688, false);
   }

   /**
    * Half-open hit test: left and top edges are inside, right and bottom edges outside.
    */
   private static boolean inside(int x, int y, int w, int h, double mx, double my) {
      return mx >= x && mx < x + w && my >= y && my < y + h;
   }

   private String seconds() {
      try {
         return tr("dwe.gimmick.seconds", GimmickEditorNumbers.seconds(this.number("tick")));
      } catch (RuntimeException invalid) {
         return "";
      }
   }

   /**
    * List and badge label: start time in seconds, translated shape and short vehicle label.
    */
   private String stepLabel(GimmickDocument.Step step) {
      return GimmickWorldSettings.seconds(step.atTick()) + "s / " + tr("dwe.gimmick.shape." + step.shape()) + " / " + shortLabel(step.vehicle());
   }

   /**
    * Draws the tool rows (from y 108, 20 apart), the select-all header at y 258 with its checkbox
    * ticked when every step is checked, then the visible step rows from scroll. scroll is clamped
    * here too because steps can disappear between frames.
    */
   private void renderList(class_332 graphics, int x, int y) {
      for(int i = 0; i < WORLD_TOOLS.length; ++i) {
         int rowY = 108 + i * 20;
         TaczNpcFireUiTheme.drawSelectableListRow(graphics, 22, rowY, this.listWidth(), 19, this.worldTool.equals(WORLD_TOOLS[i]), inside(22, rowY, this.listWidth(), 19, x, y));
         GimmickActionIcons.draw(graphics, GimmickActionIcons.tool(WORLD_TOOLS[i]), 25, rowY + 1);
         this.listCaption.draw(graphics, this.field_22793, tr("dwe.world.tool." + WORLD_TOOLS[i]), 46, rowY + 5, this.listWidth() - 30, x, y, -1511688);
      }

      int total = this.draft.steps().size();
      this.scroll = Math.max(0, Math.min(this.scroll, Math.max(0, total - this.rows())));
      TaczNpcFireUiTheme.drawCheckbox(graphics, 25, 258, total > 0 && this.checked.size() == total, total > 0);
      this.rawText(graphics, tr("dwe.gimmick.steps"), 45, 260, this.listWidth() - 25);
      graphics.method_25294(22, 274, 22 + this.listWidth(), 275, -9865340);

      for(int row = 0; row < this.rows() && this.scroll + row < total; ++row) {
         int index = this.scroll + row;
         int rowY = this.listTop() + row * 20;
         GimmickDocument.Step step = this.draft.steps().get(index);
         TaczNpcFireUiTheme.drawSelectableListRow(graphics, 22, rowY, this.listWidth(), 19, index == this.selected, inside(22, rowY, this.listWidth(), 19, x, y));
         TaczNpcFireUiTheme.drawCheckbox(graphics, 25, rowY + 4, this.checked.contains(step.id()), true);
         GimmickActionIcons.draw(graphics, GimmickActionIcons.action(step), 43, rowY + 1);
         this.listCaption.draw(graphics, this.field_22793, this.stepLabel(step), 64, rowY + 5, this.listWidth() - 48, x, y, -1511688);
      }

      graphics.method_25294(40, this.listTop(), 41, this.listTop() + this.listHeight(), -11181710);
      if (total > this.rows() && this.rows() > 0) {
         // Thumb height is proportional to the visible share, at least 16; e.g. 10 rows in 200
         // pixels over 40 steps gives 50 pixels, and at scroll 15 of 30 the thumb sits 75 pixels
         // down.
         int height = Math.max(16, this.listHeight() * this.rows() / total);
         int top = this.listTop() + (this.listHeight() - height) * this.scroll / (total - this.rows());
         TaczNpcFireUiTheme.drawScrollbar(graphics, 24 + this.listWidth(), this.listTop(), 6, this.listHeight(), top, height, this.listDragging);
      }

      if (total == 0) {
         this.text(graphics, tr("dwe.gimmick.empty_steps"), 28, this.listTop() + 14, this.listWidth() - 12);
      }

      if (this.rowDrag && this.dragActive && inside(22, this.listTop(), this.listWidth(), this.listHeight(), this.dragX, this.dragY)) {
         // Insertion line for a row drag, drawn at the row gap and clamped to the list.
         int marker = Math.max(this.listTop(), Math.min(this.listTop() + this.listHeight(), this.listTop() + (this.dragInsertion - this.scroll) * 20));
         graphics.method_25294(22, marker - 1, 22 + this.listWidth(), marker + 1, -5767312);
      }

   }

   /**
    * Draws the timeline: second labels and grid lines, three lane backgrounds, step markers, the
    * playhead and a timeline drag preview.
    */
   private void renderTimeline(class_332 graphics, int x, int y) {
      GimmickEditorLayout.Rect timeline = this.layout().timeline();
      int top = timeline.y() + 42;
      int span = this.timelineView.span(this.timelineDuration());
      int start = this.timelineView.offset();
      int interval = this.timelineView.interval(this.timelineDuration(), this.trackWidth());
      int previousLabelRight = Integer.MIN_VALUE;

      // The first grid line is the first multiple of interval at or after start, e.g. start 130
      // and interval 100 give 200.
      for(int tick = (start + interval - 1) / interval * interval; tick <= start + span; tick += interval) {
         int tickX = this.timeX(tick, this.draft.duration());
         String label = GimmickWorldSettings.seconds(tick) + "s";
         int labelWidth = this.field_22793.method_1727(label);
         // Labels near the right edge are pulled left to stay inside the track.
         int labelX = Math.min(tickX, timeline.right() - 11 - labelWidth);
         // Skip labels that would overlap the previous one.
         if (labelX >= previousLabelRight + 6) {
            this.rawText(graphics, label, labelX, timeline.y() + 26, labelWidth);
            previousLabelRight = labelX + labelWidth;
         }

         graphics.method_25294(tickX, top - 2, tickX + 1, timeline.bottom() - 4, 1144672869);
      }

      String[] shapes = new String[]{"npc", "support", "area"};

      for(int i = 0; i < shapes.length; ++i) {
         int laneY = top + i * this.laneHeight();
         this.rawText(graphics, tr(i == 2 ? "dwe.world.bombing_lane" : "dwe.gimmick.shape." + shapes[i]), timeline.x() + 10, laneY + 1, 64);
         graphics.method_25294(this.trackLeft(), laneY, timeline.right() - 11, laneY + this.laneHeight() - 1, 1141970976);
      }

      // Keep one marker per 22-pixel bin and lane so dense timelines stay readable.
      int[][] bins = new int[3][Math.max(1, this.trackWidth() / 22)];

      for(int[] bin : bins) {
         Arrays.fill(bin, -1);
      }

      for(int i = 0; i < this.draft.steps().size(); ++i) {
         GimmickDocument.Step step = this.draft.steps().get(i);
         if (i != this.selected && this.timelineView.visible(step.atTick(), this.timelineDuration())) {
            int bin = Math.min(bins[0].length - 1, Math.max(0, (this.timeX(step.atTick(), 0) - this.trackLeft()) / 22));
            // A later step in the same bin replaces the earlier one; the selected step is skipped
            // here and drawn on top afterwards.
            bins[this.lane(step.shape())][bin] = i;
         }
      }

      for(int[] bin : bins) {
         for(int index : bin) {
            if (index >= 0) {
               this.marker(graphics, this.draft.steps().get(index), false);
            }
         }
      }

      if (this.selected >= 0 && this.selected < this.draft.steps().size()) {
         GimmickDocument.Step step = this.draft.steps().get(this.selected);
         // While the selected step is time-dragged, its marker is drawn at the drag tick.
         this.marker(graphics, this.timeDrag && this.dragActive ? step.at(this.dragTick) : step, true);
      }

      if (this.timelineView.visible(this.playhead, this.timelineDuration())) {
         int playheadX = this.timeX(this.playhead, 0);
         graphics.method_25294(playheadX, top - 2, playheadX + 1, timeline.bottom() - 3, -17296);
      }

      if (this.timeDrag && this.dragActive && this.timelineView.visible(this.dragTick, this.timelineDuration())) {
         int dragLineX = this.timeX(this.dragTick, 0);
         graphics.method_25294(dragLineX, top - 2, dragLineX + 1, timeline.bottom() - 3, -17296);
         this.rawText(graphics, GimmickWorldSettings.seconds(this.dragTick) + "s", Math.max(this.trackLeft(), Math.min(timeline.right() - 126, dragLineX + 5)), timeline.y() + 6, 48);
      }

   }

   /**
    * Draws one marker in its lane: a boxed 16-pixel icon when lanes are at least 18 pixels tall,
    * otherwise a small coloured square; selected markers get an outline.
    */
   private void marker(class_332 graphics, GimmickDocument.Step step, boolean selected) {
      if (this.timelineView.visible(step.atTick(), this.timelineDuration())) {
         int markerX = this.timeX(step.atTick(), this.draft.duration());
         int markerY = this.layout().timeline().y() + 42 + this.lane(step.shape()) * this.laneHeight() + this.laneHeight() / 2 - 1;
         GimmickActionIcons.Kind kind = GimmickActionIcons.action(step);
         if (this.laneHeight() >= 18) {
            graphics.method_25294(markerX - 9, markerY - 9, markerX + 10, markerY + 10, -15722464);
            GimmickActionIcons.draw(graphics, kind, markerX - 8, markerY - 8);
            if (selected) {
               graphics.method_49601(markerX - 10, markerY - 10, 21, 21, -5767312);
            }
         } else {
            graphics.method_25294(markerX - 3, markerY - 3, markerX + 4, markerY + 4, selected ? -5767312 : GimmickActionIcons.color(kind));
            if (selected) {
               graphics.method_49601(markerX - 4, markerY - 4, 9, 9, -5767312);
            }
         }

      }
   }

   /**
    * Floating copy of the dragged row near the pointer at z 700, kept inside the editor.
    */
   private void renderDrag(class_332 graphics) {
      if (this.rowDrag && this.dragSource >= 0) {
         int x = Math.max(2, Math.min(this.editorWidth() - 184, (int)this.dragX - 24));
         int y = Math.max(2, Math.min(this.editorHeight() - 22, (int)this.dragY - 10));
         graphics.method_51448().method_22903();
         graphics.method_51448().method_46416(0.0F, 0.0F, 700.0F);
         TaczNpcFireUiTheme.drawSelectableListRow(graphics, x, y, 178, 20, true, true);
         GimmickActionIcons.draw(graphics, GimmickActionIcons.action(this.draft.steps().get(this.dragSource)), x + 3, y + 1);
         this.listCaption.draw(graphics, this.field_22793, this.stepLabel(this.draft.steps().get(this.dragSource)), x + 25, y + 5, 147, (int)this.dragX, (int)this.dragY, -1511688);
         graphics.method_51448().method_22909();
      }
   }

   /**
    * Ends any row or timeline drag without applying it.
    */
   private void cancelDrag() {
      this.dragActive = false;
      this.rowDrag = this.timeDrag = false;
      this.dragInsertion = this.dragSource = -1;
   }

   /**
    * Arms a drag on press without activating it. The starting tick and visible span are captured
    * so the tick offset follows pointer motion at a fixed rate.
    */
   private void beginDrag(boolean row, int index, double x, double y) {
      this.dragSource = index;
      this.rowDrag = row;
      this.timeDrag = !row;
      this.dragActive = false;
      this.dragX = x;
      this.dragStartX = x;
      this.dragY = y;
      this.dragStartY = y;
      this.dragOriginalTick = this.dragTick = this.draft.steps().get(index).atTick();
      this.dragSpan = this.timelineView.span(this.timelineDuration());
      this.updateInsertion(y);
   }

   /**
    * Nearest row boundary to y: e.g. 29 pixels below listTop gives floor(1.45 + 0.5) = 1, the gap
    * after the first visible row; the result is clamped between 0 and the step count.
    */
   private void updateInsertion(double y) {
      this.dragInsertion = Math.max(0, Math.min(this.draft.steps().size(), this.scroll + (int)Math.floor((y - (double)this.listTop()) / 20.0D + 0.5D)));
   }

   /**
    * Index of the nearest visible step marker in the lane under the pointer, within 11 pixels for
    * tall lanes or 7 for short ones, or -1. Points above the lanes, below lane 2 or more than 4
    * pixels outside the track miss.
    */
   private int timelineHit(double x, double y) {
      double local = y - (double)(this.layout().timeline().y() + 42);
      int lane = (int)(local / (double)this.laneHeight());
      if (!(local < 0.0D) && lane <= 2 && !(x < (double)(this.trackLeft() - 4)) && !(x > (double)(this.trackLeft() + this.trackWidth() + 4))) {
         int hit = -1;
         double distance = this.laneHeight() >= 18 ? 11.0D : 7.0D;

         for(int i = 0; i < this.draft.steps().size(); ++i) {
            GimmickDocument.Step step = this.draft.steps().get(i);
            double offset = Math.abs(x - (double)this.timeX(step.atTick(), this.draft.duration()));
            if (this.timelineView.visible(step.atTick(), this.timelineDuration()) && this.lane(step.shape()) == lane && offset <= distance) {
               hit = i;
               distance = offset;
            }
         }

         return hit;
      } else {
         return -1;
      }
   }

   /**
    * Mouse press. Overlays take it first: popup (pick or close), discard prompt, flyout. Otherwise
    * in order: the inspector form's own press handling, fold buttons, splitters, timeline caption
    * widgets, select-all header, tool rows, viewport (button 2 pans, 1 looks, 0 selects or
    * places), list scrollbar, step rows, timeline, then normal widget dispatch.
    */
   public boolean method_25402(double rawX, double rawY, int button) {
      double x = this.mouseX(rawX);
      double y = this.mouseY(rawY);
      if (this.choicesOpen()) {
         if (button == 0) {
            GimmickEditorLayout.Rect bounds = this.choiceBounds;
            // Row index from the 2-pixel top pad and 20-pixel rows; clicks outside or below the
            // rows close the popup.
            int index = (int)((y - (double)bounds.y() - 2.0D) / 20.0D);
            if (bounds.contains(x, y) && y >= (double)(bounds.y() + 2) && index < this.choices.size()) {
               this.choose(index);
            } else {
               this.closeChoices();
            }
         }

         return true;
      } else if (this.discardAction != null) {
         if (button == 0 && inside(360, 226, 100, 20, x, y)) {
            this.discardAction = null;
         } else if (button == 0 && inside(472, 226, 144, 20, x, y)) {
            Runnable action = this.discardAction;
            this.discardAction = null;
            action.run();
         }

         return true;
      } else if (!this.loadOpen && !this.saveAs && !this.cloneOpen) {
         if (button == 0 && this.panels.open(GimmickEditorLayout.Split.INSPECTOR) && this.inspectorForm.press(x, y)) {
            this.retainFieldText();
            this.rebuild();
            return true;
         }

         if (button == 0) {
            for(GimmickEditorLayout.Split split : GimmickEditorLayout.Split.values()) {
               if (split != GimmickEditorLayout.Split.NONE && this.layout().fold(split).contains(x, y)) {
                  this.toggleDock(split);
                  return true;
               }
            }

            GimmickEditorLayout.Split split = this.layout().hit(x, y);
            if (split != GimmickEditorLayout.Split.NONE) {
               this.cancelWorld();
               this.cancelDrag();
               this.listDragging = false;
               this.resizing = split;
               GimmickEditorLayout.Rect bar = this.layout().bar(split);
               this.resizeGrab = split == GimmickEditorLayout.Split.TIMELINE ? y - (double)bar.y() : x - (double)bar.x();
               return true;
            }
         }

         if (button == 0 && this.panels.open(GimmickEditorLayout.Split.TIMELINE) && y < (double)(this.layout().timeline().y() + 22) && y >= (double)this.layout().timeline().y()) {
            return TaczNpcFireScreenInput.mouseClicked(this, this.pointerChildren(x, y), x, y, button);
         }

         if (button == 0 && this.panels.open(GimmickEditorLayout.Split.LIST) && inside(22, 254, this.listWidth(), 20, x, y)) {
            if (!this.commit()) {
               return true;
            }

            // A header click checks all steps, or clears them when all are already checked.
            if (this.checked.size() == this.draft.steps().size()) {
               this.checked.clear();
            } else {
               this.checked.clear();

               for(GimmickDocument.Step step : this.draft.steps()) {
                  this.checked.add(step.id());
               }
            }

            this.refreshChecks();
            return true;
         }

         if (!this.modal()) {
            if (this.panels.open(GimmickEditorLayout.Split.LIST) && button == 0 && inside(22, 108, this.listWidth(), 140, x, y)) {
               if (!this.commit()) {
                  return true;
               }

               this.disablePreview();
               this.originSelected = false;
               // Tool row from y: rows are 20 pixels from 108, and the index is capped at 6, the
               // last tool.
               this.worldTool = WORLD_TOOLS[Math.min(6, ((int)y - 108) / 20)];
               this.cancelWorld();
               this.rebuild();
               return true;
            }

            if (this.worldBounds().contains(x, y)) {
               if (button == 2) {
                  this.beginPan(x, y, button);
                  return true;
               }

               if (button == 1) {
                  this.cancelWorld();

                  for(class_342 field : this.fields.values()) {
                     field.method_25365(false);
                  }

                  this.worldLooking = true;
                  return true;
               }

               if (button == 0) {
                  this.beginWorld(x, y);
                  return true;
               }
            }
         }

         // Scrollbar press: grabbing the thumb keeps the pointer's offset within it; clicking the
         // track centres the thumb on the pointer.
         if (this.panels.open(GimmickEditorLayout.Split.LIST) && button == 0 && inside(22 + this.listWidth(), this.listTop(), 12, this.listHeight(), x, y) && this.draft.steps().size() > this.rows()) {
            this.listDragging = true;
            int height = Math.max(16, this.listHeight() * this.rows() / this.draft.steps().size());
            int top = this.listTop() + (this.listHeight() - height) * this.scroll / (this.draft.steps().size() - this.rows());
            this.grab = inside(22 + this.listWidth(), top, 12, height, x, y) ? (int)y - top : height / 2;
            this.dragList(y);
            return true;
         }

         if (this.panels.open(GimmickEditorLayout.Split.LIST) && button == 0 && inside(22, this.listTop(), this.listWidth(), this.listHeight(), x, y)) {
            if (!this.commit()) {
               return true;
            }

            // Row under the pointer; clicks below the last step select nothing.
            int index = this.scroll + ((int)y - this.listTop()) / 20;
            if (index < this.draft.steps().size()) {
               // Clicks left of the separator toggle the row checkbox.
               if (x < 42.0D) {
                  UUID id = this.draft.steps().get(index).id();
                  if (!this.checked.remove(id)) {
                     this.checked.add(id);
                  }

                  this.refreshChecks();
                  return true;
               }

               // Selecting a row also arms a row drag, which starts only after enough movement.
               this.originSelected = false;
               this.selected = index;
               this.navigation.visit(this.draft.steps().get(index).id());
               this.rebuild();
               this.beginDrag(true, index, x, y);
            }

            return true;
         }

         if (this.panels.open(GimmickEditorLayout.Split.TIMELINE) && button == 0 && this.zone(GimmickEditorLayout.TIMELINE).contains(x, y)) {
            if (!this.commit()) {
               return true;
            }

            int index = this.timelineHit(x, y);
            // A timeline click moves the playhead even on empty track; a marker hit also selects
            // it, scrolls it into the list and arms a timeline drag.
            this.playhead = this.timelineView.tick(x, this.trackLeft(), this.trackWidth(), this.timelineDuration());
            if (index >= 0) {
               this.originSelected = false;
               this.selected = index;
               this.navigation.visit(this.draft.steps().get(index).id());
               this.scroll = Math.max(0, Math.min(this.scroll, this.selected));
               if (this.selected >= this.scroll + this.rows()) {
                  this.scroll = this.selected - this.rows() + 1;
               }

               this.rebuild();
               this.beginDrag(false, index, x, y);
            }

            return true;
         }

         return TaczNpcFireScreenInput.mouseClicked(this, this.pointerChildren(x, y), x, y, button);
      } else {
         // Flyout: Cancel closes it; the action button saves, selects a catalog item, applies a
         // loaded preview or queues a load; other clicks hit its scrollbar, a list entry or the
         // query input.
         TaczNpcFireLoadFlyout.Layout layout = this.flyout();
         if (layout.cancelContains(x, y)) {
            this.loadWhenReady = this.cloneOpen = this.saveAs = this.loadOpen = false;
            return true;
         } else if (layout.actionContains(x, y)) {
            if (this.cloneOpen) {
               this.chooseClone();
            } else if (this.saveAs) {
               this.save(GimmickEditorWidgets.get(this.query));
            } else if (this.preview != null) {
               this.applyPreview();
            } else if (!this.pickerName.isEmpty()) {
               // No preview yet: mark it to apply on arrival and request it unless a request is
               // already out.
               this.loadWhenReady = true;
               if (this.previewRequest == null && this.listRequest == null) {
                  this.preview(this.pickerName);
               }

               this.status = tr("dwe.gimmick.loading");
            }

            return true;
         } else {
            TaczNpcFireLoadFlyout.Scrollbar bar = TaczNpcFireLoadFlyout.scrollbar(layout, this.filtered().size(), this.fileScroll);
            if (bar.visible() && layout.scrollbarHitContains(x, y)) {
               this.fileDragging = true;
               // As with the step list, the grab keeps the offset within the thumb or centres it
               // on the pointer.
               this.grab = bar.thumbContains(x, y) ? (int)y - bar.thumbY() : bar.thumbHeight() / 2;
               this.fileScroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(layout, this.filtered().size(), y - (double)this.grab, bar.thumbHeight());
               return true;
            } else {
               // Picking a file for load requests its preview; for Save As the name is copied into
               // the query.
               int index = TaczNpcFireLoadFlyout.profileIndexAt(layout, x, y, this.fileScroll, this.filtered().size());
               if (index >= 0) {
                  String id = this.filtered().get(index);
                  this.loadWhenReady = false;
                  if (this.cloneOpen) {
                     this.pickerName = id;
                  } else if (this.saveAs) {
                     GimmickEditorWidgets.set(this.query, id);
                     this.pickerName = id;
                  } else {
                     this.preview(id);
                  }
               } else {
                  TaczNpcFireScreenInput.mouseClicked(this, List.of(this.query), x, y, button);
               }

               return true;
            }
         }
      }
   }

   /**
    * Maps a thumb drag to a scroll row. A 200-pixel list of 10 rows over 40 steps has a 50-pixel
    * thumb, so a thumb top 75 pixels down gives round(75 × 30 / 150) = 15.
    */
   private void dragList(double y) {
      int total = this.draft.steps().size();
      int height = Math.max(16, this.listHeight() * this.rows() / Math.max(1, total));
      double offset = Math.max(0.0D, Math.min((double)(this.listHeight() - height), y - (double)this.grab - (double)this.listTop()));
      this.scroll = (int)Math.round(offset * (double)(total - this.rows()) / (double)(this.listHeight() - height));
   }

   /**
    * Mouse drag, routed to the first matching activity: inspector form scroll, camera pan, look,
    * world drag, splitter resize, list scrollbar, step drag, then normal widgets. Pointer deltas
    * are divided by scale() to stay in editor units.
    */
   public boolean method_25403(double rawX, double rawY, int button, double deltaX, double deltaY) {
      double x = this.mouseX(rawX);
      double y = this.mouseY(rawY);
      if (this.choicesOpen()) {
         return true;
      } else if (!this.loadOpen && !this.saveAs && !this.cloneOpen && this.discardAction == null) {
         if (button == 0 && this.inspectorForm.dragging()) {
            this.inspectorForm.drag(y);
            this.retainFieldText();
            this.rebuild();
            return true;
         } else if (this.panButton == button) {
            this.worldCamera.pan(deltaX / this.scale(), deltaY / this.scale(), this.panDepth, this.worldView);
            return true;
         } else if (this.worldLooking && button == 1) {
            this.worldCamera.look(deltaX / this.scale(), deltaY / this.scale());
            return true;
         } else if ((this.worldGhost != null || this.worldOriginBefore != null) && button == 0) {
            this.updateWorld(x, y);
            return true;
         } else if (button == 0 && this.resizing != GimmickEditorLayout.Split.NONE) {
            this.retainFieldText();
            // The splitter is placed at the pointer minus the grab offset so it does not jump on
            // the first move.
            double position = this.resizing == GimmickEditorLayout.Split.TIMELINE ? y : x;
            this.panels.resize(this.resizing, position - this.resizeGrab, this.editorWidth(), this.editorHeight());
            this.rebuild();
            return true;
         } else if (this.listDragging) {
            this.dragList(y);
            return true;
         } else if (button == 0 && (this.rowDrag || this.timeDrag)) {
            this.dragX = x;
            this.dragY = y;
            this.dragActive |= GimmickTimelineGeometry.activated(this.dragStartX, this.dragStartY, x, y);
            if (this.rowDrag) {
               this.updateInsertion(y);
            } else {
               // Tick is the original plus horizontal move × span / track width, rounded and
               // clamped to 0..72000; e.g. span 2000 over 400 pixels, moved 50 right from tick
               // 100, gives 350.
               this.dragTick = (int)Math.max(0L, Math.min(72000L, Math.round((double)this.dragOriginalTick + (x - this.dragStartX) * (double)this.dragSpan / (double)this.trackWidth())));
            }

            return true;
         } else {
            return TaczNpcFireScreenInput.mouseDragged(this, x, y, button, deltaX / this.scale(), deltaY / this.scale());
         }
      } else {
         if (this.fileDragging) {
            TaczNpcFireLoadFlyout.Layout layout = this.flyout();
            TaczNpcFireLoadFlyout.Scrollbar bar = TaczNpcFireLoadFlyout.scrollbar(layout, this.filtered().size(), this.fileScroll);
            this.fileScroll = TaczNpcFireLoadFlyout.scrollFromThumbTop(layout, this.filtered().size(), y - (double)this.grab, bar.thumbHeight());
         }

         return true;
      }
   }

   /**
    * Mouse release ends the active gesture in the same priority as drags. A row or timeline drag
    * that became active applies a reorder or retime when released over its own area.
    */
   public boolean method_25406(double rawX, double rawY, int button) {
      double x = this.mouseX(rawX);
      double y = this.mouseY(rawY);
      this.listDragging = this.fileDragging = false;
      if (this.inspectorForm.dragging()) {
         this.inspectorForm.release();
         return true;
      } else if (this.choicesOpen()) {
         return true;
      } else if (button == this.panButton) {
         this.panButton = -1;
         this.worldCamera.stop();
         return true;
      } else if (button == 0 && this.previewScrubbing) {
         this.previewScrubbing = false;
         return true;
      } else if (button == 1 && this.worldLooking) {
         this.worldLooking = false;
         return true;
      } else if ((this.worldGhost != null || this.worldOriginBefore != null) && button == 0) {
         this.finishWorld(x, y);
         return true;
      } else if (this.resizing != GimmickEditorLayout.Split.NONE) {
         this.resizing = GimmickEditorLayout.Split.NONE;
         return true;
      } else if (!this.loadOpen && !this.saveAs && !this.cloneOpen && this.discardAction == null) {
         if (!this.rowDrag && !this.timeDrag) {
            return TaczNpcFireScreenInput.mouseReleased(this, this.method_25396(), x, y, button);
         } else {
            GimmickDocument before = this.draft.document();

            try {
               if (button == 0 && this.dragActive) {
                  // Released outside the list or timeline, the drag changes nothing.
                  if (this.rowDrag && inside(22, this.listTop(), this.listWidth(), this.listHeight(), x, y)) {
                     this.selected = this.draft.reorder(this.dragSource, this.dragInsertion);
                  } else if (this.timeDrag && this.zone(GimmickEditorLayout.TIMELINE).contains(x, y)) {
                     this.selected = this.draft.retime(this.dragSource, this.dragTick);
                  }

                  // Scroll so the moved step's row is visible.
                  this.scroll = Math.max(0, Math.min(this.scroll, this.selected));
                  if (this.selected >= this.scroll + this.rows()) {
                     this.scroll = this.selected - this.rows() + 1;
                  }
               }
            } catch (Exception bad) {
               this.status = tr("dwe.gimmick.error", bad.getMessage());
               return true;
            } finally {
               // Recorded in finally so any change made before an exception is still undoable;
               // remember skips it when nothing changed.
               this.remember(before);
               this.cancelDrag();
               this.rebuild();
            }

            return true;
         }
      } else {
         this.cancelDrag();
         return true;
      }
   }

   /**
    * Wheel: swallowed under the popup and discard prompt; otherwise by pointer position it scrolls
    * the inspector form, pans the timeline, zooms the camera toward the pointer, scrolls the step
    * list two rows per notch, or scrolls the flyout.
    */
   public boolean method_25401(double x, double y, double horizontal, double amount) {
      if (this.choicesOpen()) {
         return true;
      } else if (this.discardAction != null) {
         return true;
      } else if (!this.modal() && this.panels.open(GimmickEditorLayout.Split.INSPECTOR) && this.layout().inspector().contains(this.mouseX(x), this.mouseY(y))) {
         if (this.inspectorForm.wheel(amount)) {
            this.retainFieldText();
            this.rebuild();
         }

         return true;
      } else if (!this.modal() && this.panels.open(GimmickEditorLayout.Split.TIMELINE) && this.layout().timeline().contains(this.mouseX(x), this.mouseY(y))) {
         this.timelineView.pan(-amount * 0.15D, this.timelineDuration());
         return true;
      } else if (!this.modal() && this.worldBounds().contains(this.mouseX(x), this.mouseY(y))) {
         this.worldCamera.zoom(amount, this.worldView, this.mouseX(x), this.mouseY(y));
         return true;
      } else if (!this.loadOpen && !this.saveAs && !this.cloneOpen) {
         if (this.panels.open(GimmickEditorLayout.Split.LIST) && inside(22, this.listTop(), this.listWidth() + 12, this.listHeight(), this.mouseX(x), this.mouseY(y))) {
            this.scroll = Math.max(0, Math.min(Math.max(0, this.draft.steps().size() - this.rows()), this.scroll + (amount > 0.0D ? -2 : 2)));
            // During a row drag the insertion gap follows the new scroll.
            if (this.rowDrag) {
               this.updateInsertion(this.mouseY(y));
            }

            return true;
         } else {
            return false;
         }
      } else {
         this.fileScroll = TaczNpcFireLoadFlyout.scroll(this.fileScroll, this.filtered().size(), this.flyout(), amount);
         return true;
      }
   }

   /**
    * Typed characters go to the flyout query while a flyout is open and to the screen's widgets
    * otherwise; the popup and discard prompt swallow them.
    */
   public boolean method_25400(char character, int modifiers) {
      if (this.choicesOpen()) {
         return true;
      } else if (this.discardAction != null) {
         return true;
      } else {
         return !this.loadOpen && !this.saveAs && !this.cloneOpen ? TaczNpcFireScreenInput.charTyped(this, character, modifiers) : TaczNpcFireScreenInput.charTyped(this.query, character, modifiers);
      }
   }

   /**
    * Key press. The popup handles keys 256, 265, 264 and 257 or 335 and swallows the rest. Key 256
    * cancels the innermost activity: a world drag, then the origin or placement tool, resize, step
    * drag, discard prompt, flyout, and last closes the screen. With no overlay, key 83 with
    * modifier bit 2 saves, and 90 or 89 with that bit undo or redo.
    */
   public boolean method_25404(int key, int scan, int modifiers) {
      if (this.choicesOpen()) {
         if (key == 256) {
            this.closeChoices();
         } else if (key == 265) {
            this.choiceFocus = Math.max(0, this.choiceFocus - 1);
         } else if (key == 264) {
            this.choiceFocus = Math.min(this.choices.size() - 1, this.choiceFocus + 1);
         } else if (key == 257 || key == 335) {
            this.choose(this.choiceFocus);
         }

         return true;
      } else if (key == 256) {
         if (this.worldGhost == null && this.worldOriginBefore == null && !this.worldLooking && this.panButton < 0) {
            if (!this.modal() && (this.originSelected || !this.worldTool.equals("select"))) {
               this.originSelected = false;
               this.worldTool = "select";
               if (this.commit()) {
                  this.resizedFields = Map.of();
                  this.resizedFocus = "";
               }

               this.rebuild();
               return true;
            } else if (this.resizing != GimmickEditorLayout.Split.NONE) {
               this.resizing = GimmickEditorLayout.Split.NONE;
               return true;
            } else if (!this.rowDrag && !this.timeDrag) {
               if (this.discardAction != null) {
                  this.discardAction = null;
               } else if (!this.loadOpen && !this.saveAs && !this.cloneOpen) {
                  this.method_25419();
               } else {
                  this.loadWhenReady = this.cloneOpen = this.saveAs = this.loadOpen = false;
               }

               return true;
            } else {
               this.cancelDrag();
               return true;
            }
         } else {
            this.cancelWorld();
            return true;
         }
      } else if (this.discardAction != null) {
         return true;
      } else if (!this.modal() && (modifiers & 2) != 0 && key == 83) {
         if (this.name.isEmpty()) {
            this.openFiles(true);
         } else {
            this.save(this.name);
         }

         return true;
      } else if (!this.modal() && (modifiers & 2) != 0 && (key == 90 || key == 89)) {
         // Key 89, or bit 1 together with 90, redoes; 90 alone undoes.
         this.history(key == 89 || (modifiers & 1) != 0);
         return true;
      } else {
         // The remaining shortcuts apply only when no input has focus: 261 removes steps with the
         // selection as fallback, 65 with bit 2 checks all, keys without bits 2 and 4 go to the
         // camera, and 70 focuses the camera on the subject.
         boolean typing = this.fields.values().stream().anyMatch(class_339::method_25370);
         if (!this.modal() && !typing && key == 261) {
            this.removeSteps(true);
            return true;
         } else if (!this.modal() && !typing && (modifiers & 2) != 0 && key == 65) {
            this.checked.clear();

            for(GimmickDocument.Step step : this.draft.steps()) {
               this.checked.add(step.id());
            }

            this.refreshChecks();
            return true;
         } else if (!this.modal() && !typing && (modifiers & 6) == 0 && this.worldCamera.playerKey(key, scan, true)) {
            return true;
         } else if (!this.modal() && !typing && (modifiers & 2) != 0 && (key == 90 || key == 89)) {
            this.history(key == 89 || (modifiers & 1) != 0);
            return true;
         } else if (!this.modal() && !typing && key == 70 && (this.originSelected || this.selected >= 0)) {
            this.worldCamera.focus(this.originSelected ? this.draft.origin() : this.draft.steps().get(this.selected).target());
            return true;
         } else {
            return !this.loadOpen && !this.saveAs && !this.cloneOpen ? TaczNpcFireScreenInput.keyPressed(this, key, scan, modifiers) : TaczNpcFireScreenInput.keyPressed(this.query, key, scan, modifiers);
         }
      }
   }

   /**
    * Key releases are passed to the camera as well as the superclass.
    */
   public boolean method_16803(int key, int scan, int modifiers) {
      this.worldCamera.playerKey(key, scan, false);
      return super.method_16803(key, scan, modifiers);
   }

   /**
    * Stops any simulation and releases the camera before the superclass handler runs.
    */
   public void method_25432() {
      this.disablePreview();
      this.cancelWorld();
      this.worldCamera.close();
      super.method_25432();
   }

   /**
    * Passes the parent screen to method_1507, behind the discard prompt when there are unsaved
    * edits.
    */
   public void method_25419() {
      this.guard(() -> {
         class_310.method_1551().method_1507(this.parent);
      });
   }

   public boolean method_25421() {
      return false;
   }

   public List<? extends class_364> method_25396() {
      return super.method_25396();
   }

   /**
    * Passes the parent to method_1507 when it is a VehicleEditorsScreen or a class named
    * EditorSelectScreen; otherwise passes a new VehicleEditorsScreen built with this screen as its
    * parent.
    */
   private void editors() {
      if (this.parent != null && (this.parent instanceof VehicleEditorsScreen || this.parent.getClass().getSimpleName().equals("EditorSelectScreen"))) {
         class_310.method_1551().method_1507(this.parent);
      } else {
         class_310.method_1551().method_1507(new VehicleEditorsScreen(this));
      }

   }

   /**
    * Blank document with the origin at the player's position, or at the default bombard position
    * when there is no player.
    */
   private static GimmickDocument newDocument() {
      return new GimmickDocument("", List.of(), defaultAtPlayer().position());
   }

   /**
    * Default bombard moved to the player's position, or unchanged with no player.
    */
   private static GimmickDocument.Bombard defaultAtPlayer() {
      GimmickDocument.Bombard defaults = GimmickDocument.defaultBombard();
      class_746 player = class_310.method_1551().field_1724;
      return player == null ? defaults : new GimmickDocument.Bombard(defaults.aircraft(), defaults.payload(), defaults.shape(), new GimmickDocument.Point(player.method_23317(), player.method_23318(), player.method_23321()), defaults.heading(), defaults.length(), defaults.width(), defaults.attack(), defaults.altitude(), defaults.interval(), defaults.damageMultiplier(), defaults.explosionDamage(), defaults.directDamage(), defaults.bombCount());
   }

   private static String tr(String key, Object... args) {
      return DwClientText.translate(key, args);
   }

   /**
    * Dock rectangles for the current editor size, recomputed on each call so they follow splitter
    * moves.
    */
   private GimmickEditorLayout.Frame layout() {
      return this.panels.frame(this.editorWidth(), this.editorHeight());
   }

   private int editorWidth() {
      return GimmickEditorViewport.width(this.field_22789, this.field_22790);
   }

   private int editorHeight() {
      return GimmickEditorViewport.height(this.field_22789, this.field_22790);
   }

   private int dx() {
      return this.layout().preview().width() - 462;
   }

   private int dy() {
      return this.layout().list().height() - 364;
   }

   /**
    * Maps a design x into the inspector: the offset from 702 is scaled by min(238, inspector width
    * − 16)/238 and added to the inspector's left + 8; e.g. an inspector at 600 and 200 wide maps
    * 702 to 608 and 940 to 792.
    */
   private int ix(int x) {
      GimmickEditorLayout.Rect inspector = this.layout().inspector();
      return inspector.x() + 8 + (int)Math.round((double)(x - 702) * (double)Math.min(238, inspector.width() - 16) / 238.0D);
   }

   /**
    * Mapped width, at least 32.
    */
   private int iw(int x, int width) {
      return Math.max(32, this.ix(x + width) - this.ix(x));
   }

   private int px(int x) {
      return x + this.layout().preview().x() - 224;
   }

   private int listWidth() {
      return this.layout().list().width() - 26;
   }

   /**
    * The track starts 82 pixels into the timeline, leaving room for lane names.
    */
   private int trackLeft() {
      return this.layout().timeline().x() + 82;
   }

   /**
    * At least 1 pixel, so divisions by the track width never see zero.
    */
   private int trackWidth() {
      return Math.max(1, this.layout().timeline().width() - 94);
   }

   /**
    * Three lanes share the timeline height less 46, each at least 8 pixels.
    */
   private int laneHeight() {
      return Math.max(8, (this.layout().timeline().height() - 46) / 3);
   }

   /**
    * Pixel x of a tick in the visible timeline window, using the duration of the current mode.
    */
   private int timeX(int tick, int duration) {
      return (int)Math.round(this.timelineView.x(tick, this.trackLeft(), this.trackWidth(), this.timelineDuration()));
   }

   /**
    * Lane index: 0 for npc, 1 for support and fire, 2 for any other shape.
    */
   private int lane(String shape) {
      return !shape.equals("npc") && !shape.equals("support") && !shape.equals("fire") ? 2 : (shape.equals("npc") ? 0 : 1);
   }

   private int bottom(int y) {
      return y + this.dy();
   }

   /**
    * Whole 20-pixel rows fitting between listTop and 8 above the list panel's bottom, never
    * negative.
    */
   private int rows() {
      return Math.max(0, (this.layout().list().bottom() - 8 - this.listTop()) / 20);
   }

   private int listHeight() {
      return this.rows() * 20;
   }

   private GimmickEditorLayout.Rect zone(GimmickEditorLayout.Rect rect) {
      return this.layout().zone(rect);
   }

   /**
    * Starts like "create_new" and stores the file so the first build opens and applies it.
    */
   public GimmickEditorScreen(class_437 parent, String file, boolean named) {
      this(parent, "create_new");
      this.initialFile = file;
   }

   /**
    * Source modes: "use_default" starts from GimmickDefaults at the player's position,
    * "load_existing" opens the load flyout on first build, and anything else starts blank. The
    * first step is selected when the document has any.
    */
   public GimmickEditorScreen(class_437 parent, String sourceMode) {
      super(TaczNpcFireText.translatable("dwe.gimmick.title", new Object[0]));
      this.worldTool = "select";
      this.resizedFocus = "";
      this.pickerKind = "npc";
      this.foldButtons = new EnumMap<GimmickEditorLayout.Split, class_4185>(GimmickEditorLayout.Split.class);
      this.relativeCoordinates = true;
      this.worldUndo = new ArrayDeque<GimmickDocument>();
      this.worldRedo = new ArrayDeque<GimmickDocument>();
      this.dropdowns = new ArrayList<GimmickEditorScreen.Dropdown>();
      this.choices = List.of();
      this.dragSource = -1;
      this.dragInsertion = -1;
      this.resizedFields = Map.of();
      this.panels = new GimmickEditorLayout.Panels();
      this.resizing = GimmickEditorLayout.Split.NONE;
      this.initialFile = "";
      this.parent = parent;
      this.connection = class_310.method_1551().method_1562();
      GimmickDocument document = newDocument();
      if ("use_default".equals(sourceMode)) {
         document = GimmickDefaults.at(defaultAtPlayer().position());
      }

      this.draft = new GimmickEditorDraft(document);
      this.selected = document.steps().isEmpty() ? -1 : 0;
      this.openLoad = "load_existing".equals(sourceMode);
   }

   /**
    * Popup row: the id passed to the action and the label shown.
    */
   private record Choice(String id, String label) {
   }

   /**
    * Dropdown position used to draw its arrow.
    */
   private record Dropdown(int x, int y, int width) {
   }

   /**
    * Where an input's frame is drawn; x, y and width match its remapped and scrolled position.
    */
   private record FieldFrame(String key, int x, int y, int width) {
   }
}
