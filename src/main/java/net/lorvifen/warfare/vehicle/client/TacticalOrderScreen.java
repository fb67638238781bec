/*
 * Client screen for browsing, editing, saving and issuing tactical-order documents kept on the
 * server. A file list on the left is filtered by search text and a built-in/custom scope, and four
 * category tabs choose which fields and switches the form shows; build() recreates every widget
 * whenever a tab changes or the discard dialog opens or closes. Server traffic goes through
 * request(), which allows one outstanding request; its reply arrives in receive(), and input is
 * swallowed until the reply arrives or the tick handler times it out. Editor state is snapshotted
 * into Draft records keyed by navigation key, so back/forward and list clicks bring back unsaved
 * edits, while guard() puts a discard dialog in front of leaving dirty work.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.tacznpcfire.TaczNpcFireText;
import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.lorvifen.warfare.vehicle.network.TacticalOrderPackets;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrderDefinition;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrderPresets;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.joml.Matrix4f;

/** Management UI for tactical-order documents. */
public final class TacticalOrderScreen extends class_437 {
    /**
     * Full editor state for one navigation key; file is the loaded document id, or empty for a
     * document not yet saved, and values is an immutable copy taken by snapshot().
     */
    private record Draft(String file, Map<String, String> values, String revision, String saved, String appearance,
                         int allowed, boolean enabled, boolean los, boolean allowMovement,
                         net.lorvifen.warfare.vehicle.tactical.TacticalSoundProfile sounds,
                         net.lorvifen.warfare.vehicle.tactical.TacticalHudStyle hud) {
    }

    private final class_437 parent;
    private final Map<String, class_342> fields = new LinkedHashMap<>();
    /**
     * Buttons whose labels depend on state, such as the selected scope or a cycling choice;
     * syncFields() reapplies each supplier so labels follow changes without a rebuild.
     */
    private final Map<class_4185, java.util.function.Supplier<String>> captions = new LinkedHashMap<>();
    private int category;
    private String fileScope = "all";
    /**
     * Kind and id of the outstanding request, used while rendering so that a pending load already
     * highlights its target row.
     */
    private String pendingKind = "", pendingId = "";
    private class_4185 navPrevious, navNext;
    /**
     * Whether a navigation button was active even though this editor's own history has no entry
     * that way; syncFields() keeps such a button active.
     */
    private boolean navNativePrevious, navNativeNext;
    /**
     * Navigation key of the document being edited: a file id once loaded or saved, or ":" plus a
     * random UUID for a new document.
     */
    private String draftKey = "";
    /**
     * Baseline taken at the end of defaults(); dirty() compares against it only while the document
     * has never been loaded or saved.
     */
    private Draft pristine;
    private final net.lorvifen.warfare.api.client.DwEditorNavigation<String> navigation =
            new net.lorvifen.warfare.api.client.DwEditorNavigation<>("");
    private final Map<String, Draft> drafts = new LinkedHashMap<>();
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, TacticalOrderLayout.Rect> toggleLabels = new LinkedHashMap<>();
    private final List<class_4185> controls = new ArrayList<>();
    private final List<class_339> widgets = new ArrayList<>();
    private final net.lorvifen.tacznpcfire.client.EditorHelpController help = new net.lorvifen.tacznpcfire.client.EditorHelpController();
    /**
     * Network handler captured at construction; receive() drops replies arriving after it changes,
     * so a reconnect cannot apply a stale answer.
     */
    private final Object connection;
    private List<String> files = List.of();
    /**
     * revision is the server revision sent back on save, saved is the normalized JSON last loaded
     * or saved, and current is the file id shown as selected in the list.
     */
    private String revision = "", saved = "", status = "", query = "", current = "";
    private String appearance = "ww2_radio", giveAppearance = "ww2_radio";
    private final Map<String, TacticalOrderLayout.Rect> colorLabels = new LinkedHashMap<>();
    private net.lorvifen.warfare.vehicle.tactical.TacticalHudStyle hudStyle =
            net.lorvifen.warfare.vehicle.tactical.TacticalHudStyle.defaults();
    private net.lorvifen.warfare.vehicle.tactical.TacticalSoundProfile soundProfile =
            net.lorvifen.warfare.vehicle.tactical.TacticalSoundProfile.defaults();
    /**
     * allowed encodes permitted appearances: 0 allows both, 1 only ww2_radio, 2 only
     * rugged_tablet; scroll is the index of the first visible list row.
     */
    private int allowed, scroll, helpY, footerY;
    private double dragOffset;
    private String hoveredFile = "";
    private long hoverStarted;
    private boolean enabled = true, los = true, allowMovement = true, requested, dragging;
    private UUID pending;
    private long requestedAt;
    /**
     * Action waiting behind the unsaved-changes dialog; while non-null, build() hides the form and
     * shows only the dialog buttons.
     */
    private Runnable discard;

    public TacticalOrderScreen(class_437 parent) {
        super(TaczNpcFireText.translatable("dwe.tactical.title", new Object[0]));
        this.parent = parent;
        connection = class_310.method_1551().method_1562();
        // Filling the defaults here also sets pristine, so a freshly opened screen is not dirty.
        defaults();
    }

    private static String tr(String key, Object... args) {
        return net.lorvifen.warfare.api.client.DwClientText.translate(key, args);
    }

    /**
     * Editor coordinates are virtual: ew() and eh() give the logical canvas size and scale() its
     * ratio to the real screen, so mouse input is divided by scale() before hit tests.
     */
    private int ew() {
        return GimmickEditorViewport.width(field_22789, field_22790);
    }

    private int eh() {
        return GimmickEditorViewport.height(field_22789, field_22790);
    }

    private double scale() {
        return GimmickEditorViewport.scale(field_22789, field_22790);
    }

