/*
 * Shows one server-side on/off setting as a toggle button and a refresh button, keeping local
 * edits in a VehicleSettingsDraft. The shared values live in VehicleServerClientState; refresh
 * copies them into the draft only when their revision changes, and resets the draft first when the
 * connection epoch changes. build refreshes, then lays the two buttons out side by side or
 * stacked. contentHeight reports the layout chosen by the latest build, and save sends the draft
 * value unless a save is already pending.
 */
package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.tacznpcfire.client.ServerAiConfigPanel;
import net.lorvifen.warfare.api.client.DwClientText;
import net.lorvifen.warfare.api.client.DwConfigPanel;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class VehicleSettingsPanel implements DwConfigPanel {
    /**
     * Last revision and connection epoch applied to the draft; -1 makes the first refresh apply
     * state unless the shared values are also -1.
     */
    private long revision = -1L;
    private long connectionEpoch = -1L;
    private final VehicleSettingsDraft draft = new VehicleSettingsDraft();
    /**
     * Set by build and read by contentHeight, so the height matches the most recent layout.
     */
    private boolean stacked;

    public VehicleSettingsPanel() {
        VehicleServerClientState.refresh();
    }

    @Override
    public boolean refresh() {
        VehicleServerClientState.check();
        // Returns false when the revision is unchanged, so callers can skip a rebuild.
        if (revision == VehicleServerClientState.revision) return false;
        revision = VehicleServerClientState.revision;
        // The draft is reset before it receives new values, so a draft from an earlier connection
        // is not carried into a new one.
        if (connectionEpoch != VehicleServerClientState.connectionEpoch) {
            connectionEpoch = VehicleServerClientState.connectionEpoch;
            draft.reset();
        }
        draft.receive(VehicleServerClientState.enabled, VehicleServerClientState.saveReplyId, VehicleServerClientState.saveReplyResult);
        return true;
    }

    @Override
    public void build(int x, int y, int width, ServerAiConfigPanel.Buttons buttons, Runnable rebuild) {
        refresh();
        var label = DwClientText.translate("screen.dwvehicle.ai") + ": "
                + DwClientText.translate("screen.tacznpcfire.server_ai." + (draft.value() ? "on" : "off"));
        var refreshLabel = DwClientText.translate("screen.dwvehicle.ai.refresh");
        var font = class_310.method_1551().field_1772;
        int gap = 8;
        int available = Math.max(1, width);
        // The width is clamped to 64..100, then to the available width; for example, a method_1727
        // result of 70 gives 86.
        int buttonWidth = Math.min(available, Math.min(100, Math.max(64, font.method_1727(refreshLabel) + 16)));
        int preferredToggleWidth = Math.max(80, font.method_1727(label) + 20);
        int toggleWidth = Math.min(available, preferredToggleWidth);
        // Example: width 150, toggle 100 and button 64 give 100 + 64 + 8 = 172 > 150, so the
        // refresh button drops 24 below the toggle.
        stacked = toggleWidth + buttonWidth + gap > available;
        var toggle = buttons.add(x, y, toggleWidth, label, () -> {
            draft.toggle();
            rebuild.run();
        });
        // The toggle is marked only when the state is known, editable and not saving.
        toggle.field_22763 = VehicleServerClientState.known && VehicleServerClientState.editable && !VehicleServerClientState.saving();
        buttons.add(stacked ? x : x + toggleWidth + gap, stacked ? y + 24 : y, buttonWidth,
                refreshLabel, () -> VehicleServerClientState.refresh());
    }

    @Override
    public void render(class_332 graphics, class_327 font, int x, int y, int width) {
    }

    @Override
    public String status() {
        // Precedence: loading, saving, the draft's own status key, read-only, unsaved, then help.
        String key = !VehicleServerClientState.known ? "screen.tacznpcfire.server_ai.loading" :
                VehicleServerClientState.saving() ? "screen.dwvehicle.ai.saving" :
                !draft.statusKey().isEmpty() ? draft.statusKey() :
                !VehicleServerClientState.editable ? "screen.tacznpcfire.server_ai.read_only" :
                draft.dirty() ? "screen.dwvehicle.ai.unsaved" : "screen.dwvehicle.ai.help";
        return DwClientText.translate(key);
    }

    @Override
    public void save() {
        refresh();
        // Refreshes first so the draft has seen the latest save reply, then starts at most one
        // save at a time.
        if (!draft.saving()) draft.beginSave(VehicleServerClientState.save(draft.value()));
    }

    @Override
    public int contentHeight() {
        // 48 covers the second row that build adds 24 below the first.
        return this.stacked ? 48 : 24;
    }
}
