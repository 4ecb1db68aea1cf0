/*
 * Paints a menu entry and reports its size, with both depending on a numeric kind. paint,
 * getHeight and getWidth each first account for an optional caption from GameCanvas.texts when
 * textId is set. They then dispatch on kind over value, and fall back to indices only when value
 * yields nothing for that kind. Kind 0 can wrap other items and kind 9 lays a list of items side
 * by side, so all three methods recurse into child items. The static scroller sprite is
 * reconfigured with selectVariant before every kind 11 paint or measurement, so even measuring
 * changes its state.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One menu entry whose drawing, size and focus depend on kind. Value holds the per-kind payload,
 * and indices hold ids into GameCanvas.texts used when value gives no text.
 */
public final class MenuItem {

	// Variables
	protected final int kind;
	/**
	 * Picks the element of a String[], MenuItem[] or multi-entry indices array; for kind 7 it
	 * instead serves as the distance from offsetX to the right-aligned second text.
	 */
	protected int index;
	protected int cursor=-1;
	protected final Object value;
	protected int[] indices;
	/**
	 * Every constructor sets this to -1, meaning no caption, so a caption only appears after other
	 * code assigns an id.
	 */
	protected int textId;
	public int offsetX=0, offsetY=1;
	public boolean visible;
	public int font;
	public Menu screen;
	public int gap;
	public boolean fixed;
	public int offset;

	protected int focusIndex = -1;
	/**
	 * Shared by all kind 11 items and must be assigned before any of them is painted or measured.
	 */
	public static Sprite scroller;

	public MenuItem(int kind,int[] indices,Object value) {
		this.kind=kind;
		this.indices=indices;
		this.value=value;
		this.textId=-1;
		initKind(kind);
	}
	public MenuItem(int kind,int index,Object value) {
		this.kind=kind;
		// A negative index leaves indices null, so the item depends entirely on value.
		if(index>=0) {
			this.indices=new int[1];
			this.indices[0]=index;
		}
		this.value=value;
		this.textId=-1;
		initKind(kind);
	}
	public MenuItem(int kind,int index) {
		this.kind=kind;
		if(index>=0) {
			this.indices=new int[1];
			this.indices[0]=index;
		}
		this.value=null;
		this.textId=-1;
		initKind(kind);
	}
	/**
	 * Kinds 0, 3 and 8 use font 0 and all others use 1. Kind 6 requires value to be a Sprite,
	 * which is reset and marked changed here.
	 */
	private final void initKind(int kind) {
		switch(kind) {
		case 0:
		case 3:
		case 8:
			font=0;
			break;
		case 6:
			((Sprite)value).reset();
			((Sprite)value).dirty=true;
			font=1;
			break;
		default:
			font=1;
		}
	}

