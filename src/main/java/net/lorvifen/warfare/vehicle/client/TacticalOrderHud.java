/*
 * Keeps client-side state for a held order item and draws its HUD and in-world markers. tick()
 * runs once per client tick: it picks which stack to track, refreshes the stack's tooltip data,
 * style and arm side, and samples an aim point. receive() stores use states that
 * TacticalFeedbackAudio accepts. Both clear all static fields whenever the connection or world
 * object changes, so nothing carries across sessions. renderHud and renderWorld keep no state of
 * their own and rebuild the frame from these shared fields through visible() and frame().
 */
package net.lorvifen.warfare.vehicle.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.lorvifen.warfare.vehicle.tactical.TacticalGaugeLayout;
import net.lorvifen.warfare.vehicle.tactical.TacticalHudModel;
import net.lorvifen.warfare.vehicle.tactical.TacticalHudStyle;
import net.lorvifen.warfare.vehicle.tactical.TacticalItemData;
import net.lorvifen.warfare.vehicle.tactical.TacticalOrderItem;
import net.lorvifen.warfare.vehicle.tactical.TacticalTargeting;
import net.lorvifen.warfare.vehicle.tactical.TacticalUseState;
import net.minecraft.class_1041;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

public final class TacticalOrderHud {
	/**
	 * Side in pixels of one reticle cell. The sheet is drawn as 160x32, so frame.mode() selects
	 * one of five cells along it. Mode 0 returns early in renderHud, and mode 5 makes visible()
	 * false.
	 */
	private static final int CELL = 32;
	private static final class_2960 RADIO = texture("radio_reticle");
	private static final class_2960 TABLET = texture("tablet_reticle");
	private static final class_1921 GROUND = class_1921.method_23028(texture("ground_marker"));
	private static Object connection; private static Object world;
	/**
	 * ticks counts calls to tick(), received is the ticks value when the last state was accepted,
	 * and started is the ticks value when the current use began. All age checks subtract these.
	 */
	private static long ticks, received, started; private static TacticalUseState state;
	private static class_1799 held = class_1799.field_8037; private static TacticalItemData.Tooltip info; private static TacticalTargeting.Aim aim;
	private static boolean wasUsing, terminalFeedback, tablet, rightArm = true;
	private static TacticalHudStyle style = TacticalHudStyle.defaults();
	private TacticalOrderHud() {}
	private static class_2960 texture(String n){return class_2960.method_60655("lorvifen_warfare_vehicle","textures/gui/tactical/"+n+".png");}
	public static void renderGauge(class_332 graphics, TacticalHudModel.Frame frame, TacticalHudStyle style, int screenWidth, int screenHeight, boolean tablet, boolean rightArm) { TacticalGaugeRenderer.draw(graphics, frame, style, screenWidth, screenHeight, tablet, rightArm); }
	private static class_310 mc(){return class_310.method_1551();}
	public static void reset(){TacticalGaugeRenderer.reset();TacticalFeedbackAudio.reset();style=TacticalHudStyle.defaults();tablet=false;rightArm=true;connection=world=null;state=null;info=null;held=class_1799.field_8037;aim=null;started=received=ticks=0;terminalFeedback=wasUsing=false;}
	/**
	 * Does nothing without both client fields. If TacticalFeedbackAudio.receive rejects the state,
	 * the previous state stays. Phases 2, 4 and 5 set terminalFeedback, which lets matches()
	 * accept the state even when the held tactic differs.
	 */
	public static void receive(TacticalUseState next){class_310 client=mc();if(client.field_1724==null||client.field_1687==null)return;if(connection!=client.method_1562()||world!=client.field_1687){reset();connection=client.method_1562();world=client.field_1687;}if(!TacticalFeedbackAudio.receive(next))return;state=next;terminalFeedback=next.phase()==2||next.phase()==5||next.phase()==4;received=ticks;}
	private static boolean eligible(){class_310 client=mc();return client.field_1724!=null&&client.field_1687!=null&&client.field_1755==null&&!client.field_1690.field_1842&&client.field_1724.method_5805()&&!client.field_1724.method_7325();}
	private static boolean tactical(class_1799 stack){return !stack.method_7960()&&stack.method_7909() instanceof TacticalOrderItem;}
	/**
	 * A null connection resets and returns, so later steps can rely on the player and world. The
	 * stack is chosen in order method_6030, method_6047, method_6079. When the chosen stack is the
	 * same object as method_6079, rightArm is flipped. A new use drops any state older than one
	 * tick. When not in use, a state lasts 24 ticks: one received at tick 100 is cleared at tick
	 * 125.
	 */
	public static void tick(){class_310 client=mc();if(client.field_1724==null||client.field_1687==null||client.method_1562()==null){reset();return;}if(connection!=client.method_1562()||world!=client.field_1687){reset();connection=client.method_1562();world=client.field_1687;}ticks++;held=tactical(client.field_1724.method_6030())?client.field_1724.method_6030():tactical(client.field_1724.method_6047())?client.field_1724.method_6047():tactical(client.field_1724.method_6079())?client.field_1724.method_6079():class_1799.field_8037;info=tactical(held)?TacticalItemData.tooltip(held):null;if(tactical(held)){style=TacticalItemData.hud(held);tablet=TacticalItemData.appearance(held).equals("rugged_tablet");rightArm=client.field_1724.method_6068()==class_1306.field_6183;if(held==client.field_1724.method_6079())rightArm=!rightArm;}boolean using=using();if(using&&!wasUsing){started=ticks;if(state!=null&&ticks-received>1)state=null;}wasUsing=using;if(state!=null&&!using&&ticks-received>24)state=null;aim=eligible()&&info!=null?TacticalTargeting.sample(client.field_1687,client.field_1724,info.maxDistance()):null;TacticalFeedbackAudio.tick();}
	private static boolean using(){return info!=null&&mc().field_1724.method_6115()&&tactical(mc().field_1724.method_6030());}
	/**
	 * A state applies if it is terminal, or if the held stack's tactic string equals the state's
	 * tactic.
	 */
	private static boolean matches(){return state!=null&&(terminalFeedback||tactical(held)&&state.tactic().equals(TacticalItemData.tactic(held)));}
	/**
	 * A phase-2 confirmation counts for 20 ticks: one received at tick 100 holds through tick 119.
	 */
	private static boolean confirmed(){return matches()&&state.phase()==2&&ticks-received<20;}
	/**
	 * A confirmed server position takes priority over the live aim. An invalid aim gives null,
	 * which hides the world marker.
	 */
	private static class_243 point(){return confirmed()?new class_243(state.x(),state.y(),state.z()):aim!=null&&aim.valid()?aim.point():null;}
	/**
	 * required falls back from the item's hold ticks, to the state's value, to 20. While in use,
	 * elapsed is the larger of the local ticks since start and, for a matching phase-1 state, the
	 * server's elapsed plus the ticks since receipt. For example, 10 local ticks against 14
	 * received 3 ticks ago gives 17.
	 */
	private static TacticalHudModel.Frame frame(){int phase=matches()?state.phase():0;int required=info!=null?info.holdTicks():state!=null?state.required():20;double elapsed=using()?Math.max(ticks-started,matches()&&state.phase()==1?state.elapsed()+ticks-received:0L):0.0;return TacticalHudModel.frame(phase,using(),point()!=null,elapsed,required,ticks-received,style);}
	/**
	 * Shows while a tactical item is held, or for 24 ticks after a matching state arrives if no
	 * item is held.
	 */
	private static boolean visible(){return eligible()&&(info!=null||matches()&&ticks-received<24)&&frame().mode()!=5;}
	/**
	 * With a horizontal bar, the reticle sits 2 px right of the gauge and is centred vertically;
	 * otherwise it is centred above the gauge, overlapping it by 3 px. It is then clamped on
	 * screen. The ARGB color is split into shader channels, with its alpha scaled by the existing
	 * alpha. For example, 0x80FF0000 gives 1,0,0 and old×128/255. The finally block restores the
	 * old color and disables blend.
	 */
	public static void renderHud(class_332 graphics){if(!visible())return;TacticalHudModel.Frame frame=frame();class_1041 window=mc().method_22683();int screenWidth=window.method_4486();int screenHeight=window.method_4502();if(frame.mode()==0)return;if(frame.gauge())TacticalGaugeRenderer.draw(graphics,frame,style,screenWidth,screenHeight,tablet,rightArm);TacticalGaugeLayout.Rect placement=TacticalGaugeLayout.place(style,screenWidth,screenHeight,tablet,rightArm);boolean how=style.barStyle().equals("horizontal");int x=how?placement.x()+placement.width()+2:placement.x()+(placement.width()-CELL)/2;int y=how?placement.y()+(placement.height()-CELL)/2:placement.y()-CELL+3;x=Math.max(0,Math.min(screenWidth-CELL,x));y=Math.max(0,Math.min(screenHeight-CELL,y));int color=frame.color();float[] old=RenderSystem.getShaderColor();float red=old[0],green=old[1],blue=old[2],alpha=old[3];graphics.method_51452();RenderSystem.enableBlend();RenderSystem.defaultBlendFunc();try{RenderSystem.setShaderColor(((color>>16)&255)/255f,((color>>8)&255)/255f,(color&255)/255f,alpha*(color>>>24)/255f);graphics.method_25290(tablet?TABLET:RADIO,x,y,frame.mode()*CELL,0,CELL,CELL,160,32);}finally{RenderSystem.setShaderColor(red,green,blue,alpha);RenderSystem.disableBlend();}}
	/**
	 * The pose is moved to the target, raised 0.035 above it, so segment endpoints and marker
	 * corners are given relative to that origin. Yaw comes from a confirmed state, otherwise from
	 * the player. In mode 3, pulse grows the quad by up to 1.45x and fades its alpha to zero. The
	 * corners are (±1,±1) rotated by yaw and scaled by size. The finally block pops the pose even
	 * if drawing throws.
	 */
	public static void renderWorld(class_4587 poses, class_243 camera){if(!visible()||point()==null)return;class_243 target=point();TacticalHudModel.Frame frame=frame();class_310 client=mc();float yaw=confirmed()?state.yaw():client.field_1724.method_36454();List<TacticalHudModel.Segment> segments=TacticalHudModel.guide(client.field_1724.method_23317(),client.field_1724.method_23318()+.035,client.field_1724.method_23321(),target.field_1352,target.field_1351+.035,target.field_1350,yaw,frame);class_4597.class_4598 buffers=client.method_22940().method_23000();class_1921 lines=class_1921.method_23594();poses.method_22903();try{poses.method_22904(target.field_1352-camera.field_1352,target.field_1351+.035-camera.field_1351,target.field_1350-camera.field_1350);class_4587.class_4665 pose=poses.method_23760();if(!segments.isEmpty()){class_4588 builder=buffers.getBuffer(lines);for(TacticalHudModel.Segment seg:segments)line(builder,pose,seg.ax()-target.field_1352,seg.ay()-target.field_1351-.035,seg.az()-target.field_1350,seg.bx()-target.field_1352,seg.by()-target.field_1351-.035,seg.bz()-target.field_1350,seg.color());buffers.method_22994(lines);}float size=1.15f;int color=frame.color();if(frame.mode()==3){size*=1+.45f*(float)frame.pulse();color=(color&0xffffff)|((int)((1-frame.pulse())*255)<<24);}float cos=size*(float)Math.cos(Math.toRadians(yaw));float sin=size*(float)Math.sin(Math.toRadians(yaw));class_4588 ground=buffers.getBuffer(GROUND);marker(ground,pose,cos-sin,sin+cos,0,0,color);marker(ground,pose,cos+sin,sin-cos,0,1,color);marker(ground,pose,-cos+sin,-sin-cos,1,1,color);marker(ground,pose,-cos-sin,-sin+cos,1,0,color);buffers.method_22994(GROUND);}finally{poses.method_22909();}}
	private static void marker(class_4588 b,class_4587.class_4665 pose,float x,float z,float u,float v,int color){b.method_56824(pose,x,0,z).method_39415(color).method_22913(u,v).method_60803(15728880);}
	/**
	 * A zero-length segment is skipped, because normalising it would divide by zero.
	 */
	private static void line(class_4588 b,class_4587.class_4665 pose,double ax,double ay,double az,double bx,double by,double bz,int color){float dx=(float)(bx-ax),dy=(float)(by-ay),dz=(float)(bz-az),length=(float)Math.sqrt(dx*dx+dy*dy+dz*dz);if(length==0)return;vertex(b,pose,(float)ax,(float)ay,(float)az,color,dx/length,dy/length,dz/length);vertex(b,pose,(float)bx,(float)by,(float)bz,color,dx/length,dy/length,dz/length);}
	private static void vertex(class_4588 b,class_4587.class_4665 pose,float x,float y,float z,int color,float nx,float ny,float nz){b.method_56824(pose,x,y,z).method_39415(color).method_60831(pose,nx,ny,nz);}
}