    private int column() {
        return TacticalOrderLayout.column(ew());
    }

    private static final int FORM_X = 422;

    private int formX() {
        return FORM_X;
    }

    private int rows() {
        // Visible list rows start at y 132 with 42 more pixels reserved below, each row 22 high;
        // with an editor height of 480 that gives (480 - 174) / 22 = 13 rows, and never fewer than
        // 1.
        return Math.max(1, (eh() - 132 - 42) / 22);
    }

    private List<String> filtered() {
        // The query is lowercased and matched as a substring of the names as they stand. The scope
        // test keeps every name for "all"; for "builtin" it keeps preset ids, and for "custom"
        // false == contains(s) keeps only names that are not presets.
        String q = query.toLowerCase(java.util.Locale.ROOT);
        return files.stream().filter(s -> s.contains(q))
                .filter(s -> fileScope.equals("all")
                        || fileScope.equals("builtin") == TacticalOrderPresets.IDS.contains(s)).toList();
    }

    /**
     * Resets the form to a new unsaved document and takes the pristine snapshot last, after every
     * field holds its default.
     */
    private void defaults() {
        values.clear();
        values.put("id", "");
        values.put("name", "");
        values.put("gimmick", "sample_a10_point_strike");
        values.put("description", "");
        values.put("distance", "128");
        values.put("hold", "20");
        values.put("group", "air_support");
        values.put("cooldown", "1200");
        values.put("active", "1");
        values.put("dimensions", "minecraft:overworld");
        saved = "";
        revision = "";
        allowMovement = true;
        los = true;
        enabled = true;
        appearance = "ww2_radio";
        allowed = 0;
        soundProfile = net.lorvifen.warfare.vehicle.tactical.TacticalSoundProfile.defaults();
        hudStyle = net.lorvifen.warfare.vehicle.tactical.TacticalHudStyle.defaults();
        pristine = snapshot();
    }

    @Override
    protected void method_25426() {
        // Widgets are rebuilt on each init, but the catalog is requested only the first time, so a
        // resize or tab switch does not refetch the file list.
        build();
        if (!requested) {
            requested = true;
            request("list", "", "", "");
        }
    }

    /**
     * Adds a flat 20-pixel button, records it in controls and widgets so rebuilds and the discard
     * dialog can reach it, and registers a hover-help region showing its translated label.
     */
    private class_4185 button(int x, int y, int w, String key, Runnable action) {
        class_4185 b = net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme.flatButton(x, y, w, 20, tr(key),
                ignored -> action.run());
        method_37063(b);
        controls.add(b);
        widgets.add(b);
        help.addRegion(x, y, w, 20, () -> tr(key), () -> "", false);
        return b;
    }

    private void toolbar(net.lorvifen.warfare.api.client.DwEditorTopbar.Slot slot,
            net.lorvifen.tacznpcfire.client.TaczNpcFireUiSkinRenderer.ToolbarIcon icon, String key, Runnable action) {
        class_4185 b = net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme.toolbarButton(slot.x(),
                net.lorvifen.warfare.api.client.DwEditorTopbar.y(), 20, 20, tr(key), icon, true,
                ignored -> action.run());
        method_37063(b);
        controls.add(b);
        widgets.add(b);
        help.addRegion(slot.x(), net.lorvifen.warfare.api.client.DwEditorTopbar.y(), 20, 20, () -> tr(key), () -> "",
                false);
    }

    /**
     * Places a labelled text box in the grid cell for row and col and registers it under key so
     * syncFields() can push values back into it.
     */
    private void field(String key, int row, int col, int max) {
        TacticalOrderLayout.Rect r = TacticalOrderLayout.field(ew(), key, row, col);
        class_342 box = new TacticalInputField(field_22793, r.x(), r.y(), r.width(), r.height(),
                TaczNpcFireText.translatable("dwe.tactical.field." + key, new Object[0]));
        // Each keystroke writes straight into values, so values, not the text boxes, is what
        // snapshots, definition() and dirty() read.
        GimmickEditorWidgets.initialize(box, max, values.getOrDefault(key, ""), text -> values.put(key, text));
        method_37063(box);
        widgets.add(box);
        fields.put(key, box);
    }

    private void action(TacticalOrderLayout.Flow flow, String key, Runnable run) {
        // Flow allots the label width plus 20 pixels of padding and wraps to a new line when the
        // row is full.
        TacticalOrderLayout.Rect r = flow.next(field_22793.method_1727(tr(key)) + 20);
        button(r.x(), r.y(), r.width(), key, run);
    }

    private void toggle(TacticalOrderLayout.Flow flow, String key,
            java.util.function.BooleanSupplier value, Runnable run) {
        // The label is drawn in render() inside the rect minus 46 pixels, and the 34-pixel switch
        // sits at the right edge of the allotted rect.
        TacticalOrderLayout.Rect r = flow.next(field_22793.method_1727(tr(key)) + 46);
        toggleLabels.put(key, new TacticalOrderLayout.Rect(r.x(), r.y(), r.width() - 46, 20));
        class_4185 b = net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme.switchButton(r.x() + r.width() - 34,
                r.y(), 34, 20, tr(key), value, ignored -> run.run());
        method_37063(b);
        controls.add(b);
        widgets.add(b);
        help.addRegion(r.x(), r.y(), r.width(), 20, () -> tr(key),
                () -> key.equals("dwe.tactical.movement_switch") ? tr("dwe.tactical.movement_help") : "", false);
    }

