/*
 * Holds an ordered, growable array of child widgets and routes key input, focus and painting
 * through them. A group is either outside, where keys go to its focused child and its container
 * can focus it as one unit, or entered, where arrow keys move focus among its children. The enter
 * key (-5 or enterKey) passes focus down from the container into the group and restores the saved
 * child; the leave key (-8 or leaveKey) passes it back up. Insert and remove keep focusIndex on
 * the same child, or set it to -1 when the focused child is removed.
 */
package gui;

import javax.microedition.lcdui.Graphics;

public class ComponentGroup extends Widget 
{
	public boolean showsFocus;
	// 为TRUE时已进入组内,由子控件处理焦点
	protected boolean entered;
	protected boolean active = true;
	// 进入组内的操作已完成
	protected boolean entryDone = false;
	// 当前拥有焦点的子控件序号
	protected int focusIndex;
	protected Widget children[];
	protected int childCount;
	/**
	 * Focused child saved on leaving and restored on the next entry if it is still in range and
	 * active.
	 */
	protected int lastFocusIndex;
	/**
	 * When set, the leave key is swallowed, so focus cannot leave this group.
	 */
	protected boolean locked;
	// 输入事件允许标志
	private boolean inputEnabled = true;
	private boolean useFocusNext = true; 
	// 作用同 -5 / -8 的附加键码
	protected int enterKey;
	protected int leaveKey;
	protected boolean superLeft;
	
	public ComponentGroup() {
		initGroup();
	}
	
    public ComponentGroup(Rect rect) {
		super(rect);
		initGroup();
	}
	
	private void initGroup() {
		superLeft = true;
		focusIndex = -1;
		// Starts with room for 20 children; insertChild grows the array by 10 when it is full.
		children = new Widget[20];
		childCount = 0;
		entered = false;
		showsFocus = true;
		active = true;
		useFocusNext = true;
		enterKey = 0;
		leaveKey = 0;
		inputEnabled = true;
		// Bit 0x10000 makes left and right keys move focus by default; see handleGameKey.
		tag |= 0x10000;
	}
	
	public void setOwner(ValueListener2 listener) {
		owner = listener;
		for(int i=0;i<childCount; i++) {
			// Children with pendingRedraw set keep their current owner.
			if(!children[i].pendingRedraw) {
			    children[i].setOwner(listener);
			}
		}
	}
	
    public boolean isCurrent() {
    	return container != null
    		&& container.getFocusedChild() == this
    		&& showsFocus;
    }
    
    /**
     * On gain, a group that shows no focus of its own runs the enter key at once, so focus passes
     * straight into its children. On loss, child focus is dropped and the entry state is reset, so
     * the next entry starts fresh.
     */
    protected void notifyFocusChanged(boolean gained) {
    	if(gained) {
    		if(!showsFocus) handleKey(-5);	
    	}
    	else {
    		clearFocus();
    		entryDone = false;
    		entered = false;
    	}
    	super.notifyFocusChanged(gained);
    	active = gained;
    }
    
	/**
	 * Returns true when the key is consumed; a disabled group swallows every key.
	 */
	public boolean handleKey(int keyCode) {
		// 输入被禁止或控件不可用时不处理输入事件
		if(!inputEnabled || !enabled)
			return true;
		
		// 进入组内
		if(keyCode == -5 || keyCode == enterKey) {
			// Entry happens only when this group is its container's focused child and not yet
			// entered.
			if(container != null
				&& container.getFocusedChild() == this
				&& !entered 
				&& !entryDone) {
				active = false;
				// 向后传递焦点
				container.active = false;
			  	container.entered = false;
                // Must run before entered is set: notifyFocusChanged(false) clears entered and
                // entryDone, and would undo it.
                notifyFocusChanged(false);
				entered = true;
                // 可以获得焦点?
                if(lastFocusIndex >= childCount || !children[lastFocusIndex].isActive()) {
				    // 搜寻子元素
				    for(int i=0; i<childCount; i++) {
				    	// Reached when lastFocusIndex is out of range or that child is inactive:
				    	// the first active child gets focus, and if none is active no child does.
				    	if(children[i].isActive()) {
				    		setFocusIndex(i);
				    		break;
				    	}
				    }
				}
				else {
                    setFocusIndex(lastFocusIndex);	
				}		
                entryDone = true;
                requestRedraw();
				return true;
			}
	        // An enter key not used for entry is passed on as -5, so children see only the
	        // standard code even if enterKey was pressed.
	        keyCode = -5;
		}
		else if(keyCode == -8 || keyCode == leaveKey) {
			// Returns before the child sees the key.
			if(locked)
				return true;
			// 已进入组内,退出并把焦点交还父元素
			if(container != null && container.getFocusedChild()==this
			    && entered
			    && entryDone) {
				// Saves the focused child so the next entry returns to it.
				if(focusIndex != -1) 
					lastFocusIndex = focusIndex;
				entered = false;
				active = true;
				// Gives key handling back to the container, which then moves focus among its own
				// children.
				container.entered = true;
				container.active = true;
				clearFocus();
				entryDone = false;
			    // A group without its own focus look does not keep focus after leaving: the
			    // container moves on to its next child, or with useFocusNext off this group
			    // focuses the saved child again.
			    if(!showsFocus) {
			        if(useFocusNext)
			    	    container.focusNext();
			        else
			        	setFocusIndex(lastFocusIndex);
			    }
				else {
				    // The group is marked focused again as a single unit.
				    notifyFocusChanged(true);
				}
				requestRedraw();
				return true;
			}
			keyCode = -8;		
		}
		// 先将输入交给拥有焦点的控件
		if(focusIndex >= 0) {
			// The focused child gets the key first, so in nested groups the innermost entered
			// group handles the arrow keys.
			if(children[focusIndex].handleKey(keyCode)) {
			    return true;
			}
		}
		// 进入组内后才处理游戏按键
		if(!entered) {
			// Outside the group, unconsumed keys return false so the container can use them.
			return false;
		}
		// An entered group consumes every remaining key, even one that handleGameKey does not act
		// on.
		handleGameKey(keyCode);
		return true;

	}
	
