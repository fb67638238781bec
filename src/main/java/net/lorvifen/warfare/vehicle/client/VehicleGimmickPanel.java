/*
 * Builds a two-column editor for vehicle gimmicks 0 to 8. The left column lists the ids allowed by
 * the support filter, each with a select button and an on/off button. The right column shows the
 * settings of the selected id. build clears the stored labels, records the layout and asks the
 * Host to create buttons, number fields and help areas; text labels stay in this panel and render
 * draws them. Buttons that change the draft or panel state call host.rebuild afterwards, so build
 * runs again, and render uses the position and size from the latest build.
 */
package net.lorvifen.warfare.vehicle.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.lorvifen.tacznpcfire.client.TaczNpcFireUiTheme;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleAiEditorContext;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleCrewSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleGimmickPolicy;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleSeatSnapshot;
import net.lorvifen.warfare.vehicle.model.SuperbVehicleWeaponOption;
import net.minecraft.class_327;
import net.minecraft.class_332;

final class VehicleGimmickPanel {
    /**
     * Callbacks through which the panel emits widgets and reads editor state; by default format
     * returns the key unchanged, mode reports STATIONARY and combatMode reports HOLD, and a mode
     * of OFF replaces the status line.
     */
    interface Host { void button(int x, int y, int width, String text, boolean active, Runnable action); void number(int x, int y, String label, double value, boolean active, DoubleConsumer changed); void help(int x, int y, int width, String titleKey, String helpKey); void rebuild(); void weapons(); default void ai(){} default void refreshCrew(){} default void crew(){} default String format(String key, Object... args){return key;} default String mode(){return "STATIONARY";} default String combatMode(){return "HOLD";} }
    /**
     * The text is held as a supplier so that it is computed on each render; lines is passed
     * through to drawWrappedText as it stands.
     */
    private record Label(Supplier<String> text,int x,int y,int width,int color,int lines) {}
    private final List<Label> labels=new ArrayList<>();
    /**
     * selected and seatPage persist across rebuilds; x, y and width come from the last build and
     * position the two sections in render.
     */
    private int selected,seatPage,x,y,width;
    private boolean showUnsupported;
    private String listTitle="",detailTitle="";
    /**
     * Clamps into the id range, so select(12) gives 8 and select(-1) gives 0; build may still move
     * it to the first visible id.
     */
    int selected(){return selected;} void select(int value){selected=Math.max(0,Math.min(8,value));}
    /**
     * The text is captured once here, so it only changes when build runs again.
     */
    private void label(String text,int x,int y,int width,int color,int lines){labels.add(new Label(()->text,x,y,width,color,lines));}
    // Label whose text is re-evaluated on every render.
    private void dynamic(Supplier<String> text,int x,int y,int width){labels.add(new Label(text,x,y,width,0xFFC9DEFF,2));}
    /**
     * Weapon options are needed for ids 0 and 3, ground support for 1, 5 and 7, and both for 6;
     * any id outside 0 to 8 is unsupported.
     */
    static boolean supported(int id,SuperbVehicleAiEditorContext context){return switch(id){case 0,3->!context.weaponOptions().isEmpty();case 1,5,7->context.gimmickGroundSupported();case 2->context.nativeSmokeSupported();case 4->context.passengerDeploySupported();case 6->context.gimmickGroundSupported()&&!context.weaponOptions().isEmpty();case 8->context.bombingSupported();default->false;};}
    /**
     * Returns the ids in ascending order as an unmodifiable list; with all set, all nine ids are
     * listed whatever the context.
     */
    static List<Integer> visible(SuperbVehicleAiEditorContext context,boolean all){List<Integer> result=new ArrayList<>();for(int id=0;id<9;id++) if(all||supported(id,context)) result.add(id);return List.copyOf(result);}

    /**
     * Overload with base burst off and an empty crew snapshot, so id 3 can only be switched off
     * here, never on.
     */
    void build(Host host,VehicleGimmickDraft draft,SuperbVehicleAiEditorContext context,String weaponKey,String weaponLabel,int x,int y,int width,UnaryOperator<String> tr){build(host,draft,context,weaponKey,weaponLabel,false,SuperbVehicleCrewSnapshot.empty(),x,y,width,tr);}