    private void colorSelect(TacticalOrderLayout.Flow flow, String key, boolean guide) {
        TacticalOrderLayout.Rect r = flow.next(field_22793.method_1727(tr(key)) + 44);
        int swatchX = r.x() + r.width() - 28;
        colorLabels.put(key, new TacticalOrderLayout.Rect(r.x(), r.y(), r.width() - 36, 20));
        class_4185 b = TacticalHudControls.swatch(swatchX, r.y(), tr(key),
                () -> guide ? hudStyle.guideColor() : hudStyle.barColor(), () -> {
                    // Opening the colour picker leaves this screen, so the current draft is stored
                    // first; the picker's callback writes the chosen colour back into hudStyle.
                    remember();
                    TacticalHudControls.open(this, tr(key),
                            guide ? hudStyle.guideColor() : hudStyle.barColor(), color ->
                            hudStyle = guide ? hudStyle.withGuideColor(color)
                                    : hudStyle.withBarColor(color));
                });
        method_37063(b);
        controls.add(b);
        widgets.add(b);
    }

    /**
     * Clears every widget registry before recreating, since each helper below appends to controls,
     * widgets, captions and help regions.
     */
    private void build() {
        controls.clear();
        widgets.clear();
        fields.clear();
        captions.clear();
        help.clearRegions();
        toggleLabels.clear();
        colorLabels.clear();
        // The navigation helper gets a button factory, a check run before each move that stores
        // the draft and allows moving only when no request is pending, and restore as the handler
        // that loads the target draft.
        navigation.addButtons(this, (x, y, forward, label, action) -> {
            String key = forward ? "dwe.topbar.forward" : "dwe.topbar.back";
            class_4185 navButton = net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme.toolbarButton(x, y, 20, 20,
                    tr(key), forward
                            ? net.lorvifen.tacznpcfire.client.TaczNpcFireUiSkinRenderer.ToolbarIcon.FORWARD
                            : net.lorvifen.tacznpcfire.client.TaczNpcFireUiSkinRenderer.ToolbarIcon.BACK,
                    true, action);
            method_37063(navButton);
            controls.add(navButton);
            widgets.add(navButton);
            help.addRegion(x, y, 20, 20, () -> tr(key), () -> "", false);
            if (forward) {
                navNext = navButton;
            } else {
                navPrevious = navButton;
            }
            return navButton;
        }, () -> {
            remember();
            return pending == null;
        }, this::restore);
        navNativePrevious = navPrevious != null && navPrevious.field_22763 && !navigation.canBack();
        navNativeNext = navNext != null && navNext.field_22763 && !navigation.canForward();
        toolbar(net.lorvifen.warfare.api.client.DwEditorTopbar.Slot.EDITORS,
                net.lorvifen.tacznpcfire.client.TaczNpcFireUiSkinRenderer.ToolbarIcon.EDITORS,
                "dwe.topbar.editors", () -> guard(() -> class_310.method_1551()
                        .method_1507(new VehicleEditorsScreen(parent))));
        toolbar(net.lorvifen.warfare.api.client.DwEditorTopbar.Slot.CREATE_NEW,
                net.lorvifen.tacznpcfire.client.TaczNpcFireUiSkinRenderer.ToolbarIcon.CREATE_NEW,
                "dwe.topbar.new", () -> newDocument(false));
        toolbar(net.lorvifen.warfare.api.client.DwEditorTopbar.Slot.LOAD,
                net.lorvifen.tacznpcfire.client.TaczNpcFireUiSkinRenderer.ToolbarIcon.LOAD, "dwe.topbar.load",
                () -> request("list", "", "", ""));
        toolbar(net.lorvifen.warfare.api.client.DwEditorTopbar.Slot.SAVE,
                net.lorvifen.tacznpcfire.client.TaczNpcFireUiSkinRenderer.ToolbarIcon.SAVE, "dwe.topbar.save",
                this::save);
        toolbar(net.lorvifen.warfare.api.client.DwEditorTopbar.Slot.SAVE_AS,
                net.lorvifen.tacznpcfire.client.TaczNpcFireUiSkinRenderer.ToolbarIcon.SAVE_AS, "dwe.topbar.save_as",
                () -> newDocument(true));
        toolbar(net.lorvifen.warfare.api.client.DwEditorTopbar.Slot.RESET,
                net.lorvifen.tacznpcfire.client.TaczNpcFireUiSkinRenderer.ToolbarIcon.RESET, "dwe.topbar.reset",
                () -> guard(() -> {
                    if (!current.isBlank()) {
                        request("load", current, "", "");
                    } else {
                        defaults();
                        syncFields();
                    }
                }));
        class_4185 close = net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme.toolbarButton(ew() - 38, 16, 20, 20,
                tr("dwe.gimmick.close"),
                net.lorvifen.tacznpcfire.client.TaczNpcFireUiSkinRenderer.ToolbarIcon.CLOSE, true,
                ignored -> method_25419());
        method_37063(close);
        controls.add(close);
        widgets.add(close);
        help.addRegion(ew() - 38, 16, 20, 20, () -> tr("dwe.gimmick.close"), () -> "", false);
        class_342 search = new TacticalInputField(field_22793, 22, 82, 208, 18,
                TaczNpcFireText.translatable("dwe.tactical.search", new Object[0]));
        // Changing the search text resets scroll so the filtered list starts at its first row.
        GimmickEditorWidgets.initialize(search, 64, query, v -> {
            query = v;
            scroll = 0;
        });
        method_37063(search);
        widgets.add(search);
        int sx = 22;
        for (String scope : List.of("all", "builtin", "custom")) {
            int w = field_22793.method_1727(tr("dwe.tactical.scope." + scope)) + 24;
            class_4185 b = button(sx, 106, w, "dwe.tactical.scope." + scope, () -> {
                fileScope = scope;
                scroll = 0;
                syncFields();
            });
            // The selected scope's label gets a bullet prefix, recomputed by syncFields() after
            // each scope change.
            captions.put(b, () -> (scope.equals(fileScope) ? "\u2022 " : "") + tr("dwe.tactical.scope." + scope));
            sx += w + 6;
        }
        // Four category tabs stacked 28 pixels apart; choosing one rebuilds the screen because
        // each category shows different fields and switches.
        for (int i = 0; i < 4; i++) {
            int selected = i;
            class_4185 b = net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme.flatButton(262, 100 + i * 28, 132, 22,
                    (i == category ? "> " : "") + tr("dwe.tactical.category." + i), ignored -> {
                        category = selected;
                        method_41843();
                    });
            method_37063(b);
            controls.add(b);
            widgets.add(b);
        }
        String[][] keys = categoryFields();
        for (int r = 0; r < keys.length; r++)
            for (int c = 0; c < keys[r].length; c++)
                field(keys[r][c], r, c, keys[r][c].equals("description") ? 512
                        : keys[r][c].equals("dimensions") ? 1024 : 128);
        // Text-field rows are 44 pixels tall from y 160, plus an 8-pixel gap; two rows give 160 +
        // 88 + 8 = 256 as the top of the switches.
        int bodyY = 160 + keys.length * 44 + 8;
        if (category == 0) {
            TacticalOrderLayout.Flow flow = new TacticalOrderLayout.Flow(formX(), bodyY, ew() - 24);
            toggle(flow, "dwe.tactical.enabled_switch", () -> enabled, () -> enabled = !enabled);
            action(flow, "dwe.tactical.edit_gimmick", () -> {
                // The draft is stored before switching to the gimmick editor, which gets this
                // screen as its parent to return to.
                remember();
                class_310.method_1551().method_1507(new GimmickEditorScreen(this, values.get("gimmick"), true));
            });
            helpY = flow.bottom() + 14;
        } else if (category == 1) {
            TacticalOrderLayout.Flow flow = new TacticalOrderLayout.Flow(formX(), bodyY, ew() - 24);
            toggle(flow, "dwe.tactical.los_switch", () -> los, () -> los = !los);
            toggle(flow, "dwe.tactical.movement_switch", () -> allowMovement,
                    () -> allowMovement = !allowMovement);
            helpY = flow.bottom() + 14;
        } else if (category == 2) {
            helpY = bodyY + 8;
        } else {
            // The appearance category has no text fields, so its controls start at a fixed y of
            // 164 instead of bodyY.
            TacticalOrderLayout.Flow flow = new TacticalOrderLayout.Flow(formX(), 164, ew() - 24);
            choice(flow, () -> "dwe.tactical.default." + appearance,
                    List.of("dwe.tactical.default.ww2_radio", "dwe.tactical.default.rugged_tablet"),
                    () -> {
                        // Toggling the default appearance is then forced back to the one allowed
                        // choice when only one is permitted, so the default stays within the
                        // allowed set.
                        appearance = appearance.equals("ww2_radio") ? "rugged_tablet" : "ww2_radio";
                        if (allowed == 1) appearance = "ww2_radio";
                        if (allowed == 2) appearance = "rugged_tablet";
                    });
            choice(flow, () -> "dwe.tactical.allowed." + allowed,
                    List.of("dwe.tactical.allowed.0", "dwe.tactical.allowed.1", "dwe.tactical.allowed.2"),
                    () -> {
                        // Cycles 0 → 1 → 2 → 0 and snaps the default appearance to the single
                        // permitted one for modes 1 and 2.
                        allowed = (allowed + 1) % 3;
                        if (allowed == 1) appearance = "ww2_radio";
                        if (allowed == 2) appearance = "rugged_tablet";
                    });
            TacticalOrderLayout.Flow bars = new TacticalOrderLayout.Flow(formX(), flow.bottom() + 12,
                    ew() - 24);
            choice(bars, () -> "dwe.tactical.bar_style." + hudStyle.barStyle(),
                    List.of("dwe.tactical.bar_style.horizontal", "dwe.tactical.bar_style.vertical"),
                    () -> hudStyle = hudStyle.withBarStyle(
                            hudStyle.barStyle().equals("vertical") ? "horizontal" : "vertical"));
            TacticalOrderLayout.Flow colors = new TacticalOrderLayout.Flow(formX(), bars.bottom() + 12,
                    ew() - 24);
            colorSelect(colors, "dwe.tactical.guide_color", true);
            colorSelect(colors, "dwe.tactical.bar_color", false);
            helpY = colors.bottom() + 14;
        }
        String[] footerKeys = {"dwe.tactical.appearance." + giveAppearance, "dwe.tactical.give",
                "dwe.tactical.reload"};
        // A throwaway flow at y 0 lays out the footer just to learn its height, so the footer can
        // be anchored 22 pixels above the bottom; the appearance choice is measured at its wider
        // label so the layout does not shift when toggled.
        TacticalOrderLayout.Flow measure = new TacticalOrderLayout.Flow(formX(), 0, ew() - 24);
        measure.next(Math.max(field_22793.method_1727(tr("dwe.tactical.appearance.ww2_radio")),
                field_22793.method_1727(tr("dwe.tactical.appearance.rugged_tablet"))) + 20);
        for (int i = 1; i < footerKeys.length; i++)
            measure.next(field_22793.method_1727(tr(footerKeys[i])) + 20);
        footerY = eh() - 22 - measure.bottom();
        TacticalOrderLayout.Flow footer = new TacticalOrderLayout.Flow(formX(), footerY, ew() - 24);
        choice(footer, () -> "dwe.tactical.appearance." + giveAppearance,
                List.of("dwe.tactical.appearance.ww2_radio", "dwe.tactical.appearance.rugged_tablet"),
                () -> giveAppearance = giveAppearance.equals("ww2_radio")
                        ? "rugged_tablet" : "ww2_radio");
        action(footer, footerKeys[1], () -> {
            // Issuing requires a clean document, so the item handed out always matches what is
            // stored on the server.
            if (dirty()) {
                status = tr("dwe.tactical.save_first");
                return;
            }
            // The give request carries the chosen appearance in its payload slot and no revision.
            request("give", values.get("id"), "", giveAppearance);
        });
        action(footer, footerKeys[2], () -> request("reload", "", "", ""));
        // Button tooltips are cleared; hover text comes from the help regions instead.
        for (class_4185 b : controls)
            b.method_47400(null);
        if (discard != null) {
            // Every widget built so far is hidden and disabled, so only the two dialog buttons
            // added next respond while the dialog is open.
            for (class_339 w : widgets) {
                w.field_22764 = false;
                w.field_22763 = false;
            }
            // The dialog is a 640 by 180 panel centred in the editor, matching the panel drawn in
            // render(), with its buttons right-aligned 148 pixels below its top.
            int left = (ew() - 640) / 2;
            int top = (eh() - 180) / 2;
            int cancelW = field_22793.method_1727(tr("dwe.gimmick.cancel")) + 20;
            int confirmW = field_22793.method_1727(tr("dwe.tactical.discard")) + 20;
            button(left + 640 - 12 - cancelW - confirmW - 8, top + 148, confirmW,
                    "dwe.tactical.discard", () -> {
                        // The pending action is taken and cleared, and the form rebuilt without the
                        // dialog, before it runs, so discard is already null while it executes.
                        Runnable action = discard;
                        discard = null;
                        method_41843();
                        action.run();
                    });
            button(left + 640 - 12 - cancelW, top + 148, cancelW, "dwe.gimmick.cancel", () -> {
                discard = null;
                method_41843();
            });
        }
        syncFields();
    }

