/*
 * Base config screen that adds keyboard handling to DwAddonConfigScreen. Ctrl+S triggers a save,
 * Escape closes when allowed, and Tab or the arrow keys move focus between children.
 */
package net.lorvifen.warfare.vehicle.client;

import net.lorvifen.warfare.api.client.DwAddonConfigScreen;
import net.lorvifen.warfare.api.client.DwClientText;
import net.lorvifen.warfare.api.client.DwConfigPanel;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_8016;
import net.minecraft.class_8023;
import net.minecraft.class_8028;
import org.lwjgl.glfw.GLFW;

abstract class VehicleAddonConfigScreen extends DwAddonConfigScreen {
	VehicleAddonConfigScreen(class_437 parent,String title,DwConfigPanel panel){super(parent,title,panel);}
	/**
	 * Order matters. The reflective shortcut handler gets first chance. Otherwise Ctrl+S looks for
	 * the child button whose label equals the translated save text; it presses the button only
	 * when field_22763 and field_22764 are both set, but consumes the key either way. Only after
	 * that does the focused child see the key. For Tab with no path, method_48267 is called and
	 * the search is retried once. The method returns false even after focus moves.
	 */
	@Override public boolean method_25404(int key,int scan,int mods){if(VehicleAddonSaveShortcut.handle(this,key,scan,mods))return true;if(VehicleAddonSaveShortcut.saveKey(key,mods)){for(class_364 child:method_25396()){if(child instanceof class_4185 b&&b.method_25369().getString().equals(DwClientText.translate("screen.tacznpcfire.save",new Object[0]))){if(b.field_22763&&b.field_22764)b.method_25306();return true;}}}if(key==GLFW.GLFW_KEY_ESCAPE&&method_25422()){method_25419();return true;}class_364 focused=method_25399();if(focused!=null&&focused.method_25404(key,scan,mods))return true;class_8023 direction=switch(key){case GLFW.GLFW_KEY_TAB->new class_8023.class_8026((mods&GLFW.GLFW_MOD_SHIFT)==0);case GLFW.GLFW_KEY_RIGHT->new class_8023.class_8024(class_8028.field_41829);case GLFW.GLFW_KEY_LEFT->new class_8023.class_8024(class_8028.field_41828);case GLFW.GLFW_KEY_DOWN->new class_8023.class_8024(class_8028.field_41827);case GLFW.GLFW_KEY_UP->new class_8023.class_8024(class_8028.field_41826);default->null;};if(direction!=null){class_8016 path=method_48205(direction);if(path==null&&direction instanceof class_8023.class_8026){method_48267();path=method_48205(direction);}if(path!=null)method_48263(path);}return false;}
}