	// Methods
	public final void paint(Graphics g,int anchor) {
		// yy holds the caption height; the body is shifted down by it and the shift is undone at
		// the end or on the early return for wrapped items.
		int yy=0;
		if(textId!=-1) {
			yy=GMIDlet.getLabelHeight(1)-1;
			GMIDlet.drawText(1,GameCanvas.texts[textId],offsetX,offsetY,anchor);
			g.translate(0,yy);
		}
		if(value != null) {
			switch(kind) {
			case 0:
				if(value instanceof String)
					GMIDlet.drawText(font,(String)value,offsetX,offsetY,anchor);
				else if(value instanceof String[])
					GMIDlet.drawText(font,((String[])value)[index],offsetX,offsetY,anchor);
				else if(value instanceof MenuItem)
					((MenuItem)value).paint(g,anchor);
				else
					((MenuItem[])value)[index].paint(g,anchor);
				break;
			case 1:
				GMIDlet.drawText(font,(String)value,offsetX,offsetY,anchor);
				break;
			case 4:
				if(value instanceof byte[]) {
					// A two-byte payload is an image id plus an index; any other length is read as
					// five bytes for drawFrame.
					if(((byte[])value).length == 2) GMIDlet.drawImageIndex(((byte[])value)[0],offsetX,offsetY,((byte[])value)[1]);
					else GMIDlet.drawFrame(((byte[])value)[0],offsetX,offsetY,((byte[])value)[1],((byte[])value)[2],((byte[])value)[3],((byte[])value)[4]);
				}
				break;
			case 6:
				if(screen.animating) ((Sprite)value).update();
				// The sprite paints in absolute coordinates, so the translation is removed, folded
				// into the position, and restored afterwards.
				int ox=g.getTranslateX(),oy=g.getTranslateY();
				g.translate(-ox,-oy);
				((Sprite)value).paint(ox+offsetX,oy+offsetY);
				g.translate(ox,oy);
				break;
			case 7:
				String[] data=(String[])value;
				GMIDlet.drawText(font,data[0],offsetX,offsetY,Graphics.TOP|Graphics.LEFT);
				int l=GMIDlet.textWidth(font,data[0],0)+GMIDlet.textWidth(font,data[1],0);
				// the second part moves to the next line when both do not fit
				int dy=0;
				// For example, parts 30 and 40 wide give l=70; with offsetX=10 and index=60, 70>70
				// is false and both stay on one row, while index=50 drops the second part one
				// label height.
				if(l>offsetX+index) dy=GMIDlet.getLabelHeight(font);
				GMIDlet.drawText(font,data[1],offsetX+index,offsetY+dy,Graphics.TOP|Graphics.RIGHT);
				break;
			case 8:
				int y=offsetY;
				int h=GMIDlet.getLabelHeight(font)-1;
				for(int i=0;i<((String[])value).length;++i) {
					GMIDlet.drawText(font,((String[])value)[i],offsetX,y,anchor);
					y+=h;
				}
				break;
			case 9:
				MenuItem[] list=(MenuItem[])value;
				int tx0=g.getTranslateX();
				for(int i=0;i<list.length;++i) {
					MenuItem item=list[i];
					item.paint(g,anchor);
					g.translate(item.getWidth(),0);
				}
				// Undoes the horizontal advance accumulated over the children, leaving the
				// vertical translation untouched.
				g.translate(tx0-g.getTranslateX(),0);
				break;
			case 10:
				int[] line=(int[])value;
				GMIDlet.graphics.setColor(line[1]);
				int sx=0;
				int w=line[0];
				// The anchor places the line. For example, w=40 with HCENTER draws from -20 to 20.
				if((anchor & Graphics.RIGHT) != 0) sx-=w;
				else if((anchor & Graphics.HCENTER) != 0) sx-=w>>1;
				GMIDlet.graphics.drawLine(sx,0,sx+w,0);
				break;
			case 11:
				ox=g.getTranslateX();
				oy=g.getTranslateY();
				g.translate(-ox,-oy);
				scroller.selectVariant(((byte[])value)[0],((byte[])value)[1]);
				// The sprite is lifted by its last frame value and lowered by its top offset,
				// matching the height getHeight reports for kind 11.
				scroller.paint(ox+offsetX,oy+offsetY-scroller.getLastFrame()+scroller.getTopOffset());
				g.translate(ox,oy);
				break;
			}
			// Wrapped items have already painted themselves, so the indices fallback is skipped,
			// but the caption shift must still be reversed.
			if(kind==0 && (value instanceof MenuItem || value instanceof MenuItem[])) {
				g.translate(0,-yy);
				return;
			}
		}
		if(indices != null) {
			switch(kind) {
			 case 0:
			 case 3:
				// An out-of-range index, or a single id, falls back to the first text.
				if(indices.length>1 && index<indices.length) GMIDlet.drawText(font,GameCanvas.texts[indices[index]],offsetX,offsetY,anchor);
				else GMIDlet.drawText(font,GameCanvas.texts[indices[0]],offsetX,offsetY,anchor);
				break;
			 case 1:
				GMIDlet.drawText(font,GameCanvas.texts[indices[0]],offsetX,offsetY,anchor);
				break;
			 case 8:
				int y=0;
				// The row step of label height minus one is the same value getHeight multiplies by
				// the row count.
				int h=GMIDlet.getLabelHeight(font)-1;
				for(int i=0;i<indices.length;++i) {
					GMIDlet.drawText(font,GameCanvas.texts[indices[i]],offsetX,offsetY+y,anchor);
					y+=h;
				}
				break;
			}
		}
		g.translate(0,-yy);
	}
	public final int getSelectedIndex() {
		return index;
	}
	public final void setSelectedIndex(int i) {
		index=i;
	}
	public final boolean isSelectable() {
		return kind==3 || kind==0
		|| kind==3 || kind==8
		|| kind==9;
	}
	/**
	 * Mirrors paint's layout, so changing a kind's drawing needs a matching change here and in
	 * getWidth.
	 */
	public final int getHeight() {
		int h=0;
		if(textId!=-1) h=GMIDlet.getLabelHeight(1)-1;
		if(value != null) {
			switch(kind) {
			case 1:
			case 0:
				if(value instanceof MenuItem) return h+((MenuItem)value).getHeight();
				else if(value instanceof MenuItem[]) return h+((MenuItem[])value)[index].getHeight();
				return h+GMIDlet.getLabelHeight(getFont());
			case 4:
				// As in getWidth, a caption and image data come as an Object[] pair.
				byte[] image=value instanceof byte[]?(byte[])value:(byte[])((Object[])value)[1];
				if(image.length == 2) return h+GMIDlet.getImageHeight(image[0]);
				else return h+GMIDlet.getImageHeight(image[0])/image[2];
			case 6:
				// Kind 6 height is the caption plus the sprite's top offset minus its last frame.
				return h-((Sprite)value).getLastFrame()+((Sprite)value).getTopOffset();
			case 7:
				h-=2;
				String[] data=(String[])value;
				if(GMIDlet.textWidth(font,data[0],0)+GMIDlet.textWidth(font,data[1],0)>offsetX+index) h+=offsetY+GMIDlet.getLabelHeight(font);
				return h+GMIDlet.getLabelHeight(getFont());
			case 8:
				// For example, three strings with a label height of 12 give 3*11=33 plus any
				// caption.
				return h+((String[])value).length*(GMIDlet.getLabelHeight(getFont())-1);
			case 9:
				int h1=0;
				MenuItem[] list=(MenuItem[])value;
				// A horizontal row is as tall as its tallest child.
				for(int i=0;i<list.length;++i) if(list[i].getHeight()>h1) h1=list[i].getHeight();
				return h+h1;
			case 10:
				// A line is one pixel tall, and any caption height is left out.
				return 1;
			case 11:
				scroller.selectVariant(((byte[])value)[0],((byte[])value)[1]);
				return h+scroller.getLastFrame()+scroller.getTopOffset();
			}
		}
		if(indices != null) {
			switch(kind) {
			case 0:
			case 1:
			case 3:
				return h+GMIDlet.getLabelHeight(getFont());
			case 8:
				return h+indices.length*(GMIDlet.getLabelHeight(getFont())-1);
			}
		}
		return h;
	}
	public final int getWidth() {
		int w=0;
		switch(kind) {
		case 0:
		case 1:
		case 3:
			// Kind 3 always measures its indices text, even when value is set.
			if(value==null||kind==3) {
				if(indices != null) {
					if(indices.length>1 && index<indices.length) w=GMIDlet.textWidth(getFont(),GameCanvas.texts[indices[index]],0);
					else w=GMIDlet.textWidth(getFont(),GameCanvas.texts[indices[0]],0);
				}
			} else if(value instanceof String) w=GMIDlet.textWidth(getFont(),(String)value,0);
			else if(value instanceof String[]) w=GMIDlet.textWidth(getFont(),((String[])value)[index],0);
			else if(value instanceof MenuItem) w=((MenuItem)value).getWidth();
			else if(value instanceof MenuItem[]) w=((MenuItem[])value)[index].getWidth();
			break;
		case 4:
			if(value != null) {
				byte[] data;
				int w1=0;
				if(value instanceof byte[]) data=(byte[])value;
				else {
					w1=GMIDlet.textWidth(getFont(),(String)((Object[])value)[0],0);
					data=(byte[])((Object[])value)[1];
				}
				// Two bytes measure the whole image; otherwise the image width is divided by
				// data[1].
				if(data.length == 2) w=w1+GMIDlet.getImageWidth(data[0]);
				else w=w1+GMIDlet.getImageWidth(data[0])/data[1];
			}
			break;
		case 8:
			if(value != null) {
				String[] list=(String[])value;
				for(int i=0;i<list.length;++i) w=Math.max(w,GMIDlet.textWidth(getFont(),list[i],0));
			}
			break;
		case 9:
			MenuItem[] list=(MenuItem[])value;
			// Sums the child widths, matching how paint advances between children.
			for(int i=0;i<list.length;++i) w+=list[i].getWidth();
			break;
		case 10:
			w=((int[])value)[0];
			break;
		case 11:
			scroller.selectVariant(((byte[])value)[0],((byte[])value)[1]);
			// Width spans from the left offset to the right offset of the selected variant.
			w=-scroller.getLeftOffset()+scroller.getRightOffset();
			break;
		}
		// A caption wider than the body sets the item's width.
		if(textId!=-1) w=Math.max(w,GMIDlet.textWidth(1,GameCanvas.texts[textId],0));
		return w;
	}
	public final int getFont() {
		return font;
	}
}