    /**
     * Rows of field keys for the current tab, each row holding up to two columns; the appearance
     * tab and any other value return no rows.
     */
    private String[][] categoryFields() {
        return switch (category) {
            case 0 -> new String[][]{{"id", "name"}, {"gimmick", "description"}};
            case 1 -> new String[][]{{"distance", "hold"}};
            case 2 -> new String[][]{{"group", "cooldown"}, {"active", "dimensions"}};
            default -> new String[0][];
        };
    }

    private void choice(TacticalOrderLayout.Flow flow, java.util.function.Supplier<String> key,
            List<String> alternatives, Runnable run) {
        // Width fits the widest alternative label plus padding, so cycling labels never resizes
        // the button; an empty list would fall back to 80.
        int width = alternatives.stream().mapToInt(k -> field_22793.method_1727(tr(k)) + 20).max().orElse(80);
        TacticalOrderLayout.Rect r = flow.next(width);
        class_4185 b = net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme.flatButton(r.x(), r.y(), r.width(), 20, tr(key.get()), ignored -> {
            // After the state change, syncFields() refreshes every caption, including this
            // button's own label.
            run.run();
            syncFields();
        });
        method_37063(b);
        controls.add(b);
        widgets.add(b);
        captions.put(b, () -> tr(key.get()));
        help.addRegion(r.x(), r.y(), r.width(), 20, () -> tr(key.get()), () -> "", false);
        b.method_47400(null);
    }