    /**
     * The list column is a fixed 232 pixels wide; the detail area starts at x+248 and is width-256
     * wide, so a width of 700 gives 444. weaponKeys are passed to every enabled and toggle call on
     * the draft.
     */
    void build(Host host,VehicleGimmickDraft draft,SuperbVehicleAiEditorContext context,String weaponKey,String weaponLabel,boolean baseBurstEnabled,SuperbVehicleCrewSnapshot crew,int x,int y,int width,UnaryOperator<String> tr){labels.clear();this.x=x;this.y=y;this.width=width;listTitle=tr.apply("dwe.gimmick.list");int left=232,dx=x+left+16,dw=width-left-24;List<Integer> visible=visible(context,showUnsupported);List<String> weaponKeys=context.weaponOptions().stream().map(SuperbVehicleWeaponOption::key).toList();
        // If the filter hides the current selection, the first visible id replaces it, so visible
        // [1,2,5] with selected 0 gives 1; when nothing is visible, selected is kept and the title
        // reports that none are supported.
        if(!visible.contains(selected)&&!visible.isEmpty())selected=visible.get(0);detailTitle=visible.isEmpty()?tr.apply("dwe.gimmick.none_supported"):tr.apply("dwe.gimmick."+selected);
        host.button(x+8,y+25,left-16,tr.apply(showUnsupported?"dwe.gimmick.filter_all":"dwe.gimmick.filter_supported"),true,()->{showUnsupported=!showUnsupported;host.rebuild();});
        // Rows are 24 pixels apart starting at y+51. Choosing id 4 refreshes the crew before
        // rebuilding so the seat list is current. The on/off button needs support, and for id 3 it
        // also needs base burst unless it is already on, so it can still be switched off.
        for(int row=0;row<visible.size();row++){int id=visible.get(row);int rowY=y+51+row*24;host.button(x+8,rowY,left-66,(id==selected?"> ":"")+tr.apply("dwe.gimmick."+id),true,()->{select(id);if(id==4)host.refreshCrew();host.rebuild();});boolean enabled=draft.enabled(id,weaponKeys);host.button(x+left-52,rowY,44,tr.apply(enabled?"dwe.on":"dwe.off"),supported(id,context)&&(enabled||id!=3||baseBurstEnabled),()->{draft.toggle(id,weaponKeys);host.rebuild();});host.help(x+left-52,rowY,44,"dwe.gimmick."+id,id==0?"dwe.gimmick.quick_cue_help":"dwe.gimmick.quick_toggle_help");}
        // With no visible ids the panel stops after the list column and its help text.
        label(tr.apply("dwe.gimmick.filter_help"),x+8,y+288,left-16,0xFFC9DEFF,4); if(visible.isEmpty())return;
        // prerequisite is false only for id 3 without base burst. Smoke (id 2) reports native_wait
        // while native smoke is not ready, and an unsupported id is drawn in amber.
        boolean support=supported(selected,context),prerequisite=selected!=3||baseBurstEnabled;label(tr.apply("dwe.gimmick."+selected+".body"),dx,y+25,dw,0xFFC9DEFF,3);String status=!support?"dwe.gimmick.unsupported":(selected==2&&!context.nativeSmokeReady()?"dwe.gimmick.native_wait":"dwe.gimmick.supported");label(tr.apply(host.mode().equals("OFF")?"dwe.gimmick.ai_off":status),dx,y+57,dw,support?0xFFC9DEFF:0xFFFFC76E,2);
        // Id 0 has no toggle of its own in the detail view: it shows the cue for weaponKey,
        // re-read on every render, and a button into the weapon editor.
        if(selected==0){label(tr.apply("dwe.gimmick.selected_weapon")+" "+weaponLabel,dx,y+91,dw,0xFFE8EEF8,2);dynamic(()->tr.apply("dwe.gimmick.cue")+": "+tr.apply("dwe.cue."+draft.cue(weaponKey)),dx,y+119,dw);host.button(dx,y+155,170,tr.apply("dwe.gimmick.open_weapons"),support,host::weapons);label(tr.apply("dwe.gimmick.cue_help"),dx,y+187,dw,0xFFC9DEFF,4);return;}
        // active gates every field below: the id must be supported, its prerequisite met and the
        // id enabled. The toggle stays usable when the id is on, so it can always be switched off.
        boolean on=draft.enabled(selected,weaponKeys),active=support&&prerequisite&&on;double maxHealth=context.gimmickContext().maxHealth();label(tr.apply("dwe.gimmick.enabled"),dx,y+85,210,0xFFE8EEF8,1);host.button(dx+228,y+80,68,tr.apply(on?"dwe.on":"dwe.off"),support&&(on||prerequisite),()->{draft.toggle(selected,weaponKeys);host.rebuild();});
        // The mode button steps to the next BombingMode and wraps with a modulo, so the last value
        // returns to the first; parse turns the stored name back into an enum first.
        if(selected==8){label(tr.apply("dwe.gimmick.bomb_mode"),dx,y+113,210,0xFFE8EEF8,1);host.button(dx+228,y+108,180,tr.apply("dwe.bomb_mode."+draft.bombingMode),active,()->{SuperbVehicleGimmickPolicy.BombingMode[] modes=SuperbVehicleGimmickPolicy.BombingMode.values();draft.bombingMode=modes[(SuperbVehicleGimmickPolicy.BombingMode.parse(draft.bombingMode).ordinal()+1)%modes.length].name();host.rebuild();});host.help(dx,y+108,408,"dwe.gimmick.bomb_mode","dwe.gimmick.bomb_mode.help");field(host,tr,dx,y+140,"bomb_altitude",draft.bombAltitude,active,v->draft.bombAltitude=v);field(host,tr,dx,y+172,"bomb_radius",draft.bombRadius,active,v->draft.bombRadius=v);field(host,tr,dx,y+204,"bomb_egress",draft.bombEgress,active,v->draft.bombEgress=v);field(host,tr,dx,y+236,"bomb_cooldown",draft.bombCooldown,active,v->draft.bombCooldown=v);seconds(host,dx,y+241,dw,()->draft.bombCooldown);
        // Only DIVE and CARPET add fields; other modes leave rows y+268 to y+332 empty. The names
        // are compared as exact strings.
        if(draft.bombingMode.equals("DIVE")){field(host,tr,dx,y+268,"bomb_dive",draft.bombDive,active,v->draft.bombDive=v);field(host,tr,dx,y+300,"bomb_min_altitude",draft.bombMinAltitude,active,v->draft.bombMinAltitude=v);}
        else if(draft.bombingMode.equals("CARPET")){field(host,tr,dx,y+268,"bomb_length",draft.bombLength,active,v->draft.bombLength=v);field(host,tr,dx,y+300,"bomb_count",draft.bombCount,active,v->draft.bombCount=v);field(host,tr,dx,y+332,"bomb_interval",draft.bombInterval,active,v->draft.bombInterval=v);}
        // Returns here so bombing skips the shared movement layout at the end.
        label(tr.apply("dwe.gimmick.bomb_link"),dx,y+364,dw,0xFFC9DEFF,3);return;}
        // The trigger cycles through its enum values the same way. RETREAT has no threshold field,
        // and DAMAGE relabels the threshold. A notice is added when RETREAT is chosen but the
        // retreat, low-health retreat and reload retreat gimmicks are all off.
        if(selected==2){label(tr.apply("dwe.gimmick.trigger"),dx,y+113,210,0xFFE8EEF8,1);host.button(dx+228,y+108,200,tr.apply("dwe.trigger."+draft.trigger),active,()->{SuperbVehicleGimmickPolicy.Trigger[] values=SuperbVehicleGimmickPolicy.Trigger.values();draft.trigger=values[(SuperbVehicleGimmickPolicy.Trigger.parse(draft.trigger).ordinal()+1)%values.length].name();host.rebuild();});if(!draft.trigger.equals("RETREAT")){field(host,tr,dx,y+140,draft.trigger.equals("DAMAGE")?"damage":"low_threshold",draft.threshold,active,v->draft.threshold=v);threshold(host,dx,y+145,dw,maxHealth,()->draft.threshold,draft.trigger.equals("DAMAGE"));}field(host,tr,dx,y+172,"cooldown",draft.smokeCooldown,active,v->draft.smokeCooldown=v);seconds(host,dx,y+177,dw,()->draft.smokeCooldown);dynamic(()->host.format("dwe.gimmick.smoke_native_values",context.gimmickContext().smokeCharges(),context.gimmickContext().smokeReloadTicks(),context.gimmickContext().health(),maxHealth),dx,y+210,dw);label(tr.apply(draft.trigger.equals("DAMAGE")?"dwe.gimmick.damage_formula":(draft.trigger.equals("LOW_HEALTH")?"dwe.gimmick.health_formula":"dwe.gimmick.retreat_link")),dx,y+247,dw,0xFFC9DEFF,4);label(tr.apply("dwe.gimmick.native_smoke_help"),dx,y+295,dw,0xFFC9DEFF,4);if(draft.trigger.equals("RETREAT")&&!draft.retreatEnabled&&!draft.lowRetreat.enabled&&!draft.reloadRetreatEnabled)label(tr.apply("dwe.gimmick.retreat_required"),dx,y+337,dw,0xFFC9DEFF,2);return;}
        // Id 3 edits a health-percent threshold, minimum and maximum shot counts and a pause in
        // ticks. The help text switches to a requirement notice while base burst is off, and the
        // AI button stays usable either way.
        if(selected==3){field(host,tr,dx,y+112,"low_threshold",draft.lowThreshold,active,v->draft.lowThreshold=v);threshold(host,dx,y+117,dw,maxHealth,()->draft.lowThreshold,false);field(host,tr,dx,y+144,"low_min",draft.lowMinShots,active,v->draft.lowMinShots=v);field(host,tr,dx,y+176,"low_max",draft.lowMaxShots,active,v->draft.lowMaxShots=v);field(host,tr,dx,y+208,"low_pause",draft.lowPause,active,v->draft.lowPause=v);seconds(host,dx,y+213,dw,()->draft.lowPause);label(tr.apply(baseBurstEnabled?"dwe.burst.help":"dwe.burst.required"),dx,y+247,dw,baseBurstEnabled?0xFFC9DEFF:0xFFFFC76E,4);host.button(dx,y+302,170,tr.apply("dwe.burst.open_ai"),true,host::ai);return;}
        // Only seats eligible for transport deploy are paged, four per page: pages is max(1,
        // ceil(n/4)), so 9 seats give 3 pages, and seatPage is pulled back when the count shrinks.
        // Seats are numbered from 1. Only empty seats or seats held by a custom NPC can be chosen,
        // and a failed remove means the seat is added.
        if(selected==4){field(host,tr,dx,y+112,"deploy_distance",draft.enemyDistance,active,v->draft.enemyDistance=v);field(host,tr,dx,y+144,"deploy_speed",draft.deploySpeed,active,v->draft.deploySpeed=v);label(tr.apply("dwe.deploy.seats"),dx,y+182,210,0xFFE8EEF8,1);List<SuperbVehicleSeatSnapshot> seats=crew.seats().stream().filter(SuperbVehicleSeatSnapshot::transportDeployEligible).toList();int pages=Math.max(1,(seats.size()+3)/4);seatPage=Math.min(seatPage,pages-1);for(int i=seatPage*4;i<Math.min(seats.size(),seatPage*4+4);i++){SuperbVehicleSeatSnapshot seat=seats.get(i);int row=y+202+(i%4)*24;label(tr.apply("dwe.deploy.seat")+" "+(seat.seatIndex()+1)+": "+(seat.occupied()?seat.occupantName():tr.apply("dwe.deploy.empty")),dx,row+5,210,0xFFE8EEF8,1);host.button(dx+228,row,100,tr.apply(draft.deploySeats.contains(seat.seatIndex())?"dwe.deploy.selected":"dwe.deploy.unselected"),active&&(!seat.occupied()||seat.customNpcOccupant()),()->{if(!draft.deploySeats.remove(seat.seatIndex()))draft.deploySeats.add(seat.seatIndex());host.rebuild();});}if(seats.isEmpty())label(tr.apply("dwe.deploy.no_seats"),dx,y+207,dw,0xFFC9DEFF,3);host.button(dx,y+306,70,tr.apply("dwe.deploy.previous"),seatPage>0,()->{seatPage--;host.rebuild();});host.button(dx+78,y+306,70,tr.apply("dwe.deploy.next"),seatPage+1<pages,()->{seatPage++;host.rebuild();});host.button(dx+156,y+306,116,tr.apply("dwe.deploy.refresh"),support,host::refreshCrew);label(tr.apply("dwe.deploy.selected_count")+" "+draft.deploySeats.size(),dx,y+335,dw,0xFFC9DEFF,1);host.button(dx,y+363,150,tr.apply("dwe.deploy.open_crew"),true,host::crew);host.help(dx,y+335,dw,"dwe.deploy.seats","dwe.deploy.help");return;}
        // Ids 1, 5, 6 and 7 share this layout. Id 1 and id 6 use their own draft fields, while 5
        // edits lowRetreat and 7 edits dodge. Id 6 gets no health conversion because its first
        // value is a distance. The setter lambdas test the selected field when they run, not when
        // they are built. The three allow toggles follow support only, not active.
        VehicleGimmickDraft.StepDraft step=selected==5?draft.lowRetreat:draft.dodge;double threshold=selected==1?draft.damage:(selected==6?draft.reloadEnemyDistance:step.threshold);String key=selected==6?"reload_enemy_distance":(selected==5?"low_threshold":"damage");field(host,tr,dx,y+112,key,threshold,active,v->{if(selected==1)draft.damage=v;else if(selected==6)draft.reloadEnemyDistance=v;else step.threshold=v;});if(selected!=6)threshold(host,dx,y+117,dw,maxHealth,()->selected==1?draft.damage:step.threshold,selected!=5);field(host,tr,dx,y+144,"duration",selected==1?draft.duration:(selected==6?draft.reloadDuration:step.duration),active,v->{if(selected==1)draft.duration=v;else if(selected==6)draft.reloadDuration=v;else step.duration=v;});seconds(host,dx,y+149,dw,()->selected==1?draft.duration:(selected==6?draft.reloadDuration:step.duration));field(host,tr,dx,y+176,"distance",selected==1?draft.distance:(selected==6?draft.reloadDistance:step.distance),active,v->{if(selected==1)draft.distance=v;else if(selected==6)draft.reloadDistance=v;else step.distance=v;});field(host,tr,dx,y+208,"cooldown",selected==1?draft.retreatCooldown:(selected==6?draft.reloadCooldown:step.cooldown),active,v->{if(selected==1)draft.retreatCooldown=v;else if(selected==6)draft.reloadCooldown=v;else step.cooldown=v;});seconds(host,dx,y+213,dw,()->selected==1?draft.retreatCooldown:(selected==6?draft.reloadCooldown:step.cooldown));toggle(host,tr,dx,y+240,"allow_stationary",draft.allowStationary,support,()->draft.allowStationary=!draft.allowStationary);toggle(host,tr,dx,y+268,"allow_hold",draft.allowHold,support,()->draft.allowHold=!draft.allowHold);toggle(host,tr,dx,y+296,"fire_while_moving",draft.fireWhileMoving,support,()->draft.fireWhileMoving=!draft.fireWhileMoving);dynamic(()->host.format("dwe.gimmick.mode_context",host.mode(),host.combatMode()),dx,y+329,dw);label(tr.apply("dwe.gimmick.movement_link"),dx,y+357,dw,0xFFC9DEFF,4);
    }
    /**
     * A row with a label, an on/off button 228 pixels to the right and a help area 296 wide; the
     * action runs before the rebuild so the button shows the new state.
     */
    private void toggle(Host host,UnaryOperator<String> tr,int x,int y,String key,boolean value,boolean active,Runnable action){label(tr.apply("dwe.gimmick."+key),x,y+5,210,0xFFE8EEF8,1);host.button(x+228,y,68,tr.apply(value?"dwe.on":"dwe.off"),active,()->{action.run();host.rebuild();});host.help(x,y,296,"dwe.gimmick."+key,"dwe.gimmick."+key+".help");}
    /**
     * Turns a percent into an absolute value: a max of 400 and 25 percent gives 100. The text sits
     * 308 pixels right and is at least 100 wide.
     */
    private void threshold(Host host,int x,int y,int width,double max,Supplier<Double> percent,boolean damage){dynamic(()->host.format(damage?"dwe.gimmick.damage_value":"dwe.gimmick.health_value",max*percent.get()/100.0,max),x+308,y,Math.max(100,width-308));}
    /**
     * Converts ticks to seconds at 20 per second, so 60 ticks shows 3.0.
     */
    private void seconds(Host host,int x,int y,int width,Supplier<Double> ticks){dynamic(()->host.format("dwe.gimmick.seconds",ticks.get()/20.0),x+308,y,Math.max(100,width-308));}
    /**
     * The label is brighter while the field is active, and the same translated title is passed to
     * the number widget.
     */
    private void field(Host host,UnaryOperator<String> tr,int x,int y,String key,double value,boolean active,DoubleConsumer update){String title=tr.apply("dwe.gimmick."+key);label(title,x,y+5,210,active?0xFFE8EEF8:0xFFC9DEFF,1);host.number(x+228,y,title,value,active,update);host.help(x,y,296,"dwe.gimmick."+key,"dwe.gimmick."+key+".help");}
    /**
     * Both sections are 408 pixels tall. Labels are drawn in the order build added them, and each
     * supplier is called again on every draw.
     */
    void render(class_332 graphics,class_327 font){int left=232;TaczNpcFireUiTheme.drawInsetSection(graphics,font,x,y,left,408,listTitle);TaczNpcFireUiTheme.drawInsetSection(graphics,font,x+left+8,y,width-left-8,408,detailTitle);for(Label label:labels)TaczNpcFireUiTheme.drawWrappedText(graphics,font,label.text.get(),label.x,label.y,label.width,label.color,label.lines);}
}
