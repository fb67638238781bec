// Stand-in for the maker's DwAddonConfigScreen: a settings screen hosting one DwConfigPanel, with save and
// back buttons.
package net.lorvifen.warfare.api.client;

import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public abstract class DwAddonConfigScreen extends class_437 {
    private static final int PANEL_WIDTH = 320;
    private static final int TOP = 40;

    private final class_437 parent;
    private final DwConfigPanel panel;
    private int scroll;

    protected DwAddonConfigScreen(class_437 parent, String titleKey, DwConfigPanel panel) {
        super(class_2561.method_43470(DwClientText.translate(titleKey)));
        this.parent = parent;
        this.panel = panel;
    }

    private int panelX() {
        return Math.max(8, (field_22789 - PANEL_WIDTH) / 2);
    }

    @Override
    protected void method_25426() {
        int x = panelX();
        panel.build(x, TOP - scroll, PANEL_WIDTH, (bx, by, width, label, action) -> method_37063(
                TaczNpcFireUiTheme.flatButton(bx, by, width, 20, label, button -> action.run())), this::method_41843);
        int buttonY = field_22790 - 28;
        if (panel.hasApplyButton()) {
            method_37063(TaczNpcFireUiTheme.flatButton(x + PANEL_WIDTH - 100, buttonY, 100, 20,
                    DwClientText.translate("screen.tacznpcfire.save"), button -> panel.save()));
        }
        method_37063(TaczNpcFireUiTheme.flatButton(x, buttonY, 100, 20, DwClientText.translate("gui.back"),
                button -> method_25419()));
    }

    @Override
    public void method_25393() {
        if (panel.refresh()) method_41843();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partial) {
        int x = panelX();
        graphics.method_51433(field_22793, method_25440().getString(), x, 14, TaczNpcFireUiTheme.TEXT, false);
        panel.render(graphics, field_22793, x, TOP - scroll, PANEL_WIDTH);
        String status = panel.status();
        if (status != null && !status.isEmpty()) {
            graphics.method_51433(field_22793, status, x + 108, field_22790 - 22, TaczNpcFireUiTheme.MUTED, false);
        }
        super.method_25394(graphics, mouseX, mouseY, partial);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        int max = Math.max(0, panel.contentHeight() - (field_22790 - TOP - 40));
        int next = Math.max(0, Math.min(max, scroll - (int) Math.signum(vertical) * 12));
        if (next != scroll) {
            scroll = next;
            method_41843();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