    private void syncFields() {
        // A box is written only when its text differs from values, leaving untouched any box that
        // already matches.
        fields.forEach((key, box) -> {
            String next = values.getOrDefault(key, "");
            if (!box.method_1882().equals(next))
                box.method_1852(next);
        });
        captions.forEach((button, caption) -> button.method_25355(TaczNpcFireText.literal(caption.get())));
        // Back and forward stay enabled when this editor's history allows the move, or when the
        // button was already active for another reason at build time.
        if (navPrevious != null) navPrevious.field_22763 = navigation.canBack() || navNativePrevious;
        if (navNext != null) navNext.field_22763 = navigation.canForward() || navNativeNext;
    }

    /**
     * Starts a new document under a fresh draft key after storing the current draft. With copy,
     * the form keeps its values, drops revision and saved state, and suffixes the id; otherwise it
     * resets to defaults.
     */
    private void newDocument(boolean copy) {
        remember();
        current = "";
        draftKey = ":" + UUID.randomUUID();
        if (copy) {
            saved = "";
            revision = "";
            String id = values.get("id");
            if (id.isBlank())
                id = "tactical_order";
            // The id is cut to 59 characters before adding "_copy", so the result is at most 64
            // characters; an empty id becomes "tactical_order_copy".
            values.put("id", id.substring(0, Math.min(59, id.length())) + "_copy");
        } else {
            defaults();
        }
        navigation.visit(draftKey);
        syncFields();
    }

    private Draft snapshot() {
        return new Draft(current, Map.copyOf(values), revision, saved, appearance, allowed, enabled, los,
                allowMovement, soundProfile, hudStyle);
    }

    /**
     * Builds the definition from the form, then encodes and decodes it so the result is in the
     * same normalized form the server reply yields. Non-numeric distance, hold, cooldown or active
     * text throws here, which dirty() and save() catch.
     */
    private TacticalOrderDefinition definition() {
        // allowed 1 or 2 narrows the permitted appearances to one entry; 0 permits both.
        List<String> choices = allowed == 1 ? List.of("ww2_radio") :
                allowed == 2 ? List.of("rugged_tablet") : List.of("ww2_radio", "rugged_tablet");
        return TacticalOrderDefinition.decode(TacticalOrderDefinition.encode(new TacticalOrderDefinition(
                values.get("id"), enabled, values.get("name"), values.get("description"),
                values.get("gimmick"), appearance, choices,
                Double.parseDouble(values.get("distance")), los,
                Integer.parseInt(values.get("hold")), values.get("group"),
                Integer.parseInt(values.get("cooldown")), Integer.parseInt(values.get("active")),
                Arrays.stream(values.get("dimensions").split(",")).map(String::trim).toList(),
                allowMovement, soundProfile, hudStyle)));
    }