	/**
	 * Forwards releases only to the focused child of an entered group and returns false; a
	 * disabled group returns true.
	 */
	public boolean handleKeyRelease(int keyCode) {
		// 输入被禁止或控件不可用时不处理输入事件
		if(!inputEnabled || !enabled)
			return true;
		if(entered && focusIndex >= 0) {
			children[focusIndex].handleKeyRelease(keyCode);
		}
		return false;
	}

	// 0x20000: 上下键切换焦点, 0x10000: 左右键切换焦点
	protected void handleGameKey(int keyCode) {
		// 先向前或向后
		if(keyCode == upKey && (tag & 0x20000) > 0 
				|| (keyCode == leftKey && (tag & 0x10000) > 0)) {
			focusPrevious();
		}
		else if((keyCode == downKey && (tag & 0x20000) > 0 )
				|| (keyCode == rightKey && (tag & 0x10000) > 0)) {
			focusNext();
		}
	    // Every key that reaches here, whether it moved focus or not, is also reported to the
	    // owner, with the key code as the value.
	    if(owner != null) {
	    	owner.onIntChanged(this, keyCode);
	    }
	}
 
	public synchronized void addChild(Widget element) {
		insertChild(element, childCount);
	}
	
	/**
	 * Searches only when the element names this group as its container, and removes the first
	 * match found from the end.
	 */
	public synchronized void removeChildIfPresent(Widget element) {
		if(element.container == this) {
		    for(int i=childCount-1; i>=0; i--) {
		        if (children[i] == element) {
		            removeChildAt(i);
		            return;
		        }
		    }
	    }
	}
	
	/**
	 * Removing from the end leaves lower indices unchanged, so focusIndex shifts only if the
	 * focused child itself is removed.
	 */
	public void removeAllChildren() {
		for (int i = childCount-1; i>=0; i--){
		       removeChildAt(i);
		}
	}

	public synchronized void insertChild(Widget element, int index) 
	{
        // A widget belongs to one group at a time, so it is first detached; this runs before the
        // clamp because it can change childCount.
        if(element.container != null) 
        	element.container.removeChildIfPresent(element);  
        // Clamps index to 0..childCount; for example, inserting at 99 with 3 children appends at
        // 3.
        if(index > childCount) 
        	index = childCount;
		if(index < 0)
			index = 0;
        Widget widgets[] = children;
        // When the array is full, a new array 10 slots longer is made and only the part before
        // index is copied here; the arraycopy below copies the tail from the old array one slot
        // later, so one copy does both the growth and the shift.
        if(childCount == children.length) 
        {
        	children = new Widget[childCount + 10];
            if(index > 0)
            	System.arraycopy(widgets, 0, children, 0, index);
        }
        if(index < childCount) 
        {
            System.arraycopy(widgets, index, children, index + 1, childCount - index);
            // Children at or after index move up one slot, so a focused child among them keeps
            // focus: with focusIndex 2, inserting at 1 makes it 3.
            if(focusIndex >= 0 && focusIndex >= index)
            	focusIndex++;
        }
        
        children[index] = element;
        children[index].container = this;
        childCount++;
        
        // New children take on this group's owner.
        if(owner != null) {
	        children[index].setOwner(owner);	
        }

        requestRedraw();
	}

    public synchronized void removeChildAt(int index) throws IndexOutOfBoundsException {
        if(index < 0 || index >= childCount) 
        	throw new IndexOutOfBoundsException();
        Widget removed = children[index];
        // Clears the back-reference so that removeChildIfPresent and insertChild treat the widget
        // as free.
        children[index].container = null;
        if(index < childCount - 1)
            System.arraycopy(children, index + 1, children, index, childCount - index - 1);
        // A removed focused child is hidden and the group is left with no focus;
        // notifyFocusChanged(false) is not called on it here, unlike in clearFocus.
        if(focusIndex == index) 
        {
            removed.onHide();
            focusIndex = -1;
        }
        else 
            if(focusIndex > index)
            	focusIndex--;
        childCount--;
        children[childCount] = null;

        requestRedraw();
    }
    
