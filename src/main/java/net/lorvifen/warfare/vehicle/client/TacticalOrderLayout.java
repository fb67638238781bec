/*
 * Fixed pixel geometry for the order editor. It places form fields in two columns starting at
 * FORM_X, sizes a list scrollbar, and flows fixed-height controls left to right with wrapping.
 */
package net.lorvifen.warfare.vehicle.client;

public final class TacticalOrderLayout {
	public static final int FORM_X=422, ROW_Y=160, LIST_Y=132, ROW_HEIGHT=44, CONTROL_HEIGHT=20, FIELD_HEIGHT=18; private TacticalOrderLayout(){}
	public record Rect(int x,int y,int width,int height){}
	/**
	 * Half the space right of the form, minimum 180. For example, width 900 gives
	 * (900-422-36)/2=221.
	 */
	public static int column(int width){return Math.max(180,(width-FORM_X-36)/2);}
	/**
	 * Width is the key's preferred width capped at the column. Unknown keys get 104. Columns are
	 * spaced 12 px apart.
	 */
	public static Rect field(int width,String key,int row,int col){int preferred;switch(key){case "id"->preferred=192;case "name"->preferred=280;case "gimmick"->preferred=220;case "description","dimensions"->preferred=320;case "group"->preferred=208;case "active"->preferred=72;default->preferred=104;}return new Rect(FORM_X+col*(column(width)+12),ROW_Y+row*ROW_HEIGHT+22,Math.min(column(width),preferred),FIELD_HEIGHT);}
	/**
	 * Maps a pointer position to a scroll value from 0 to max. A full-length thumb gives 0.
	 */
	public record Scroll(int x,int y,int width,int height,int thumbY,int thumbHeight,int max){public int at(double pointer,double offset){return max==0||height==thumbHeight?0:(int)Math.round(Math.max(0,Math.min(1,(pointer-offset-y)/(height-thumbHeight)))*max);}}
	/**
	 * For 10 rows and 40 items: height 220, max 30, thumb max(18,55)=55. The thumb moves
	 * (220-55)×scroll/30.
	 */
	public static Scroll scrollbar(int rows,int total,int scroll){int h=rows*22,max=Math.max(0,total-rows);int thumb=max==0?h:Math.max(18,h*rows/total);return new Scroll(226,LIST_Y,8,h,LIST_Y+(h-thumb)*Math.max(0,Math.min(max,scroll))/Math.max(1,max),thumb,max);}
	/**
	 * Wraps to a new row 26 px lower only if the row already holds a control, so a control wider
	 * than the span is clamped to it rather than wrapping forever.
	 */
	public static final class Flow{private final int left,right;private int x,y;public Flow(int left,int y,int right){this.left=left;x=left;this.y=y;this.right=right;}public Rect next(int width){int w=Math.min(width,right-left);if(x>left&&x+w>right){x=left;y+=26;}Rect r=new Rect(x,y,w,20);x+=w+8;return r;}public int bottom(){return y+20;}}
}