    private String json() {
        return TacticalOrderDefinition.encode(definition());
    }

    /**
     * A document never loaded or saved is dirty when it differs from pristine; otherwise the
     * normalized JSON of the form is compared with the JSON stored at the last load or save, and a
     * form that cannot be encoded counts as dirty.
     */
    private boolean dirty() {
        if (saved.isEmpty() && current.isEmpty())
            return !snapshot().equals(pristine);
        try {
            return !saved.equals(json());
        } catch (Exception bad) {
            return true;
        }
    }

    private void save() {
        try {
            String id = values.get("id");
            // Renaming the id of a document that already has a server revision is refused here;
            // the user is pointed to Save As, which clears the revision.
            if (!current.isEmpty() && !id.equals(current) && !revision.isEmpty()) {
                status = tr("dwe.tactical.use_save_as");
                return;
            }
            // The draft is stored before sending so the pre-save state survives if the reply moves
            // the navigation entry.
            remember();
            request("save", id, revision, json());
        } catch (Exception bad) {
            status = tr("dwe.tactical.failed_detail", bad.getMessage());
        }
    }

    /**
     * Only one request may be outstanding; a call made while another is pending is dropped. The
     * start time feeds the 35-second timeout in the tick handler.
     */
    private void request(String kind, String id, String rev, String payload) {
        if (pending != null)
            return;
        pending = TacticalOrderPackets.request(kind, id, rev, payload);
        pendingKind = kind;
        pendingId = id;
        requestedAt = System.nanoTime();
        status = tr("dwe.gimmick.loading");
    }

    public void receive(UUID request, String kind, String id, boolean ok, String revision, String payload,
            String detail) {
        // Replies are applied only when they answer the pending request on the connection that
        // sent it; anything else leaves pending set.
        if (!request.equals(pending) || class_310.method_1551().method_1562() != connection)
            return;
        pending = null;
        if (!ok) {
            // Server details starting with "dwe." are translation keys and are translated before
            // display; other details are shown as sent.
            status = tr("dwe.tactical.failed_detail", detail.startsWith("dwe.") ? tr(detail) : detail);
            syncFields();
            return;
        }
        try {
            if (kind.equals("list")) {
                // The list payload is a JSON object with a "files" array of names and a "ready"
                // count shown in the status line.
                com.google.gson.JsonObject root = com.google.gson.JsonParser.parseString(payload).getAsJsonObject();
                files = new ArrayList<>();
                for (com.google.gson.JsonElement value : root.getAsJsonArray("files"))
                    files.add(value.getAsString());
                status = tr("dwe.tactical.catalog_status", root.get("ready").getAsInt(), files.size());
            } else if (kind.equals("load") || kind.equals("save")) {
                // When a new or renamed draft is saved under a different id, its old draft entry
                // is dropped and its navigation entry is renamed to the saved id.
                if (kind.equals("save") && !draftKey.equals(id)) {
                    drafts.remove(draftKey);
                    navigation.replaceCurrent(id);
                }
                load(TacticalOrderDefinition.decode(payload));
                this.revision = revision;
                // saved is recomputed from the freshly loaded form rather than taken from the
                // payload, so dirty() compares like-normalized JSON and starts out clean.
                saved = json();
                draftKey = id;
                current = id;
                navigation.visit(id);
                remember();
                status = tr(kind.equals("save") ? "dwe.tactical.saved" : "dwe.tactical.loaded");
                // A newly saved id is added to the file list and the list re-sorted, without
                // waiting for another catalog request.
                if (kind.equals("save") && !files.contains(id)) {
                    List<String> updated = new ArrayList<>(files);
                    updated.add(id);
                    files = updated.stream().sorted().toList();
                }
            } else {
                status = tr(kind.equals("give") ? "dwe.tactical.issued" : "dwe.tactical.reloaded", detail);
            }
        } catch (Exception bad) {
            status = tr("dwe.tactical.failed_detail", bad.getMessage());
        }
        syncFields();
    }

    /**
     * Copies a decoded definition into the form. allowed is derived back from the appearance list:
     * two entries give 0, otherwise the default appearance decides, 1 for ww2_radio and 2 for
     * anything else.
     */
    private void load(TacticalOrderDefinition d) {
        values.put("id", d.id());
        values.put("name", d.name());
        values.put("description", d.description());
        values.put("gimmick", d.gimmick());
        values.put("distance", Double.toString(d.maxDistance()));
        values.put("hold", Integer.toString(d.holdTicks()));
        values.put("group", d.cooldownGroup());
        values.put("cooldown", Integer.toString(d.cooldownTicks()));
        values.put("active", Integer.toString(d.maxActivePerPlayer()));
        values.put("dimensions", String.join(",", d.dimensions()));
        appearance = d.defaultAppearance();
        allowed = d.appearances().size() == 2 ? 0 : appearance.equals("ww2_radio") ? 1 : 2;
        enabled = d.enabled();
        los = d.requireLineOfSight();
        allowMovement = d.allowMovement();
        soundProfile = d.sounds();
        hudStyle = d.hud();
    }

    /**
     * Stores the current state under the current draft key, replacing any older snapshot for that
     * key.
     */
    private void remember() {
        drafts.put(draftKey, snapshot());
    }

    /**
     * Switches the form to the draft stored under id after storing the current one; with no stored
     * draft the form is left unchanged.
     */
    private void restore(String id) {
        remember();
        Draft d = drafts.get(id);
        if (d == null)
            return;
        draftKey = id;
        current = d.file;
        values.clear();
        values.putAll(d.values);
        revision = d.revision;
        saved = d.saved;
        appearance = d.appearance;
        allowed = d.allowed;
        enabled = d.enabled;
        los = d.los;
        allowMovement = d.allowMovement;
        soundProfile = d.sounds;
        hudStyle = d.hud;
        syncFields();
    }