    public void clearFocus() {
		if(focusIndex >= 0 && focusIndex < childCount) {
			children[focusIndex].notifyFocusChanged(false);
			children[focusIndex].onHide();
		}
		focusIndex = -1;
	}
    
    /**
     * With no focus (-1) the search starts at 0, and focusForward's modulo wraps past the end.
     */
    public void focusNext() {
        if(0 == childCount)
        	return;
        focusForward(focusIndex + 1);
    }

	public void focusPrevious() {
        if(0 == childCount)
        	return;
        // With no current focus, moving to the previous child works like focusFirst.
        if(focusIndex >= 0)
            focusBackward(focusIndex - 1);
        else
            focusForward(0);
    }
     
	public void focusFirst() {
        focusForward(0);
    }

	/**
	 * Scans forward from i modulo childCount, wrapping once; if every child is inactive, focus is
	 * left unchanged. For example, with 3 children where only child 1 is active, i=3 checks 0,
	 * then 1, and focuses 1.
	 */
	protected void focusForward(int i) 
	{
		int index = i % childCount;
		while(!children[index].isActive()) {
			index = (index + 1) % childCount;
			if(index == i % childCount) {
				return;
			}
		}
		setFocusIndex(index);
	}

	/**
	 * Adding childCount maps i=-1 to the last child; with 3 children, i=-1 starts at index 2 and
	 * scans downward.
	 */
	protected void focusBackward(int i) 
	{
	    int index = (i + childCount) % childCount;
	    while(!children[index].isActive()) { 
		   index = (index + childCount - 1) % childCount;
		   if(index == (i + childCount) % childCount) {
	            return;
		   }
		}
	    setFocusIndex(index);
	    
	}
	
	public synchronized Widget getFocusedChild() {
		return focusIndex < 0 ? null : children[focusIndex];
	}

	/**
	 * First makes each ancestor focus the path down to this group, recursively. The ancestors are
	 * refocused even when element is not a child, in which case this group's own focus is left as
	 * it was.
	 */
	public synchronized void focusChild(Widget element) 
	{
		if(container != null && container.getFocusedChild() != this) {
		    container.focusChild(this);
		}
		for(int i=childCount-1;i>=0;i--) {
		    if(element == children[i]) {
			    setFocusIndex(i);
			    return;
		    }
	    }
	}
	
	 /**
	  * Does nothing for the index already focused, so focus events fire only on a real change; the
	  * old child loses focus and is hidden before the new one gains focus and is shown.
	  */
	 public synchronized void setFocusIndex(int index) throws IndexOutOfBoundsException {
	        if(index < 0 || index >= childCount) {
	            throw new IndexOutOfBoundsException();
	        }
	        if(index != focusIndex) {
	            if(focusIndex >= 0) {
	                children[focusIndex].notifyFocusChanged(false);
	                children[focusIndex].onHide();
	            }
	            focusIndex = index;
	            children[index].notifyFocusChanged(true);
	            children[index].onShow();
	        }
	 }
	   
	/**
	 * The request bubbles up to the root CanvasView, which repaints; a disabled group or one
	 * without a container drops it.
	 */
	public void repaintRegion(int x, int y, int w, int h) 
	{
		if(container != null && enabled) {
		    container.repaintRegion(x, y, w, h);
		}
	}
	
	public void paint(Graphics g) 
	{
	    if(!enabled)
	        return;
	    paintChildren(g);
	}
	
	/**
	 * Two passes: all children paint, then all run paintExtra, so extra layers are drawn over
	 * every sibling. A Throwable from any child is printed and ends the painting of the rest of
	 * this frame.
	 */
	protected void paintChildren(Graphics g) 
	{
        try
        {
	        /* paint children */
	        for(int i=0;i<childCount;i++) {
	            children[i].paint(g);
	        }
	        for(int i=0;i<childCount;i++) {
	            children[i].paintExtra(g);
	        }

		}
		catch (Throwable e)
		{
			e.printStackTrace();
        }
	}

    /**
     * Only this group's flag changes; the innermost widget on the focused chain is told it gained
     * or lost focus to match.
     */
    public final void setInputEnabled(boolean flag) {
		inputEnabled = flag;
		// 通知最内层拥有焦点的控件
		Widget child = getFocusedChild();
		// A nested group with no focused child returns null, which ends the walk.
		while (child instanceof ComponentGroup) {
			child = ((ComponentGroup)child).getFocusedChild(); 
		}
		if(child != null) {
			child.notifyFocusChanged(flag);
		}
	}

}