    /**
     * Runs an action that would leave the current document. Nothing happens while a request is
     * pending; with unsaved changes the action is parked in discard and the screen rebuilt to show
     * the dialog, which runs it only on confirmation.
     */
    private void guard(Runnable action) {
        if (pending != null)
            return;
        if (dirty()) {
            discard = action;
            method_41843();
        } else {
            action.run();
        }
    }

    @Override
    public void method_25393() {
        // A request unanswered after 35 seconds is abandoned so input unblocks; a reply arriving
        // later no longer matches pending and is ignored.
        if (pending != null && System.nanoTime() - requestedAt > 35_000_000_000L) {
            pending = null;
            status = tr("dwe.gimmick.timeout");
            syncFields();
        }
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float partial) {
        // Mouse coordinates are divided by the scale so hit tests use the virtual editor space the
        // pose matrix draws in.
        double s = scale();
        int x = (int) (mx / s);
        int y = (int) (my / s);
        g.method_51448().method_22903();
        g.method_51448().method_22905((float) s, (float) s, 1);
        g.method_25294(0, 0, ew(), eh(), 0xE0101116);
        GimmickEditorSurface.panel(g, 12, 50, 230, eh() - 62);
        GimmickEditorSurface.panel(g, 250, 50, ew() - 262, eh() - 62);
        text(g, tr("dwe.tactical.title"), 258, 64, ew() - 296);
        text(g, tr("dwe.tactical.search"), 22, 66, 208);
        DweEditorChrome.draw(g, ew());
        g.method_25294(406, 92, 407, eh() - 24, 0xFF59616B);
        g.method_25294(258, 100 + category * 28, 260, 122 + category * 28, 0xFFA7FF70);
        text(g, tr("dwe.tactical.category." + category), formX(), 100, ew() - formX() - 24);
        TaczNpcFireUiTheme.drawWrappedText(g, field_22793, tr("dwe.tactical.category_desc." + category),
                formX(), 122, ew() - formX() - 24, 0xFFC9DEFF, 2);
        List<String> list = filtered();
        // scroll is clamped each frame to 0 through size minus rows, so a shrinking filter never
        // leaves empty rows at the top.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - rows())));
        Matrix4f clipPose = g.method_51448().method_23760().method_23761();
        // The scissor rectangle takes unscaled screen coordinates, so the list bounds are mapped
        // through the pose matrix's scale (m00, m11) and translation (m30, m31).
        g.method_44379((int) Math.floor(22 * clipPose.m00() + clipPose.m30()),
                (int) Math.floor(132 * clipPose.m11() + clipPose.m31()),
                (int) Math.ceil(230 * clipPose.m00() + clipPose.m30()),
                (int) Math.ceil((132 + rows() * 22) * clipPose.m11() + clipPose.m31()));
        boolean hovered = false;
        for (int row = 0; row < rows() && scroll + row < list.size(); row++) {
            String id = list.get(scroll + row);
            int yy = 132 + row * 22;
            boolean over = x >= 22 && x < 224 && y >= yy && y < yy + 22;
            TaczNpcFireUiTheme.drawSelectableListRow(g, 22, yy, 202, 22,
                    id.equals(pending != null && pendingKind.equals("load") ? pendingId : current),
                    over);
            int offset = 0;
            if (over) {
                hovered = true;
                if (!id.equals(hoveredFile)) {
                    hoveredFile = id;
                    hoverStarted = System.currentTimeMillis();
                }
                // Names wider than 190 pixels scroll while hovered: after an 800 ms pause they
                // move one pixel per 35 ms up to the overflow. A name 250 pixels wide stops at 60
                // pixels, reached after 800 + 60 × 35 = 2900 ms.
                offset = (int) Math.min(Math.max(0, field_22793.method_1727(id) - 190),
                        Math.max(0L, System.currentTimeMillis() - hoverStarted - 800L) / 35L);
            }
            // A nested scissor per row keeps the scrolling name inside its 190-pixel slot; it is
            // disabled right after drawing so the outer list clip is next.
            clip(g, 28, yy + 2, 190, 18);
            g.method_51433(field_22793, id, 28 - offset, yy + 6, 0xFFE8EEF8, false);
            g.method_44380();
        }
        // Moving off every row clears hoveredFile, so hovering the same name again restarts the
        // delay.
        if (!hovered) hoveredFile = "";
        g.method_44380();
        if (list.size() > rows()) {
            TacticalOrderLayout.Scroll bar = TacticalOrderLayout.scrollbar(rows(), list.size(), scroll);
            TaczNpcFireUiTheme.drawScrollbar(g, bar.x(), bar.y(), bar.width(), bar.height(),
                    bar.thumbY(), bar.thumbHeight(), dragging);
        }
        String[][] keys = categoryFields();
        for (int r = 0; r < keys.length; r++)
            for (int c = 0; c < keys[r].length; c++) {
                int xx = formX() + c * (column() + 12);
                int yy = 160 + r * 44;
                TaczNpcFireUiTheme.drawWrappedText(g, field_22793, tr("dwe.tactical.field." + keys[r][c]),
                        xx, yy, column(), 0xFFE8EEF8, 2);
            }
        toggleLabels.forEach((key, rect) -> TaczNpcFireUiTheme.drawWrappedText(g, field_22793, tr(key), rect.x(),
                rect.y() + 6, rect.width(), 0xFFE8EEF8, 1));
        colorLabels.forEach((key, rect) -> TaczNpcFireUiTheme.drawWrappedText(g, field_22793, tr(key), rect.x(),
                rect.y() + 6, rect.width(), 0xFFE8EEF8, 1));
        TaczNpcFireUiTheme.drawWrappedText(g, field_22793, tr("dwe.tactical.category_help." + category),
                formX(), helpY, ew() - formX() - 24, 0xFFC9DEFF, 3);
        TaczNpcFireUiTheme.drawWrappedText(g, field_22793, status, formX(), footerY - 26,
                ew() - formX() - 24, 0xFFE8EEF8, 2);
        if (discard != null) {
            g.method_25294(0, 0, ew(), eh(), 0xB0000000);
            int left = (ew() - 640) / 2;
            int top = (eh() - 180) / 2;
            GimmickEditorSurface.panel(g, left, top, 640, 180);
            text(g, tr("dwe.tactical.unsaved"), left + 16, top + 18, 608);
            TaczNpcFireUiTheme.drawWrappedText(g, field_22793, tr("dwe.tactical.unsaved_help"),
                    left + 16, top + 54, 608, 0xFFE8EEF8, 5);
        }
        net.lorvifen.tacznpcfire.client.TaczNpcFireScreenRender.renderWidgets(this, g, x, y, partial);
        // Hover help is suppressed while the discard dialog covers the form.
        if (discard == null)
            help.renderHover(g, field_22793, x, y, ew(), eh());
        g.method_51448().method_22909();
    }

    /**
     * Sets a scissor around a rectangle in virtual coordinates, mapping it through the current
     * pose matrix as the list clip does.
     */
    private void clip(class_332 g, int x, int y, int w, int h) {
        Matrix4f p = g.method_51448().method_23760().method_23761();
        g.method_44379((int) Math.floor(x * p.m00() + p.m30()),
                (int) Math.floor(y * p.m11() + p.m31()),
                (int) Math.ceil((x + w) * p.m00() + p.m30()),
                (int) Math.ceil((y + h) * p.m11() + p.m31()));
    }

    private void text(class_332 g, String text, int x, int y, int max) {
        g.method_51433(field_22793, text, x, y, 0xFFE8EEF8, false);
    }

    @Override
    public boolean method_25402(double rx, double ry, int button) {
        double x = rx / scale();
        double y = ry / scale();
        // Clicks are consumed without effect while a request is pending.
        if (pending != null)
            return true;
        if (discard == null && button == 0 && x >= 22 && x < 234 && y >= 132 && y < 132 + rows() * 22) {
            // The strip from x 226 to 234 is the scrollbar: grabbing the thumb keeps the grab
            // point under the cursor, while clicking the track centres the thumb on the cursor.
            if (x >= 226) {
                TacticalOrderLayout.Scroll bar = TacticalOrderLayout.scrollbar(rows(),
                        filtered().size(), scroll);
                dragging = true;
                dragOffset = y >= bar.thumbY() && y < bar.thumbY() + bar.thumbHeight()
                        ? y - bar.thumbY() : bar.thumbHeight() / 2.0;
                dragScroll(y);
                return true;
            }
            if (x >= 224)
                return false;
            // Row index under the cursor; with scroll 5 and y 180, (180 - 132) / 22 = 2 gives
            // index 7.
            int index = scroll + ((int) y - 132) / 22;
            List<String> list = filtered();
            if (index < list.size()) {
                String id = list.get(index);
                if (id.equals(current))
                    return true;
                remember();
                // A file with a stored draft is restored locally, keeping unsaved edits; otherwise
                // it is loaded from the server.
                if (drafts.containsKey(id)) {
                    navigation.visit(id);
                    restore(id);
                } else {
                    request("load", id, "", "");
                }
            }
            return true;
        }
        return net.lorvifen.tacznpcfire.client.TaczNpcFireScreenInput.mouseClicked(this, method_25396(), x, y, button);
    }

    @Override
    public boolean method_25400(char c, int modifiers) {
        // Typed characters and key presses are consumed while a request is pending, so the form
        // cannot change under an in-flight save or load.
        return pending != null || super.method_25400(c, modifiers);
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        return pending != null || super.method_25404(key, scan, modifiers);
    }

    private void dragScroll(double y) {
        scroll = TacticalOrderLayout.scrollbar(rows(), filtered().size(), scroll).at(y, dragOffset);
    }

    @Override
    public boolean method_25403(double x, double y, int b, double dx, double dy) {
        // While a scrollbar drag is active, every drag event goes to the scrollbar.
        if (dragging) {
            dragScroll(y / scale());
            return true;
        }
        return net.lorvifen.tacznpcfire.client.TaczNpcFireScreenInput.mouseDragged(this, x / scale(), y / scale(), b, dx / scale(), dy / scale());
    }

    @Override
    public boolean method_25406(double x, double y, int b) {
        dragging = false;
        return net.lorvifen.tacznpcfire.client.TaczNpcFireScreenInput.mouseReleased(this, method_25396(), x / scale(), y / scale(), b);
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        // Wheel scrolling applies only over the list and its scrollbar, and never while the
        // discard dialog is open.
        if (discard != null || x / scale() < 22 || x / scale() >= 242
                || y / scale() < 132 || y / scale() >= 132 + rows() * 22)
            return false;
        // Each wheel notch moves three rows, clamped between the first row and the last full page.
        scroll = Math.max(0, Math.min(Math.max(0, filtered().size() - rows()), scroll - (int) Math.signum(vertical) * 3));
        return true;
    }

    @Override
    public void method_25419() {
        // Closing while the dialog is up only dismisses the dialog; otherwise leaving goes through
        // guard() like the editors button.
        if (discard != null) {
            discard = null;
            method_41843();
            return;
        }
        guard(() -> class_310.method_1551().method_1507(parent));
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
